/*
 * Groups PhotoPlace items into one row; getWidth sums their widths and gives 0 for an empty row.
 */
package su.normedex.sovietkate;

import java.util.ArrayList;

class PhotoRow{
	
	public PhotoRow()
	{
		photos=new ArrayList<PhotoPlace>();	
	}
	
	public int getWidth()
	{
		int width=0;
		for (PhotoPlace photo_place : photos)
			width+=photo_place.width;
		return width;
	}
	
	ArrayList<PhotoPlace> photos;
}
