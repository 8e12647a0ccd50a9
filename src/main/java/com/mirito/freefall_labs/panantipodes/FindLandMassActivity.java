package com.mirito.freefall_labs.panantipodes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Runs a blocking land search and posts every view and map change through mHandler. new Handler()
 * binds to the looper of the thread that builds it, so build this object on the main thread and
 * call FindNearestLandMass from a worker thread. The marker, circle and line fields are static, so
 * every instance shares and replaces the same map overlays.
 */
public class FindLandMassActivity {

	// Number of map tiles across the search area, the tile radius around the centre tile and the (1-based) centre tile
	private final int MAP_MAX_WIDTH_TILES = 1, MAP_MAX_RADIUS_TILES = 0, MAP_CENTRE_TILE = (MAP_MAX_RADIUS_TILES + 1);

	// The pixel dimensions of a single map tile
	private final int MAP_TILE_WIDTH_PX = 639, MAP_TILE_RADIUS_PX = (MAP_TILE_WIDTH_PX / 2), MAP_TILE_CENTRE_PX = (MAP_TILE_RADIUS_PX + 1);

	// Array of the downloaded map tile bitmaps
	private	Bitmap[][] bmMapArray = new Bitmap[MAP_MAX_WIDTH_TILES][MAP_MAX_WIDTH_TILES];
	// Used to run the view and map updates on the main thread
	private final Handler mHandler = new Handler();

	// Markers for the searched (non-land) location and the closest land location
	public static Marker mNonLandLocation = null, mLandLocation = null;
	// Variable which will hold the distance searching ring (circle) so it can be cleared off the map
	public static Circle cSearchCircle = null;
	// Single variable that joins the searched pixel with the closest land pixel
	public static Polyline plLandLine = null;

/********************************************************
* Function that searches the GoogleStaticMaps database  *
* for the closest land for the antipodes location       *
********************************************************/
	public LatLng FindNearestLandMass(final LatLng llSourceLoc) {
		// Display the map for debugging purposes
		if (MapsActivity.SETTING_DEBUG_MODE) {
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					// The image view is cleared before new tiles arrive.
					MapsActivity.ivGoogleStaticMapTile.setImageBitmap(null);
					MapsActivity.ivGoogleStaticMapTile.setVisibility(View.VISIBLE);
			            }
			});
		}

		// Show the Progress Bar & reset it
		mHandler.post(new Runnable() {
		            @Override
		            public void run() {
				// Old overlays are removed first so a failed or empty search leaves no stale
				// markers.
				MapsActivity.InitProgressBar(true, MAP_TILE_CENTRE_PX);
				// Remove prior map markers on the main thread
				if (mNonLandLocation != null) {
					mNonLandLocation.remove();
				}
				if (mLandLocation != null) {
					mLandLocation.remove();
				}
				if (cSearchCircle != null) {
					cSearchCircle.remove();
				}
				if (plLandLine != null) {
					plLandLine.remove();
				}
		            }
		});

		// Search for the closest land to the Antipodes Location starting at maximum zoom level until reaching the min. zoom level
		LatLng llLandLocationResult = null;
		int tSearchZoomLevel = MapsActivity.MAP_SEARCH_MAX_ZOOM_LEVEL;
		while ( (tSearchZoomLevel > MapsActivity.MAP_SEARCH_MIN_ZOOM_LEVEL) && (llLandLocationResult == null) ) {
			// The copy is needed because tSearchZoomLevel changes and so cannot be captured by the
			// Runnables below. The pre-decrement means zoom levels MAX-1 down to MIN inclusive are
			// searched, never MAX itself.
			int iMapSearchZoomLevel = --tSearchZoomLevel;
			// Starts at -1 so the first increment gives 0, the centre tile. With
			// MAP_MAX_RADIUS_TILES = 0 the inner loop runs exactly once per zoom level.
			int iMapRadius = -1;

			// Loop through the map-tiles starting with only one tile and then moving (expanding) outwards
			while ( (iMapRadius < MAP_MAX_RADIUS_TILES) && (llLandLocationResult == null) ) {
				iMapRadius++;

				// Reset the progress bar and move the map camera so the search area is in view
				mHandler.post(new Runnable() {
				            @Override
				            public void run() {
						// The progress bar is reset for each tile radius. FindLandPixel then adds
						// 1 per ring.
						MapsActivity.pbSearchMap.setProgress(0);
						// Keep the map camera 3 to 4 zoom levels out from the search zoom level
						if ((iMapSearchZoomLevel - MapsActivity.antipodesMap.getCameraPosition().zoom) > 4 || (iMapSearchZoomLevel - MapsActivity.antipodesMap.getCameraPosition().zoom) < 3)
							MapsActivity.antipodesMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llSourceLoc, iMapSearchZoomLevel-4));
				            }
				});

				// Get all the MAP PNG images surrounding the central map-tile
				if (!(MapTileLooper(llSourceLoc, iMapRadius, iMapSearchZoomLevel)) ) {
					// Display error message
					mHandler.post(new Runnable() { public void run() { Toast.makeText(MapsActivity.getAppContext(), "Problem occurred while loading Google Static map database.", Toast.LENGTH_SHORT).show(); } });
					// Remove the Progress Bar
					mHandler.post(new Runnable() {
					            @Override
					            public void run() { MapsActivity.InitProgressBar(false, 0); }
					});
				// A failed download ends the whole search with null. The caller gets the same
				// value as "no land", but only the error toast is shown, not the "No land found"
				// one.
				return null;
				}

				// Search the map-tiles (bitmaps) for the land pixels and return the closest one
				llLandLocationResult = SearchMapTilesForLand(llSourceLoc, iMapRadius, iMapSearchZoomLevel);
			}
		}
		// Remove the Progress Bar
		mHandler.post(new Runnable() {
		            @Override
		            public void run() { MapsActivity.InitProgressBar(false, 0); }
		});

		// Display messages for the land search
		if (llLandLocationResult == null)
			mHandler.post(new Runnable() { public void run() { Toast.makeText(MapsActivity.getAppContext(), "No land found close to that location.", Toast.LENGTH_LONG).show(); } });
		else if (llLandLocationResult == llSourceLoc)
			mHandler.post(new Runnable() { public void run() { Toast.makeText(MapsActivity.getAppContext(), "Antipodes is land.", Toast.LENGTH_LONG).show(); } });
		else 
			mHandler.post(new Runnable() { public void run() { Toast.makeText(MapsActivity.getAppContext(), "Land found.", Toast.LENGTH_LONG).show(); } });
		return llLandLocationResult;
	}

