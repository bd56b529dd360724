/*
 * Counts cache files with a static in-memory tally kept on top of an int stored as "count" in the
 * "filecount" preferences. setCount writes an absolute value and resets the tally. A stored -1,
 * which is also the default when unset, means unknown: getCount then returns -1 and saveToDisk
 * writes nothing.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.os.Build;

public class CacheFileCounter {
	
	static int memoryCounter;
	static int none=-1;
	
	public static void addOne() {
		memoryCounter++;
		
		//после каждых 50 файлов - сохранение в префы
		if(memoryCounter>=50){
			saveToDisk();
		}
	}
	
	//значение из префов плюс несохранённые, или -1 
	static int getCount(){
		int cached = getPref();
		
		if(cached == none) return cached;
		
		return cached+memoryCounter;
	}
	
	private static int getPref(){
		return KApplication.current
				.getSharedPreferences("filecount", Context.MODE_PRIVATE)
				.getInt("count", none);
	}
	
	public static void saveToDisk(){
		// Below API 17, saveToDisk and setCount write nothing and leave the tally as it is.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) return;
		if (memoryCounter==0) return;
		int cached = getPref();
		
		if(cached == none) return;
		
		setCount(cached+memoryCounter);
	}

	static void setCount(int count) {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) return;
		
		KApplication.current.getSharedPreferences("filecount", Context.MODE_PRIVATE)
			.edit().putInt("count", count).apply();
		
		memoryCounter=0;
	}	

}
