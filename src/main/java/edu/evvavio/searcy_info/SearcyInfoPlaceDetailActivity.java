/*
 * Shows the details of one place chosen earlier. It takes the place name and id from the launching
 * intent and locks the screen orientation. A worker thread then shows a cancelable progress
 * dialog, downloads the place-details XML and reads the phone, street and coordinates into string
 * fields with XPath. Next it posts a UI-thread runnable that fills the views, wires the dial and
 * map click handlers and centres the embedded map on a marker. That runnable then dismisses the
 * dialog and unlocks the orientation. Network, parse and XPath failures instead show a toast and
 * finish the activity.
 */
package edu.evvavio.searcy_info;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Extends MapActivity because the layout embeds a MapView, which needs a MapActivity host; that is
 * also why isRouteDisplayed must be overridden.
 */
public class SearcyInfoPlaceDetailActivity extends MapActivity {

	/**
	 * The worker started in onCreate; the dialog's cancel listener interrupts it, and it is reset
	 * to null once the network block completes.
	 */
	private Thread thread = null;
	
    private Intent intent;
    /**
     * Created by the first runnable the worker posts, so it is set only after that runnable has
     * run on the UI thread; the completion and error runnables dismiss it and clear it.
     */
    private ProgressDialog mProgDialog = null;

    private URL xmlURL = null;
    
	/**
	 * Written on the worker thread and read later by posted runnables and click listeners; an
	 * empty string marks a value the response did not contain.
	 */
	private String phoneNumber = "";
	private String streetAddress = "";
	private String latitude = "";
	private String longitude = "";

	/**
	 * Item overlay holding exactly one marker, placed at coordinates given in microdegrees
	 * (degrees × 1,000,000).
	 */
	class MapPinsAndNeedles extends ItemizedOverlay<OverlayItem>
	{
		private List<OverlayItem> _markers = new ArrayList<OverlayItem>();
		
		public MapPinsAndNeedles(Drawable marker, int LatitudeE6, int LongitudeE6)
	    {
	        super(marker);
	        _markers.add(new OverlayItem(new GeoPoint(LatitudeE6, LongitudeE6), "", ""));
	        // populate must run after the item list is filled so the overlay reads size and
	        // createItem and builds its item set.
	        populate();
	    }
	
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
	    {
	        // Always draw without the marker shadow
	        super.draw(canvas, mapView, false);
	    }
		
		@Override
		public int size()
	    {
	        return _markers.size();
	    }
		
	    @Override
	    protected OverlayItem createItem(int i)
	    {
	        return _markers.get(i);
	    }
	}

	/**
	 * Overlay that opens the stored intent when a touch on the map ends (ACTION_UP).
	 */
	class ClickOverlay extends Overlay
	{
		private Intent _intent;
		
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			if (e.getAction() == MotionEvent.ACTION_UP)
			{
				SearcyInfoPlaceDetailActivity.this.startActivity(_intent);
			}
			// Returning false leaves the event unconsumed, so other overlays and the map itself
			// still receive it.
			return false;
		}
		
		public ClickOverlay(Intent intent)
		{
			_intent = intent;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_listing_details);
        
        // The intent must carry the "place_name" extra, shown at once, and the "place_id" extra,
        // used later to build the request.
        intent = getIntent();
        
        ((TextView) findViewById(R.id.placeDetailName)).setText(intent.getExtras().getString("place_name"));
        
        // Keep the current orientation while the details are loading
        setRequestedOrientation(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        		? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       
        // All network and parsing work runs here, off the UI thread; each view change is posted
        // back with runOnUiThread.
        thread = new Thread(new Runnable() {
        	public void run()
        	{
        		try {
        			
	                // Dialogs must be created on the UI thread. The trailing arguments make the
	                // dialog indeterminate and cancelable, and cancelling interrupts the worker
	                // and closes the activity.
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                    	mProgDialog = ProgressDialog.show(SearcyInfoPlaceDetailActivity.this, "", "Loading...", true, true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog)
								{
									if (thread != null) thread.interrupt();
									finish();
								}
							});
	                    }
	                });

	                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	                builderFactory.setNamespaceAware(true);
        			
	        		// The "place_id" extra is sent as the request's reference parameter.
	        		String api_url = "https://maps.googleapis.com/maps/api/place/details/xml?key=YOUR_API_KEY" + 
	        				"&sensor=false&reference=" + intent.getExtras().getString("place_id");
	        		
	        		xmlURL = new URL(api_url);
	        		
	        		InputStream is = null;
	        		
