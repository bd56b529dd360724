/*
 * Feeds a message list to a ListView, leaving view creation and drawing to MessageAdapterCore and
 * looking up senders in a per-adapter UserCache. When the core uses two layouts, outgoing and
 * incoming messages get separate view types so recycled views match their layout. destroy releases
 * the core and the activity and must be the last call on the adapter.
 */
package su.normedex.sovietkate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvaza.utils.UserCache;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;

public class MessageAdapter extends BaseAdapter {
	ArrayList<Message> messages;
	BaseActivity activity;
	MessageAdapterCore core;

	User me;

	UserCache userCache = new UserCache();

	public MessageAdapter(ArrayList<Message> messages, BaseActivity activity,
			User me, boolean useTwoItems) {
		this.messages = messages;
		this.activity = activity;
		core = new MessageAdapterCore(activity, useTwoItems);
		this.me = me;
	}

	public void destroy() {
		core.destroy();
		activity = null;
		core = null;
	}

	/**
	 * Swaps in the new list by reference and asks the list view to rebind.
	 */
	public void displayNewData(ArrayList<Message> newData) {
		messages = newData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * The message id keeps the ids stable that hasStableIds promises; on error it falls back to
	 * the position.
	 */
	@Override
	public long getItemId(int position) {
		try {
			Message m = messages.get(position);
			return m.mid;
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			return position;
		}
	}

	/**
	 * Type 1 is outgoing and 0 incoming, matching the is_out flag given to createNewView, so a
	 * recycled view always has the layout for its direction.
	 */
	@Override
	public int getItemViewType(int position) {
		if (!core.useTwoItems)
			return 0;
		try {
			Message m = messages.get(position);
			return m.is_out ? 1 : 0;
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		return core.useTwoItems ? 2 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			Message m = messages.get(position);
			if (v == null) {
				v = core.createNewView(parent, m.is_out);
			}
			User user = null;
			// Virtual user ids skip the cache, so displayMessage gets a null user for them.
			if (!User.isVirtualUser(m.uid))
				user = userCache.get(m.uid);

			core.displayMessage(user, m, me, v, userCache);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex, activity != null ? activity.getClass()
					.getName() : null);
		}

		// Fall back to a plain view if creating the message view failed
		if (v == null) {
			// Reached when the first attempt threw before producing a view; the retry uses the
			// incoming layout and reports that it happened.
			try {
				v = core.createNewView(parent, false);
				Helper.reportError(new Exception("recreated view"));
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * The core keeps this same list object, so later changes the caller makes to it show up at the
	 * next bind.
	 */
	public void setSelectedMessages(ArrayList<Long> selectedMessages) {
		core.selectedMessages = selectedMessages;
	}
}
