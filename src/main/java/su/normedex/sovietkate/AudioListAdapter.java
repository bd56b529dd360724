/*
 * Binds a list of Audio records to audio_item rows, showing title, artist, duration, a cached
 * mark, a lyrics mark, a play/pause icon and, depending on constructor flags, either a checkbox or
 * a done icon. Row state is read from shared static fields of PlaybackService and
 * AudioCacheService plus the downloadStates map, which callers fill and then refresh with
 * notifyDataSetChanged. Clicking the play icon sends pause or resume to PlaybackService or starts
 * a new track through AudioClickHelper, then redraws the list so the icons follow the new player
 * state. Checkbox clicks collect Audio objects in click order and relabel the optional select
 * button.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.audio_cache.AudioCacheService;

public class AudioListAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList<Audio> audios = new ArrayList<Audio>();
	 
	public boolean fromPlayer = false;
	public boolean displayDownloadStates = false;
	/**
	 * Keyed by "owner_id_aid"; values 0 not downloaded, 1 downloading, 2 cached, 3 queued, and a
	 * missing key counts as 0.
	 */
	public HashMap<String, Integer> downloadStates = new HashMap<String, Integer>();
	private boolean use_checks = false;
	/**
	 * Null unless the adapter was built with use_checks true; LinkedHashSet keeps the order in
	 * which items were checked.
	 */
	private LinkedHashSet<Audio> checked_audios = null;
	public Button selectButton = null;
	/**
	 * Audio ids (aid only, not owner) that get the done icon when checkboxes are off.
	 */
	private HashSet<Long> selectedAudios = null;
	int source=0;
	public AudioListAdapter(Activity a, boolean use_checks, HashSet<Long> selectedAudios, int source){
		activity = a;
		this.use_checks = use_checks;
		if (use_checks) checked_audios = new LinkedHashSet<Audio>();
		if (selectedAudios != null) this.selectedAudios = selectedAudios;
		this.source=source;
	}
	/**
	 * Leaves use_checks false and checked_audios null, so rows show the done icon logic and the
	 * checked-audio getters return null or "".
	 */
	public AudioListAdapter(Activity a, int source){	
		activity=a;
		this.source=source;
	}
	@Override
	public int getCount() {
		return audios.size();
	}
	@Override
	public Object getItem(int position) {
		return audios.get(position);
	}
	@Override
	public long getItemId(int position) {
		
		// The row id is the audio's aid, so two audios from different owners with the same aid
		// share an id.
		return audios.get(position).aid;
	}
	
	
	/**
	 * Called from getView only when displayDownloadStates is set; any state value other than 0, 1
	 * or 3, including 2, takes the default branch that hides all progress and status views.
	 */
	private void displayDownloadState(View view, final Audio a){
		final ProgressBar dl_progress = (ProgressBar)view.findViewById(R.id.dl_progress);
		final LinearLayout ll_dl_progress = (LinearLayout)view.findViewById(R.id.ll_dl_progress);
		final TextView tv_dl_progress_size = (TextView)view.findViewById(R.id.tv_dl_progress_size);
		final TextView tv_dl_progress_percent = (TextView)view.findViewById(R.id.tv_dl_progress_percent);
		final TextView tv_dl_status = (TextView)view.findViewById(R.id.tv_dl_status);
		
		int download_state = 0;
		
		final String key = a.owner_id+"_"+a.aid;
		if (downloadStates.containsKey(key)) download_state = downloadStates.get(key);
		
		switch (download_state){
			case 0://not downloaded
				dl_progress.setVisibility(View.GONE);
				ll_dl_progress.setVisibility(View.GONE);
				
				tv_dl_status.setVisibility(View.VISIBLE);
				tv_dl_status.setText(R.string.audio_notfound);
				break;
			case 1://downloading
				dl_progress.setVisibility(View.VISIBLE);
				ll_dl_progress.setVisibility(View.VISIBLE);
				
				tv_dl_status.setVisibility(View.GONE);
				
				// Live numbers exist only for the one audio the cache service is downloading now;
				// other rows in state 1 show an empty bar.
				if (AudioCacheService.currentDownloadId !=null && a.aid == AudioCacheService.currentDownloadId) {
					dl_progress.setMax(AudioCacheService.currentLength);
					dl_progress.setProgress(AudioCacheService.currentProgress);
					
					// Bytes are shown as whole KB and the percent is computed in long so
					// progress*100 cannot overflow int; e.g. 512000 of 1024000 bytes gives
					// "500/1000 KB" and "50%", and a zero length gives "0%" instead of dividing by
					// zero.
					tv_dl_progress_size.setText((AudioCacheService.currentProgress /1024)+"/"+(AudioCacheService.currentLength/1024)+" KB");
					tv_dl_progress_percent.setText(""+ (AudioCacheService.currentLength == 0 ? 0L : (AudioCacheService.currentProgress * 100L / AudioCacheService.currentLength)) +"%");
				} else {
					dl_progress.setProgress(0);
					tv_dl_progress_size.setText("");
					tv_dl_progress_percent.setText("");
				}
				
				break;
			case 3://queued			
				dl_progress.setVisibility(View.GONE);
				ll_dl_progress.setVisibility(View.GONE);
				
				tv_dl_status.setVisibility(View.VISIBLE);
				tv_dl_status.setText(R.string.queued);
				break;
			default://downloaded
				dl_progress.setVisibility(View.GONE);
				ll_dl_progress.setVisibility(View.GONE);
				
				tv_dl_status.setVisibility(View.GONE);
				break;			
		}
			
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			// A recycled row is reused as is, so every view touched below must be set in both
			// branches to clear values left by an earlier audio.
			if (convertView==null) vi = LayoutInflater.from(activity).inflate(R.layout.audio_item, parent, false);
			try{
				final Audio a = (Audio)audios.get(position);
				
				((TextView)vi.findViewById(R.id.tv_title)).setText(a.title);
				((TextView)vi.findViewById(R.id.tv_artist)).setText(a.isPodcast() ? activity.getString(R.string.podcast)+": "+a.artist : a.artist);
				((TextView)vi.findViewById(R.id.tv_duration)).setText(Helper.getDurationTextBySeconds(a.duration ));
				
				View cached_mark = vi.findViewById(R.id.cached_mark);
				String key = a.owner_id+"_"+a.aid;
				// Only state 2 counts as cached; queued or downloading audios keep the mark
				// hidden.
				if (downloadStates.containsKey(key) && downloadStates.get(key) == 2) cached_mark.setVisibility(View.VISIBLE);
				else cached_mark.setVisibility(View.GONE);
				
				vi.setTag(a);
				
				final ImageView play = ((ImageView)vi.findViewById(R.id.play));
				// Packs the data the shared click listener needs: index 1 aid and index 3 owner_id
				// are boxed as Long and index 2 the position as Integer, matching the casts in
				// play_OnClickListener.
				play.setTag(new Object[]{a.url, (long)a.aid,position,(long)(a.owner_id)});
				play.setOnClickListener(play_OnClickListener);
				
				// The row shows the pause icon only when this exact audio (aid and owner) is the
				// current episode and the player state is 0 or 3; every other case shows the play
				// icon.
				if (PlaybackService.episode  !=null && PlaybackService.episode.aid == a.aid && PlaybackService.episode.owner_id == a.owner_id
					&& PlaybackService.player!=null && (PlaybackService.player.state == 0 || PlaybackService.player.state == 3)	) {
					play.setImageResource(getAudioIconByTheme(false));						
					play.setContentDescription(activity.getText(R.string.pause));
				} else {
					play.setImageResource(getAudioIconByTheme(true));
					play.setContentDescription(activity.getText(R.string.play));
				}
				//lyrics mark
				vi.findViewById(R.id.lyrics_mark).setVisibility((a.lyrics_id != null && a.lyrics_id > 0) ? View.VISIBLE : View.GONE);
				
					//audio selection
				
					if (use_checks){
						CheckBox cb = (CheckBox)vi.findViewById(R.id.checkbox);
						cb.setVisibility(View.VISIBLE);
						cb.setOnClickListener(checkboxClickListener);
						cb.setTag(a);
						cb.setChecked(checked_audios.contains(a));						
					} else {
						vi.findViewById(R.id.done_icon).setVisibility(selectedAudios !=null && selectedAudios.contains((long)a.aid) ? View.VISIBLE : View.GONE);
					}
					
				
				   //audio download state
				   if (displayDownloadStates) displayDownloadState(vi, a);
				   					   
			} catch (Throwable ex) { ex.printStackTrace(); Helper.reportError(ex);}
		// Exceptions while binding are reported and swallowed, so a bad item yields a partly
		// filled row instead of a crash.
		return vi;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show after the next
	 * notifyDataSetChanged.
	 */
	public void displayNewData(ArrayList<Audio> audios){
		
		this.audios=audios;
		notifyDataSetChanged();
	}
	
	
	private View.OnClickListener play_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Long aid = (Long)(((Object[])v.getTag())[1]);
			long owner_id = (Long)(((Object[])v.getTag())[3]);
			int a_pos =  (Integer)(((Object[])v.getTag())[2]);
			// State 0 sends "pause" and state 1 sends "resume" for the current audio; any other
			// audio or state plays the clicked audio with the whole list as context.
			if (PlaybackService.episode  !=null && PlaybackService.episode.aid == aid && PlaybackService.episode.owner_id == owner_id && 
					PlaybackService.player !=null && PlaybackService.player.state == 0){
				Intent audioEffectsIntent = new Intent(activity, PlaybackService.class);
				audioEffectsIntent.setAction("pause");		
				activity.startService(audioEffectsIntent);				
			} else 
			if (PlaybackService.episode  !=null && PlaybackService.episode.aid == aid && PlaybackService.episode.owner_id == owner_id
					&& PlaybackService.player!=null && PlaybackService.player.state == 1){
				Intent audioEffectsIntent = new Intent(activity, PlaybackService.class);
				audioEffectsIntent.setAction("resume");		
				activity.startService(audioEffectsIntent);
			} else {
				
				MiniPlayer mp = (MiniPlayer)activity.findViewById(R.id.mini_player);
				if (mp !=null) mp.setActive(true);
				// a_pos is the position captured when the row was bound, so it indexes the current
				// audios list.
				AudioClickHelper.PlayAudio(audios.get(a_pos), activity, audios, fromPlayer, source);				
				}
				// Redraws all rows at once so the play/pause icons match the new state.
				notifyDataSetChanged();
		}
	};
	/**
	 * The listed BaseActivity.Theme values pick one icon pair and every other theme falls to the
	 * second pair; invert true returns the first icon of the pair, which getView uses for the play
	 * state.
	 */
	public static int getAudioIconByTheme(boolean invert){
		int invert_icon;
		int normal_icon;
		switch (BaseActivity.Theme){
		case 2131689631:
		case 2131689633:
		case 2131689635:
		case 2131689637:
		case 2131689643:
		case 2131689645:
		case 2131689647:
		case 2131689657:
			invert_icon=2131231246;
			normal_icon=2131231243;
		break;
		case 2131689649:
		case 2131689651:
		case 2131689653:
		default:
			invert_icon=2131231245;
			normal_icon=2131231242;
		}
		return  invert ? invert_icon : normal_icon;
	}
	
	
	
	
	private View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox)v;
			Audio a = (Audio)v.getTag();
		
			// checked_audios is null when checkboxes are off, so clicks then do nothing.
			if (cb!=null && a!=null && checked_audios!=null){
				if (cb.isChecked()  ) {
					if (!checked_audios.contains(a)) checked_audios.add(a);
				} else
					if (checked_audios.contains(a)) checked_audios.remove(a);
				updateSelectButton();							
			}
		}
	};
	
	private void updateSelectButton(){
		if (selectButton !=null && checked_audios!=null){
			String text = activity.getString(R.string.select);
			// With nothing checked the button shows just the select label; with three it shows the
			// label followed by " (3)".
			if (checked_audios.size()!=0) text+=" ("+checked_audios.size()+")";
			selectButton.setText(text);
		}
	}
	
	public Set<Audio> getCheckedAudioObjects(){
		return checked_audios;
	}
	
	/**
	 * Builds a comma list in check order such as "audio5_10,audio-3_7"; empty or absent selections
	 * give "".
	 */
	public String getCheckedAudios(){
		String res="";
		
		if (checked_audios!=null)
		for (Audio a : checked_audios){
			if (res.length()>0) res+=",";
			res+="audio"+String.valueOf(a.owner_id)+"_"+String.valueOf(a.aid);
		}
		return res;
	}
	
	public void setSelectButton(Button select_button) {
		this.selectButton = select_button;
		
	}
}