/**************************************************************
* Controls and loops through the tiles starting from the     *
* centre (so iMapRadius = 0 would be the centre tile 1x1) of *
* the map, retrieving the outer ring of tiles for the radius *
**************************************************************/
	private boolean MapTileLooper(LatLng llSourceLoc, int iMapRadius, int iMapSearchZoomLevel) {
		// If the radius map tile = 0 (the centre tile)
		if (iMapRadius == 0)
			return (RetrieveMapTile(llSourceLoc, MAP_CENTRE_TILE, MAP_CENTRE_TILE, iMapSearchZoomLevel));
		else {
			// Get the top-most and bottom-most rows of map tiles
			for (int iVerticalMapCount = (MAP_CENTRE_TILE-iMapRadius); iVerticalMapCount <= (MAP_CENTRE_TILE+iMapRadius); iVerticalMapCount++) {
				// Tile columns and rows are 1-based. A tile at index i is centred (i-1) tile
				// widths from the source, so index 1 is the source itself.
				if (RetrieveMapTile( ConvertPixelLocationToCoords(((iVerticalMapCount-1) * MAP_TILE_WIDTH_PX), ((MAP_CENTRE_TILE-iMapRadius-1) * MAP_TILE_WIDTH_PX), llSourceLoc, iMapSearchZoomLevel), iVerticalMapCount, (MAP_CENTRE_TILE-iMapRadius), iMapSearchZoomLevel) == false) { return false; }
				if (RetrieveMapTile( ConvertPixelLocationToCoords(((iVerticalMapCount-1) * MAP_TILE_WIDTH_PX), ((MAP_CENTRE_TILE+iMapRadius-1) * MAP_TILE_WIDTH_PX), llSourceLoc, iMapSearchZoomLevel), iVerticalMapCount, (MAP_CENTRE_TILE+iMapRadius), iMapSearchZoomLevel) == false) { return false; }
			}
			// Pick up the remaining tiles of the left-most and right-most columns (leaving the top-most and bottom-most that were picked up above)
			for (int iVerticalMapCount = (MAP_CENTRE_TILE-iMapRadius+1); iVerticalMapCount <= (MAP_CENTRE_TILE+iMapRadius-1); iVerticalMapCount++) {
				// The corner tiles were already fetched by the loop above, so this range skips the
				// first and last rows.
				if (RetrieveMapTile( ConvertPixelLocationToCoords(((MAP_CENTRE_TILE-iMapRadius-1) * MAP_TILE_WIDTH_PX), ((iVerticalMapCount-1) * MAP_TILE_WIDTH_PX), llSourceLoc, iMapSearchZoomLevel), (MAP_CENTRE_TILE-iMapRadius), iVerticalMapCount, iMapSearchZoomLevel) == false) { return false; }
				if (RetrieveMapTile( ConvertPixelLocationToCoords(((MAP_CENTRE_TILE+iMapRadius-1) * MAP_TILE_WIDTH_PX), ((iVerticalMapCount-1) * MAP_TILE_WIDTH_PX), llSourceLoc, iMapSearchZoomLevel), (MAP_CENTRE_TILE+iMapRadius), iVerticalMapCount, iMapSearchZoomLevel) == false) { return false; }
			}
			return true;
		}
	}

