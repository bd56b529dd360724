/*
 * Shows the deactivated screen, where the button opens a fixed web address in the browser and
 * links inside the text respond to taps.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DeactivatedActivity extends BaseActivity {
	/**
	 * Uses the enclosing activity as the context for opening the browser.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Helper.openUrlInBrowser("http://vk.com", DeactivatedActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deactivated);

		Button login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(listener);

        TextView deactivated_text = (TextView) findViewById(R.id.deactivated_text);

        // Without this movement method, links in the text are shown but taps on them do nothing.
        deactivated_text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
