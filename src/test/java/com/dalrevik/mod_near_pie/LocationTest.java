/*
 * Runs the location permission request that WebViewActivity makes at start, answers it the way the
 * system would, and checks what the app posts to the location endpoint. With a last known network
 * location the post combines the city lookup with the device's coordinates. Without one, the
 * lookup's own coordinates are used. After a denial nothing is posted.
 */
package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {

    private static final String LOCATION = "/api/users/location";

    /** The system's answer to the start's request, as it reaches the activity. */
    private void answer(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // First confirms that the start really asked for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result});
    }

    private JSONObject posted(String email) throws Exception {
        // Waits for the first body the backend holds for this account at the location endpoint.
        await("the location", () -> !BackendServer.held(email, LOCATION).isEmpty());
        return new JSONObject(BackendServer.held(email, LOCATION).get(0));
    }

    @Test
    public void grantPostsLookupCityWithTheDevicesNetworkFix() throws Exception {
        signIn("fix@example.com");
        launch();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(9.97);
        fix.setLongitude(76.28);
        // The location is set on the network provider before the answer, because the grant is what
        // makes the app read it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        answer(PackageManager.PERMISSION_GRANTED);

        JSONObject info = posted("fix@example.com");
        // Country and city come from the lookup, while latitude and longitude come from the
        // device's location set above.
        assertEquals("IN", info.getString("country"));
        assertEquals("Kochi", info.getString("city"));
        assertEquals(9.97, info.getDouble("latitude"), 1e-9);
        assertEquals(76.28, info.getDouble("langitude"), 1e-9);
    }

    @Test
    public void withoutAFixTheLookupsCoordinatesStay() throws Exception {
        signIn("nofix@example.com");
        launch();
        answer(PackageManager.PERMISSION_GRANTED);

        JSONObject info = posted("nofix@example.com");
        // With no last known location the post keeps the coordinates from the lookup, not the
        // device's.
        assertEquals(9.9312, info.getDouble("latitude"), 1e-9);
        assertEquals(76.2673, info.getDouble("langitude"), 1e-9);
    }

    @Test
    public void denialPostsNothing() throws Exception {
        signIn("deny@example.com");
        launch();
        answer(PackageManager.PERMISSION_DENIED);
        // Waits out the delayed start, so that a late post would have been seen before the empty
        // check.
        awaitDelayedStart();
        assertTrue(BackendServer.held("deny@example.com", LOCATION).isEmpty());
    }
}
