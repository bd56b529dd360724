/*
 * Runs background account sync. For each request, the system supplies an account, and the adapter
 * looks up that account's stored user id and passes it, together with the account name, to
 * SyncLogic.sync. Accounts without a user id are skipped with a log line, and errors are caught
 * and reported instead of being thrown out of the callback.
 */
package su.normedex.sovietkate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import su.normedex.sovietkate.Helper;

@TargetApi(Build.VERSION_CODES.ECLAIR)
class SyncAdapterImpl extends AbstractThreadedSyncAdapter 
{
	private Context mContext;

    public SyncAdapterImpl(Context context) 
    {
    	// The true argument is autoInitialize, which lets the framework handle initialization sync
    	// requests for this adapter.
    	super(context, true);
        mContext = context;
    }
    
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) 
    {
    	try
    	{
	    	String userData = AccountManager.get(mContext).getUserData(account, "user_id");
	    	if (userData == null)
	    	{
	    		Log.i("Kate.SyncAdapterImpl", "No user_id in account data");
	    		return;
	    	}
	    	SyncLogic.sync(mContext.getApplicationContext(), account.name, userData);
    	}
    	catch (Throwable ex)
    	{
    		ex.printStackTrace();
    		// Errors that Helper.isNoiseException flags are only printed, not reported.
    		if (!Helper.isNoiseException(ex))
    			Helper.reportError(ex);
    	}
    }
}
