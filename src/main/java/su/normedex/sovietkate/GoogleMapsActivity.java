/*
 * Lets the user pick a point on a Google map and return it, or, in show-only mode, just marks
 * given coordinates. Two asynchronous sources meet in the shared geo_latitude and geo_longitude
 * fields: the map becoming ready in onMapReady and, in picking mode, a location lookup started in
 * onCreate. has_location lets the first device fix apply only until the user taps the map. The
 * choose button returns whatever the fields hold as string extras.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvaza.utils.MyLocation;

public class GoogleMapsActivity extends BaseActivity implements OnMapReadyCallback
{
	private GoogleMap mMap;
	public static int CHOOSE_LOCATION=1501;
	private Button btn_choose_location;
	/**
	 * Both stay 0.0 until a location fix, a map tap or show-only coordinates arrive, so choosing
	 * early returns "0.0" for each.
	 */
	private double geo_latitude, geo_longitude;
	/**
	 * Set from the only_show intent extra. It hides the choose panel and leaves map taps
	 * unhandled.
	 */
	private boolean onlyShow = false;
	/**
	 * Set by the first device fix or by any map tap; once true, later device fixes are ignored.
	 */
	private boolean has_location = false;
	
	private View.OnClickListener choose_location_listener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.putExtra("latitude", String.valueOf(geo_latitude));
			intent.putExtra("longitude", String.valueOf(geo_longitude));
			GoogleMapsActivity.this.setResult( RESULT_OK,  intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googlemaps2);
		setHeaderTitle(R.string.google_maps_choose_location);

		// Try to obtain the map from the SupportMapFragment.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		onlyShow=getIntent().getBooleanExtra("su.normedex.sovietkate.only_show", false);
		findViewById(R.id.layout_choose_location).setVisibility( onlyShow ? View.GONE : View.VISIBLE);
		btn_choose_location=(Button) findViewById(R.id.btn_choose_location);
		btn_choose_location.setOnClickListener(choose_location_listener);
		// Show-only callers must pass both coordinates as decimal strings; parseDouble throws on a
		// missing or malformed value.
		if (onlyShow){
			String latitudeStr = getIntent().getStringExtra("su.normedex.sovietkate.latitude");
    		String longitudeStr = getIntent().getStringExtra("su.normedex.sovietkate.longitude");
    		geo_latitude = Double.parseDouble(latitudeStr);
    		geo_longitude = Double.parseDouble(longitudeStr);
		}else{
			getLocation();
		}
	}
	
	
	MyLocation.LocationResult loc_res;

	private void getLocation() {
		MyLocation myLocation = new MyLocation(this);
		loc_res = new MyLocation.LocationResult() {
			@Override
			public void gotLocation(final Location location) {
				// A result that arrives after the activity started finishing is dropped.
				if (isFinishing())
					return;
				// The progress bar is hidden even when no location was found.
				showProgressBar(false);
				if (location == null)
					return;
				// Called from separate thread so get back to the
				// UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLocation(location);
					}
				});
			}
		};
		myLocation.getLocation(loc_res);
		Toast.makeText(this, getText(R.string.getting_location), Toast.LENGTH_LONG).show();
		showProgressBar(true);
	}

	@Override
	public void onDestroy() {
		loc_res = null;
		mMap = null;
		super.onDestroy();
	}

	
	@Override
	public void onMapReady(GoogleMap map)
	{
		// In show-only mode the marker is drawn at once because onCreate already parsed the
		// coordinates.
		mMap = map;
		if (onlyShow) {
			showLocation(true);
		} else {
			// In picking mode the camera only jumps to the last known position at zoom 13; the
			// marker waits for a fresh fix or a tap.
			moveCameraToLastKnownLocation();
			mMap.setOnMapClickListener(mapClickListener);
		}
	}

	private void moveCameraToLastKnownLocation()
	{
		MyLocation myLocation = new MyLocation(this);
		Location lastKnownLocation = myLocation.getLastKnownLocation();
		if (lastKnownLocation == null)
			return;

		LatLng latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
	}

	private void showLocation(boolean moveCamera)
	{
		LatLng latLng = new LatLng(geo_latitude, geo_longitude);
		MarkerOptions marker = new MarkerOptions().position(latLng);
		// Clearing first keeps a single marker on the map.
		mMap.clear();
		mMap.addMarker(marker);
		if (moveCamera)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
	}

	private void updateLocation(Location location)
	{
		// Example: a fix that arrives after the user tapped finds has_location true and leaves the
		// tapped point in place.
		if (!has_location && location != null)
		{
			has_location = true;
			geo_latitude = location.getLatitude();
			geo_longitude = location.getLongitude();
			// If the map is not ready yet, only the fields are updated.
			if (mMap != null)
				showLocation(true);
		}
	}

	private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener()
	{
		@Override
		public void onMapClick(LatLng latLng)
		{
			has_location = true;
			// A tap supersedes the pending lookup, so the progress indicator is stopped.
			showProgressBar(false);
			geo_latitude = latLng.latitude;
			geo_longitude = latLng.longitude;

			// The camera is not moved, so the view stays where the user tapped.
			showLocation(false);
		}
	};
}
