/*
 * Gives the collection widget a StackRemoteViewsFactory built from the application context and the
 * binding intent.
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessagesWidgetService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new StackRemoteViewsFactory(this.getApplicationContext(), intent));
	}
}