/********************************************************
* Function that downloads the static map image and      *
* assigns a mutable copy to its place in the map        *
* bitmap 2D array                                       *
********************************************************/
	private boolean RetrieveMapTile(LatLng llTargetLoc, int iMapLongitudeArrayPos, int iMapLatitudeArrayPos, int iMapSearchZoomLevel) {
		// Set Google Static Maps URL
		String sStaticMapURL = String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?scale=1&center=%f,%f&zoom=%d&size=%dx%d", llTargetLoc.latitude, llTargetLoc.longitude, iMapSearchZoomLevel, MAP_TILE_WIDTH_PX, MAP_TILE_WIDTH_PX);
		// Set the colours: land green, water blue, everything else hidden
		sStaticMapURL += "&style=element:labels|visibility:off" +
						"&style=feature:all|color:0x00ff00" +
						"&style=feature:water|color:blue" +
						"&style=feature:administrative|visibility:off" +
						"&style=feature:poi|visibility:off" +
						"&style=feature:road|visibility:off" +
						"&style=feature:transit|visibility:off";
		sStaticMapURL += "&key=" + MapsActivity.getAppContext().getResources().getString(R.string.google_maps_key);
		try {
			// Get the static map tile
			Bitmap bmStaticMap = Ion.with(MapsActivity.getAppContext()).load(sStaticMapURL).withBitmap().asBitmap().get();
			if (bmStaticMap == null) {
				bmMapArray[iMapLongitudeArrayPos-1][iMapLatitudeArrayPos-1] = null;
				return false;
			}
			// A mutable ARGB_8888 copy is required because setPixel on an immutable bitmap throws.
			// The copy also leaves bmStaticMap unpainted for the debug save below.
			bmMapArray[iMapLongitudeArrayPos-1][iMapLatitudeArrayPos-1] = bmStaticMap.copy(Bitmap.Config.ARGB_8888 , true);

			// Save the downloaded google static map file if debugging flag is set
			if (MapsActivity.SETTING_DEBUG_MODE) {
				// The file name is column-row_zoom.png, for example 1-1_15.png.
				String sFilename = iMapLongitudeArrayPos + "-" + iMapLatitudeArrayPos + "_" + iMapSearchZoomLevel + ".png";
				SaveBitmapToFile(bmStaticMap, sFilename);
			}

		} catch (Exception e) {
			// Set the BM table to blank when exception occurs
			bmMapArray = null;

			// Need to run textbox display on main thread
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					Toast.makeText(MapsActivity.getAppContext(), "Google Static Map service can't be reached right now.", Toast.LENGTH_SHORT).show();
			            }
			});
			// Any exception drops the whole tile array. SearchMapTilesForLand then returns null
			// for it.
			return false;
		}
		return true;
	}

