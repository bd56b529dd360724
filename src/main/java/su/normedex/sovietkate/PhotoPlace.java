/*
 * Holds one photo, video or document for a row layout. The constructor used sets type to 0, 1 or
 * 2; the size, ratio and position fields stay zero here.
 */
package su.normedex.sovietkate;

import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.Video;

class PhotoPlace{
	Photo photo;
	Video video;
	Document doc;
	int type;
	float ratio;
	int width;
	int height;
	int x;
	int y;
          
    public PhotoPlace(Photo photo)
    {
        this.photo=photo;
        type=0;
    }        
    public PhotoPlace(Video video)
    {
        this.video=video;
        type=1;
    }        
    public PhotoPlace(Document doc)
    {
        this.doc=doc;
        type=2;
    }        
}
