/*
 * Adds a link to a group or renames an existing one. A group id is required, or the activity
 * closes; an optional Link extra selects edit mode, where the URL field is locked and saving sends
 * only the new title, instead of creating a link. While a request runs on a background thread the
 * controls are disabled; the callbacks re-enable them and, on success, finish with RESULT_OK and
 * return the link under "link".
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import su.normedex.sovietkate.api.Link;
import su.normedex.sovietkate.session.Callback;

public class EditGroupLinkActivity extends BaseActivity {

	private static final String LINK = "su.normedex.sovietkate.link";

	private long group_id;
	private Button btn_save;
	private Button btn_cancel;
	private EditText ed_name, ed_link;
	private Link link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group_link_activity);

		group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		if (group_id == 0) {
			finish();
			return;
		}

		// A non-null link selects edit mode for the header, the locked URL field and the save
		// path.
		link = (Link) getIntent().getSerializableExtra(LINK);
		setHeaderTitle(link != null ? R.string.edit_link : R.string.add_link);

		ed_name = (EditText) findViewById(R.id.ed_name);
		ed_link = (EditText) findViewById(R.id.ed_link);

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(saveClickListener);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancelClickListener);

		if (link != null) {
			ed_name.setText(link.title);
			ed_link.setText(link.url);
			ed_link.setEnabled(false);
			ed_name.requestFocus();
		}
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (link != null) {
				save();
			} else {
				createLink();
			}
		}

	};
	/**
	 * A response of 1 counts as success; save already wrote the new title into link, so the
	 * returned link carries it.
	 */
	private Callback edit_callback = new Callback(this) {

		@Override
		public void error(Throwable e) {
			showProgressBar(false);
			enableButtonsInUiThread();
			super.error(e);
		}

		@Override
		public void ready(Object obj) {
			showProgressBar(false);
			enableButtonsInUiThread();

			Integer respond = (Integer) obj;
			if (respond != null && respond == 1) {
				successInUiThread();
			}
		}
	};
	/**
	 * The server's Link replaces the field so the caller receives the created link, id included.
	 */
	private Callback add_callback = new Callback(this) {

		@Override
		public void error(Throwable e) {
			showProgressBar(false);
			enableButtonsInUiThread();
			super.error(e);
		}

		@Override
		public void ready(Object obj) {
			showProgressBar(false);
			enableButtonsInUiThread();

			Link respond = (Link) obj;
			if (respond != null) {
				link = respond;
				successInUiThread();
			}
		}
	};

	private void createLink() {
		String link_str = ed_link.getText().toString();
		if (TextUtils.isEmpty(link_str)) {
			ed_link.requestFocus();
			return;
		}

		if (!link_str.contains("http://") && !link_str.contains("https://")) {
			link_str = "http://" + link_str;
		}
		final String finalLink = link_str;
		
		final String link_title = ed_name.getText().toString();

		disableButtons(true);
		showProgressBar(true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				KApplication.session.addGroupLink(group_id, finalLink, link_title, add_callback, EditGroupLinkActivity.this);
			}
		}).start();
	}

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The URL field is toggled only in add mode, so in edit mode it stays locked.
	 */
	private void disableButtons(boolean disable){
		ed_name.setEnabled(!disable);
		if (link == null){
			ed_link.setEnabled(!disable);
		}
		btn_save.setEnabled(!disable);
		btn_cancel.setEnabled(!disable);
	}

	/**
	 * Skipped once the activity is finishing, since callbacks may arrive after it closes.
	 */
	private void enableButtonsInUiThread(){
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				disableButtons(false);
			}
		});
	}

	private void finishWithResultOk(){
		Intent data = new Intent();
		data.putExtra("link", link);
		setResult(RESULT_OK, data);
		finish();
	}
	/**
	 * The title is written into link before the request; link.id is a string parsed to a long for
	 * the call.
	 */
	private void save() {
		link.title = ed_name.getText().toString();
		disableButtons(true);
		showProgressBar(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				KApplication.session.editGroupLink(group_id,
						Long.parseLong(link.id), link.title, edit_callback, EditGroupLinkActivity.this);
			}
		}).start();
	}

	private void successInUiThread() {
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finishWithResultOk();
			}
		});
	}
}
