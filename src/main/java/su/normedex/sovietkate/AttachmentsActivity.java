package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the attachments of the message, comment or post being written and lets one be removed.
 * The lists are the static ones of the screen that started it, chosen by the extras; that screen
 * rereads them when it comes back to the front.
 */
public class AttachmentsActivity extends BaseActivity {

	/** The open instance, refreshed by attachmentsChanged(). */
	private static AttachmentsActivity current;

	private ArrayList<String> attachments;
	private ArrayList<Object> attachments_objects;
	private AttachmentsAdapter adapter;

	/**
	 * Called when attachments were added or removed elsewhere; refreshes the list if this screen
	 * is open. May be called from any thread.
	 */
	public static void attachmentsChanged() {
		final AttachmentsActivity activity = current;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.adapter != null)
					activity.adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);
		setHeaderTitle(R.string.attachments);

		if (getIntent().getBooleanExtra("su.normedex.sovietkate.is_thread_attachments", false)) {
			attachments = MessageThreadFragment.attachments;
			attachments_objects = MessageThreadFragment.attachments_objects;
		} else if (getIntent().getBooleanExtra("su.normedex.sovietkate.comment_attachments", false)) {
			attachments = NewCommentActivity.attachments;
			attachments_objects = NewCommentActivity.attachments_objects;
		} else if (getIntent().getBooleanExtra("su.normedex.sovietkate.is_message_attachments", false)) {
			attachments = NewMessageActivity.attachments;
			attachments_objects = NewMessageActivity.attachments_objects;
		} else {
			attachments = WallPostActivity.attachments;
			attachments_objects = WallPostActivity.attachments_objects;
		}

		adapter = new AttachmentsAdapter(this, attachments, attachments_objects);
		ListView list = (ListView) findViewById(R.id.lv_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClick);
		current = this;
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			new AlertDialog.Builder(AttachmentsActivity.this)
					.setMessage(R.string.are_you_sure)
					.setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeAttachment(position);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
	};

	private void removeAttachment(int position) {
		if (position >= attachments.size())
			return;
		attachments.remove(position);
		if (position < attachments_objects.size())
			attachments_objects.remove(position);
		adapter.notifyDataSetChanged();
		// Nothing left to show.
		if (attachments.size() == 0)
			finish();
	}

	@Override
	protected void onDestroy() {
		if (current == this)
			current = null;
		super.onDestroy();
	}
}
