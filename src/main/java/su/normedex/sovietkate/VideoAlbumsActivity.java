package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.session.Callback;

/**
 * Video albums of an owner. A tap returns the album as "album_id"; the first row, all videos,
 * returns -2.
 */
public class VideoAlbumsActivity extends BaseActivity {

	private long owner_id;
	/** Albums in list order; null in the first row stands for all videos. */
	private final ArrayList<Album> rows = new ArrayList<Album>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session == null) {
			finish();
			return;
		}
		setContentView(R.layout.common_list);
		setHeaderTitle(R.string.albums);
		setupRefreshButton();

		owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
		if (owner_id == 0)
			owner_id = Long.parseLong(KApplication.session.getMid());

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(itemClick);

		displayAlbums(new ArrayList<Album>());
		refresh();
	}

	private void refresh() {
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getVideoAlbums(owner_id, 0, 100, false, albums_callback, VideoAlbumsActivity.this);
			}
		}.start();
	}

	private Callback albums_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			@SuppressWarnings("unchecked")
			final ArrayList<Album> albums = (ArrayList<Album>) data;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayAlbums(albums);
				}
			});
		}

		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
		}
	};

	private void displayAlbums(ArrayList<Album> albums) {
		rows.clear();
		adapter.clear();
		rows.add(null);
		adapter.add(getString(R.string.video));
		if (albums != null) {
			for (Album album : albums) {
				rows.add(album);
				adapter.add(album.title);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Album album = rows.get(position);
			Intent data = new Intent();
			data.putExtra("album_id", album == null ? -2L : album.aid);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	@Override
	protected void onRefreshButton() {
		refresh();
	}
}
