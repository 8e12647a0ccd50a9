package com.mirito.freefall_labs.panantipodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private MapsActivity start() {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsAtTheDefaultLocation() {
        MapsActivity activity = start();
        assertEquals(-41.286, MapsActivity.baseMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(174.776, MapsActivity.baseMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(3, MapsActivity.baseMap.getCameraPosition().zoom, 0);
        assertEquals(41.286, MapsActivity.antipodesMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-5.224, MapsActivity.antipodesMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals("-41.29", ((EditText) activity.findViewById(R.id.etLatitude)).getText().toString());
        assertEquals("S", ((TextView) activity.findViewById(R.id.tvLatDir)).getText().toString());
        assertEquals("174.78", ((EditText) activity.findViewById(R.id.etLongitude)).getText().toString());
        assertEquals("E", ((TextView) activity.findViewById(R.id.tvLngDir)).getText().toString());
        assertEquals("Location : -41.29 S  174.78 E", ShadowToast.getTextOfLatestToast());
    }
}