	        		try {
						URLConnection urlConnection = xmlURL.openConnection();
						// Only the connect phase is bounded, at 20,000 ms; if it runs out, a
						// SocketTimeoutException reaches the inner catch below.
						urlConnection.setConnectTimeout(20000);
						is = new BufferedInputStream(urlConnection.getInputStream());
					
		                DocumentBuilder builder;
						
						builder = builderFactory.newDocumentBuilder();
						Document document = builder.parse(is);
						is.close();
				
						XPath xpath = XPathFactory.newInstance().newXPath();
						
			            // Each expression returns the first matching node or null, and null is
			            // turned into "" so later checks can test for an empty string.
			            Node tempNode = (Node) xpath.evaluate("/PlaceDetailsResponse/result/formatted_phone_number", document, XPathConstants.NODE);
			            phoneNumber = (tempNode == null) ? "" : tempNode.getTextContent();

		                // The street is built as number + " " + route. For example "201" and "Main
		                // St" give "201 Main St", a missing number gives " Main St", and both
		                // missing give " ".
		                tempNode = (Node) xpath.evaluate("/PlaceDetailsResponse/result/address_component[type='street_number']/long_name", document, XPathConstants.NODE);
		                streetAddress = (tempNode == null) ? "" : tempNode.getTextContent();
		
		                tempNode = (Node) xpath.evaluate("/PlaceDetailsResponse/result/address_component[type='route']/long_name", document, XPathConstants.NODE);
		                streetAddress += " " + ((tempNode == null) ? "" : tempNode.getTextContent());
		                

			            tempNode = (Node) xpath.evaluate("/PlaceDetailsResponse/result/geometry/location/lat", document, XPathConstants.NODE);
			            latitude = (tempNode == null) ? "" : tempNode.getTextContent();
		                
			            tempNode = (Node) xpath.evaluate("/PlaceDetailsResponse/result/geometry/location/lng", document, XPathConstants.NODE);
			            longitude = (tempNode == null) ? "" : tempNode.getTextContent();
						
					    // Every widget change happens in this runnable because views may only be
					    // touched on the UI thread.
					    runOnUiThread(new Runnable() {
					    	public void run()
				        	{
				            	// Reads the number shown in the phone view at click time and opens
				            	// the dialer with it filled in (ACTION_DIAL does not place the
				            	// call).
				            	View.OnClickListener phoneCallClick = new View.OnClickListener() {
				            		public void onClick(View v) {
				            			Uri number = Uri.parse("tel:" + ((TextView) findViewById(R.id.placeDetailPhone)).getText().toString());
				            			Intent dial = new Intent(Intent.ACTION_DIAL, number);
				            		    startActivity(dial);
				            		}
				            	};

						    	// With no phone number, the call button is made unclickable and no
						    	// listeners are attached.
						    	if (phoneNumber != "")
						    	{
				            		((TextView) findViewById(R.id.placeDetailPhone)).setText(phoneNumber);
				            		((TextView) findViewById(R.id.placeDetailPhone)).setClickable(true);
				            		((TextView) findViewById(R.id.placeDetailPhone)).setOnClickListener(phoneCallClick);
				            		
				            		((ImageButton) findViewById(R.id.placeDetailCallNumber)).setClickable(true);
				            		((ImageButton) findViewById(R.id.placeDetailCallNumber)).setOnClickListener(phoneCallClick);

				            	}
						    	else
						    	{
						    		((ImageButton) findViewById(R.id.placeDetailCallNumber)).setClickable(false);
						    	}
						    	
				            	// Opens a maps URL queried by the raw coordinate strings. For
				            	// example, lat "35.25" and lng "-91.73" give q=35.25,-91.73.
				            	View.OnClickListener mapClick = new View.OnClickListener() {
				            		public void onClick(View v) {
				            			Uri geo = Uri.parse("http://maps.google.com/maps?q="+ latitude + "," + longitude);
				            			Intent google_map = new Intent(Intent.ACTION_VIEW, geo);
				            		    startActivity(google_map);
				            		}
				            	};
						    	
			            		((TextView) findViewById(R.id.placeDetailStreet)).setText(streetAddress);
			            		((TextView) findViewById(R.id.placeDetailStreet)).setClickable(true);
			            		((TextView) findViewById(R.id.placeDetailStreet)).setOnClickListener(mapClick);
						    	
			            		MapView placeDetailMap = (MapView) findViewById(R.id.placeDetailMap);

						    	// The map is set up only when both coordinates are present;
						    	// otherwise it is hidden with INVISIBLE, which keeps its space in
						    	// the layout.
						    	if (latitude != "" && longitude != "")
						    	{
						    		MapController placeDetailMapController = placeDetailMap.getController();
						    	    
						    		// Converts degrees to the integer microdegrees GeoPoint needs.
						    		// For example "35.25" becomes about 35,250,000; float rounding
						    		// can shift the low digits, and the cast truncates toward
						    		// zero.
						    		int latitudeE6 = (int) (Float.parseFloat(latitude)*1E6);
						    		int longitudeE6 = (int) (Float.parseFloat(longitude)*1E6);
						    		
						    	    GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
						    	    
						    	    placeDetailMap.setClickable(true);
						    	    placeDetailMap.setOnClickListener(mapClick);
				            		
						    	    placeDetailMapController.setCenter(point);
				            		// Zoom level 17 is a close, street-level view centred on the
				            		// place.
				            		placeDetailMapController.setZoom(17);
					
				        		    Drawable marker = SearcyInfoPlaceDetailActivity.this.getResources().getDrawable(R.drawable.google_maps_marker);
					
				                	Uri geo = Uri.parse("http://maps.google.com/maps?q="+ latitude + "," + longitude);
				                	Intent google_map = new Intent(Intent.ACTION_VIEW, geo);
						    	    
						    	    // Anchor the marker's bottom edge on the point
						    	    marker.setBounds(0, 0 - marker.getIntrinsicHeight(), marker.getIntrinsicWidth(), 0);
						    	    // The marker overlay is added before the click overlay, so the
						    	    // click overlay sits after it in the overlay list.
						    	    placeDetailMap.getOverlays().add(new MapPinsAndNeedles (marker, latitudeE6, longitudeE6));
						    	    // Tapping anywhere on the map opens the same maps URL as the
						    	    // street click, through ClickOverlay.
						    	    placeDetailMap.getOverlays().add(new ClickOverlay(google_map));
						    	    
						    	    placeDetailMap.setClickable(true);
						    	    placeDetailMap.setOnClickListener(mapClick);

						    	}
						    	else
						    	{
						    		placeDetailMap.setVisibility(View.INVISIBLE);
						    	}
						    	
								// Once the data is shown, the dialog is closed and cleared and the
								// orientation lock taken in onCreate is released.
								mProgDialog.dismiss();
								mProgDialog = null;
					    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				        	}
				        });
	        		
	        		} catch (UnknownHostException e) {
	        				
	                            // UnknownHostException is treated as having no network: the dialog
	                            // is dismissed, a toast is shown and the activity closes.
	                            runOnUiThread(new Runnable() {
	                                    public void run()
	                                    {
	                                            mProgDialog.dismiss();
	                                            Toast.makeText(getApplicationContext(), "No network connection available.", Toast.LENGTH_LONG).show();
	                                            finish();
	                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	                                    }
	                            });
	        		
	        			} catch (SocketTimeoutException e) {
	        	
	        				// A connect timeout shows a generic failure toast and closes the
	        				// activity.
	        				runOnUiThread(new Runnable() {
	        					public void run() {
	                        		mProgDialog.dismiss();
	                        		Toast.makeText(getApplicationContext(), "Couldn't get details.", Toast.LENGTH_LONG).show();
	                        		finish();
	        					}
	        				});
	        			} 
	        		
