/*
 * Shows a home screen with Searcy news headlines and current weather, and opens the weather, news
 * or places screens from buttons or from a touch on the matching area. On a fresh start onCreate
 * runs getNews and getWeather on two background threads. Each thread fills shared fields (stories,
 * or description, tempurature, weekDay and picture) and then posts those values to the views
 * through runOnUiThread. onSaveInstanceState stores the same fields, and onCreate restores them
 * instead of fetching again. A failure in either fetch puts a message into stories or description
 * rather than throwing.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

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

public class SearcyInfoActivity extends Activity implements View.OnTouchListener{
	
	ImageView icon;
	TextView day;
	TextView temp;
	TextView news;
	TextView code;
	//Vars for Weather
	String description;
	String tempurature;
	String weekDay;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so the order must start at Sunday.
	 */
	String[] weekDays = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	int picture;
	//Vars for News
	String stories;
	String loadingWeather;
	String loadingNews;
	Thread weatherThread;
	Thread newsThread;
	/**
	 * Screen Y of the last ACTION_DOWN, kept so the following ACTION_UP can choose which section
	 * to open.
	 */
	float downYValue;
	
	
	
	 /**
	  * Only the two loading messages are set here; the views and feeds are filled in onCreate.
	  */
	 public SearcyInfoActivity(){
		 loadingWeather = "Loading Weather..";
		 loadingNews = "Loading News...";
		 weatherThread = null;
		 newsThread = null;
	 }
	 
	    //Buttons for opening each section
	    public void onWeatherClick(View view){
	    	Intent intent = new Intent(this, SearcyInfoWeatherActivity.class);
	    	startActivity(intent);
	    }
	 
	    public void onNewsClick(View view){
	    	Intent intent = new Intent(this, SearcyInfoNewsActivity.class);
	    	startActivity(intent);
	    }
	    
	    public void onPlacesClick(View view){
	    	Intent intent = new Intent(this, SearcyInfoPlacesActivity.class);
	    	startActivity(intent);
	    }
	    //End Buttons
	    
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);       
	        setContentView(R.layout.newmain);
	        // Touches anywhere on the root layout go to onTouch, which consumes them.
	        findViewById(R.id.LinearLayout01).setOnTouchListener(this);
	        news = (TextView) this.findViewById(R.id.news); 
	        day = (TextView) this.findViewById(R.id.day);
	        icon = (ImageView) this.findViewById(R.id.Icon);
	        code = (TextView) this.findViewById(R.id.code);
	        temp = (TextView) this.findViewById(R.id.temp);
	        
	        // Placeholder text stays until a thread posts its result or the saved state overwrites
	        // it.
	        news.setText(loadingNews);
	        code.setText(loadingWeather);
	 
	        // A restart before both feeds have loaded fetches them again
	        if (savedInstanceState != null && savedInstanceState.getString("stories") != null && savedInstanceState.getString("description") != null) {
	        	//read in previous saved data
	        	stories = savedInstanceState.getString("stories");
	        	// A saved failure message is non-null too, so a restart after a failed fetch shows
	        	// that message instead of retrying.
	        	description = savedInstanceState.getString("description");
	 			tempurature = savedInstanceState.getString("tempurature");
	 			weekDay = savedInstanceState.getString("weekDay");
	 			picture = savedInstanceState.getInt("picture");
	 			icon.setImageResource(picture);
	 			news.setText(stories);
	 			day.setText(weekDay);
	 			code.setText(description);
	 			temp.setText(tempurature);
		    } else {
		    	// Each thread sets its fields before posting its runnable, so the UI update reads
		    	// values the fetch has already written.
		    	newsThread = new Thread(new Runnable() {
		 			public void run() {
		 				getNews();
		 				runOnUiThread(new Runnable() {
		 					public void run() {
		 						news.setText(stories);
		 					}
		 				});
		 				// Cleared once the fetch is done and the update posted; nothing in this
		 				// class waits on the thread.
		 				newsThread = null;
		 			}
		 		});
		 		newsThread.start();
		 		weatherThread = new Thread(new Runnable() {
		 			public void run() {
		 				getWeather();
		 				runOnUiThread(new Runnable() {
		 					public void run() {
		 						day.setText(weekDay);
		 						code.setText(description);
		 						temp.setText(tempurature);
		 						icon.setImageResource(picture);
		 					}
		 				});
		 				weatherThread = null;
		 			}
		 		});
		 		weatherThread.start();
		    }   
	    }
	  
	    
	    @Override
	    protected void onSaveInstanceState (Bundle outState) {
	    	super.onSaveInstanceState(outState);
	    	// Keys must match the ones read back in onCreate; a null stories or description saved
	    	// before loading finishes makes onCreate fetch again.
	    	outState.putString("stories", stories);
	    	outState.putString("description", description);
	    	outState.putString("tempurature", tempurature);
			outState.putString("weekDay", weekDay);
			outState.putInt("picture", picture);
	    }
	    
	    
	    
		//Opens the section whose area the touch started in, judged by the header positions
			
			@Override
			public boolean onTouch(View v, MotionEvent m) {
		        // Header positions are read on every event, so the split follows the current
		        // layout.
		        View newsView = findViewById(R.id.newsHeader);
		        int[] newsloc = new int[2];
		        newsView.getLocationOnScreen(newsloc);
		        int newsy = newsloc[1];
		        
		        View placesView = findViewById(R.id.placesHeader);
		        int[] placesloc = new int[2];
		        placesView.getLocationOnScreen(placesloc);
		        int placesy = placesloc[1];

		        
		        switch(m.getAction()){
					case MotionEvent.ACTION_DOWN:
						// getRawY is screen-relative like getLocationOnScreen, so both sides of
						// the later comparisons use the same frame.
						downYValue = m.getRawY();
						break;

					case MotionEvent.ACTION_UP:
						// A start above the news header opens weather, one between the headers
						// opens news, and one below the places header opens places; with newsy 400
						// and placesy 900, a touch starting at 650 opens news. A start exactly on
						// either header's Y matches none of the tests.
						if(downYValue<newsy)
						{
							Intent intent = new Intent(SearcyInfoActivity.this,SearcyInfoWeatherActivity.class);
							startActivity(intent);
						}
						if(downYValue>newsy && downYValue <placesy)
						{
							Intent intent = new Intent(SearcyInfoActivity.this,SearcyInfoNewsActivity.class);
							startActivity(intent);
						}
						if(downYValue>placesy)
						{
							Intent intent = new Intent(SearcyInfoActivity.this,SearcyInfoPlacesActivity.class);
							startActivity(intent);
						}
				}
				// Returning true consumes every event, so the gesture keeps coming here and
				// ACTION_UP follows ACTION_DOWN.
				return true;
			}
		
		/**
		 * Called only from newsThread, since it blocks on the network read.
		 */
		void getNews() {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);

			try {
				URL url = new URL("http://news.google.com/?q=searcy+ar&output=rss");
				InputStream isTemp = url.openStream(); 
				   
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document document = builder.parse(isTemp);
				isTemp.close();
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();

			    String expression = "/rss/channel/item";
			    // Each item of the RSS channel gives one headline, read from its title child; an
			    // empty channel leaves stories as an empty string.
			    NodeList newsNodes = (NodeList)xpath.evaluate(expression, document, XPathConstants.NODESET);

			    String[] saNews = new String[newsNodes.getLength()];

			    for( int i = 0; i < newsNodes.getLength(); i++ ) {

			    	expression = "title";
			        Node newsNode = (Node)xpath.evaluate(expression, newsNodes.item(i), XPathConstants.NODE);

			        String newsItem = newsNode.getTextContent();
			        saNews[i] = newsItem;

			    }
			    String news = "";
			    
			    /* build a random ordering of the news stories */
			    Random generator = new Random();
			    List<Integer> generated = new ArrayList<Integer>();
			    Integer next;
			    // Draws random indices and redraws any already used, until each index from 0 to
			    // n-1 appears once; for n=3 the result might be 2, 0, 1. Redraws become more
			    // frequent as the list fills.
			    for(int i = 0; i < newsNodes.getLength(); i++){
			    	do {
			    	    next = generator.nextInt(newsNodes.getLength());
			    	} while (generated.contains(next));
			    	generated.add(next);
			    }
			    
			    for(int i = 0; i < generated.size(); i++){
			    	Log.d("GENERATED i: ", generated.get(i).toString());
			    	// Headlines are joined in the drawn order, each bulleted and followed by a
			    	// blank line.
			    	news += " • " + saNews[generated.get(i)] + "\n"+"\n";
			    }
			    // Set only after the whole list is built, so a failure leaves the failure message
			    // from the catch blocks instead.
			    stories = news;
			} catch (ParserConfigurationException exp) {
				stories = "News retrival failure.";
				exp.printStackTrace();
			} catch (SAXException exp2) {
				stories = "News retrival failure.";
				exp2.printStackTrace();
			} catch (IOException exp3) {
				stories = "News retrival failure.";
				exp3.printStackTrace();
			} catch (XPathExpressionException exp4) {
				stories = "News retrival failure.";
				exp4.printStackTrace();
			}
		}
		
		void getWeather(){
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			try {
				// Every value below is read from the current_condition element of this single
				// document.
				URL url = new URL("http://free.worldweatheronline.com/feed/weather.ashx?q=Searcy+AR&format=xml&num_of_days=5&key=YOUR_API_KEY");
				InputStream isTemp = url.openStream();
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				Document document = builder.parse(isTemp);
				isTemp.close();
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				String expression = "/data";
				// Find all results
				NodeList dataNodes = (NodeList)xpath.evaluate(expression, document, XPathConstants.NODESET);
				
				//Current Weather conditions
				expression = "current_condition/temp_F";
				// Only the first /data node is used; a missing element yields a null node, and
				// getTextContent then throws the NullPointerException caught below.
				Node temperature = (Node)xpath.evaluate(expression, dataNodes.item(0), XPathConstants.NODE);
				String temp = temperature.getTextContent();
				
				expression = "current_condition/weatherCode";
				Node weatherCode = (Node)xpath.evaluate(expression, dataNodes.item(0), XPathConstants.NODE);
				String code = weatherCode.getTextContent();
				
				expression = "current_condition/weatherDesc";
				Node weatherDescription = (Node)xpath.evaluate(expression, dataNodes.item(0), XPathConstants.NODE);
				String desc = weatherDescription.getTextContent();
		
				expression = "current_condition/precipMM";
				Node precipAmount = (Node)xpath.evaluate(expression, dataNodes.item(0), XPathConstants.NODE);
				String precip = precipAmount.getTextContent();
				DecimalFormat df = new DecimalFormat("#.##");
				double newPrecip = Double.parseDouble(precip);
				newPrecip = newPrecip*.03937;
				String convertedPrecip = df.format(newPrecip);
			    Calendar calendar = Calendar.getInstance();
			    int day = calendar.get(Calendar.DAY_OF_WEEK);
			    // The day name comes from the device clock, not the feed; DAY_OF_WEEK runs from 1
			    // for Sunday to 7 for Saturday, so Tuesday is 3 and maps to weekDays[2].
			    String date = weekDays[day-1];
			    
				tempurature = temp+"°";
				weekDay = date;
				description = desc;
				// Rainy is the default for any code not listed below; the listed codes are
				// disjoint, so at most one test replaces it, and 116 gives partiallycloudy.
				picture = R.drawable.rainy;
				if(Integer.parseInt(code)==113){
					picture = R.drawable.sunny;
				}
				if(Integer.parseInt(code)==116){
					picture = R.drawable.partiallycloudy;
				}
				if(Integer.parseInt(code)==119||Integer.parseInt(code)==122||Integer.parseInt(code)==143||Integer.parseInt(code)==248||Integer.parseInt(code)==260){
					picture = R.drawable.cloudy;
				}
		    } catch (ParserConfigurationException exp) {
	    		// Only description changes on failure, so the other weather fields keep whatever
	    		// they held when the exception was thrown.
	    		description = "Weather server failure.";
				exp.printStackTrace();
				
			} catch (SAXException exp2) {
				description = "Weather server failure.";
				exp2.printStackTrace();
			} catch (IOException exp3) {
				description = "Weather server failure.";
				exp3.printStackTrace();
			} catch (XPathExpressionException exp4) {
				description = "Weather server failure.";
				exp4.printStackTrace();
			} catch (NullPointerException exp5) {
				// A reply without the current conditions, such as an error message
				description = "Weather server failure.";
				exp5.printStackTrace();
			}
		}
		
	    
}
