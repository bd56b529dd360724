package su.normedex.sovietkate;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvaza.utils.ProxyManager;

import org.npr.android.news.StreamProxy;

public class VideoViewActivity extends Activity {
    private VideoView mVideoView;
    private String path = "";
    StreamProxy proxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForceLocale.changeLocale(this);
        setContentView(R.layout.videoplayer);

        path = getIntent().getStringExtra("video_url");

        mVideoView = (VideoView) findViewById(R.id.surface_view);

        if (ProxyManager.getEnabled() && path.startsWith("http"))
        {
        	proxy=new StreamProxy();
            proxy.init();
            proxy.start();
            path=String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
        }
        
        mVideoView.setVideoPath(path);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        mVideoView.start();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	// Paired with the decrement in onStop.
    	ActivityCounter.increment();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	ActivityCounter.decrement();
    	// The proxy is stopped only when the activity is finishing, so it keeps serving across a
    	// temporary stop.
    	if (isFinishing())
    	{
    		if (proxy!=null)
            {
            	proxy.stop();
            }
    		proxy=null;
    	}
    }

    @Override
    public void onDestroy()
    {
    	if (proxy!=null)
    	{
    		proxy.stop();
    	}
    	proxy=null;
    	super.onDestroy();
    }
}
