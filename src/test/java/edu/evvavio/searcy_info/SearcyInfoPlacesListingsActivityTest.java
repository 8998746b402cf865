/*
 * Robolectric tests for the places listings screen, which is started either with a category
 * (type_name and types) or with keywords, and fills lvPlaces from the feed server. open waits
 * until lvPlaces has an adapter, and names reads each row's text by building it through getView.
 * The tests cover the heading and the names for a category, for a search and for an empty search,
 * opening a detail screen, locking orientation while loading, closing on failure, and how a pause
 * or a late cancel during loading is handled.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoPlacesListingsActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInFeeds.start();
	}

	static SearcyInfoPlacesListingsActivity open(Intent intent) throws Exception {
		SearcyInfoPlacesListingsActivity listings = Robolectric.buildActivity(SearcyInfoPlacesListingsActivity.class, intent).setup().get();
		// The adapter is only set once the results are in, so an adapter that is not null marks a
		// finished load.
		StandInFeeds.await(() -> listings.lvPlaces.getAdapter() != null);
		return listings;
	}

	static Intent search(String keywords) {
		return new Intent().putExtra("keywords", keywords);
	}

	static String[] names(SearcyInfoPlacesListingsActivity listings) {
		ListAdapter adapter = listings.lvPlaces.getAdapter();
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++) {
			// Each row view is expected to be a TextView that holds the place name.
			names[i] = ((TextView) adapter.getView(i, null, listings.lvPlaces)).getText().toString();
		}
		return names;
	}

	static String heading(SearcyInfoPlacesListingsActivity listings) {
		return ((TextView) listings.findViewById(R.id.tvSearchDescription)).getText().toString();
	}

	@Test
	public void aCategoryListsItsPlacesWithinTheRadius() throws Exception {
		SearcyInfoPlacesListingsActivity listings = open(new Intent().putExtra("type_name", " Entertainment")
				.putExtra("types", new String[] {"park", "zoo", "museum"}));
		// The heading is type_name followed by " in Searcy, AR", with type_name's leading space
		// kept as it was sent.
		assertEquals(" Entertainment in Searcy, AR", heading(listings));
		// Of the six places in the data, only one matches these three types.
		assertArrayEquals(new String[] {"Berryhill Park"}, names(listings));
	}

	@Test
	public void aSearchListsTheMatchingNamesAndAnEmptyOneAllNearby() throws Exception {
		SearcyInfoPlacesListingsActivity listings = open(search("church of"));
		assertEquals("Search results for \"church of\" in Searcy, AR", heading(listings));
		assertArrayEquals(new String[] {"Downtown Church of Christ"}, names(listings));
		// An empty search lists all six places in the order of the feed.
		assertArrayEquals(new String[] {"First Security Bank", "Midnight Oil Coffeehouse", "Western Sizzlin", "Berryhill Park",
				"Downtown Church of Christ", "Unity Health White County"}, names(open(search(""))));
	}

	@Test
	public void tappingANameOpensItsDetails() throws Exception {
		SearcyInfoPlacesListingsActivity listings = open(search("coffee"));
		listings.lvPlaces.getAdapter().getView(0, null, listings.lvPlaces).performClick();
		Intent intent = shadowOf(listings).getNextStartedActivity();
		assertEquals(SearcyInfoPlaceDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Midnight Oil Coffeehouse", intent.getStringExtra("place_name"));
		// The tapped row passes its shown name and the place's reference on as place_name and
		// place_id.
		assertEquals("ref-cafe-1", intent.getStringExtra("place_id"));
	}

	@Test
	@Config(qualifiers = "land")
	public void staysInLandscapeWhileLoading() throws Exception {
		StandInFeeds.answer(false);
		SearcyInfoPlacesListingsActivity listings;
		try {
			// With the server stopped the load stays pending, so the landscape lock can be seen
			// before any result arrives.
			listings = Robolectric.buildActivity(SearcyInfoPlacesListingsActivity.class, search("")).setup().get();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, listings.getRequestedOrientation());
		} finally {
			StandInFeeds.answer(true);
		}
		StandInFeeds.await(() -> listings.lvPlaces.getAdapter() != null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, listings.getRequestedOrientation());
	}

	@Test
	public void aFailedFetchSaysSoAndCloses() throws Exception {
		StandInFeeds.DATA.resolve("places.txt").toFile().delete();
		SearcyInfoPlacesListingsActivity listings = Robolectric.buildActivity(SearcyInfoPlacesListingsActivity.class, search("")).setup().get();
		StandInFeeds.await(listings::isFinishing);
		assertEquals("Couldn't get list.", ShadowToast.getTextOfLatestToast());
		// The failure path must undo the orientation lock as well, not just the success path.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, listings.getRequestedOrientation());
	}

	@Test
	public void aPauseWhileLoadingKeepsTheOneLoad() throws Exception {
		StandInFeeds.answer(false);
		ActivityController<SearcyInfoPlacesListingsActivity> controller;
		try {
			controller = Robolectric.buildActivity(SearcyInfoPlacesListingsActivity.class, search("coffee")).setup();
			// Pausing and resuming while the load is pending must not start a second load:
			// afterwards only one dialog has been shown in all, it is closed, and the single
			// result is listed once.
			controller.pause().resume();
		} finally {
			StandInFeeds.answer(true);
		}
		SearcyInfoPlacesListingsActivity listings = controller.get();
		StandInFeeds.await(() -> listings.loadThread == null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertArrayEquals(new String[] {"Midnight Oil Coffeehouse"}, names(listings));
	}

	@Test
	public void cancellingJustAfterTheLoadCloses() throws Exception {
		StandInFeeds.answer(false);
		SearcyInfoPlacesListingsActivity listings;
		try {
			listings = Robolectric.buildActivity(SearcyInfoPlacesListingsActivity.class, search("coffee")).setup().get();
			// The server is stopped until the dialog exists, so the cancel below meets a dialog
			// that is still open.
			StandInFeeds.await(() -> ShadowDialog.getLatestDialog() != null);
		} finally {
			StandInFeeds.answer(true);
		}
		// The loader is done, but the main thread has not yet run what it posted.
		for (int i = 0; listings.loadThread != null && i < 1000; i++) {
			// Polls for up to 1000 × 20 ms, that is 20 s, without running the main looper, so the
			// finished load's posted work stays queued.
			Thread.sleep(20);
		}
		// The cancel comes before the queued result is handled, and once both have run the
		// activity must be finishing.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listings.isFinishing());
	}
}
