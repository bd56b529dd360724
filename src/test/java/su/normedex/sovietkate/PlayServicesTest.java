/*
 * Robolectric tests for jobs that need Google Play services, with the PlayServicesPresent shadow
 * making GoogleApiAvailability report SUCCESS for every test here. The first test grants coarse
 * location and enables the network provider. It then writes a wall post, attaches a place picked
 * on GoogleMapsActivity and checks the saved post's coordinates in standin.StandIn.held. Finally
 * it checks that the reloaded wall row opens the map with a marker there. The second test runs
 * each started PushService by hand until Push.token is set and appears in the held device records.
 * Both tests use SignIn and helpers from WallAndNewsTest.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import su.normedex.sovietkate.push.Push;
import su.normedex.sovietkate.push.PushService;

/**
 * Jobs that take Google Play services, which a phone has installed: picking a post's location on
 * the map, and the push token after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesTest.PlayServicesPresent.class)
public class PlayServicesTest {

    /**
     * Play services installed and up to date, as Robolectric's shadows-playservices reports it
     * (the registry does not serve that at 4.18.1).
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // The Context argument is ignored, so every caller in these tests sees the services as
            // present.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void postTakesLocationPickedOnTheMap() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Location must be permitted and the network provider enabled before the map screen asks
        // for a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) KApplication.current.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WallActivity2 wall = WallAndNewsTest.openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> lv.getAdapter().getCount() > 0);
        // Menu item 58 starts the post editor from the wall.
        shadowOf(wall).clickMenuItem(58);
        // peek keeps this intent so the post's result can be delivered back to the wall later.
        Intent toPost = shadowOf(wall).peekNextStartedActivity();
        WallPostActivity post = WallAndNewsTest.follow(wall, WallPostActivity.class);
        post.findViewById(R.id.btn_add_attachment).performClick();
        WallAndNewsTest.pick(post.getString(R.string.location));

        // The location entry starts GoogleMapsActivity for result, which the next assertion
        // checks.
        ShadowActivity.IntentForResult toMap = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(GoogleMapsActivity.class.getName(), toMap.intent.getComponent().getClassName());
        GoogleMapsActivity map = Robolectric.buildActivity(GoogleMapsActivity.class, toMap.intent).setup().get();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Idling delivers the simulated fix to the map's listeners before the location is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.btn_choose_location).performClick();
        // The map's result is handed back against the same request, as the system would after the
        // map finishes.
        shadowOf(post).receiveResult(toMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) post.findViewById(R.id.tb_new_post_text)).setText("Гуляю в парке");
        post.findViewById(R.id.btn_save).performClick();
        SignIn.until("post saved", post::isFinishing);
        // held("post") is a JSON array text, and its last element is the post just saved.
        JSONArray posts = new JSONArray(standin.StandIn.held("post"));
        JSONObject saved = posts.getJSONObject(posts.length() - 1);
        assertEquals("Гуляю в парке", saved.getString("text"));
        // Coordinates are compared as strings, so they must be stored exactly as 55.75 and 37.62.
        assertEquals("55.75", saved.getString("lat"));
        assertEquals("37.62", saved.getString("long"));

        // The wall, reloaded, shows the post's place; a tap on it opens the map with the marker there.
        shadowOf(wall).receiveResult(toPost, shadowOf(post).getResultCode(), null);
        // Handing the post's result to the wall reloads it, and this waits until the new post's
        // text appears.
        SignIn.until("post with place", () -> WallAndNewsTest.texts(lv, R.id.tv_posts_news_text).contains("Гуляю в парке"));
        ArrayList<View> place = new ArrayList<View>();
        // findViewsWithText matches the location label's text within that row only, and there must
        // be exactly one such view.
        WallAndNewsTest.row(lv, "Гуляю в парке").findViewsWithText(place, post.getString(R.string.location), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, place.size());
        place.get(0).performClick();
        GoogleMapsActivity shown = WallAndNewsTest.follow(wall, GoogleMapsActivity.class);
        // The map fragment's view here is a TextView listing its markers, and the last line must
        // name the chosen point.
        TextView marks = (TextView) shown.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(marks.getText().toString(), marks.getText().toString().endsWith("\nМетка: 55.75, 37.62"));
    }

    @Test
    public void pushTokenReachesServerAfterSignIn() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // The system runs each PushService start: the first gets the token, the next registers it.
        SignIn.until("push token on the stand-in", () -> {
            // Each poll takes one started service intent off the queue, so every start is seen
            // exactly once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && PushService.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
            // Done only when a token exists and a held device record carries that same token.
            return Push.token != null && standin.StandIn.held("device").contains("\"token\":\"" + Push.token + "\"");
        });
        // The registered device is tied to user id 1.
        assertTrue(standin.StandIn.held("device").contains("\"_uid\":1"));
    }
}
