/*
 * Shows the account's privacy settings as a list grouped by section and opens an editor when an
 * item is tapped. refreshInThread starts a worker thread that asks KApplication.session for the
 * settings, with callback as the receiver. Its ready method collects the user ids referenced by
 * item values and passes them to KApplication.getMissingUsers, then hands the settings to
 * displayDataInUiThread, which posts displayData to the UI thread. Each item view carries its
 * PrivacyItem as its tag, so the shared itemClickListener can open PrivacyItemActivity with it. A
 * RESULT_OK reply from that activity triggers another refresh.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.PrivacyHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.PrivacyItem;
import su.normedex.sovietkate.api.PrivacySection;
import su.normedex.sovietkate.api.PrivacySettings;
import su.normedex.sovietkate.api.User;

public class PrivacyActivity extends BaseActivity
{
	/**
	 * Holds the section headers and item rows; it is filled in onCreate before the first refresh
	 * starts.
	 */
	private LinearLayout items_container;
	
	/**
	 * Receives the result of getPrivacySettings; on both success and error it hides the progress
	 * bar that refreshInThread showed.
	 */
	private su.normedex.sovietkate.session.Callback callback=new su.normedex.sovietkate.session.Callback(this)
	{
		public void error(Throwable ex)
		{
			super.error(ex);
			Helper.reportError(ex);
			showProgressBar(false);
		}
		
		public void ready(Object data)
		{
			PrivacySettings settings=(PrivacySettings)data;
			if(settings.settings!=null)
			{
				FriendsListsHelper.checkFriendsLists(PrivacyActivity.this);
				// Entries that are neither a type nor a list are taken as user ids; the contains
				// check keeps each id only once.
				ArrayList<Long> mising_users=new ArrayList<Long>();
				for(PrivacyItem item : settings.settings)
				{
					for(String value : item.value)
					{
						if(PrivacyHelper.isType(value) || PrivacyHelper.isList(value))
							continue;
						Long id=PrivacyHelper.getId(value);
						if(!mising_users.contains(id))
							mising_users.add(id);
					}
				}
				KApplication.getMissingUsers(mising_users);
			}
			showProgressBar(false);
			// ready may run on the worker thread started by refreshInThread, so the views are
			// built through runOnUiThread.
			displayDataInUiThread(settings);
		}
	};
	
	/**
	 * Rebuilds the list from scratch: for each section, in the order given, a header followed by
	 * every item whose section equals that section's name. Items matching no section are not
	 * shown.
	 */
	private void displayData(PrivacySettings settings)
	{
		items_container.removeAllViews();
		// A missing settings, items or sections list leaves the container empty.
		if(settings==null || settings.settings==null || settings.sections==null)
			return;
		for(PrivacySection sec : settings.sections)
		{
			items_container.addView(getSectionTextView(sec.title), getSectionLayoutParams());
			for(PrivacyItem item : settings.settings)
			{
				if(item.section.equals(sec.name))
					items_container.addView(getPrivacyItemView(item), getPrivacyItemLayoutParams());
			}
		}
	}
	
	private void displayDataInUiThread(final PrivacySettings settings)
	{
		// Skips the UI work if the activity is already closing when the result arrives.
		if(this.isFinishing()==true)
			return;
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{displayData(settings);}
		});
	}
	
	private LinearLayout.LayoutParams getPrivacyItemLayoutParams()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Builds one row: the item title on top and a summary of its value from getTextByValue below.
	 * The item is stored as the tag for itemClickListener.
	 */
	private LinearLayout getPrivacyItemView(PrivacyItem item)
	{
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView text=new TextView(this);
		text.setTextColor(getTextColor());
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		text.setText(item.title);
		ll.addView(text, getPrivacyTextLayoutParams(false));
		
		text=new TextView(this);
		text.setTextColor(getValeTextColor());
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setText(getTextByValue(item.value));
		ll.addView(text, getPrivacyTextLayoutParams(true));
		
		ll.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
		ll.setOnClickListener(itemClickListener);
		ll.setTag(item);
		return ll;
	}
	
	/**
	 * The top line gets left, top and right margins; the bottom line gets left, right and bottom
	 * margins, so the two lines sit together inside 16dp padding.
	 */
	private LinearLayout.LayoutParams getPrivacyTextLayoutParams(boolean is_bottom)
	{
		LinearLayout.LayoutParams lpv=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin=Helper.getDIP(16);
		if(is_bottom)
			lpv.setMargins(margin, 0, margin, margin);
		else
			lpv.setMargins(margin, margin, margin, 0);
		return lpv;
	}
	
	private LinearLayout.LayoutParams getSectionLayoutParams()
	{
		LinearLayout.LayoutParams lpv=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin=Helper.getDIP(16);
		lpv.setMargins(margin, margin, margin, 0);
		return lpv;
	}
	
	private TextView getSectionTextView(String title)
	{
		TextView text=new TextView(this);
		text.setTextColor(getTextColor());
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		text.setText(title);
		return text;
	}
	
	/**
	 * Turns a value list into one line of text; only the first entry picks the main label. If it
	 * is not one of the known keywords, the non-exception entries are listed as friend-list names
	 * or user names. Exception entries are then appended after the except text. Example: "friends"
	 * plus two exception entries that resolve to names A and B gives "<friends text>, <except
	 * text>: A, B". Lists with no name and users not found in KApplication.db are dropped, and an
	 * empty list gives "".
	 */
	static String getTextByValue(ArrayList<String> value)
	{
		if(value.size()==0)
			return "";
		String ret;
		String value0=value.get(0);
		if("all".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_all);
		else if("friends".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_friends);
		else if("friends_of_friends".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_friends_of_friends);
		else if("friends_of_friends_only".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_friends_of_friends);
		else if("only_me".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_only_me);
		else if("nobody".equals(value0))
			ret=(String)KApplication.current.getString(R.string.privacy_nobody);
		else
		{
			ret=(String)KApplication.current.getString(2131624958);
			String s="";
			for(String pr : value)
			{
				if(PrivacyHelper.isType(pr) || PrivacyHelper.isExcept(pr))
					continue;
				long id=PrivacyHelper.getId0(pr);
				if(PrivacyHelper.isList(pr))
				{
					String name=FriendsListsHelper.getFriendsListName((int)id);
					if(!TextUtils.isEmpty(name))
					{
						if(s.length()>0) s+=", ";
						s+=name;
					}
				}
				else if(id>0)
				{
					User user=KApplication.db.fetchUser(id);
					if(user!=null)
					{
						if(s.length()>0) s+=", ";
						s+=user.first_name+" "+user.last_name;
					}
				}
			}
			if(s.length()>0)
			{
				ret+=": ";
				ret+=s;
			}
		}
		
		// This second pass keeps only the exception entries, whatever the first entry was.
		String s="";
		for(String pr : value)
		{
			if(PrivacyHelper.isType(pr) || !PrivacyHelper.isExcept(pr))
				continue;
			long id=PrivacyHelper.getId0(pr);
			if(PrivacyHelper.isList(pr))
			{
				String name=FriendsListsHelper.getFriendsListName((int)id);
				if(!TextUtils.isEmpty(name))
				{
					if(s.length()>0) s+=", ";
					s+=name;
				}
			}
			else if(id>0)
			{
				User user=KApplication.db.fetchUser(id);
				if(user!=null)
				{
					if(s.length()>0) s+=", ";
					s+=user.first_name+" "+user.last_name;
				}
			}
		}
		if(s.length()>0)
		{
			ret+=", ";
			ret+=(String)KApplication.current.getString(R.string.except);
			ret+=": ";
			ret+=s;
		}
		return ret;
	}
	
	private int getTextColor()
	{
		TypedValue value=new TypedValue();
		// Reads the color from the current theme's attribute, so the rows follow the active theme.
		this.getTheme().resolveAttribute(R.attr.textColorMy, value, true);
		return value.data;
	}
	
	private int getValeTextColor()
	{
		TypedValue value=new TypedValue();
		this.getTheme().resolveAttribute(R.attr.textColorContact, value, true);
		return value.data;
	}
	
	private void showPrivacyItemActivity(PrivacyItem item)
	{
		Intent intent=new Intent(this, PrivacyItemActivity.class);
		intent.putExtra("privacy_item", item);
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(intent, 1);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the editor reports success, so a cancelled edit costs no network
		// request.
		if(requestCode==1 && resultCode==RESULT_OK)
			refreshInThread();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		setHeaderTitle(2131624957);
		setupRefreshButton();
		
		items_container=(LinearLayout)findViewById(R.id.items_container);
		
		refreshInThread();
	}
	
	@Override
	protected void onRefreshButton()
	{refreshInThread();}
	
	public void refreshInThread()
	{
		// The settings request runs off the UI thread; the result comes back through callback.
		Thread thr=new Thread()
		{
			public void run()
			{
				showProgressBar(true);
				KApplication.session.getPrivacySettings(callback, PrivacyActivity.this);
			}
		};
		thr.start();
	}
	
	private View.OnClickListener itemClickListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The tag was set in getPrivacyItemView; a view without a tag is ignored.
			PrivacyItem item=(PrivacyItem)v.getTag();
			if(item!=null)
				showPrivacyItemActivity(item);
		}
	};
}
