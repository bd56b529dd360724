/*
 * Builds photo grid cells from a list of Photo objects shared with the caller, showing a
 * thumbnail, like and comment counters and, in select mode, a checkbox per cell. Selection lives
 * in selected_photos as id strings, not in the views, so recycled cells are rechecked from that
 * set each time getView runs. setSelectModeForAction enters a mode with one photo preselected,
 * checkClickListener toggles photos and relabels selectButton, and cancelSelectModeForAction
 * clears it all and redraws.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.theme.ColorTheme;

/*
 * Класс адаптера для списка фотографий. Если select_mode выставлен, 
 * включается режим выбора нескольких фотографий
 */
public class PhotoListAdapter extends BaseAdapter {

        /**
         * Used for inflating cells and reading the selectButton strings; Destroy sets it to null.
         */
        private Activity activity;
        
        // тот список, с которым работает адаптер (передается в конструкторе)
        public ArrayList<Photo> photos;
    
        // 0 - обычный режим, >0 - режим выбора нескольких фотографий.
        // От режима зависит текст кнопки selectButton; при режиме больше 1 можно выбрать не более 25 фото
        private int select_mode; 
        /**
         * Button whose label shows the selected count; the adapter only relabels it and attaches
         * no listener to it.
         */
        public Button selectButton=null;
           
        // идентификаторы выбранных фото в виде "photo<owner_id>_<pid>"
        public LinkedHashSet<String> selected_photos=new LinkedHashSet<String>();
    
        /**
         * Leaves select_mode at 0, so cells show no checkbox.
         */
        public PhotoListAdapter(ArrayList<Photo> photos, Activity activity) {
            this.photos=photos;
            this.activity=activity;
        }
        
        public PhotoListAdapter(ArrayList<Photo> photos, Activity activity, int select_mode, Button selectButton) {
            this.photos=photos;
            this.activity=activity;
            this.select_mode=select_mode;
            this.selectButton=selectButton;
        }
    
        public void Destroy(){
            activity=null;
        }

        /**
         * Returns to normal mode: the redraw hides every checkbox, and the selection and the
         * button reference are dropped.
         */
        public void cancelSelectModeForAction()
        {
            select_mode=0;
            selectButton=null;
            selected_photos.clear();
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return photos.size();
        }
    
        @Override
        public Object getItem(int position) {
        	// A position equal to the count yields null here and -1 in getItemId, rather than an
        	// index error.
        	if (position==photos.size()) return null;
            return photos.get(position);
        }
    
        @Override
        public long getItemId(int position) {
        	if (position==photos.size()) return -1;
            return photos.get(position).pid;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { 
                LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.photo_list_item, parent, false);
            }
            Photo photo=photos.get(position);
            
            ImageView photoView=(ImageView) convertView.findViewById(R.id.photo);
            KApplication.getImageLoader().DisplayImage(photo.src, photoView, true, Helper.getDIP(75), R.drawable.ic_search_mag_glass, false);
            photoView.setContentDescription(KApplication.current.getString(R.string.wall_photo)+" "+position);
    
            View likes_panel=convertView.findViewById(R.id.likes);
            // Each counter is hidden when null or zero. A like counter is tinted with the theme's
            // like color only if the current user liked the photo, otherwise with a fixed color
            // value.
            if (photo.like_count==null || photo.like_count==0) likes_panel.setVisibility(View.GONE);
            else
            {
            	likes_panel.setVisibility(View.VISIBLE);
            	((TextView) convertView.findViewById(R.id.like_count)).setText(Long.toString(photo.like_count));
            	ImageView like_image=(ImageView) convertView.findViewById(R.id.like_image);
            	if (photo.user_likes)
            		like_image.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
            	else
            		like_image.setColorFilter(-4473925);
            }

            View comments_panel=convertView.findViewById(R.id.comments);
            if (photo.comments_count==null || photo.comments_count==0) comments_panel.setVisibility(View.GONE);
            else
            {
            	comments_panel.setVisibility(View.VISIBLE);
            	((TextView) convertView.findViewById(R.id.comment_count)).setText(Long.toString(photo.comments_count));
            }
            
            CheckBox photo_check=(CheckBox) convertView.findViewById(R.id.photo_check);
            if (photo_check!=null){
            	photo_check.setVisibility(select_mode>0?View.VISIBLE:View.GONE);
            	if (select_mode>0){
            		// The cell keeps its checkbox as tag and the checkbox keeps the id string as
            		// tag, which is how checkClickListener reaches both from the clicked cell.
            		convertView.setTag(photo_check);
            		convertView.setOnClickListener(checkClickListener);
            		// For example, owner_id 5 and pid 42 give "photo5_42".
            		String str_photo_id="photo"+photo.owner_id+"_"+String.valueOf(photo.pid);
            		photo_check.setTag(str_photo_id);
            		photo_check.setChecked(selected_photos.contains(str_photo_id));
            	}
            	else
            		convertView.setClickable(false);
            }

            return convertView;
        }

        // включает режим выбора для операции над фотографиями,
        // фотография, для которой это происходит, сразу становится выбранной
        public void setSelectModeForAction(Button selectButton, Photo photo, int select_mode)
        {
        	this.select_mode=select_mode;
        	this.selectButton=selectButton;
        	String str_photo_id="photo"+photo.owner_id+"_"+String.valueOf(photo.pid);
        	selected_photos.add(str_photo_id);
        	notifyDataSetChanged();        	
        }
        
        private View.OnClickListener checkClickListener=new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				CheckBox photo_check=(CheckBox) v.getTag();
				if (photo_check!=null)
				{
		            String str_photo_id=(String) photo_check.getTag();
		            if (selected_photos.contains(str_photo_id))
		            {
		            	photo_check.setChecked(false);
		            	selected_photos.remove(str_photo_id);
		            }
		            else
		            {
		            	// Mode 1 adds without limit. Modes above 1 add only while fewer than 25
		            	// are chosen, so a 26th click does nothing and that box stays unchecked.
		            	boolean need_proceed=false;
		            	if (select_mode==1) need_proceed=true;
		            	else if (select_mode>1 && selected_photos.size()<25) need_proceed=true;
		        		
		            	if (need_proceed)
		            	{
		            		photo_check.setChecked(true);
		            		selected_photos.add(str_photo_id);
		            	}
		            }
		            
		            // изменяем текст для кнопки
		            if (selectButton!=null && select_mode>0)
		            {
		            	// выбираем текст в зависимости от режима
		            	int[] button_texts={R.string.recognize, R.string.send, R.string.cancel};
		            	// Modes 1, 2 and 3 pick recognize, send and cancel. For example, mode 2
		            	// with three photos chosen shows the send text followed by " (3)".
		            	String text=activity.getString(button_texts[select_mode-1]);

		            	if (selected_photos.size()!=0)
		            		text+=" ("+selected_photos.size()+")"; 
		            	
		            	selectButton.setText(text);
		            }
				}
			}
        };
    }