/****************************************************
* Function that searches the array of bitmap images *
* for the closest land pixel			    *
****************************************************/
	private LatLng SearchMapTilesForLand(final LatLng llSourceLoc, int iMapRadius, int iMapSearchZoomLevel) {
		// Check the Bitmap Map array is not empty from any mishaps before
		if (bmMapArray == null) return null;

		// Display map for debugging purposes
		if (MapsActivity.SETTING_DEBUG_MODE) {
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					MapsActivity.ivGoogleStaticMapTile.setImageBitmap(bmMapArray[0][0]);
			            }
			});
		}
		// Start searching the map for land
		LatLng llLandLocationResult = FindLandPixel(llSourceLoc, iMapRadius, iMapSearchZoomLevel);
		if (llLandLocationResult != null) {
			// Place icon onto the map for the non-land location
			MarkerOptions moSource = new MarkerOptions().position(llSourceLoc);
			// Same object means the source was land, so no distance snippet is shown.
			if (llSourceLoc != llLandLocationResult)
				moSource.snippet( String.format("%.2f", DistanceBetweenLocations(llLandLocationResult, llSourceLoc)) + " km away from\nclosest land at " + String.format("%.2f", llLandLocationResult.latitude) + "," + String.format("%.2f", llLandLocationResult.longitude) );
			else
				moSource.snippet(null);
			// Anchoring at (0.5, 0.5) centres the dot on the point instead of at its bottom edge.
			moSource.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
			moSource.anchor(0.5f, 0.5f);
			moSource.draggable(false);
			moSource.alpha(0.9f);

			// Place icon onto the map for the closest land location
			MarkerOptions moLand = new MarkerOptions().position(llLandLocationResult);
			if (llSourceLoc != llLandLocationResult)
				moLand.snippet( String.format("%.2f", DistanceBetweenLocations(llSourceLoc, llLandLocationResult)) + " km away from\nantipodes location " + String.format("%.2f", llSourceLoc.latitude) + "," + String.format("%.2f", llSourceLoc.longitude) );
			else
				moLand.snippet(null);

			// Set the marker color for the land location
			moLand.icon( BitmapDescriptorFactory.defaultMarker(MapsActivity.MAP_PIN_LAND_COLOUR) );
			moLand.draggable(false);
			moLand.alpha(0.9f);

			// Calculate the Polyline from the Search Location and the Closest Land-mass
			PolylineOptions plLandLineOptions = new PolylineOptions().color(Color.GRAY).width(5f).add(llSourceLoc).add(llLandLocationResult);

			// Update/Add the nearest land maker(s) onto the map from main thread
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					// Check if there was a previous mNonLandLocation marker that needs removing
					if (mNonLandLocation != null) {
						mNonLandLocation.remove();
					}
					// Add Maker to the map definitively now the search is over
					mNonLandLocation = MapsActivity.antipodesMap.addMarker(moSource);

					// Check if there was a previous mLandLocation marker that needs removing
					if (mLandLocation != null) {
						mLandLocation.remove();
					}
					// Add Maker to the map definitively now the search is over
					mLandLocation = MapsActivity.antipodesMap.addMarker(moLand);

					// Check if there was a previous Polyline (line between the non-land-location and the land) that needs removing
					if (plLandLine != null) {
						plLandLine.remove();
					}
					// Add Polyline onto the map
					plLandLine = MapsActivity.antipodesMap.addPolyline(plLandLineOptions);
			            }
			});
		}
		return llLandLocationResult;
	}

