package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.AudioAlbum;
import su.normedex.sovietkate.session.Callback;

/**
 * Audio playlists of an owner. A tap returns the playlist ("album_id", "access_key"; -1 for all
 * audio, -3 for popular, -2 for recommended). With "is_move" it picks the playlist an audio
 * ("aid") is moved to and returns "album_id", "owner_id" and "aid". The owner, or an admin of the
 * owning group, may add, rename and delete playlists here.
 */
public class AudioAlbumsActivity extends BaseActivity {

	private static final int REQUEST_EDIT = 1;

	private long owner_id;
	private long aid;
	private boolean is_move;
	private boolean can_edit;
	private ListView lv_list;
	/** Playlists in list order; null in the first row stands for all audio. */
	private final ArrayList<AudioAlbum> rows = new ArrayList<AudioAlbum>();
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
		aid = getIntent().getLongExtra("su.normedex.sovietkate.aid", 0);
		is_move = getIntent().getBooleanExtra("su.normedex.sovietkate.is_move", false);
		long mid = Long.parseLong(KApplication.session.getMid());
		if (owner_id == 0)
			owner_id = mid;
		// A negative owner is a group: its admins and editors may edit its playlists.
		can_edit = owner_id == mid || (owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(mid, -owner_id));
		if (can_edit && !is_move)
			setupAddButton();

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(itemClick);
		lv_list.setOnItemLongClickListener(itemLongClick);

		displayAlbums(new ArrayList<AudioAlbum>());
		refresh();
	}

	private void refresh() {
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getAudioAlbums(owner_id, 0, 100, albums_callback, AudioAlbumsActivity.this);
			}
		}.start();
	}

	private Callback albums_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			@SuppressWarnings("unchecked")
			final ArrayList<AudioAlbum> albums = (ArrayList<AudioAlbum>) data;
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

	private void displayAlbums(ArrayList<AudioAlbum> albums) {
		rows.clear();
		adapter.clear();
		// Moving needs a real playlist, so "all audio", popular and recommended are offered only when
		// choosing what to show.
		if (!is_move) {
			rows.add(null);
			adapter.add(getString(R.string.audios));
			rows.add(sentinel(-3));
			adapter.add(getString(R.string.audio_popular));
			rows.add(sentinel(-2));
			adapter.add(getString(R.string.recommended));
		}
		if (albums != null) {
			for (AudioAlbum album : albums) {
				rows.add(album);
				adapter.add(album.title);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** A row for popular (-3) or recommended (-2) audio, which AudioFragment loads by that id. */
	private static AudioAlbum sentinel(long album_id) {
		AudioAlbum album = new AudioAlbum();
		album.album_id = album_id;
		return album;
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AudioAlbum album = rows.get(position);
			Intent data = new Intent();
			if (is_move) {
				data.putExtra("album_id", album.album_id);
				data.putExtra("owner_id", owner_id);
				data.putExtra("aid", aid);
			} else {
				data.putExtra("album_id", album == null ? -1L : album.album_id);
				data.putExtra("access_key", album == null ? null : album.access_key);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final AudioAlbum album = rows.get(position);
			if (album == null || album.album_id < 0 || !can_edit || is_move)
				return false;
			CharSequence[] items = new CharSequence[]{getText(R.string.label_edit), getText(R.string.label_delete)};
			new AlertDialog.Builder(AudioAlbumsActivity.this)
					.setTitle(album.title)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0)
								editAlbum(album);
							else
								confirmDelete(album);
						}
					})
					.show();
			return true;
		}
	};

	private void editAlbum(AudioAlbum album) {
		Intent intent = new Intent(this, AudioAlbumActivity.class);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.album_id", album.album_id);
		intent.putExtra("su.normedex.sovietkate.album_title", album.title);
		intent.putExtra("su.normedex.sovietkate.is_edit", true);
		startActivityForResult(intent, REQUEST_EDIT);
	}

	private void confirmDelete(final AudioAlbum album) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.are_you_sure)
				.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAlbum(album);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void deleteAlbum(final AudioAlbum album) {
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.deleteAudioAlbum(album.album_id, owner_id, changed_callback, AudioAlbumsActivity.this);
			}
		}.start();
	}

	private Callback changed_callback = new Callback(this) {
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
	protected void onAddButton() {
		Intent intent = new Intent(this, AudioAlbumActivity.class);
		// A new playlist takes the group's id (Session.addAudioAlbum's gid); none for the user's own.
		if (owner_id < 0)
			intent.putExtra("su.normedex.sovietkate.owner_id", -owner_id);
		startActivityForResult(intent, REQUEST_EDIT);
	}

	@Override
	protected void onRefreshButton() {
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK)
			refresh();
	}
}
