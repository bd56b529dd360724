/*
 * Shows the account's favourite videos from an in-memory list that is mirrored into the database
 * under owner id -3. onCreate starts a network fetch. onCreateView shows the cached rows from the
 * database at once. links_callback replaces the list, marks each item liked, stores it, and pushes
 * it to the adapter on the UI thread. videos_lock keeps the callback thread and displayData from
 * replacing the list at the same time.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Callback;

public class FaveVideosFragment extends BaseFragment
{
	//constants
	private long account_id;
	//

	//other
	private ListView lv_videos_list;
	VideoListAdapter videoListAdapter;
	ArrayList<Video> videos = new ArrayList<Video>();
	/**
	 * Guards the list replacement in links_callback and displayData, not the reads on the UI
	 * thread.
	 */
	private final Object videos_lock = new Object();
	//

	//listeners
	private Callback links_callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			synchronized (videos_lock) {
				// The list is swapped for the reply rather than merged, so unfaved videos drop
				// out.
				videos = (ArrayList<Video>)data;
				for (Video video : videos)
					video.user_likes = true; //every fave video is liked by the user
				KApplication.db.DeleteAndCreateVideos(account_id, -3L, videos, account_id); //owner_id=-3 marks fave videos
			}
			showProgressBar(false);
			requeryOnUiThread();
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Object[] tag = (Object[])view.getTag();

			// The tag holds the video id at index 0, the owner id at 1, and the like flag at 4.
			// VideoListAdapter must keep that layout.
			long vid = (Long)tag[0];
			long owner_id = (Long)tag[1];
			Boolean user_likes = (Boolean)tag[4];

			new VideoMenu((BaseActivity)getActivity(), null, videoMenuCallback)
				.display(null, vid, owner_id, null, false, user_likes, false, null, null, null, null);
		}
	};

	private VideoMenuCallback videoMenuCallback = new VideoMenuCallback() {
		@Override
		public void beforeDelete(long vid) {
		}

		@Override
		public void userLikesChanged(long vid, long owner_id, boolean value){
			//update the in-memory record so the list reflects the new like status
			for (Video video : videos)
			{
				// Matches on vid alone and stops at the first hit. The list is then redrawn from
				// memory, not reloaded.
				if(video.vid == vid){
					video.user_likes = value;
					break;
				}
			}

			requeryOnUiThread();
		}
	};
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		account_id = Long.parseLong(KApplication.session.getMid());

		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.videos, container, false);

		lv_videos_list = (ListView)view.findViewById(R.id.lv_videos_list);
		lv_videos_list.setOnItemClickListener(onItemClickListener);

		videoListAdapter = new VideoListAdapter(getActivity());
		lv_videos_list.setAdapter(videoListAdapter);

		displayData();

		return view;
	}

	private void displayData() {
		synchronized (videos_lock) {
			// Replaces the list with the cached rows for this account and the -3 owner marker, so
			// it shows something before the network reply arrives.
			videos = KApplication.db.fetchVideos(account_id, account_id, -3L);
			videoListAdapter.displayNewData(videos);
		}
	}

	private void requeryOnUiThread()
	{
		if (getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The adapter is created in onCreateView, so a reply that arrives earlier finds it
				// null and skips the redraw.
				if (videoListAdapter!=null)
					videoListAdapter.displayNewData(videos);
			}
		});
	}

	void refreshInThread()
	{
		showProgressBar(true);
		new Thread() {
			public void run() {
				// Asks for up to 10000 videos in one request from offset 0, with no paging.
				KApplication.session.getFaveVideos(10000, 0, links_callback, getActivity());
			}
		}.start();
	}

	@Override
	public void onDestroy()
	{
		if (lv_videos_list != null)
			lv_videos_list.setAdapter(null);

		super.onDestroy();
	}

	@Override
	protected void onRefreshButton()
	{
		refreshInThread();
	}
}
