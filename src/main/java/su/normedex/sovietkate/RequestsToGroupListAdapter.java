package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ColorTheme;

/**
 * Requests to join a community: one row per user with buttons to accept or decline the request.
 * Answering removes the row from the list. Each row view is tagged with its User.
 */
public class RequestsToGroupListAdapter extends BaseAdapter {

	private Activity activity;
	private long group_id;
	private ArrayList<User> items = new ArrayList<User>();

	public RequestsToGroupListAdapter(long group_id, Activity activity) {
		this.group_id = group_id;
		this.activity = activity;
	}

	/**
	 * Shows the given list; it stays shared with the caller, so answered rows leave it too.
	 */
	public void displayData(ArrayList<User> users) {
		items = users != null ? users : new ArrayList<User>();
		notifyDataSetChanged();
	}

	private OnClickListener accept_click_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			answer(v, true);
		}
	};

	private OnClickListener decline_click_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			answer(v, false);
		}
	};

	/**
	 * Accepting approves the request; declining removes the user from the community's requests.
	 * The row goes at once; the request is sent without a callback.
	 */
	private void answer(View v, final boolean accept) {
		User user = (User) v.getTag();
		if (user == null)
			return;
		final long user_id = user.uid;
		items.remove(user);
		notifyDataSetChanged();
		new Thread() {
			@Override
			public void run() {
				if (accept)
					KApplication.session.groupsApproveRequest(group_id, user_id, null, activity);
				else
					KApplication.session.groupsRemoveUser(group_id, user_id, null, activity);
			}
		}.start();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.groups_invites_act_list_item, parent, false);
				((TextView) v.findViewById(R.id.accept_btn)).setText(R.string.accept);
				((TextView) v.findViewById(R.id.cancel_btn)).setText(R.string.decline);
				v.findViewById(R.id.tv_invited_by).setVisibility(View.GONE);
				v.findViewById(R.id.btn_meybe_ll).setVisibility(View.GONE);
				if (BaseActivity.IsCustomTheme) {
					v.findViewById(R.id.accept_btn).setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
					v.findViewById(R.id.cancel_btn).setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
				}
			}
			User user = items.get(position);
			((TextView) v.findViewById(R.id.group_title)).setText(user.first_name + " " + user.last_name);
			ImageView ava = (ImageView) v.findViewById(R.id.group_ava);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, ava, true, 90, Helper.getAvaStubId(), true);

			View accept_btn = v.findViewById(R.id.accept_btn);
			accept_btn.setTag(user);
			accept_btn.setOnClickListener(accept_click_listener);
			View cancel_btn = v.findViewById(R.id.cancel_btn);
			cancel_btn.setTag(user);
			cancel_btn.setOnClickListener(decline_click_listener);

			v.setTag(user);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		return v;
	}
}
