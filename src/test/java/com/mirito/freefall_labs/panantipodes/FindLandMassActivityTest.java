/*
 * Drives MapsActivity's find-land-mass search under Robolectric, with Ion's requests proxied
 * through a local StaticMapServer so the map images come from it. setUp clears Ion's caches,
 * points Ion at the server and builds the activity. Each test starts the search by a button click,
 * a typed location or a base-map camera move. It then runs the main looper until the expected
 * toast appears and checks what the search drew on the antipodes map. The activity keeps its maps,
 * views, results and settings in static fields, so tests read them from there and tearDown resets
 * the two setting flags that tests turn on.
 */
package com.mirito.freefall_labs.panantipodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import staticmaps.StaticMapServer;

@RunWith(RobolectricTestRunner.class)
public class FindLandMassActivityTest {

    // The Antipodes Islands' outline in land.txt spans -49.65..-49.72 and 178.72..178.82.
    private static final LatLng ISLAND_SOUTH_EAST_CORNER = new LatLng(-49.72, 178.82);

    /**
     * A new server is started for each test; one test stops it before searching so that every
     * request fails.
     */
    private StaticMapServer server;
    private MapsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StaticMapServer();
        // Both Ion caches are cleared so a response cached by an earlier test cannot answer this
        // test's request without reaching the server.
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        ion.getBitmapCache().clear();
        ion.getCache().clear();
        // Every Ion request is sent through the proxy at the server's port.
        ion.configure().proxy("127.0.0.1", server.getPort());
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what was posted while it started, before any test acts.
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // These flags are static, so leaving them set would change the behaviour of every later
        // test in the same JVM.
        MapsActivity.SETTING_DEBUG_MODE = false;
        MapsActivity.SETTING_AUTO_FIND_LAND = false;
    }

    /** Runs the main looper, as a device's main loop would, until the toast has been shown. */
    private void idleUntilToast(String text) throws InterruptedException {
        // The limit is sixty seconds. Each pass idles the main looper so that results posted from
        // background work can run, then sleeps 20 ms to give that work time.
        long end = System.currentTimeMillis() + 60000;
        while (!ShadowToast.showedToast(text)) {
            assertTrue("no toast: " + text, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever was posted along with the toast before the caller asserts on
        // the maps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goTo(String latitude, String longitude) {
        ((EditText) activity.findViewById(R.id.etLatitude)).setText(latitude);
        ((EditText) activity.findViewById(R.id.etLongitude)).setText(longitude);
        activity.findViewById(R.id.ibGo).performClick();
    }

    /**
     * Picks the index-th shape of the given type, in the order the shapes were added to the
     * antipodes map; index 1 of Marker is the second marker, whatever lies between them. An index
     * past the count throws ArrayIndexOutOfBoundsException.
     */
    private <T> T onAntipodesMap(Class<T> type, int index) {
        return type.cast(MapsActivity.antipodesMap.getShapes().stream().filter(type::isInstance).toArray()[index]);
    }

    @Test
    public void defaultAntipodeIsLand() throws Exception {
        // With the start location untouched, the antipode of the default location is expected to
        // be land.
        activity.findViewById(R.id.ibFindLandMass).performClick();
        idleUntilToast("Antipodes is land.");
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void defaultAntipodeIsLandInADecimalCommaLocale() throws Exception {
        activity.findViewById(R.id.ibFindLandMass).performClick();
        idleUntilToast("Antipodes is land.");
    }

    @Test
    public void antipodeAtSeaFindsTheNearestLandInTheRightDirection() throws Exception {
        // Antipode (-49.80, 178.90), south-east of the island: its nearest land is the island's
        // south-east corner, north-west of it. The ring that first meets the island meets farther
        // land first.
        goTo("49.80", "-1.10");
        activity.findViewById(R.id.ibFindLandMass).performClick();
        idleUntilToast("Land found.");

        LatLng antipode = MapsActivity.antipodalLocation;
        // distanceBetween writes the metres into metres[0]; the toast's kilometre figure must
        // match it to within 0.5 km.
        float[] metres = new float[1];
        Location.distanceBetween(antipode.latitude, antipode.longitude,
                ISLAND_SOUTH_EAST_CORNER.latitude, ISLAND_SOUTH_EAST_CORNER.longitude, metres);
        // Scans every shown toast for the one starting with Distance, reading the toast shadow's
        // text field. If there is none, orElse("") makes matches() return false and the test fails
        // instead of throwing.
        Matcher distance = Pattern.compile("Distance to closest land-mass : ([0-9.]+) km")
                .matcher(String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                        .map(t -> ReflectionHelpers.getField(shadowOf(t), "text").toString()).filter(t -> t.startsWith("Distance")).findFirst().orElse("")));
        assertTrue(distance.matches());
        assertEquals(metres[0] / 1000.0, Double.parseDouble(distance.group(1)), 0.5);

        // Marker 0 is the antipode and marker 1 the land found; the polyline must join them in
        // that order.
        Marker source = onAntipodesMap(Marker.class, 0);
        Marker land = onAntipodesMap(Marker.class, 1);
        assertEquals(R.drawable.blue_dot, source.getIcon().resourceId);
        assertEquals(-49.80, source.getPosition().latitude, 1e-9);
        assertEquals(178.90, source.getPosition().longitude, 1e-9);
        assertTrue(source.getSnippet().contains("km away from\nclosest land at"));
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, land.getIcon().hue, 0);
        // The land point need only lie within 0.005 degrees of the island's corner.
        assertEquals(ISLAND_SOUTH_EAST_CORNER.latitude, land.getPosition().latitude, 0.005);
        assertEquals(ISLAND_SOUTH_EAST_CORNER.longitude, land.getPosition().longitude, 0.005);
        assertTrue(land.getSnippet().contains("km away from\nantipodes location"));
        List<LatLng> line = onAntipodesMap(Polyline.class, 0).getPoints();
        assertEquals(source.getPosition(), line.get(0));
        assertEquals(land.getPosition(), line.get(1));
        assertEquals(antipode, onAntipodesMap(Circle.class, 0).getCenter());
        assertEquals(View.INVISIBLE, MapsActivity.pbSearchMap.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivUnlock2).getVisibility());
    }

    @Test
    public void unreachableServiceShowsBothErrorsAndNoMarkers() throws Exception {
        // With the server stopped before the click, nothing listens on the proxy port. Both error
        // toasts are then expected, and no shape may be drawn.
        server.stop();
        activity.findViewById(R.id.ibFindLandMass).performClick();
        idleUntilToast("Problem occurred while loading Google Static map database.");
        assertTrue(ShadowToast.showedToast("Google Static Map service can't be reached right now."));
        assertTrue(MapsActivity.antipodesMap.getShapes().isEmpty());
        assertEquals(View.INVISIBLE, MapsActivity.pbSearchMap.getVisibility());
    }

    @Test
    public void debugModeShowsAndSavesTheTiles() throws Exception {
        MapsActivity.SETTING_DEBUG_MODE = true;
        // At zoom 5 the antipodes camera is already 4 levels out from the search, so it stays.
        MapsActivity.baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.80, -1.10), 5));
        activity.findViewById(R.id.ibFindLandMass).performClick();
        idleUntilToast("Land found.");
        // Debug mode writes the fetched tile and a searched copy of it into the PanAntipodes
        // folder on external storage; these names are the ones this location gives.
        File folder = new File(Environment.getExternalStorageDirectory(), "PanAntipodes");
        assertTrue(new File(folder, "1-1_9.png").isFile());
        assertTrue(new File(folder, "1-1_9_searched.png").isFile());
        assertEquals(View.VISIBLE, MapsActivity.ivGoogleStaticMapTile.getVisibility());
        assertNotNull(MapsActivity.ivGoogleStaticMapTile.getDrawable());
    }

    @Test
    public void autoFindLandSearchesOnABaseMapMove() throws Exception {
        // With auto-find on, the camera move alone starts the search, with no click. The antipode
        // of (-40, 176) is (40, -4), and it is expected to be land.
        MapsActivity.SETTING_AUTO_FIND_LAND = true;
        MapsActivity.baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-40.0, 176.0), 3));
        idleUntilToast("Antipodes is land.");
    }
}
