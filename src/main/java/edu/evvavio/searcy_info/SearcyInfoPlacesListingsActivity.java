/*
 * Shows places near a fixed location, fetched as XML on a background thread and listed as tappable
 * rows. onResume sets the heading from the intent extras and, if the list is empty and no load is
 * running, starts loadThread. That thread shows a cancelable progress dialog, builds the query URL
 * from the "types" and "keywords" extras, and reads each result's reference and name into
 * PlacesData. Back on the UI thread, it hands PlacesData to PlaceDetailDataAdapter, or calls
 * showFailure to close the screen with a toast. Tapping a row opens SearcyInfoPlaceDetailActivity
 * with that row's name and reference.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SearcyInfoPlacesListingsActivity extends Activity {

    /**
     * Holds the worker while a load is running; onResume starts a new load only while this is
     * null, and the dialog's cancel handler interrupts it.
     */
    Thread loadThread = null;
    /**
     * Built by the worker and then given to the adapter on the UI thread; each pair holds a place
     * reference as Key and its display name as Value.
     */
    ArrayList<KeyValuePair<String, String>> PlacesData = null;
    ListView lvPlaces;
    /**
     * Created on the UI thread when a load starts; the success path and showFailure both dismiss
     * it and set it back to null.
     */
    private ProgressDialog mProgDialog = null;
    URL xmlURL = null;
	
    @Override
    protected void onResume()
    {
       		super.onResume();
		    
    		TextView tvSearchDescription = (TextView)findViewById(R.id.tvSearchDescription);
    		
    		lvPlaces = (ListView)findViewById(R.id.lvPlaces);
    	
    		// getExtras() is dereferenced directly, so the starting intent must carry extras; when
    		// both extras are present, the keywords heading wins because it is set second.
    		if (getIntent().getExtras().getString("type_name") != null)
    			tvSearchDescription.setText(getIntent().getExtras().getString("type_name") + " in Searcy, AR");
    		if (getIntent().getExtras().getString("keywords") != null)
    			tvSearchDescription.setText("Search results for \"" + getIntent().getExtras().getString("keywords") + "\" in Searcy, AR");
    		
	    	// Loads only while the list is empty and no load is running, so coming back from a
	    	// detail screen keeps the list instead of fetching again.
	    	if (lvPlaces.getCount() <= 0 && loadThread == null)
				{
					// Lock the orientation while the list is loading
					setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// Network and parsing run here, off the UI thread; every view change is posted
					// back through runOnUiThread.
					loadThread = new Thread(new Runnable() 
					{
							public void run()
							{
								try
								{

									runOnUiThread(new Runnable() 
									{
											public void run()
											{
												// Passes indeterminate and cancelable as true, so
												// Back cancels the dialog, which interrupts the
												// worker and closes the screen.
												mProgDialog = ProgressDialog.show(	SearcyInfoPlacesListingsActivity.this, 
																											"", 
																											"Loading...", 
																											true, 
																											true,
																											new DialogInterface.OnCancelListener() 
																											{
																													public void onCancel(DialogInterface dialog)
																													{
																															if (loadThread != null) loadThread.interrupt();
																															finish();
																													}
																											});
											}
									});
									
									DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
									builderFactory.setNamespaceAware(true);
									
									String types = "";
									String api_url = "https://maps.googleapis.com/maps/api/place/search/xml?key=YOUR_PLACES_API_KEY&location=35.246817,-91.733681&radius=8500&sensor=false";
									
									// Joins the type names with "|", so {"cafe", "bar"} gives
									// "&types=cafe|bar"; the extra must be a String array because
									// of the cast.
									if (getIntent().getExtras().get("types") != null)
									{
										String[] typesArray = (String[])getIntent().getExtras().get("types");
										for (String type : typesArray)
										{
											types += (types == "" ? "" : "|") + type;
										}
										api_url += "&types=" + types;
									}
									
									if (getIntent().getExtras().getString("keywords") != null)
									{
										String keywords = getIntent().getExtras().getString("keywords");
										// Uses the one-argument encode with the platform's default
										// charset, so "coffee shop" is sent as "coffee+shop".
										api_url += "&name=" + URLEncoder.encode(keywords);
									}
									
									xmlURL = new URL(api_url);

										try 
										{
											URLConnection urlConnection = xmlURL.openConnection();
											// Only connecting is limited, to 20000 ms; if that
											// runs out, the SocketTimeoutException handler below
											// reports it.
											urlConnection.setConnectTimeout(20000);
											InputStream isTemp = new BufferedInputStream(urlConnection.getInputStream());
											DocumentBuilder builder = builderFactory.newDocumentBuilder();
											Document document = builder.parse(isTemp);
											isTemp.close();

											XPath xpath = XPathFactory.newInstance().newXPath();
											String expression = "/PlaceSearchResponse/result";        
											// Matches every result element under the root; each
											// one is then queried with relative paths for its
											// reference and name children.
											NodeList placeNodes = (NodeList) xpath.evaluate(expression, document,  XPathConstants.NODESET);
											PlacesData = new ArrayList<KeyValuePair<String, String>>();
											for (int i = 0; i < placeNodes.getLength(); i++) {
												Node node = (Node) xpath.evaluate("reference", placeNodes.item(i), XPathConstants.NODE);
												String reference = node.getTextContent();
												node = (Node) xpath.evaluate("name", placeNodes.item(i), XPathConstants.NODE);
												String name = node.getTextContent();
												PlacesData.add(new KeyValuePair<String, String>(reference, name));
											}
											
											// The adapter and the dialog belong to the UI thread,
											// so the finished list is applied there.
											runOnUiThread(new Runnable() 
											{
													public void run()
													{
														// Show the loaded places and close the progress dialog
														lvPlaces.setAdapter(new PlaceDetailDataAdapter(SearcyInfoPlacesListingsActivity.this, R.layout.places_listings_textview, PlacesData));

														mProgDialog.dismiss();
														mProgDialog = null;

														// Releases the orientation lock that onResume set
														// before the load started.
														setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);			
												}
											});
										} 
								          catch (UnknownHostException uhe2)
								          {
								        	  showFailure("No network connection available.");
								          }
										 	catch (SocketTimeoutException e) 
											{
									        	  showFailure("Couldn't get list.");
											}	 	
											 catch (ParserConfigurationException e) {
													e.printStackTrace();
													showFailure("Couldn't get list.");
											 }
											 catch (SAXException e) {
													e.printStackTrace();
													showFailure("Couldn't get list.");
											 }
											catch (XPathExpressionException e) {
												e.printStackTrace();
												showFailure("Couldn't get list.");
											}

										// Clears the marker after any inner handler runs; a later
										// onResume can then load again if the list is still empty.
										loadThread = null;									
								}
								catch (IOException e)
								{
										e.printStackTrace();
										showFailure("Couldn't get list.");
								}
								
						}});
						loadThread.start();
				}
    }
    
    /**
     * Called by the loader when the list can't be had: closes the dialog and this screen with
     * the given message.
     */
    void showFailure(final String message)
    {
    		// Called from the worker thread, so the dialog, orientation and toast work is posted
    		// to the UI thread.
    		runOnUiThread(new Runnable()
    		{
    				public void run()
    				{
    						mProgDialog.dismiss();
    						mProgDialog = null;

    						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    						finish();
    				}
    		});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only inflates the layout; loading is left to onResume, which runs after this and again
        // on each return to the screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_listings_main);
    }
        
	/**
	 * A mutable pair; as a non-static inner class, each instance keeps a reference to the
	 * enclosing activity.
	 */
	public class KeyValuePair<K,V> {
	    public K Key;
	    public V Value;

	    public KeyValuePair(K k, V v) {
	        this.Key = k;
	        this.Value = v;
	    }
	}
	
	/**
	 * Shows each pair's Value as the row text and stores its Key as the view tag, so the click
	 * handler can read both back from the view.
	 */
	public class PlaceDetailDataAdapter extends ArrayAdapter<KeyValuePair<String,String>>
    {
            private LayoutInflater mInflater;
            private List<KeyValuePair<String,String>> items;
            private int listViewID;

            public PlaceDetailDataAdapter(Activity context, int textViewResourceId, List<KeyValuePair<String,String>> objects)
            {
                    super(context, textViewResourceId, objects);
                    this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    items = objects;
                    listViewID = textViewResourceId;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
            		// Reuses a recycled row when one is given; the layout passed in must have a
            		// TextView as its root, or these casts fail.
            		TextView txtview = (TextView)convertView;
                    if (txtview == null)
                    {
                    	txtview = (TextView)mInflater.inflate(listViewID, null);
                    }
                    
                    txtview.setText(items.get(position).Value);
                    txtview.setTag(items.get(position).Key);
                    
                    // The listener reads the name and reference from the clicked view, not from
                    // the position, so a recycled row always opens the place it is showing now.
                    txtview.setOnClickListener(new View.OnClickListener() {
                       public void onClick(View v) {
                    	   Intent i = new Intent(SearcyInfoPlacesListingsActivity.this,  SearcyInfoPlaceDetailActivity.class);
                    	   
                    	   i.putExtra("place_name", (String)((TextView)v).getText());
                    	   i.putExtra("place_id", (String)v.getTag());
                    	   
                    	   startActivity(i);
                       }
                    });

                    return txtview;
            }

    }
}