/********************************************************************
* Searches the map-tile bitmaps to find the closest land pixel.     *
* This is done by checking square rings of pixels moving outwards   *
* from the centre of the search area                                *
********************************************************************/
	private LatLng FindLandPixel(LatLng llSourceLoc, int iMapRadius, int iMapSearchZoomLevel) {
		// Nothing to search without the centre map-tile
		if (bmMapArray[0][0] == null) return null;

		// Check if the center map tile/pixel is land already (and there is no map tile/row offset value)
		if ( (iMapRadius == 0) && (Math.abs(bmMapArray[0][0].getPixel(MAP_TILE_RADIUS_PX, MAP_TILE_RADIUS_PX) - MapsActivity.MAP_LAND_COLOUR) <= 1024) ) {
			// Exit immediately since the centre of the map tile is the closest location
			return llSourceLoc;
		}

		// Closest land distance (in pixels) found so far and its pixel offset from the centre
		double dDistance;
		int iClosestEastWest, iClosestNorthSouth;

		if (iMapRadius == 0) {
			// Start just beyond the tile edge so any land found within the tile is closer
			dDistance = MAP_TILE_CENTRE_PX + 1;
			// The centre pixel was tested above, so ring numbering starts at 1.
			int iRing = 0;
			iClosestEastWest = 0;
			iClosestNorthSouth = 0;

			// Search rings moving outwards until the closest land found is nearer than the ring or the tile edge is reached
			while (dDistance > iRing && iRing < MAP_TILE_RADIUS_PX) {
				// A land pixel on ring r lies between r and r*1.414 px away, so a later ring can
				// still hold closer land. Searching goes on while the best distance exceeds the
				// ring number. For example, land at a ring-10 corner (14.14 px) still lets ring 15
				// be searched, then the loop stops.
				iRing++;

				// Show the search radius and update the progress bar
				final CircleOptions circleOptions = new CircleOptions().strokeColor(Color.GRAY).strokeWidth(2f)
										.center(llSourceLoc).radius(DistanceBetweenPixels(llSourceLoc, iRing, iMapSearchZoomLevel) * 1000.0);
				// CircleOptions.radius is in metres, so the kilometre value is multiplied by 1000.
				// Only one search circle is kept on the map at a time.
				mHandler.post(new Runnable() {
				            @Override
				            public void run() {
						MapsActivity.pbSearchMap.incrementProgressBy(1);

						if (cSearchCircle != null) {
							cSearchCircle.remove();
						}
						cSearchCircle = MapsActivity.antipodesMap.addCircle(circleOptions);
				            }
				});

				// Walk along the ring checking the matching pixel on each of the four sides (each side rotated 90 degrees from the previous)
				int iNorthSouth = -iRing;
				// Each step reads four pixels that are 90-degree rotations of each other: top
				// (e,-r), right (r,e), bottom (-e,r), left (-r,-e). Each side covers 2r pixels
				// without repeating corners, so ring 1 reads the 8 neighbours. All four are the
				// same distance away, so stopping at the first land is enough.
				for (int iEastWest = -iRing; iEastWest < iRing; iEastWest++) {
					int iPixelX = iEastWest + MAP_TILE_RADIUS_PX;
					int iPixelY = iNorthSouth + MAP_TILE_RADIUS_PX;
					int iLandEastWest, iLandNorthSouth;

					// Top side
					boolean bLand = Math.abs(bmMapArray[0][0].getPixel(iPixelX, iPixelY) - MapsActivity.MAP_LAND_COLOUR) <= 1024;
					if (!bLand) {
						// Right side
						iLandEastWest = -iNorthSouth;
						iLandNorthSouth = iEastWest;
						// The y coordinate is iPixelX because the right-side pixel's y offset
						// equals iEastWest. The largest index is 319 + 319 = 638, the last pixel
						// of a 639 px tile.
						bLand = Math.abs(bmMapArray[0][0].getPixel(iLandEastWest + MAP_TILE_RADIUS_PX, iPixelX) - MapsActivity.MAP_LAND_COLOUR) <= 1024;
					}
					else {
						iLandEastWest = iEastWest;
						iLandNorthSouth = iNorthSouth;
					}
					if (!bLand) {
						// Bottom side
						iLandEastWest = -iEastWest;
						iLandNorthSouth = -iNorthSouth;
						bLand = Math.abs(bmMapArray[0][0].getPixel(iLandEastWest + MAP_TILE_RADIUS_PX, iLandNorthSouth + MAP_TILE_RADIUS_PX) - MapsActivity.MAP_LAND_COLOUR) <= 1024;
					}
					if (!bLand) {
						// Left side
						iLandNorthSouth = -iEastWest;
						// The x coordinate is iPixelY because the left side sits at -iRing, the
						// same offset as the top row.
						bLand = Math.abs(bmMapArray[0][0].getPixel(iPixelY, iLandNorthSouth + MAP_TILE_RADIUS_PX) - MapsActivity.MAP_LAND_COLOUR) <= 1024;
						iLandEastWest = iNorthSouth;
					}

					// Colour every second searched pixel to show the search in action when debugging
					if (MapsActivity.SETTING_DEBUG_MODE && (Math.abs(iEastWest) % 2 == 1)) {
						// Painting happens after this step's reads, and each pixel belongs to one
						// ring only, so the marks never feed back into a land test. The four set
						// pixels are the same top, right, bottom and left pixels that were tested.
						bmMapArray[0][0].setPixel(iPixelX, iPixelY, MapsActivity.MAP_SEARCH_COLOUR);
						int iMirrorX = MAP_TILE_RADIUS_PX - iNorthSouth;
						bmMapArray[0][0].setPixel(iMirrorX, iPixelX, MapsActivity.MAP_SEARCH_COLOUR);
						int iMirrorY = MAP_TILE_RADIUS_PX - iEastWest;
						bmMapArray[0][0].setPixel(iMirrorY, iMirrorX, MapsActivity.MAP_SEARCH_COLOUR);
						bmMapArray[0][0].setPixel(iPixelY, iMirrorY, MapsActivity.MAP_SEARCH_COLOUR);
					}

					// Keep the land pixel if it is closer than any found so far
					if (bLand) {
						double dLandDistance = Math.sqrt(iLandEastWest * iLandEastWest + iLandNorthSouth * iLandNorthSouth);
						// A strict comparison keeps the first land pixel found when distances tie.
						if (dLandDistance < dDistance) {
							iClosestNorthSouth = iLandNorthSouth;
							dDistance = dLandDistance;
							iClosestEastWest = iLandEastWest;
						}
					}
				}
			}
			// The bar is filled to the tile radius even when the loop stopped early on finding
			// land.
			mHandler.post(new Runnable() {
			            @Override
			            public void run() { MapsActivity.pbSearchMap.setProgress(MAP_TILE_RADIUS_PX); }
			});
		}
		else {
			// Search the rings lying within the outer ring of map-tiles for the current map radius
			int iRing = iMapRadius * MAP_TILE_WIDTH_PX - MAP_TILE_RADIUS_PX - 1;
			// The else branch is only reached when MAP_MAX_RADIUS_TILES is above 0. For radius 1:
			// rings 320 to 957 are searched, iTileOffset is 1278 and the starting distance is 958.
			int iTileOffset = (iMapRadius + 1) * MAP_TILE_WIDTH_PX;
			int iLastRing = iTileOffset - MAP_TILE_CENTRE_PX - 1;
			dDistance = iLastRing + 1;
			iClosestEastWest = 0;
			iClosestNorthSouth = 0;

			while (dDistance > iRing && iRing < iLastRing) {
				iRing++;

				// Show the search radius and update the progress bar
				final CircleOptions circleOptions = new CircleOptions().strokeColor(Color.GRAY).strokeWidth(2f)
										.center(llSourceLoc).radius(DistanceBetweenPixels(llSourceLoc, iRing, iMapSearchZoomLevel) * 1000.0);
				mHandler.post(new Runnable() {
				            @Override
				            public void run() {
						MapsActivity.pbSearchMap.incrementProgressBy(1);

						if (cSearchCircle != null) {
							cSearchCircle.remove();
						}
						cSearchCircle = MapsActivity.antipodesMap.addCircle(circleOptions);
				            }
				});

				// Walk along the ring checking the matching pixel on each of the four sides (each side rotated 90 degrees from the previous)
				int iNorthSouth = -iRing;
				for (int iEastWest = -iRing; iEastWest < iRing; iEastWest++) {
					// Top side: find the map-tile and the pixel within it
					int iTileX = ((int) Math.signum(iEastWest) * MAP_TILE_RADIUS_PX + iEastWest) / MAP_TILE_WIDTH_PX;
					int iTileY = ((int) Math.signum(iNorthSouth) * MAP_TILE_RADIUS_PX + iNorthSouth) / MAP_TILE_WIDTH_PX;
					// Adding iTileOffset keeps the left operand of % positive, because Java's %
					// keeps the dividend's sign. For radius 1 and e = -957: -957 + 319 + 1278 =
					// 640, which maps to pixel 1.
					int iPixelX = (iEastWest + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
					int iPixelY = (iNorthSouth + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
					boolean bLand = Math.abs(bmMapArray[iTileX][iTileY].getPixel(iPixelX, iPixelY) - MapsActivity.MAP_LAND_COLOUR) <= 1024;
					if (MapsActivity.SETTING_DEBUG_MODE && (Math.abs(iEastWest) % 2 == 1)) {
						bmMapArray[iTileX][iTileY].setPixel(iPixelX, iPixelY, MapsActivity.MAP_SEARCH_COLOUR);
					}

					int iLandEastWest, iLandNorthSouth;
					if (!bLand) {
						// Right side
						iLandEastWest = -iNorthSouth;
						int iSideTileX = ((int) Math.signum(iLandEastWest) * MAP_TILE_RADIUS_PX + iLandEastWest) / MAP_TILE_WIDTH_PX;
						int iSidePixelX = (iLandEastWest + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
						if (Math.abs(bmMapArray[iSideTileX][iTileX].getPixel(iSidePixelX, iPixelX) - MapsActivity.MAP_LAND_COLOUR) <= 1024) {
							bLand = true;
						}
						if (MapsActivity.SETTING_DEBUG_MODE && (Math.abs(iEastWest) % 2 == 1)) {
							bmMapArray[iSideTileX][iTileX].setPixel(iSidePixelX, iPixelX, MapsActivity.MAP_SEARCH_COLOUR);
						}
						iLandNorthSouth = iEastWest;
					}
					else {
						iLandNorthSouth = iNorthSouth;
						iLandEastWest = iEastWest;
					}
					if (!bLand) {
						// Bottom side
						iLandEastWest = -iEastWest;
						iLandNorthSouth = -iNorthSouth;
						int iSideTileX = ((int) Math.signum(iLandEastWest) * MAP_TILE_RADIUS_PX + iLandEastWest) / MAP_TILE_WIDTH_PX;
						int iSideTileY = ((int) Math.signum(iLandNorthSouth) * MAP_TILE_RADIUS_PX + iLandNorthSouth) / MAP_TILE_WIDTH_PX;
						int iSidePixelX = (iLandEastWest + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
						int iSidePixelY = (iLandNorthSouth + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
						if (Math.abs(bmMapArray[iSideTileX][iSideTileY].getPixel(iSidePixelX, iSidePixelY) - MapsActivity.MAP_LAND_COLOUR) <= 1024) {
							bLand = true;
						}
						if (MapsActivity.SETTING_DEBUG_MODE && (Math.abs(iEastWest) % 2 == 1)) {
							bmMapArray[iSideTileX][iSideTileY].setPixel(iSidePixelX, iSidePixelY, MapsActivity.MAP_SEARCH_COLOUR);
						}
					}
					if (!bLand) {
						// Left side
						iLandNorthSouth = -iEastWest;
						int iSideTileY = ((int) Math.signum(iLandNorthSouth) * MAP_TILE_RADIUS_PX + iLandNorthSouth) / MAP_TILE_WIDTH_PX;
						int iSidePixelY = (iLandNorthSouth + MAP_TILE_RADIUS_PX + iTileOffset) % MAP_TILE_WIDTH_PX;
						if (Math.abs(bmMapArray[iTileY][iSideTileY].getPixel(iPixelY, iSidePixelY) - MapsActivity.MAP_LAND_COLOUR) <= 1024) {
							bLand = true;
						}
						if (MapsActivity.SETTING_DEBUG_MODE && (Math.abs(iEastWest) % 2 == 1)) {
							bmMapArray[iTileY][iSideTileY].setPixel(iPixelY, iSidePixelY, MapsActivity.MAP_SEARCH_COLOUR);
						}
						iLandEastWest = iNorthSouth;
					}

					// Keep the land pixel if it is closer than any found so far
					if (bLand) {
						double dLandDistance = Math.sqrt(iLandEastWest * iLandEastWest + iLandNorthSouth * iLandNorthSouth);
						if (dLandDistance < dDistance) {
							iClosestNorthSouth = iLandNorthSouth;
							iClosestEastWest = iLandEastWest;
							dDistance = dLandDistance;
						}
					}
				}
			}
		}

		// Display and save the searched map-tiles for debugging purposes
		if (MapsActivity.SETTING_DEBUG_MODE) {
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					MapsActivity.ivGoogleStaticMapTile.setImageBitmap(bmMapArray[0][0]);
			            }
			});
			// For each radius this saves (2r+1) squared tiles, after the debug painting.
			int iTileCount = iMapRadius * 2 + 1;
			for (int iTileX = 1; iTileX <= iTileCount; iTileX++) {
				for (int iTileY = 1; iTileY <= iTileCount; iTileY++) {
					SaveBitmapToFile(bmMapArray[iTileX-1][iTileY-1], iTileX + "-" + iTileY + "_" + iMapSearchZoomLevel + "_searched.png");
				}
			}
		}

/*********************************************
* RETURN THE CLOSEST COORDINATE TO THE AREA  *
*********************************************/
		if (dDistance < MAP_TILE_CENTRE_PX) {
			// The pixel distance is converted to kilometres at the source latitude and zoom level.
			final String sDistanceMessage = "Distance to closest land-mass : " + String.format("%.2f", DistanceBetweenPixels(llSourceLoc, dDistance, iMapSearchZoomLevel)) + " km";
			mHandler.post(new Runnable() {
			            @Override
			            public void run() {
					Toast.makeText(MapsActivity.getAppContext(), sDistanceMessage, Toast.LENGTH_SHORT).show();
			            }
			});
			// Convert the pixel location into the actual latitude/longitude
			return ConvertPixelLocationToCoords(iClosestEastWest, iClosestNorthSouth, llSourceLoc, iMapSearchZoomLevel);
		}
		// Land farther than MAP_TILE_CENTRE_PX (320 px) is discarded. The tile edge is about that
		// far from the centre, so unseen land outside the tile could be closer. A null result
		// makes the caller try the next lower zoom level.
		return null;
	}

/********************************************************
* Takes the pixel position and finds the corresponding  *
* latitude & longitude coordinates from the pixel in    *
* respect to the centre of the map.                     *
********************************************************/
	private LatLng ConvertPixelLocationToCoords(double dEastWestPx, double dNorthSouthPx, LatLng llSourceLoc, int iMapSearchZoomLevel) {
		// Metres per pixel shrink by half for each zoom level and scale with cos(latitude), as in
		// Web Mercator ground resolution.
		double dMetersPerPixel = (MapsActivity.MAP_METRES_PER_PIXEL_RATIO * Math.cos(llSourceLoc.latitude * Math.PI/180) / Math.pow(2, iMapSearchZoomLevel));
		double tLatitude = Math.toDegrees(dNorthSouthPx * dMetersPerPixel / MapsActivity.MAP_EARTH_RADIUS), tLongitude;
		// Pixel y grows southward, so a positive north-south offset lowers the latitude.
		tLatitude = llSourceLoc.latitude - tLatitude;
		// This is a small-offset approximation: a degree of longitude spans R*cos(lat) metres at
		// this latitude.
		tLongitude = Math.toDegrees( dEastWestPx * dMetersPerPixel / ( MapsActivity.MAP_EARTH_RADIUS * Math.cos(llSourceLoc.latitude*Math.PI/180)));
		return new LatLng(tLatitude, llSourceLoc.longitude + tLongitude);
	}

/****************************************************
* Calculates the kms covered by the given number    *
* of pixels at the search zoom level                *
****************************************************/	
	private double DistanceBetweenPixels(LatLng llSourceLoc, double dPixels, int iMapSearchZoomLevel) {
		double dMetersPerPixel = ((MapsActivity.MAP_METRES_PER_PIXEL_RATIO * Math.cos(llSourceLoc.latitude * Math.PI/180)) / Math.pow(2, iMapSearchZoomLevel));
		return ( (dMetersPerPixel * dPixels) / 1000.0d );
	}

/*****************************************************
* Calculate distance (kilometers) between two points *
*****************************************************/
	public static double DistanceBetweenLocations(LatLng llSourceLoc, LatLng llTargetLoc) {
		float [] iDistanceMetersResult = new float[1];
		Location.distanceBetween(llSourceLoc.latitude, llSourceLoc.longitude, llTargetLoc.latitude, llTargetLoc.longitude, iDistanceMetersResult);
		// distanceBetween writes metres into element 0; dividing by 1000 gives kilometres.
		return iDistanceMetersResult[0] / 1000.0f;
	}

/*********************************************
* Function to save the bitmap map to storage *
*********************************************/
	private boolean SaveBitmapToFile(Bitmap bm, String sFilename) {
		try {
			File folder = new File(
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/PanAntipodes/");
			// The folder is created on first use under external storage. Any exception returns
			// false.
			if (!folder.exists()) {
	    			folder.mkdirs();
			}

			File fDest = new File(folder, sFilename);
			FileOutputStream out = new FileOutputStream(fDest);
			// PNG is lossless, so Android ignores the quality value 85.
			bm.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();

		}
		catch ( Exception e) {
	        	e.printStackTrace();
			return false;
		}
		return true;
	}

} // End Class
