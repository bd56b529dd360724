/*
 * Shows the account's friend suggestions in a searchable list. refreshInThread asks the session
 * for suggestions on a background thread, and the callback drops users hidden for this account.
 * The callback then keeps the result in suggestions and posts it to the UI thread. Typing in the
 * search box filters that list by name without changing it. A long press offers message, link and
 * hide actions, and hiding is saved through RecommendationsHelper before the row is removed.
 * onCreate sets account_id before the first refresh, so the hidden-user check uses the right
 * account.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elvaza.utils.RecommendationsHelper;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class SuggestionsFriendsFragment extends BaseFragment {

	private long account_id;
	private ListView lv_user_list;
	private EditText filterText;
	private ImageButton btn_clear;
	private UsersListAdapter adapter;
	private ArrayList<User> suggestions = new ArrayList<>();
	private ScrollPauser pauser=new ScrollPauser();

	/**
	 * Creates the adapter on first use and reuses it afterwards, feeding it each new list. The
	 * adapter is attached only once the list view exists. Failures are reported and shown as a
	 * toast instead of being thrown.
	 */
	private void displayData(ArrayList<User> uwlc) {
		try {
			if (adapter==null)
				adapter = new UsersListAdapter(getActivity());
			adapter.displayData(uwlc);

			if (lv_user_list != null)
				lv_user_list.setAdapter(adapter);
		} catch (Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * The session callback may run off the main thread, so list updates are posted to the UI
	 * thread.
	 */
	private void displayDataInUI(final ArrayList<User> uwlc) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayData(uwlc);
			}
		});
	}

	private Callback callback = new Callback(getActivity()) {
		@Override
		public void ready(Object obj) {
			// Stops when the fragment is no longer attached to an activity, because every later
			// step needs it.
			if (getActivity() == null)
				return;

			// noinspection unchecked
			ArrayList<User> uwlc = (ArrayList<User>) obj;

			showProgressBar(false);

			// A null result keeps the previous suggestions. Otherwise hidden users are dropped:
			// for example, 10 fetched users with 2 hidden leave 8. The redisplay shows the
			// unfiltered list.
			if (uwlc != null) {
				ArrayList<User> visible = new ArrayList<>();
				for (User user : uwlc)
					if (!RecommendationsHelper.isHiddenUser(account_id, user.uid))
						visible.add(user);
				suggestions = visible;
			}
			displayDataInUI(suggestions);
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
	};

	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		// Re-filters on every keystroke. The clear button is visible only while the box holds
		// text.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			filter(s);
			if (btn_clear != null)
				btn_clear.setVisibility(s!= null && s.length()>0 ? View.VISIBLE : View.GONE);
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Relies on each row view carrying its User as the tag. Rows without one are ignored.
			User user = (User) view.getTag();
			if (user != null) {
				// Stores the user in the local database before opening the profile.
				KApplication.db.createOrUpdateUser(user, false);
				Helper.ShowProfile(String.valueOf(user.uid), getActivity());
			}
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final User user = (User) view.getTag();
			if (user == null)
				return false;

			final String profile_id = String.valueOf(user.uid);

			// Each entry has its own action code, and the click handler switches on the code of
			// the item at the tapped index. Reordering entries therefore keeps each action tied to
			// its label.
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
			menuItems.add(new MenuItemDetails(R.string.message, 1));
			menuItems.add(new MenuItemDetails(R.string.new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.copy_link, 3));
			menuItems.add(new MenuItemDetails(R.string.hide, 4));

			AlertDialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(getActivity()))
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (menuItems.get(which).code) {
								case 1:
									Helper.showMessages(Long.parseLong(profile_id), getActivity());
									break;
								case 2:
									ProfileFragment.showNewMessage(profile_id, getActivity());
									break;
								case 3:
									Helper.copyProfileLink(profile_id, getActivity());
									break;
								case 4:
									hideUser(user);
									break;
							}
						}
					}).create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Returning true marks the long press as handled.
			return true;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {
			// Passes every scroll state change to the shared ScrollPauser.
			pauser.scrollStateChanged(i);
		}

		@Override
		public void onScroll(AbsListView absListView, int i, int i1, int i2) {

		}
	};

	/**
	 * An empty query shows the full list. Otherwise a user is kept when the text appears in the
	 * first or last name. The match is a case-sensitive substring, so "Ann" matches "Anna" but not
	 * "anna". The results go into a new list, and suggestions is left unchanged.
	 */
	private void filter(CharSequence cs) {
		if (cs.length() == 0) {
			displayData(suggestions);
		} else {
			ArrayList<User> ual = new ArrayList<>();
			for (User entry : suggestions)
				if (entry.last_name.contains(cs) || entry.first_name.contains(cs))
					ual.add(entry);

			displayData(ual);
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search box's window token, so the view must already have been created.
		imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
	}

	/**
	 * Saves the hide for this account, removes the user from the in-memory list by equality, and
	 * redisplays the full list.
	 */
	private void hideUser(User user) {
		RecommendationsHelper.hideUser(account_id, user.uid);
		suggestions.remove(user);
		displayData(suggestions);
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item id 23 is the same id that onOptionsItemSelected handles as refresh.
		menu.add(0, 23, 500, R.string.refresh);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The session's mid is parsed as a long. A non-numeric value would throw here.
		account_id = Long.parseLong(KApplication.session.getMid());
		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_list, container, false);

		lv_user_list = view.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
		lv_user_list.setOnScrollListener(scrollListener);

		filterText = view.findViewById(R.id.et_search);
		filterText.addTextChangedListener(filterTextWatcher);

		btn_clear = view.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				filterText.setText("");
				hideSoftKeyboard();
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter and the text watcher before the fragment is destroyed.
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);
		if (filterText != null)
			filterText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 23:
				refreshInThread();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}

	public void refreshInThread() {
		// The progress bar is shown here on the calling thread. The callback hides it in both
		// ready and error.
		showProgressBar(true);
		// network operation will take long time, need to work it in a thread
		new Thread() {
			@Override
			public void run() {
				if (KApplication.session == null)
					return;

				// Requests the online and photo_100 fields, with null as the first argument. The
				// result comes back through callback rather than as a return value.
				KApplication.session.getSuggestions(null, "online, photo_100", callback, getActivity());
			}
		}.start();
	}
}
