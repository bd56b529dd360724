package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.session.Callback;

/**
 * Video albums of an owner. A tap returns the album as "album_id"; the first row, all videos,
 * returns -2. The owner, or an admin of the owning group, may create albums here.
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
		long mid = Long.parseLong(KApplication.session.getMid());
		if (owner_id == 0)
			owner_id = mid;
		if (owner_id == mid || (owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(mid, -owner_id)))
			setupAddButton();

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
	protected void onAddButton() {
		final EditText title = new EditText(this);
		title.setHint(R.string.title);
		new AlertDialog.Builder(this)
				.setTitle(R.string.create_album)
				.setView(title)
				.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addAlbum(title.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void addAlbum(final String title) {
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				// A group's album takes the group's id; none for the user's own.
				KApplication.session.addVideoAlbum(owner_id < 0 ? -owner_id : null, title, null, added_callback, VideoAlbumsActivity.this);
			}
		}.start();
	}

	private Callback added_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			refresh();
		}

		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
		}
	};

	@Override
	protected void onRefreshButton() {
		refresh();
	}
}
