/*
 * Checks MapsActivity's behaviour as a user meets it under Robolectric, from the start location
 * and typed coordinates to the linked maps, markers, addresses, hints, donation and back. start()
 * builds and resumes the activity and idles the main looper. Each test then acts through views, or
 * through the GoogleMap gestures click, clickMarker, dragMarker and moveCamera. It reads the
 * results back from MapsActivity's static baseMap and antipodesMap. Every antipode expected below
 * negates the latitude and moves the longitude by 180 degrees into -180..180; for example, (10,
 * 20) gives (-10, -160).
 */
package com.mirito.freefall_labs.panantipodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private MapsActivity activity;

    /**
     * Each test calls this first. The idle runs work posted during startup, so cameras, fields and
     * toasts are settled before any assert.
     */
    private void start() {
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves the EditText fields too, since EditText is a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Latitude and longitude are compared to 1e-9, but the zoom must match exactly.
     */
    private static void assertAt(GoogleMap map, double latitude, double longitude, float zoom) {
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
    }

    /**
     * Fails unless the map holds exactly one shape, so a marker left behind by an earlier tap is
     * caught.
     */
    private static Marker onlyMarker(GoogleMap map) {
        assertEquals(1, map.getShapes().size());
        return (Marker) map.getShapes().get(0);
    }

    @Test
    public void startsAtTheDefaultLocation() {
        start();
        assertAt(MapsActivity.baseMap, -41.286, 174.776, 3);
        assertAt(MapsActivity.antipodesMap, 41.286, -5.224, 3);
        assertEquals("-41.29", text(R.id.etLatitude));
        assertEquals("S", text(R.id.tvLatDir));
        assertEquals("174.78", text(R.id.etLongitude));
        assertEquals("E", text(R.id.tvLngDir));
        assertEquals("Location : -41.29 S  174.78 E", ShadowToast.getTextOfLatestToast());
    }

    private static void grantLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Sets the device's last known location, or clears it with null. */
    private static void setDeviceFix(Location fix) {
        // Only the GPS provider's last known fix is set; null clears it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void startsAtTheDeviceLocationWhenPermitted() {
        grantLocationPermission();
        setDeviceFix(fix(51.5, -0.12));
        start();
        assertAt(MapsActivity.baseMap, 51.5, -0.12, 3);
        // The longitude is -0.12 + 180 = 179.88, and the toast marks -0.12 as W.
        assertAt(MapsActivity.antipodesMap, -51.5, 179.88, 3);
        assertEquals("Location : 51.50 N  -0.12 W", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsAtTheDefaultWithoutPermissionOrWithoutAFix() {
        // There is a fix but no permission, so the activity keeps the default location and asks
        // for permissions instead.
        setDeviceFix(fix(51.5, -0.12));
        start();
        assertAt(MapsActivity.baseMap, -41.286, 174.776, 3);
        // One request asks for both permissions; once location is granted both maps show it.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting location alone in the answer is enough to turn on the my-location layer of both
        // maps.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MapsActivity.baseMap.isMyLocationEnabled() && MapsActivity.antipodesMap.isMyLocationEnabled());

        // A second start in the same test replaces the activity. With permission now granted but
        // no fix, the default is kept and announced again.
        grantLocationPermission();
        setDeviceFix(null);
        start();
        assertAt(MapsActivity.baseMap, -41.286, 174.776, 3);
        assertEquals("Location : -41.29 S  174.78 E", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goMovesToTypedCoordinates() {
        start();
        ((EditText) activity.findViewById(R.id.etLatitude)).setText("40.71");
        ((EditText) activity.findViewById(R.id.etLongitude)).setText("-74.01");
        activity.findViewById(R.id.ibGo).performClick();
        assertAt(MapsActivity.baseMap, 40.71, -74.01, 3);
        // The antipode's longitude is -74.01 + 180 = 105.99.
        assertAt(MapsActivity.antipodesMap, -40.71, 105.99, 3);
        assertEquals("N", text(R.id.tvLatDir));
        assertEquals("W", text(R.id.tvLngDir));
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void goReadsTheFilledFieldsInADecimalCommaLocaleAndSkipsAnEmptyOne() {
        start();
        // Go parses the fields' two-decimal text, so the camera moves from -41.286 to -41.29 even
        // in this decimal-comma locale.
        activity.findViewById(R.id.ibGo).performClick();
        assertAt(MapsActivity.baseMap, -41.29, 174.78, 3);
        ((EditText) activity.findViewById(R.id.etLatitude)).setText("");
        activity.findViewById(R.id.ibGo).performClick();
        assertAt(MapsActivity.baseMap, -41.29, 174.78, 3);
    }

    @Test
    public void hemisphereLettersFlipTheSigns() {
        start();
        // Tapping a letter negates the number in its field and flips the letter. Typing a negative
        // latitude then sets the letter back to S, so the letter follows the sign either way.
        activity.findViewById(R.id.tvLatDir).performClick();
        assertEquals("41.29", text(R.id.etLatitude));
        assertEquals("N", text(R.id.tvLatDir));
        activity.findViewById(R.id.tvLngDir).performClick();
        assertEquals("-174.78", text(R.id.etLongitude));
        assertEquals("W", text(R.id.tvLngDir));
        ((EditText) activity.findViewById(R.id.etLatitude)).setText("-41.29");
        assertEquals("S", text(R.id.tvLatDir));
    }

    @Test
    public void movingTheBaseMapMovesTheAntipodesMap() {
        start();
        MapsActivity.baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 6));
        assertAt(MapsActivity.antipodesMap, -10, -160, 6);
        assertEquals("10.00", text(R.id.etLatitude));
        assertEquals("20.00", text(R.id.etLongitude));
        // Each info line holds two-decimal latitude and longitude, then the zoom as a float, which
        // gives Zoom:6.0.
        assertEquals("10.00, 20.00  Zoom:6.0", text(R.id.tvBaseMapInfo));
        assertEquals("-10.00, -160.00  Zoom:6.0", text(R.id.tvAntipodesMapInfo));
    }

    @Test
    public void movingTheAntipodesMapMovesTheBaseMap() {
        start();
        MapsActivity.antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 6));
        assertAt(MapsActivity.baseMap, -10, -160, 6);
        assertEquals("10.00, 20.00  Zoom:6.0", text(R.id.tvAntipodesMapInfo));
    }

    @Test
    public void lockedAntipodesMapMovesAloneUntilJoined() {
        start();
        // ivUnlock unlinks the maps, so the antipodes map's camera move leaves the base map at the
        // default.
        activity.findViewById(R.id.ivUnlock).performClick();
        MapsActivity.antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 6));
        assertAt(MapsActivity.baseMap, -41.286, 174.776, 3);
        // Relinking makes the base map jump to the antipode of where the antipodes map was left,
        // (-10, -160), while the antipodes map keeps its place.
        activity.findViewById(R.id.ivLock).performClick();
        assertAt(MapsActivity.baseMap, -10, -160, 6);
        assertAt(MapsActivity.antipodesMap, 10, 20, 6);
    }

    @Test
    public void lockedBaseMapMovesAloneUntilJoined() {
        start();
        // ivUnlock2 does the same for the base map; after ivLock2 the antipodes map follows the
        // base map's new position.
        activity.findViewById(R.id.ivUnlock2).performClick();
        MapsActivity.baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 6));
        assertAt(MapsActivity.antipodesMap, 41.286, -5.224, 3);
        activity.findViewById(R.id.ivLock2).performClick();
        assertAt(MapsActivity.baseMap, 10, 20, 6);
        assertAt(MapsActivity.antipodesMap, -10, -160, 6);
    }

    @Test
    public void switchMapsSwapsTheViews() {
        start();
        // After the switch, each map's camera holds the position the other map had.
        activity.findViewById(R.id.ibSwitchMaps).performClick();
        assertAt(MapsActivity.baseMap, 41.286, -5.224, 3);
        assertAt(MapsActivity.antipodesMap, -41.286, 174.776, 3);
    }

    @Test
    public void tappingTheBaseMapPlacesOneMarkerPair() {
        start();
        // The second tap replaces the first pair instead of adding to it, so each map still holds
        // one marker. Both cameras centre on the new point and keep zoom 3.
        MapsActivity.baseMap.click(new LatLng(30, 40));
        MapsActivity.baseMap.click(new LatLng(10, 20));
        Marker base = onlyMarker(MapsActivity.baseMap);
        Marker antipodes = onlyMarker(MapsActivity.antipodesMap);
        assertEquals(20, base.getPosition().longitude, 1e-9);
        assertEquals(-10, antipodes.getPosition().latitude, 1e-9);
        assertEquals(-160, antipodes.getPosition().longitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, base.getIcon().hue, 0);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, antipodes.getIcon().hue, 0);
        assertTrue(base.isDraggable() && antipodes.isDraggable());
        assertAt(MapsActivity.baseMap, 10, 20, 3);
        assertAt(MapsActivity.antipodesMap, -10, -160, 3);
    }

    @Test
    public void draggingEitherMarkerKeepsThePartnerAtItsAntipode() {
        start();
        MapsActivity.baseMap.click(new LatLng(10, 20));
        Marker base = onlyMarker(MapsActivity.baseMap);
        Marker antipodes = onlyMarker(MapsActivity.antipodesMap);
        // Dragging the base marker to (5, 5) puts its partner at (-5, 5 - 180 = -175).
        MapsActivity.baseMap.dragMarker(base, new LatLng(5, 5));
        assertEquals(-5, antipodes.getPosition().latitude, 1e-9);
        assertEquals(-175, antipodes.getPosition().longitude, 1e-9);
        // Dragging the antipodes marker to (-30, -60) puts the base marker at (30, -60 + 180 =
        // 120).
        MapsActivity.antipodesMap.dragMarker(antipodes, new LatLng(-30, -60));
        assertEquals(30, base.getPosition().latitude, 1e-9);
        assertEquals(120, base.getPosition().longitude, 1e-9);
    }

    /** Taps the marker, then runs the main looper until the address lookup has reopened its window. */
    private void tapAndAwaitAddress(GoogleMap map, Marker marker) throws InterruptedException {
        // The title reads Unknown address until the lookup finishes. The loop waits up to ten
        // seconds for getInfoWindow to return a different View, which shows that the window was
        // rebuilt after the lookup.
        map.clickMarker(marker);
        assertEquals("Unknown address", marker.getTitle());
        View shown = map.getInfoWindow();
        long end = System.currentTimeMillis() + 10000;
        while (map.getInfoWindow() == shown) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device geocoder, whose answer the host sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The field is static, so it is shared across tests and must be set before each tap. The
         * coordinates and maxResults are ignored, and the empty default means no address.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void tappingAMarkerShowsItsAddress() throws InterruptedException {
        start();
        MapsActivity.baseMap.click(new LatLng(10, 20));
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "1 High Street");
        // The answer is set after placing the marker and before the tap, because the lookup runs
        // only when the marker is tapped.
        DeviceGeocoder.answer = Collections.singletonList(address);
        Marker base = onlyMarker(MapsActivity.baseMap);
        tapAndAwaitAddress(MapsActivity.baseMap, base);
        assertEquals("1 High Street", base.getTitle());

        // No address: the antipodes map's own window shows just the bold title.
        DeviceGeocoder.answer = Collections.emptyList();
        Marker antipodes = onlyMarker(MapsActivity.antipodesMap);
        tapAndAwaitAddress(MapsActivity.antipodesMap, antipodes);
        assertEquals("Unknown address", antipodes.getTitle());
        LinearLayout window = (LinearLayout) MapsActivity.antipodesMap.getInfoWindow();
        // A single child shows that the activity's own adapter built this window. The map's
        // default window would hold two TextViews, one for the title and one for the snippet.
        assertEquals(1, window.getChildCount());
        TextView title = (TextView) window.getChildAt(0);
        assertEquals("Unknown address", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void longPressShowsTheButtonHint() {
        start();
        int[] buttons = {R.id.ibGo, R.id.ibFindLandMass, R.id.ibSwitchMaps, R.id.ibDonate};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // performLongClick returns true only when a long-click listener handled the press.
            // Each hint toast must equal the button's content description.
            assertTrue(button.performLongClick());
            assertEquals(button.getContentDescription().toString(), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void donateOpensTheDonationScreenWhichGetsTheUnpaidAnswer() {
        start();
        activity.findViewById(R.id.ibDonate).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), started.getComponent().getClassName());
        // The donation screen is built from the intent that Donate started. Billing.purchase
        // returns false here, so the tap shows the unpaid message.
        DonationActivity donation = Robolectric.buildActivity(DonationActivity.class, started).setup().get();
        donation.findViewById(R.id.btDonate).performClick();
        assertEquals("No donation was made.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishes() {
        start();
        // Back finishes the activity rather than leaving it running.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