			        // Reached only when the network block finishes without any of the outer
			        // exceptions.
			        thread = null;
        		
	        	} catch (ParserConfigurationException e) {
					// Parser setup, SAX parse, I/O and XPath failures are all handled the same
					// way: dismiss and clear the dialog if it is set, show a toast, unlock the
					// orientation and finish.
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (mProgDialog != null)
							{
								mProgDialog.dismiss();
								mProgDialog = null;
							}
                    		Toast.makeText(getApplicationContext(), "Couldn't get details.", Toast.LENGTH_LONG).show();
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    		finish();
						}
					});
	        	} catch (SAXException e) {
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (mProgDialog != null)
							{
								mProgDialog.dismiss();
								mProgDialog = null;
							}
                    		Toast.makeText(getApplicationContext(), "Couldn't get details.", Toast.LENGTH_LONG).show();
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    		finish();
						}
					});
	        	} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (mProgDialog != null)
							{
								mProgDialog.dismiss();
								mProgDialog = null;
							}
                    		Toast.makeText(getApplicationContext(), "Couldn't get details.", Toast.LENGTH_LONG).show();
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    		finish();
						}
					});
	        	} catch (XPathExpressionException e) {
					runOnUiThread(new Runnable() {
						public void run()
						{
							if (mProgDialog != null)
							{
								mProgDialog.dismiss();
								mProgDialog = null;
							}
                    		Toast.makeText(getApplicationContext(), "Couldn't get details.", Toast.LENGTH_LONG).show();
                    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    		finish();
						}
					});
	        	}
        	}
        });
        
        thread.start();
    }

    @Override
    protected boolean isRouteDisplayed()
    {
    	// No route is drawn on the map, so this returns false.
    	return false;
    }
}
