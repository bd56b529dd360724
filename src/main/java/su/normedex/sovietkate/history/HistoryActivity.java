/*
 * Shows the recently viewed users and groups from History in a list. Tapping a row opens that
 * profile or group and closes this screen. A menu item clears both the stored history and the rows
 * shown.
 */
package su.normedex.sovietkate.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.GroupActivity;
import su.normedex.sovietkate.ProfileInfoActivity;
import su.normedex.sovietkate.R;

public class HistoryActivity extends BaseActivity {

	private static final int MENU_DELETE_ID = Menu.FIRST;
	
	private ListView history_list;
	private HistoryAdapter adapter;
	private ArrayList<HistoryItem> items;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		
		setHeaderTitle(R.string.history_menu);
		setupMenuButton();
		
		history_list = (ListView) findViewById(R.id.history_list);
		adapter = new HistoryAdapter(this);
		history_list.setAdapter(adapter);
		displayHistoryData();	
		// Rows carry their HistoryItem as the view tag, set by HistoryAdapter.getView; the click
		// handler reads it back.
		history_list.setOnItemClickListener(listener);
		}

	private void displayHistoryData() {
		items = History.getHistory();
		adapter.displayData(items);
		}

	private OnItemClickListener listener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			HistoryItem item = (HistoryItem) view.getTag();

			if (item != null) {
				Intent intent = new Intent();

				if (item.type == HistoryAdapter.USER) {
					intent.setClass(HistoryActivity.this,
							ProfileInfoActivity.class);
					// A user id is passed as a String, while a group id below is passed as a long.
					intent.putExtra("su.normedex.sovietkate.user_id",
							String.valueOf(item.content_id));
				} else {
					intent.setClass(HistoryActivity.this, GroupActivity.class);
					intent.putExtra("su.normedex.sovietkate.group_id", item.content_id);
				}

				startActivity(intent);
				// Closing this screen after opening the target keeps it from staying underneath.
				finish();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
	    fillMenuItems(menu);
	    return true;
	}

	@Override
	public boolean fillMenuItems(Menu menu) {

		super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_DELETE_ID, 0, R.string.clear);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	        case MENU_DELETE_ID:
	        	onClearHistory();
	            return true;
			}

			return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the static history and this screen's copy of it.
	 */
	private void onClearHistory() {

		History.clearHistory();
		// getHistory returned a separate list, so clearing History does not empty items; it is
		// cleared here too.
		items.clear();
		adapter.displayData(items);
		adapter.notifyDataSetChanged();
	}
	}
