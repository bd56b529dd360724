/*
 * Lists users as mention suggestions, each row showing an avatar, the full name and an @domain
 * line, and passes a tapped row's User to a listener. The activity and the listener are both held
 * through WeakReferences, and each row's tag carries its User so one shared click listener serves
 * every row.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.utils.LeakDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.api.User;

public class MentionsAdapter extends BaseAdapter {
	public ArrayList<User> users;
	WeakReference<FragmentActivity> activity;
	WeakReference<MentionSelectedListener> listener;

	/**
	 * Default no-op callback; subclasses override selected to act on the chosen user.
	 */
	public static class MentionSelectedListener {
		public void selected(User u) {
		}
	}

	public MentionsAdapter(WeakReference<MentionSelectedListener> listener,
			WeakReference<FragmentActivity> activity, ArrayList<User> users) {
		this.listener = listener;
		this.activity = activity;
		this.users = users;
		LeakDetector.getInstance().monitorObject(this);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row only when none is recycled; the click listener and the tag are set on every
	 * call, so a reused row reports the user it shows now.
	 */
	@Override
	public View getView(int position, View conv, ViewGroup parent) {
		if (conv == null) {
			LayoutInflater inflater = (LayoutInflater) activity.get()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			conv = inflater.inflate(R.layout.mentions_view, parent, false);
		}
		conv.setOnClickListener(clickListener);
		ImageView iv_avatar = (ImageView) conv.findViewById(R.id.iv_avatar);

		TextView tv_title = (TextView) conv.findViewById(R.id.tv_title);
		User user = users.get(position);
		KApplication.getImageLoader().DisplayImage(user.photo_medium_rec,
				iv_avatar, true, 90, Helper.getAvaStubId(), true);
		tv_title.setText(user.first_name + " " + user.last_name);
		TextView tv_domain = (TextView) conv.findViewById(R.id.tv_domain);
		// Rows without a domain are cleared explicitly so a recycled view does not keep an earlier
		// user's handle.
		if (!TextUtils.isEmpty(user.domain)) {
			tv_domain.setText("@" + user.domain);
		} else {
			tv_domain.setText("");
		}
		conv.setTag(user);

		return conv;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User user = (User) v.getTag();
			// Does nothing once the listener has been garbage-collected or the row has no tag.
			if (user != null && listener.get() != null)
				listener.get().selected(user);
		}
	};
}
