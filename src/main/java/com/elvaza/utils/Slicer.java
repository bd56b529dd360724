/*
 * Gives each install a persistent random number below 100000 and tests it against percentage
 * slices. get() caches the number in a static field. It first reads slice.txt in the app files
 * directory and, when that file is missing or unreadable, generates and saves a new number.
 */
package com.elvaza.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

public class Slicer {
	private static int max=100000;
	private static Integer random;
	
	private static int generate() {
		Random rnd=new Random();
		int i=rnd.nextInt(max);
		return i;
	}
	
	public static int get() {
		if(random!=null) return random;
		random=getFromFile();
		if(random!=null) return random;
		random=generate();
		saveToFile(random);
		// Rereading confirms the save; if it failed, 99999 is used, which only a 100 percent slice
		// contains.
		random=getFromFile();
		if(random==null) {
			Helper.reportError(new Exception("Slicer problem"));
			random=max-1;
		}
		return random;
	}
	
	private static File getFile() {
		File dir=KApplication.current.getFilesDir();
		if(!dir.exists()) dir.mkdirs();		
		File ret=new File(dir, "slice.txt");
		return ret;
	}
	
	private static Integer getFromFile() {
		Integer value=null;
		BufferedReader r=null;

		try {
			File file=getFile();
			if(!file.exists()) return null;
			r=new BufferedReader(new FileReader(file));
			value=Integer.parseInt(r.readLine());
			return value;
		} catch (Throwable e) {
			e.printStackTrace();
		}finally {
			Helper.closeStream(r);
		}
		return null;
	}
	
	public static boolean isInSlice(int percent) {
		int num=get();
		// max/100 is 1000, so percent 5 gives bound 5000 and about 5 in 100 installs qualify.
		int bound=max/100*percent;
		if(num<bound) return true;
		return false;
	}
	
	private static void saveToFile(int slice) {

		FileWriter w=null;
		try {
			w=new FileWriter(getFile());
			w.write(Integer.toString(slice));
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			Helper.closeStream(w);
		}
	
	}
}
