/*
 * Starts Helper's main intent and finishes at once, leaving no screen behind.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.os.Bundle;

public class InitialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(Helper.createMainIntent(this));
		finish();
	}
}
