/*
 * Shows current weather and a five-day forecast for one town, with horizontal swipes flipping
 * between the two views. onCreate wires swipe handling to a LinearLayout and the forecast
 * ListView, restores saved current conditions, then starts two threads that each download the same
 * XML feed. getWeather fills the current-condition strings and picture, and getForecast fills the
 * weather array; each thread then posts its results to the views through runOnUiThread.
 * onSaveInstanceState stores the current-condition fields under the keys onCreate reads back.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;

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

public class SearcyInfoWeatherActivity extends Activity implements View.OnTouchListener {

	TextView tempurature;
	TextView cloudcover;
	TextView precipitation;
	TextView humidity;
	TextView windspeed;
	TextView maxtemp;
	TextView mintemp;
	public MyViewFlipper vf;
	
	ImageView iv;
	String temp;
	String cloud;
	String precip;
	String humid;
	String wind;
	String Max;
	String Min;
	int picture;
	String code;
	
	ListView lvWeather;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 for Sunday to 7 for
	 * Saturday.
	 */
	String[] weekDays = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	/**
	 * Each array holds five slots, matching num_of_days=5 in the request; getForecast writes slot
	 * i for day node i.
	 */
	String[] Maxes = new String[5];
	String[] Mins = new String[5];
	String[] Codes = new String[5];
	String[] Descriptions = new String[5];
	String[] Days = new String[5];
	String[] Temps = new String[5];
	
	/**
	 * Slots for days the feed did not return stay null; the whole array is saved under "weather"
	 * in onSaveInstanceState.
	 */
	Weather2[] weather = new Weather2[5];

	/**
	 * Each thread sets its own field back to null once it has posted its UI update.
	 */
	Thread weatherThread = null, forecastThread = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weatherveiws);

		LinearLayout linear = (LinearLayout)findViewById(R.id.LinearLayout01);
		linear.setOnTouchListener(this);

		vf = (MyViewFlipper)this.findViewById(R.id.ViewFlipper01);
		vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slideleft));
		vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slideright));

		lvWeather = (ListView)this.findViewById(R.id.lvWeather);
    	// The list gets the same listener, so a swipe that starts over the forecast rows also
    	// flips the views.
    	lvWeather.setOnTouchListener(this);
		
		tempurature = (TextView)findViewById(R.id.temp);
		cloudcover = (TextView)findViewById(R.id.cloud);
		precipitation = (TextView)findViewById(R.id.precip);
		humidity = (TextView)findViewById(R.id.humid);
		windspeed = (TextView)findViewById(R.id.wind);
		mintemp = (TextView)findViewById(R.id.Min);
		maxtemp = (TextView)findViewById(R.id.Max);
		iv = (ImageView)findViewById(R.id.imageView2);
		
		// Restore the current conditions saved before a restart
		if (savedInstanceState != null)
		{
			temp = savedInstanceState.getString("temp");
			cloud = savedInstanceState.getString("cloud");
			precip = savedInstanceState.getString("precip");
			humid = savedInstanceState.getString("humid");
			wind = savedInstanceState.getString("wind");
			Min = savedInstanceState.getString("Min");
			Max = savedInstanceState.getString("Max");
			picture = savedInstanceState.getInt("picture");
			iv.setImageResource(picture);
			tempurature.setText(temp);
			cloudcover.setText(cloud);
			precipitation.setText(precip);
			humidity.setText(humid);
			windspeed.setText(wind);
			mintemp.setText(Min);
			maxtemp.setText(Max);
		}

		// Builds the adapter even if getForecast failed partway, in which case it gets whatever
		// the array holds; errors from building it are only logged.
		forecastThread = new Thread(new Runnable() {
			public void run()
			{
				getForecast();
				runOnUiThread(new Runnable() {
					public void run()
					{
						try {
							WeatherAdapter2 adapter = new WeatherAdapter2(SearcyInfoWeatherActivity.this, R.layout.weather2_row, weather);
							lvWeather.setAdapter(adapter);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				forecastThread = null;
			}});
		forecastThread.start();

			weatherThread = new Thread(new Runnable() {
				public void run()
				{
					// getWeather only logs its errors, so on failure the UI step shows whatever
					// the fields already held: restored values or null.
					getWeather();
					runOnUiThread(new Runnable() {
						public void run()
						{
							tempurature.setText(temp);
							cloudcover.setText(cloud);
							precipitation.setText(precip);
							humidity.setText(humid);
							windspeed.setText(wind);
							mintemp.setText(Min);
							maxtemp.setText(Max);
							iv.setImageResource(picture);
						}
					});
					weatherThread = null;
				}});
			weatherThread.start();
    }
    
    public void onDetachedFromWindow() {
		// Stop the ViewFlipper if detaching from the window throws
    	Log.d("Dash","OnDetachedFromWindow()");
		try { super.onDetachedFromWindow(); } 
		catch (Exception e) 
		{
		    // Looks the flipper up again by id and stops it only if it is found.
		    ViewFlipper v = (ViewFlipper)this.findViewById(R.id.ViewFlipper01);
		    if (v != null) 
		    {
		    	Log.d("Dash","De-Bug hit. e=" + e.getMessage());
		    	v.stopFlipping();

		    }
		}
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// These keys match the ones onCreate reads back; picture is stored as its drawable
    	// resource id.
    	outState.putParcelableArray("weather", weather);
    	
    	outState.putInt("picture", picture);
    	outState.putString("temp", temp);
    	outState.putString("cloud", cloud);
    	outState.putString("precip", precip);
    	outState.putString("humid", humid);
    	outState.putString("wind", wind);
    	outState.putString("Min", Min);
    	outState.putString("Max", Max);
    }
    
    private float downX,upX;
	/**
	 * Compared with MotionEvent.getX differences, so it is measured in pixels.
	 */
	static final int MIN_DISTANCE = 100;
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			downX = event.getX();
			// Consuming the down event makes this listener receive the matching up event for the
			// same gesture.
			return true;
		}
		case MotionEvent.ACTION_UP:
		{
			upX = event.getX();
			// Down at 300 and up at 150 gives 150, which is over 100 and positive, so showNext
			// runs; down at 100 and up at 250 gives -150, so showPrevious runs.
			float deltaX = downX - upX;
			// A horizontal swipe flips between the views
			if (Math.abs(deltaX) > MIN_DISTANCE)
			{
				if (deltaX < 0) 
				{
					vf.showPrevious();
				}
				else if (deltaX > 0)
				{
					vf.showNext();
				}
				return true;
			}
				// Moves of 100 pixels or less are left for the view's own handling.
				return false;
		}
		}
		// Move, cancel and any other actions are not consumed.
		return false;
	}
	
	/**
	 * Runs on a worker thread and only assigns fields; the UI update happens in the runnable
	 * posted by onCreate's weather thread. A missing element returns a null node, and the
	 * NullPointerException handler below catches that.
	 */
	public void getWeather()
    {
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			URL xmlURL = new URL("http://free.worldweatheronline.com/feed/weather.ashx?q=Searcy+AR&format=xml&num_of_days=5&key=YOUR_WEATHER_API_KEY");
			InputStream isTemp = xmlURL.openStream();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(isTemp);
			isTemp.close();
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "/data";        
			
			NodeList dataNodes = (NodeList) xpath.evaluate(expression, document,  XPathConstants.NODESET);
			
			// Every path is evaluated from the single data element; for "weather/..." a NODE
			// result is the first match, so Max and Min come from the first day.
			Node node = (Node) xpath.evaluate("current_condition/temp_F", dataNodes.item(0), XPathConstants.NODE);
			temp = node.getTextContent();
			
			node = (Node) xpath.evaluate("current_condition/weatherCode", dataNodes.item(0), XPathConstants.NODE);
			code = node.getTextContent();			
			
	  		node = (Node) xpath.evaluate("current_condition/cloudcover", dataNodes.item(0), XPathConstants.NODE);
			cloud = node.getTextContent();
			
			node = (Node) xpath.evaluate("current_condition/windspeedMiles", dataNodes.item(0), XPathConstants.NODE);
			wind = node.getTextContent();
			
			node = (Node) xpath.evaluate("current_condition/precipMM", dataNodes.item(0), XPathConstants.NODE);
			precip = node.getTextContent();
			
	  		node = (Node) xpath.evaluate("current_condition/humidity", dataNodes.item(0), XPathConstants.NODE);
			humid = node.getTextContent();
			
			node = (Node) xpath.evaluate("weather/tempMaxF", dataNodes.item(0), XPathConstants.NODE);
			Max = node.getTextContent();
			
			node = (Node) xpath.evaluate("weather/tempMinF", dataNodes.item(0), XPathConstants.NODE);
			Min = node.getTextContent();
			
			// Adds units to the raw feed values, so "72" becomes "72°" and a wind of "9" becomes
			// "9 mph".
			temp += "°";
			
			cloud += "%";
			
			wind += " mph";
			
			DecimalFormat df = new DecimalFormat("#.##");
			double precipN = Double.parseDouble(precip);
			// Scales the millimetre value by 0.03937 and keeps at most two decimals: 30 mm gives
			// 1.1811, shown as "1.18 in.".
			precipN = precipN * .03937;
			precip = df.format(precipN);
			precip += " in.";

			humid += "%";
			
			// Max gets a trailing " |", so the two temperatures read as "85° |" and "70°".
			Max += "° |";
			
			Min += "°";
			
			// Rainy is the default; only the codes listed below replace it, so "116" selects
			// partiallycloudy and any unlisted code stays rainy.
			picture = R.drawable.rainy;
			
			if (Integer.parseInt(code) == 113) picture = R.drawable.sunny;
			
			if (Integer.parseInt(code) == 116) picture = R.drawable.partiallycloudy;
			
			if (Integer.parseInt(code) == 119 ||
					Integer.parseInt(code) == 122 ||
					Integer.parseInt(code) == 143 ||
					Integer.parseInt(code) == 248 ||
					Integer.parseInt(code) == 260)
				picture = R.drawable.cloudy;

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Fetches the same feed again, separately from getWeather, and walks one weather element per
	 * forecast day.
	 */
	public void getForecast()
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			URL xmlURL = new URL("http://free.worldweatheronline.com/feed/weather.ashx?q=Searcy+AR&format=xml&num_of_days=5&key=YOUR_WEATHER_API_KEY");
			InputStream isTemp = xmlURL.openStream();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(isTemp);
			isTemp.close();
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "/data/weather";        
			NodeList dayNodes = (NodeList) xpath.evaluate(expression, document,  XPathConstants.NODESET);
			
			for (int i=0;i<dayNodes.getLength();i++)
			{	
				Node node = (Node) xpath.evaluate("tempMaxF", dayNodes.item(i), XPathConstants.NODE);
				Maxes[i] = node.getTextContent();
				node = (Node) xpath.evaluate("tempMinF", dayNodes.item(i), XPathConstants.NODE);
				Mins[i] = node.getTextContent();
				node = (Node) xpath.evaluate("weatherCode", dayNodes.item(i), XPathConstants.NODE);
				Codes[i] = node.getTextContent();
				// getTextContent joins the text of every descendant of weatherDesc, which gives
				// the description text.
				node = (Node) xpath.evaluate("weatherDesc", dayNodes.item(i), XPathConstants.NODE);
				Descriptions[i] = node.getTextContent();
			}
			
			// Starting on a Friday (6), the five labels are Friday, Saturday, Sunday, Monday and
			// Tuesday; after Saturday the index wraps back to Sunday.
			int index = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

			// Always fills all five label slots, whatever number of day nodes was returned.
			for (int i=0;i<5;i++)
			{
				Days[i] = weekDays[index - 1];
				
				Mins[i] += "°";
				Maxes[i] += "°";
				// Produces a two-line cell such as "Max\tMin\n85°\t70°".
				Temps[i] = "Max\tMin" + "\n" + Maxes[i] + "\t" + Mins[i];

				if (index == Calendar.SATURDAY) index = Calendar.SUNDAY;
				else index += 1;
			}	
			
			// Only the days the feed returned; the others stay null
			for (int i=0; i<dayNodes.getLength();i++)
			{
				// Each day starts with the rainy icon and is replaced only when its code matches
				// one of the branches below.
				weather[i] = new Weather2(R.drawable.rainy, 
						Days[i], Descriptions[i], Temps[i]);

				if (Integer.parseInt(Codes[i]) == 113) 
				weather[i] = new Weather2(R.drawable.sunny, 
						Days[i], Descriptions[i], Temps[i]);
				
				else if (Integer.parseInt(Codes[i]) == 116) 
				weather[i] = new Weather2(R.drawable.partiallycloudy, 
						Days[i], Descriptions[i], Temps[i]);
				
				else if (Integer.parseInt(Codes[i]) == 119 ||
						Integer.parseInt(Codes[i]) == 122 ||
						Integer.parseInt(Codes[i]) == 143 ||
						Integer.parseInt(Codes[i]) == 248 ||
						Integer.parseInt(Codes[i]) == 260)
				weather[i] = new Weather2(R.drawable.cloudy, 
						Days[i], Descriptions[i], Temps[i]);
			}
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}
}
