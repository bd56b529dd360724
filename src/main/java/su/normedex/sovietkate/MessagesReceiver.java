/*
 * Refreshes the messages widget when the app's new-messages broadcast arrives, and ignores every
 * other action.
 */
package su.normedex.sovietkate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MessagesReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("su.normedex.sovietkate.intent.action.new_messages".equals(action))
		{
			// The refresh runs only on Honeycomb and later.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				KateWidgetMessages.displayNewData(context);
		}
	}
}
