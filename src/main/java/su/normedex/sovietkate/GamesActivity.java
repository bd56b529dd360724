/*
 * Lists games fetched through the session on a background thread, and on a tap launches the game
 * if installed or else opens its store page. Each load's callback builds a fresh GamesAdapter on
 * the UI thread. The row tag holds the game's platform id, which the click handler uses as an
 * Android package name.
 */
package su.normedex.sovietkate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Game;

public class GamesActivity extends BaseActivity {
	private ListView lv_list;
	private GamesAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games_activity_layout);
		setupRefreshButton();
		lv_list=(ListView)findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(onItemClickListener);
		setHeaderTitle(R.string.activity_name_games);

		// Loading starts at once; the refresh button repeats the same call.
		refreshInThread();
	}
	
	private void refreshInThread(){
		showProgressBar(true);
		new Thread(){
			public void run(){
				showProgressBar(true);
				// The result arrives in game_callback.
				KApplication.session.getGames(game_callback,GamesActivity.this);
			}
		}.start();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}


	@Override
	protected void onDestroy() {
		// The adapter drops its activity reference before the list is detached.
		if(adapter!=null)
			adapter.Destroy();
		lv_list.setAdapter(null);
		super.onDestroy();
	}

	private su.normedex.sovietkate.session.Callback game_callback=new su.normedex.sovietkate.session.Callback(this){
		public void ready(Object result){
			final ArrayList<Game> games=(ArrayList<Game>)result;
			GamesActivity.this.showProgressBar(false);
			// The adapter is created on the UI thread, and each load replaces it rather than
			// refilling it.
			GamesActivity.this.runOnUiThread(new Runnable(){
				public void run(){
					adapter=new GamesAdapter(games,GamesActivity.this);
					lv_list.setAdapter(adapter);
				}
			});
		}
	};

	private void tryPlayGame(String appID){
		PackageManager pm = getPackageManager();
		// Null means no launchable package by that id, so the store is opened instead: first
		// through the market scheme, then the web store page when nothing handles that.
		Intent launchIntent = pm.getLaunchIntentForPackage(appID);
		if (launchIntent != null) {
			startActivity(launchIntent);//null pointer check in case package name was not found
		}else{
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appID)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appID)));
			}
		}	
	}
	
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Blank rows carry a null tag and do nothing.
			String app_id=(String)view.getTag();
			if(app_id!=null)
				tryPlayGame(app_id);
		}
	};
	
	
}
