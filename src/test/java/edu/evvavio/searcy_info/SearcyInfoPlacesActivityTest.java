/*
 * Robolectric tests for the places category screen, which are the only ones here that never call
 * StandInFeeds.start, so nothing in them waits on the feed server. The activity is set up once for
 * each test instance. row builds a fresh row view from the list's adapter, and started checks that
 * the next started activity is the listings screen and returns its intent. The tests cover the
 * twelve categories with their icons, the extras that a category tap sends, and starting a search
 * by button or by Enter.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoPlacesActivityTest {
	/**
	 * Robolectric creates a new test instance for each test, so every test gets its own freshly
	 * set up activity.
	 */
	SearcyInfoPlacesActivity places = Robolectric.setupActivity(SearcyInfoPlacesActivity.class);

	View row(int position) {
		ListView list = places.findViewById(R.id.lvPlacesCategories);
		// A null convertView forces the adapter to build a new row that is not attached to the
		// list, and clicking that view only works if each row handles its own clicks.
		return list.getAdapter().getView(position, null, list);
	}

	Intent started() {
		Intent intent = shadowOf(places).getNextStartedActivity();
		assertEquals(SearcyInfoPlacesListingsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void listsTheTwelveCategoriesWithTheirIconsInOrder() {
		String[] names = {"Banking/ATMs", "Eateries", "Entertainment", "Groceries", "Healthcare", "Lodging", "Places of Worship",
				"Public Services", "Services", "Shopping", "Transportation", "Other"};
		int[] icons = {R.drawable.banking, R.drawable.food, R.drawable.entertainment, R.drawable.groceries, R.drawable.healthcare,
				R.drawable.lodging, R.drawable.church, R.drawable.service2, R.drawable.personalservice, R.drawable.shopping,
				R.drawable.services, R.drawable.public_service};
		assertEquals(12, ((ListView) places.findViewById(R.id.lvPlacesCategories)).getAdapter().getCount());
		for (int i = 0; i < 12; i++) {
			View row = row(i);
			// Every category label is expected with one leading space, which the listings screen
			// later gets back in type_name.
			assertEquals(" " + names[i], ((TextView) row.findViewById(R.id.placesCategoryTextView)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.placesCategoryImageView)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tappingACategoryOpensItsListings() {
		// Row 4 is Healthcare; its intent must carry that label and the six place types listed for
		// it.
		row(4).performClick();
		Intent intent = started();
		assertEquals(" Healthcare", intent.getStringExtra("type_name"));
		assertArrayEquals(new String[] {"dentist", "doctor", "health", "hospital", "pharmacy", "physiotherapist"}, intent.getStringArrayExtra("types"));
	}

	@Test
	public void searchButtonAndEnterOpenTheListingsWithTheKeywords() {
		EditText box = places.findViewById(R.id.searchBox);
		box.setText("coffee shop");
		places.findViewById(R.id.searchButton).performClick();
		assertEquals("coffee shop", started().getStringExtra("keywords"));

		box.setText("");
		// Enter works on an empty box too, starting the listings with "" as keywords.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", started().getStringExtra("keywords"));
		// The matching key-up must start nothing, so one press of Enter opens the listings only
		// once.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(null, shadowOf(places).getNextStartedActivity());
	}
}
