/*
 * Builds an update screen from intent extras (version name, message and store link) and offers two
 * routes. One opens the store link through a view intent; the other downloads an apk through
 * DownloadManagerUpdateHelper. Parts of the layout are hidden when the package name ends in
 * ".pro", when the package is not new, or when an extra is missing or empty.
 */
package su.normedex.sovietkate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.DownloadManagerUpdateHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateActivity extends BaseActivity{

	String market_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		final Button btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(listener);
		View l_pro_features = findViewById(R.id.l_pro_features);
		View btn_download = findViewById(R.id.btn_download);
		btn_download.setOnClickListener(downloadListener);

		// Packages ending in ".pro" hide the pro-features section.
		if (getPackageName().endsWith(".pro")){
			l_pro_features.setVisibility(View.GONE);
		}

		if (!KApplication.isPackageNew()){
			findViewById(R.id.msg_new_package).setVisibility(View.GONE);
		}
		String version_name=getIntent().getStringExtra("su.normedex.sovietkate.version_name");
		String version_message=getIntent().getStringExtra("su.normedex.sovietkate.version_message");
		market_url = getIntent().getStringExtra("su.normedex.sovietkate.market_url");
		
		TextView tv_version_name = (TextView)findViewById(R.id.tv_version_name);
		// A null or empty extra hides its text view instead of showing an empty line.
		if (version_name==null || version_name.equals(""))
			tv_version_name.setVisibility(View.GONE);
		else {
			getText(R.string.new_version);
			tv_version_name.setText("KatExtra "+version_name);
		}
		TextView tv_version_message = (TextView)findViewById(R.id.version_message);
		if (version_message==null || version_message.equals(""))
			tv_version_message.setVisibility(View.GONE);
		else
			tv_version_message.setText(version_message);
		// Makes links inside the message text clickable.
		tv_version_message.setMovementMethod(LinkMovementMethod.getInstance());
		setButtonsBg();
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			startMarket();
		}};
		
	private void startMarket(){
		try{
			Intent intent=new Intent(Intent.ACTION_VIEW);
			// Without a URL from the intent, falls back to the market details URI for this
			// package. The field keeps the fallback for later presses.
			if (market_url==null || market_url.length()==0)
				market_url="market://details?id="+getPackageName();
			Log.i("Kate.UpdateActivity", "market_url="+market_url);
			intent.setData(Uri.parse(market_url));
			startActivity (intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(getApplicationContext(), R.string.no_market, Toast.LENGTH_LONG).show();
		}
	}

	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String fileName = "Kate.apk";
			try {
				// When the package name ends in the pattern's prefix followed by digits, those
				// digits go into the file name; for a package ending in the prefix and 3, the
				// numbered name carries 3. Because \d* also matches no digits, a bare prefix gives
				// a name with no number. Any failure is reported and the default name is kept.
				Pattern pattern = Pattern.compile("kate_new_(\\d*)$");
				Matcher matcher = pattern.matcher(getPackageName());
				if (matcher.find()) {
					fileName = "KateNew" + matcher.group(1) + ".apk";
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}

			String url="https://downloads.example/" + fileName;
			DownloadManagerUpdateHelper dmuh = new DownloadManagerUpdateHelper();
			dmuh.downloadDoc(url, fileName);
		}
	};

}
