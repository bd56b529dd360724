/*
 * Hands an incoming link to Helper.openVK_COMlink and shows a toast if it could not be opened; the
 * finally block closes the activity on every path, including the early returns and errors.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.widget.Toast;

public class LinkActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			if (KApplication.session==null) return;
			if (blocked) return;
	
			boolean opened = Helper.openVK_COMlink(getIntent().getData().toString(), this);
			if (!opened)
				Toast.makeText(getApplicationContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show();
			
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		finally{
			finish();
		}
	}

}
