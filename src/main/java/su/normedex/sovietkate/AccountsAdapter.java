/*
 * Binds rows of the accounts list straight to KApplication.accountManager.accounts, so any code
 * that changes that list must call notifyDataSetChanged afterwards. Each row shows the account
 * text, its profile photo and an active mark; the row whose mid matches the current session gets
 * the highlighted background. Every row's menu button shares one listener and carries its position
 * as a tag, which AccountsActivity reads to choose the account. Errors while binding are reported
 * and the row is still returned.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import su.normedex.sovietkate.account.Account;

public class AccountsAdapter extends BaseAdapter {
	Activity activity;
    private View.OnClickListener itemMenuClickListener = null;
	
	public AccountsAdapter(Activity a, View.OnClickListener itemMenuCLick){
		activity=a;
        itemMenuClickListener = itemMenuCLick;
	}
	
	@Override
	public int getCount() {
		return KApplication.accountManager.accounts.size();
	}
	@Override
	public Object getItem(int position) {
		return KApplication.accountManager.accounts.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever rows are reordered.
		return position;
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
		// A recycled view is reused; only a new one is inflated.
		if(vi==null)
            vi = LayoutInflater.from(activity).inflate(R.layout.accounts_item, parent, false);
		try{
        	Account a = KApplication.accountManager.accounts.get(position);
			TextView text = (TextView)vi.findViewById(R.id.text);
			text.setText(a.toString());
			ImageView photo = (ImageView)vi.findViewById(R.id.photo);
			KApplication.getImageLoader().DisplayImage(a.profile_photo, photo, true, 90, Helper.getAvaStubId(), true);
			TextView status = (TextView)vi.findViewById(R.id.status);
			if(KApplication.session!=null && a.mid.equals(KApplication.session.getMid()))
            {
                status.setText(R.string.active);
                vi.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
            }
			else
            {
                status.setText("");
                vi.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
            }

            View menu_button = vi.findViewById(R.id.account_menu);
            menu_button.setOnClickListener(itemMenuClickListener);
            // The tag is reset on every bind because a recycled view may still hold an older
            // position.
            menu_button.setTag(position);
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return vi;
	}
}
