/*
 * Shows two Google maps: a base map and a map of the point diametrically opposite it on the globe,
 * and keeps them in step. Whichever map's onMapReady arrives first becomes baseMap and the second
 * becomes antipodesMap. The start location comes from the fused location provider in onConnected
 * or from SETTING_DEFAULT_LOCATION, and refreshLocation then centres both maps. After that, camera
 * moves on either map, map taps, the coordinate fields with the Go button and the lock icons move
 * one map and recompute the other with calculateAntipodes. BaseScrolling and AntipodesScrolling
 * stop the two camera listeners from driving each other in a loop, and worker threads post their
 * UI updates back through mHandler.
 */
package com.mirito.freefall_labs.panantipodes;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the camera-move and map-click listener only for the base map; the antipodes map
 * gets anonymous listeners in onMapReady, while the marker-click and info-window-click callbacks
 * are shared by both maps.
 */
public class MapsActivity extends FragmentActivity
        implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveListener{

    /**
     * Application context captured in onCreate and returned by getAppContext, so static code such
     * as getAddressFromLatLng and the info-window adapter can build objects without an activity
     * reference; it is null until the first onCreate.
     */
    private static Context context;
    /**
     * Zoom used by the Go button and refreshLocation; map taps, lock icons and the switch button
     * keep the current zoom instead.
     */
    public static int SETTING_ZOOM=3;
    /**
     * When true, each base-map camera move that is not a follow-on of an antipodes scroll also
     * runs the land-mass search, synchronously inside onCameraMove on the UI thread.
     */
    public static boolean SETTING_AUTO_FIND_LAND=false;
    public static boolean SETTING_DEBUG_MODE=false;
    public static LatLng SETTING_DEFAULT_LOCATION=new LatLng(-41.286,174.776); //Wellington

    //used in checking permissions
    public static int PERMISSIONS_ACCESS_FINE_LOCATION=0;
    public static int PERMISSIONS_WRITE_EXTERNAL_STORAGE=0;

    //Colours for Map pins
    public static float MAP_PIN_LAND_COLOUR=BitmapDescriptorFactory.HUE_GREEN;
    /**
     * Hue for the pair of markers placed by onMapClick.
     */
    public static float MAP_PIN_MANUAL_COLOUR=BitmapDescriptorFactory.HUE_YELLOW;

    //Map land use colour
    public static int MAP_LAND_COLOUR=Color.GREEN;
    public static int MAP_SEARCH_COLOUR=Color.BLACK;

    public static double MAP_METRES_PER_PIXEL_RATIO=156543.03392;
    public static int MAP_SEARCH_MIN_ZOOM_LEVEL=2;
    public static int MAP_SEARCH_MAX_ZOOM_LEVEL=10;
    public static int MAP_EARTH_RADIUS=6378137;

    //Location client and maps
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Static so they can be reached without an activity reference; onCreate nulls them because
     * statics outlive a recreated activity, and onMapReady relies on baseMap being null to
     * recognise the first callback.
     */
    public static GoogleMap baseMap =null,
                             antipodesMap=null;

    /**
     * Current centre of the base map and its antipode. Each assignment in this class derives one
     * from the other with calculateAntipodes, which is its own inverse up to floating-point
     * rounding, so they stay a matched pair.
     */
    static public LatLng myLocation=null,
                         antipodalLocation=null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the worker threads below run where views may be touched.
     */
    final private Handler mHandler = new Handler();

    /**
     * Set when a marker click starts an address lookup; the posted result reopens the info window
     * only while it is still set, then clears it.
     */
    private boolean bMarkerClicked = false;

    /**
     * Markers dropped by onMapClick on each map. Each map's drag listener moves the other map's
     * marker to the antipode, and onMapClick always creates both together.
     */
    private Marker mBaseMarker = null;
    private Marker mAntipodesMarker = null;

    /**
     * Shows the antipodes camera target and zoom, written by displayMapInfo.
     */
    public static TextView tvAntipodesMapInfo;
    private TextView  tvBaseMapInfo;
    private TextView tvLatDir, tvLngDir;
    private EditText etLat,etLong;
    /**
     * While ivLock is visible, the base map does not follow the antipodes map.
     * ivGoogleStaticMapTile is cleared and hidden whenever a camera listener finds it visible.
     */
    public static ImageView ivLock,ivGoogleStaticMapTile;
    /**
     * While ivLock2 is visible, the antipodes map does not follow the base map. Each lock/unlock
     * pair shows one icon at a time, except while InitProgressBar hides both ivLock2 and
     * ivUnlock2.
     */
    private static ImageView ivUnlock,ivLock2,ivUnlock2;
    /**
     * Shown, sized and hidden through InitProgressBar.
     */
    public  static ProgressBar pbSearchMap;
    /**
     * The coordinate field that currently has the soft keyboard, or null; zoomToLocation and the
     * base camera listener hide the keyboard through its window token and then clear it.
     */
    private View vLatLngField;

    /**
     * Set by whichever map's camera listener handles a user-led move and cleared in that map's
     * onCameraIdle. The other map's listener then only refreshes its info text instead of moving
     * the leading map back, which would bounce the two cameras against each other.
     */
    public static boolean AntipodesScrolling=false,BaseScrolling=false;
    /**
     * bInitialLocationDetection is set once a start location is chosen and gates the base camera
     * listener; bInitialLocationMovement is set by the first base move handled after that and
     * gates the antipodes camera listener, so camera events before a start location exists are
     * ignored.
     */
    public static boolean bInitialLocationDetection=false, bInitialLocationMovement=false;

    //---------------------------------------------------------------------------------------------
    // OnCreate and associated helpers
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Statics outlive an activity instance within the process, so they are reset before the
        // layout and maps are set up; onMapReady and onConnected depend on starting from null and
        // false.
        context=getApplicationContext();
        myLocation=null;antipodalLocation=null;
        bInitialLocationDetection=false;
        bInitialLocationMovement=false;
        AntipodesScrolling=false;BaseScrolling=false;
        baseMap =null;antipodesMap=null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        etLat=findViewById(R.id.etLatitude);
        etLong=findViewById(R.id.etLongitude);
        tvBaseMapInfo =findViewById(R.id.tvBaseMapInfo);
        tvAntipodesMapInfo =findViewById(R.id.tvAntipodesMapInfo);
        tvLatDir=findViewById(R.id.tvLatDir);
        tvLatDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Toggles the hemisphere: from S every '-' is stripped from the field, otherwise
                // one is prefixed. Each setText also fires the field's TextWatcher, which sets the
                // label from the '-' sign before the explicit setText below.
                if(tvLatDir.getText()=="S")
                {
                    //remove '-' sign from latitude
                    etLat.setText(etLat.getText().toString().replace("-",""));
                    tvLatDir.setText("N");
                }
                else
                {
                    etLat.setText(String.format("-%s",etLat.getText()));
                    tvLatDir.setText("S");
                }

            }
        });
        tvLngDir=findViewById(R.id.tvLngDir);
        tvLngDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for longitude, with W standing for a negative value.
                if(tvLngDir.getText()=="W")
                {
                    //remove '-' sign from longitude
                    etLong.setText(etLong.getText().toString().replace("-",""));
                    tvLngDir.setText("E");
                }
                else
                {
                    etLong.setText(String.format("-%s",etLong.getText()));
                    tvLngDir.setText("W");
                }
            }
        });

        // A tap on a field that already has focus brings no focus change, so the tap itself
        // records the field and asks for the keyboard.
        etLat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vLatLngField=view;
                //Show the soft input keypad
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etLat, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Keeps the N/S label in step with the typed text: a '-' anywhere means south.
        etLat.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //set the hemisphere dependent on '-' sign
                if(etLat.getText().toString().contains("-"))
                {tvLatDir.setText("S");}
                else
                {tvLatDir.setText("N");}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Gaining focus records the field and shows the keyboard; losing it clears the record and
        // hides the keyboard for this view.
        etLat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                {
                    vLatLngField=view;
                    //Show the soft input keypad
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etLat, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    vLatLngField=null;
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        etLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vLatLngField=view;
                //Show the soft input keypad
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etLong, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Same rule for longitude: a '-' anywhere means west.
        etLong.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                //set the hemisphere dependent on '-' sign
                if(etLong.getText().toString().contains("-"))
                {tvLngDir.setText("W");}
                else
                {tvLngDir.setText("E");}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        etLong.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                {
                    vLatLngField=view;
                    //Show the soft input keypad
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(etLong, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    vLatLngField=null;
                    ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        ImageButton ibGo =findViewById(R.id.ibGo);
        ibGo.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Empty or non-numeric text leaves the maps where they are. LatLng clamps
                        // latitude to [-90, 90] and wraps longitude into [-180, 180).
                        try {
                            double latitude=Double.parseDouble(etLat.getText().toString());
                            double longitude=Double.parseDouble(etLong.getText().toString());
                            LatLng location = new LatLng(latitude,longitude);
                            // Moves the base map to the typed point and the antipodes map to its
                            // antipode, both at SETTING_ZOOM.
                            zoomToLocation(location,SETTING_ZOOM);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
        );
        // Long press on each icon button shows its content description as a toast.
        ibGo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(),v.getContentDescription(),Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        final ImageButton ibFindLandMass=findViewById(R.id.ibFindLandMass);
        ibFindLandMass.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        //Hide the Find land mass button
                        ibFindLandMass.setVisibility(View.INVISIBLE);
                        // Created with new rather than started as an activity; only its
                        // FindNearestLandMass method is used here.
                        final FindLandMassActivity aFindLand=new FindLandMassActivity();
                        // The search runs on a new thread, reading antipodalLocation when the
                        // thread runs, so it does not block the UI thread. The button is shown
                        // again when the search ends.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                aFindLand.FindNearestLandMass(antipodalLocation);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ibFindLandMass.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                }
        );
        ibFindLandMass.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(),v.getContentDescription(),Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ImageButton ibSwitchMaps =findViewById(R.id.ibSwitchMaps);
        ibSwitchMaps.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Swaps the maps: the base map moves to the antipodes centre and the
                        // antipodes map to that point's antipode. For example, with Wellington on
                        // the base side, the base moves to (41.286, -5.224) and the antipodes map
                        // returns to (-41.286, 174.776), keeping the antipodes zoom.
                        zoomToLocation(antipodesMap.getCameraPosition().target,antipodesMap.getCameraPosition().zoom);
                    }
                }
        );
        ibSwitchMaps.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(),v.getContentDescription(),Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ImageButton ibDonate =findViewById(R.id.ibDonate);
        ibDonate.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        startActivity(new Intent(getBaseContext(), DonationActivity.class));
                    }
                }
        );
        ibDonate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(v.getContext(),v.getContentDescription(),Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        ivGoogleStaticMapTile=findViewById(R.id.ivGoogleStaticMapTile);
        // Taps on the tile are consumed without any action.
        ivGoogleStaticMapTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ivLock=findViewById(R.id.ivLock);
        ivLock.setVisibility(View.INVISIBLE);
        // Unlocking moves the base map to the antipode of the antipodes map's centre at the
        // antipodes zoom; zoomToLocation then puts the antipodes map back onto antipodalLocation,
        // so the pair is matched again.
        ivLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUnlock.setVisibility(View.VISIBLE);
                ivLock.setVisibility(View.INVISIBLE);
                //move the Antipodes map to the antipodal position
                zoomToLocation(calculateAntipodes(antipodalLocation),antipodesMap.getCameraPosition().zoom);
            }
        });
        ivUnlock=findViewById(R.id.ivUnlock);
        ivUnlock.setVisibility(View.VISIBLE);
        // Locking only swaps the icons; the antipodes camera listener checks ivLock's visibility
        // on every move.
        ivUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUnlock.setVisibility(View.INVISIBLE);
                ivLock.setVisibility(View.VISIBLE);
            }
        });

        ivLock2=findViewById(R.id.ivLock2);
        ivLock2.setVisibility(View.INVISIBLE);
        // Unlocking moves the antipodes map back to the antipode of the stored base centre, at the
        // base map's zoom, after the base map may have moved on its own while locked.
        ivLock2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUnlock2.setVisibility(View.VISIBLE);
                ivLock2.setVisibility(View.INVISIBLE);
                //move the Base map to the myLocation position
                zoomToLocation(myLocation, baseMap.getCameraPosition().zoom);
            }
        });
        ivUnlock2=findViewById(R.id.ivUnlock2);
        ivUnlock2.setVisibility(View.VISIBLE);
        // Locking only swaps the icons; the base camera listener checks ivLock2's visibility on
        // every move.
        ivUnlock2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivUnlock2.setVisibility(View.INVISIBLE);
                ivLock2.setVisibility(View.VISIBLE);
            }
        });

        pbSearchMap =findViewById(R.id.pbLandSearch);
        pbSearchMap.setVisibility(View.INVISIBLE);

        //initialize the Google maps
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.basemap);
        // Both fragments report to this activity's onMapReady; the order of those two callbacks
        // decides which GoogleMap becomes baseMap.
        mapFragment.getMapAsync(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.antipodesmap);
        mapFragment.getMapAsync(this);

        // Built once per instance; onStart connects it, onStop disconnects it, and onConnected
        // reads the last known location through it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

    }

    public static Context getAppContext() {
        return MapsActivity.context;
    }

    //---------------------------------------------------------------------------------------------
    // Connect and disconnect to and from Google Map Service. Statndard Android-Google service call
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a client that finished connecting.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called by the Maps fragment when each map has been initialised
    //---------------------------------------------------------------------------------------------
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once per map. The missing permissions are asked for in one request, because a
        // request made while another is pending is dropped. Enabling the my-location layer without
        // the permission throws SecurityException, hence the check; onRequestPermissionsResult
        // enables it once granted.
        List<String> lPermissions=new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        } else {
            lPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Permissions are granted per app, so checking with the application context gives the same
        // answer as checking with the activity.
        if(ContextCompat.checkSelfPermission(MapsActivity.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            lPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if(!lPermissions.isEmpty())
        {
            // Both permissions go out under one request code, so onRequestPermissionsResult
            // matches results by permission name rather than by code.
            ActivityCompat.requestPermissions(this,
                    lPermissions.toArray(new String[0]),
                    PERMISSIONS_ACCESS_FINE_LOCATION);
        }

        //Set Google map events that are common to the Base and antipodes map
        googleMap.setOnMarkerClickListener(this);
        // Settings shared by both maps: this activity handles marker and info-window clicks, with
        // terrain view, all gestures, compass, zoom buttons and toolbar.
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);

        if(baseMap ==null)//this is the callback from the first map, which becomes the Base map
        {
            baseMap =googleMap;
            // Only the base map gets this activity's onCameraMove and onMapClick, and the
            // my-location button.
            baseMap.setOnCameraMoveListener(this);
            baseMap.setOnMapClickListener(this);
            baseMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Idle ends a base-led series of moves, letting the antipodes listener lead again.
            baseMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    BaseScrolling=false;
                }
            });
            // Dragging the base marker keeps the antipodes marker at its antipode, on every drag
            // step and at the drop.
            baseMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    mAntipodesMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    mAntipodesMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
            });
        }
        else //this is the callback from the second map which is the Antipodes map
        {
            antipodesMap=googleMap;
            antipodesMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    AntipodesScrolling=false;
                }
            });
            // Mirror of the activity's onCameraMove for the antipodes map. When this map leads, it
            // takes over antipodalLocation and myLocation and moves the base map unless ivLock is
            // shown; when the base map leads, it only updates its own info text.
            antipodesMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    CameraPosition tCamera=antipodesMap.getCameraPosition();

                    // Ignored until the base listener has handled a move after a start location
                    // was chosen.
                    if(bInitialLocationMovement==true)
                    {
                        if(BaseScrolling==false)
                        {
                            AntipodesScrolling=true;
                            antipodalLocation=tCamera.target;
                            myLocation=calculateAntipodes(antipodalLocation);
                            displayMapInfo(tCamera,tvAntipodesMapInfo);
                            if(ivGoogleStaticMapTile.getVisibility()==View.VISIBLE)
                            {
                                ivGoogleStaticMapTile.setImageBitmap(null);
                                ivGoogleStaticMapTile.setVisibility(View.INVISIBLE);
                            }
                            if(ivLock.isShown()==false)
                            {baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation,tCamera.zoom));}
                        }
                        else//Base map is scrolling and this is a snap shot of the location in the other map
                        {
                            displayMapInfo(tCamera,tvAntipodesMapInfo);
                        }
                    }
                }
            });
            antipodesMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Dragging the antipodes marker keeps the base marker at its antipode.
            antipodesMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    mBaseMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    mBaseMarker.setPosition(calculateAntipodes(marker.getPosition()));
                }
            });
            antipodesMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and asks getInfoContents for
                    // what goes inside.
                    return null;
                }

                @Override
                public View getInfoContents(Marker m) {
                    // Builds the contents afresh for each display: a bold centred black title,
                    // plus a grey snippet line only when the marker has a snippet.
                    LinearLayout info = new LinearLayout(MapsActivity.getAppContext());
                    info.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(MapsActivity.getAppContext());
                    title.setTextColor (Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(m.getTitle());
                    TextView snippet = new TextView(MapsActivity.getAppContext());
                    snippet.setTextColor(Color.GRAY);
                    info.addView(title);
                    if(m.getSnippet()!=null)
                    {
                        snippet.setText(m.getSnippet());
                        info.addView(snippet);
                    }
                    return info;
                }
            });
            // If onConnected has not set a location yet, the default is used. Setting
            // bInitialLocationDetection also stops a later onConnected from replacing it. Both maps
            // exist in this branch, which refreshLocation needs, so they move to either location.
            if(myLocation==null)//initial loading when the return for this antipodal map is called first
            {
                myLocation=SETTING_DEFAULT_LOCATION;
                antipodalLocation=calculateAntipodes(myLocation);
                bInitialLocationDetection=true;
            }
            refreshLocation();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called when connected to google maps services
    //---------------------------------------------------------------------------------------------
    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs only until a start location is chosen here or in onMapReady. A reconnect after
        // onStop therefore does not move the maps. Before both maps are ready only the location
        // is set; the antipodes map's onMapReady then moves the maps there.
        if(bInitialLocationDetection==false)
        {
            // Without fine or coarse location access, no location is read, and the default set in
            // onMapReady supplies the start.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            //no last known location yet
            if(mLocation==null){return;}
            myLocation = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
            antipodalLocation=calculateAntipodes(myLocation);
            bInitialLocationDetection=true;
            if(baseMap!=null && antipodesMap!=null){refreshLocation();}
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called with the user's answer to the permission request made in onMapReady
    //---------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A map that is not ready yet enables the layer itself in onMapReady.
        for(int i=0;i<permissions.length;i++)
        {
            // Each entry is checked by name, so the location grant is found whichever order the
            // two permissions come back in.
            if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i]==PackageManager.PERMISSION_GRANTED)
            {
                if(baseMap!=null){baseMap.setMyLocationEnabled(true);}
                if(antipodesMap!=null){antipodesMap.setMyLocationEnabled(true);}
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Called when connection to Google maps location services is suspended
    //---------------------------------------------------------------------------------------------
    @Override
    public void onConnectionSuspended(int i) {
    }

    //---------------------------------------------------------------------------------------------
    // Location change address callback
    //---------------------------------------------------------------------------------------------
    @Override
    public void onLocationChanged(Location location) {
        // Re-centres both maps on the stored myLocation at SETTING_ZOOM and toasts the
        // coordinates.
        refreshLocation();
    }

    //---------------------------------------------------------------------------------------------
    // Handle camera movements while searching for land or scrolling around the world using fingers
    // Only the last camera position in the base map is of interest
    //---------------------------------------------------------------------------------------------
    @Override
    public void onCameraMove() {
        // Base-map camera listener, called repeatedly while the camera moves. When the base map
        // leads, it takes myLocation from the camera target, writes the coordinates into the
        // fields without a toast, and moves the antipodes map to the antipode at the same zoom
        // unless ivLock2 is shown.
        CameraPosition tCamera=baseMap.getCameraPosition();
        // Ignored until a start location is chosen; the first handled move then enables the
        // antipodes camera listener.
        if(bInitialLocationDetection==true)
        {
            bInitialLocationMovement=true;
            // Any camera move hides a keyboard left open on a coordinate field.
            if(vLatLngField!=null)
            {
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(vLatLngField.getWindowToken(), 0);
                vLatLngField=null;
            }
            if(AntipodesScrolling==false)
            {
                BaseScrolling=true;
                myLocation=tCamera.target;
                antipodalLocation=calculateAntipodes(myLocation);
                displayLocation(myLocation,false);
                displayMapInfo(tCamera, tvBaseMapInfo);
                if(ivLock2.isShown()==false)
                {
                    if(ivGoogleStaticMapTile.getVisibility()==View.VISIBLE)
                    {
                        ivGoogleStaticMapTile.setImageBitmap(null);
                        ivGoogleStaticMapTile.setVisibility(View.INVISIBLE);
                    }
                    antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(antipodalLocation,tCamera.zoom));
                }
                // Runs the search on the UI thread for every handled move, unlike the button,
                // which uses a worker thread.
                if(SETTING_AUTO_FIND_LAND==true){new FindLandMassActivity().FindNearestLandMass(antipodalLocation);}
            }
            else//Antipodes map is scrolling and this is a snap shot of the location in Base  Map
            {
                displayLocation(myLocation,false);
                displayMapInfo(tCamera,tvBaseMapInfo);
            }
        }

    }

    //---------------------------------------------------------------------------------------------
    // Handle back button press
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Closes the activity directly.
        finish();
    }

    //---------------------------------------------------------------------------------------------
    // Re-Zoom to the new, or changed location
    //---------------------------------------------------------------------------------------------
    public void refreshLocation()
    {
        // Requires both maps. Re-centres them on myLocation and its antipode at SETTING_ZOOM, then
        // fills the fields and shows a toast.
        zoomToLocation(myLocation,SETTING_ZOOM);
        displayLocation(myLocation,true);
    }

    //---------------------------------------------------------------------------------------------
    // Show the location in the latitude/longitude fields, optionally also as a toast
    //---------------------------------------------------------------------------------------------
    public void displayLocation(LatLng l,boolean bMsg)
    {
        //first determine if its S or N
        String sLatDir,sLongDir;

        // Zero counts as N or E; a value such as -0.001 gets S but is written as -0.00.
        if(l.latitude<0){ sLatDir="S";} else{ sLatDir="N";}
        if(l.longitude<0){ sLongDir="W";} else{ sLongDir="E";}
        tvLatDir.setText(sLatDir);
        tvLngDir.setText(sLongDir);

        // Two decimals: -41.286 is written as -41.29.
        // Always with a decimal point, which parseDouble reads back when Go is pressed.
        String sLat=String.format(Locale.US,"%.2f", l.latitude);
        String sLng=String.format(Locale.US,"%.2f",l.longitude);
        // Setting the text fires the TextWatchers, which derive the same labels from the '-' sign.
        etLat.setText(sLat);
        etLong.setText(sLng);
        if(bMsg==true)
        {
            // For Wellington this reads "Location : -41.29 S  174.78 E".
            String sMsg="Location : "+sLat+" "+sLatDir+"  "+sLng+" "+sLongDir;
            Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show();
        }

    }

    //---------------------------------------------------------------------------------------------
    // Update information window of the maps including information on the current position
    //---------------------------------------------------------------------------------------------
    private void displayMapInfo(CameraPosition mapCameraPosition, TextView tvLocatn)
    {
        //show the camera position coordinates and the zoom
        String sLatLng=String.format("%.2f",mapCameraPosition.target.latitude)+", "
                +String.format("%.2f",mapCameraPosition.target.longitude)+ "  Zoom:"
                +String.format("%.1f",mapCameraPosition.zoom);
        // The text above is formatted with the device's default locale, unlike displayLocation.
        // For example, target (-41.286, 174.776) at zoom 3 gives "-41.29, 174.78  Zoom:3.0".
        tvLocatn.setText(sLatLng);
    }

    //---------------------------------------------------------------------------------------------
    // Calculate the antipodes (antipodal location)
    //---------------------------------------------------------------------------------------------
    public static LatLng calculateAntipodes(LatLng inputLocation)
    {
        //create a long lat of the antipodal location
        double antLatVal=inputLocation.latitude*-1.0;
        double antLongVal;
        // Shifts the longitude by 180 degrees towards the other sign, staying within [-180, 180]:
        // 174.776 becomes -(180-174.776) = -5.224, and -5.224 becomes 174.776 again; 0 maps to
        // -180, and -180 maps back to 0. Latitude is negated, so -41.286 becomes 41.286.
        if(inputLocation.longitude<0){antLongVal=inputLocation.longitude+180;}
        else{antLongVal=-1*(180-inputLocation.longitude);}
        return new LatLng(antLatVal,antLongVal);
    }

    //---------------------------------------------------------------------------------------------
    // Zoom both maps to the same location passed in as the destination, and the antipodes location
    //---------------------------------------------------------------------------------------------
    private void zoomToLocation(LatLng destLocation,float zoom)
    {
        // hide the keypad
        if (vLatLngField != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(vLatLngField.getWindowToken(), 0);
            vLatLngField = null;
        }

        // Needs both maps ready. It moves both cameras directly at the same zoom whatever the lock
        // icons show, and it updates myLocation and antipodalLocation to match.
        myLocation=destLocation;
        baseMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destLocation, zoom));
        antipodalLocation=calculateAntipodes(myLocation);
        antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(antipodalLocation,zoom));
    }

    //---------------------------------------------------------------------------------------------
    // GoogleMap Events
    // OnInfoWindowClickListener, OnMapClickListener, OnMarkerClickListener
    //---------------------------------------------------------------------------------------------
    @Override
    public void onInfoWindowClick(Marker marker)
    {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Replaces the previous marker pair: a draggable marker at the tapped point on the base
        // map and one at its antipode, reusing the same options with only the position changed.
        // Both maps are then centred on the pair at the base map's current zoom.
        MarkerOptions mOptions =new MarkerOptions().position(latLng);
        mOptions.icon(BitmapDescriptorFactory.defaultMarker(MAP_PIN_MANUAL_COLOUR));
        mOptions.draggable(true); // drag markerListener will be called
        mOptions.alpha(1.0f);

        //Replace the marker in the Base map
        if(mBaseMarker !=null)
        {
            mBaseMarker.remove();
            mBaseMarker =null;
        }
        mBaseMarker =baseMap.addMarker(mOptions);
        //Draw its antipodal location
        mOptions.position(calculateAntipodes(latLng));

        if(mAntipodesMarker!=null)
        {
            mAntipodesMarker.remove();
            mAntipodesMarker =null;
        }
        mAntipodesMarker =antipodesMap.addMarker(mOptions); // Antipodes

        zoomToLocation(latLng,baseMap.getCameraPosition().zoom);

    }

    public static String getAddressFromLatLng(LatLng latLng) {
        // Blocking reverse geocode that takes the first address line of the first match. Any
        // exception, including an empty result list, leaves the empty string, which becomes
        // "Unknown address".
        Geocoder geocoder = new Geocoder(MapsActivity.getAppContext());

        String address = "";
        try {
            address = geocoder
                    .getFromLocation(latLng.latitude, latLng.longitude, 1)
                    .get(0).getAddressLine(0);
        } catch (Exception e) {
        }

        if (address.equals(""))
            address = "Unknown address";
        return address;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Only an untitled marker, or one whose earlier lookup failed, starts a lookup; the
        // placeholder title shows at once and the address replaces it later. Returning false keeps
        // the map's default click handling.
        if(marker.getTitle()==null || marker.getTitle().startsWith("Unknown"))
        {
            bMarkerClicked=true;
            marker.setTitle("Unknown address");

            UpdateMarkerInfoThread(marker);
        }
        marker.showInfoWindow();
        return false;
    }

    private void UpdateMarkerInfoThread(final Marker marker) {
        // The position is read on the UI thread before the worker starts. Geocoding runs on the
        // worker thread, and the title is set through mHandler on the main thread.
        final LatLng latLng = marker.getPosition();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = getAddressFromLatLng(latLng);

                // for updating the UI, use handler
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        marker.setTitle(address);
                        // The flag is shared by all lookups: the first reply to arrive reopens its
                        // window and clears the flag, and later replies only set their title.
                        if (bMarkerClicked == true) {
                            marker.showInfoWindow();
                            bMarkerClicked=false;
                        }
                    }
                });
            }
        }).start();
    }

    //---------------------------------------------------------------------------------------------
    // Show or hide the progress bar
    //---------------------------------------------------------------------------------------------
    public static void InitProgressBar(boolean bShow, int nMax)
    {
        // Touches views, so it must run on the UI thread. Showing hides both base-lock icons and
        // resets progress to 0 of nMax; hiding brings back only ivUnlock2, so afterwards the
        // antipodes map follows the base map again.
        if(bShow)
        {
            //hide the unlock locks
            ivLock2.setVisibility(View.INVISIBLE);
            ivUnlock2.setVisibility(View.INVISIBLE);
            pbSearchMap.setVisibility(View.VISIBLE);
            pbSearchMap.setMax(nMax);
            pbSearchMap.setProgress(0);
        }
        else//hide the progress bar
        {
            pbSearchMap.setVisibility(View.INVISIBLE);
            ivUnlock2.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Other Events
    //---------------------------------------------------------------------------------------------
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


}
