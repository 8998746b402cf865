/*
 * Shows the place-category menu and starts the listings screen, either for a category or for typed
 * keywords. onCreate fills two insertion-ordered maps keyed by the same category labels: one maps
 * each label to place type names, the other to an icon resource. onResume turns the labels into
 * rows that the inner adapter renders with an icon and a space-prefixed label. A row click looks
 * up that row's type array by its trimmed label. The search button, or Enter in the search box,
 * sends the box text as keywords.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearcyInfoPlacesActivity extends Activity {
    ListView lvPlacesCategories;

	Thread thread = null;
	
	/**
	 * LinkedHashMap keeps insertion order, so the categories appear in the order they are put in
	 * onCreate.
	 */
	LinkedHashMap<String, String[]> types = new LinkedHashMap<String, String[]>();
	
	/**
	 * Keyed by the same labels as types; each row's icon is looked up here by its label.
	 */
	LinkedHashMap<String, Integer> type_icons = new LinkedHashMap<String, Integer>();

	public class Place
	{
		public String name;
		public String reference;
	}
	
	/**
	 * Reads the label from the clicked row view and passes it as "type_name", together with the
	 * matching type array as "types".
	 */
	public void onCategoryClick(View v)
	{
		Intent intent = new Intent(this, SearcyInfoPlacesListingsActivity.class);

		TextView tvTemp = (TextView) v.findViewById(R.id.placesCategoryTextView);

		intent.putExtra("type_name", tvTemp.getText());
		// The displayed label has a leading space, so trim it for the lookup
		intent.putExtra("types", types.get(tvTemp.getText().toString().trim()));
		
		startActivity(intent);
	}
	
	public void onSearchClick(View v)
	{
		// Only the search box text goes in, as "keywords"; the passed view is not read.
		Intent intent = new Intent(this, SearcyInfoPlacesListingsActivity.class);
		
		intent.putExtra("keywords", ((EditText) findViewById(R.id.searchBox)).getEditableText().toString());
		
		startActivity(intent);
	}
	
	/**
	 * Overrides getView to bind rows by hand instead of through the from/to mapping.
	 */
	private class myAdapter extends SimpleAdapter
	{
		public myAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String from[], int to[])
		{
			super(context, data, resource, from, to);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row view when one is supplied and inflates the row layout only
			// when none is.
			if (convertView == null)
			{
				LayoutInflater li = SearcyInfoPlacesActivity.this.getLayoutInflater();
				convertView = li.inflate(R.layout.places_textview, null);
			}

			// Returns the row map built in onResume at this position, holding "Text" and "Icon".
			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
			
			((TextView) convertView.findViewById(R.id.placesCategoryTextView)).setText(" " + data.get("Text"));
			((ImageView) convertView.findViewById(R.id.placesCategoryImageView)).setImageResource((Integer) data.get("Icon"));

			return convertView;
		}
	}

	@Override
	protected void onResume()
	{
		// The rows are rebuilt from the maps on every resume; the maps are already filled because
		// onCreate runs before onResume.
		super.onResume();
		
		lvPlacesCategories = (ListView) findViewById(R.id.lvPlacesCategories);		
		
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		// The key array follows the maps' insertion order, which sets the row order.
		String[] keySet = types.keySet().toArray(new String[]{});
		
		for (int i = 0; i < keySet.length; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Text", keySet[i]);
			map.put("Icon", type_icons.get(keySet[i]));
			list.add(map);
		}

		SimpleAdapter sa = new myAdapter(getApplicationContext(), list,
				R.layout.places_textview,
				new String[] { "Text", "Icon" }, new int[] { R.id.placesCategoryTextView, R.id.placesCategoryImageView});
		
	    lvPlacesCategories.setAdapter(sa);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_main);
	
		// These labels must match the type_icons keys below, since each row takes its icon by the
		// same label.
		types.put("Banking/ATMs", new String[]{"atm", "bank"});
		types.put("Eateries", new String[]{"bar", "cafe", "meal_delivery", "meal_takeaway", "restaurant"});
		types.put("Entertainment", new String[]{"amusement_park", "aquarium", "art_gallery", "bowling_alley", "casino", "gym", "movie_rental", 
				"movie_theater", "museum", "night_club", "park", "stadium", "zoo"});
		types.put("Groceries", new String[]{"bakery", "liquor_store", "grocery_or_supermarket"});
		types.put("Healthcare", new String[]{"dentist", "doctor", "health", "hospital", "pharmacy", "physiotherapist"});
		types.put("Lodging", new String[]{"campground", "lodging", "real_estate_agency"});
		types.put("Places of Worship", new String[]{"church", "hindu_temple", "mosque", "place_of_worship", "synagogue"});
		types.put("Public Services", new String[] {"city_hall", "courthouse", "embassy", "fire_station", "library", "local_government_office",
				"police", "post_office"});
		types.put("Services", new String[]{"accounting", "beauty_salon", "car_repair", "car_wash", "cemetery", "electrician", "finance", "funeral_home",
				"gas_station", "general_contractor", "hair_care", "insurance_agency", "laundry", "lawyer", "locksmith", "moving_company",
				"painter", "plumber", "roofing_contractor", "spa", "storage", "veterinary_care"});
		types.put("Shopping", new String[]{"bicycle_store", "book_store", "clothing_store", "convenience_store", "department_store", "electronics_store",
				"furniture_store", "hardware_store", "home_goods_store", "jewelry_store", "pet_store", "shoe_store", "store", "car_dealer", 
				"florist", "shopping_mall"});
		types.put("Transportation", new String[]{"bus_station", "car_rental", "parking", "subway_station", "taxi_stand", "train_station", "travel_agency"});
		types.put("Other", new String[]{"establishment", "rv_park", "school", "university"});
	
		type_icons.put("Banking/ATMs", R.drawable.banking);
		type_icons.put("Eateries", R.drawable.food);
		type_icons.put("Entertainment", R.drawable.entertainment);
		type_icons.put("Groceries", R.drawable.groceries);
		type_icons.put("Healthcare", R.drawable.healthcare);
		type_icons.put("Lodging", R.drawable.lodging);
		type_icons.put("Places of Worship", R.drawable.church);
		type_icons.put("Public Services", R.drawable.service2);
		type_icons.put("Services", R.drawable.personalservice);
		type_icons.put("Shopping", R.drawable.shopping);
		type_icons.put("Transportation", R.drawable.services);
		type_icons.put("Other", R.drawable.public_service);	
	
        EditText searchBox = (EditText) findViewById(R.id.searchBox);
        // Start a search when Enter is pressed in the search box
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            // Only the key-down of Enter triggers a search, so one press starts one search.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                	// Runs the same path as tapping the search button, passing the button view.
                	onSearchClick(findViewById(R.id.searchButton));
                	handled = true;
                }
                // Returns false for any other key, so normal typing still reaches the text box.
                return handled;
            }
        });
	}
}
