/*
 * Robolectric tests for the place detail screen, which is started with place_name and place_id
 * extras and loads the rest from places.txt on the feed server. open waits until the street text
 * is filled, since that marks a finished load. The tests check the shown fields, that the dial,
 * street and map actions fire the right intents, the case of a place with no phone or coordinates,
 * closing on a failed fetch, and the orientation lock during loading.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoPlaceDetailActivityTest {
	/**
	 * The view intent data expected for the street link and for a tap on the map, built from the
	 * place's coordinates.
	 */
	static final String MAPS = "http://maps.google.com/maps?q=35.2501,-91.7352";

	@Before
	public void setUp() throws Exception {
		StandInFeeds.start();
	}

	/**
	 * The shown name comes from the place_name extra, not from the feed, as the name assertion in
	 * the first test shows.
	 */
	static SearcyInfoPlaceDetailActivity start(String reference) {
		Intent intent = new Intent().putExtra("place_name", "Shown name").putExtra("place_id", reference);
		return Robolectric.buildActivity(SearcyInfoPlaceDetailActivity.class, intent).setup().get();
	}

	static SearcyInfoPlaceDetailActivity open(String reference) throws Exception {
		SearcyInfoPlaceDetailActivity detail = start(reference);
		StandInFeeds.await(() -> text(detail, R.id.placeDetailStreet).length() > 0);
		return detail;
	}

	static String text(SearcyInfoPlaceDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	static void assertStarted(SearcyInfoPlaceDetailActivity detail, String action, String data) {
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	@Test
	public void showsThePlaceDialsItAndOpensItsMap() throws Exception {
		SearcyInfoPlaceDetailActivity detail = open("ref-bank-1");
		assertEquals("Shown name", text(detail, R.id.placeDetailName));
		assertEquals("(501) 555-0101", text(detail, R.id.placeDetailPhone));
		assertEquals("314 N Spruce St", text(detail, R.id.placeDetailStreet));
		detail.findViewById(R.id.placeDetailPhone).performClick();
		// The phone text and the separate call button must both open the dialer with the same
		// number.
		assertStarted(detail, Intent.ACTION_DIAL, "tel:(501) 555-0101");
		detail.findViewById(R.id.placeDetailCallNumber).performClick();
		assertStarted(detail, Intent.ACTION_DIAL, "tel:(501) 555-0101");
		detail.findViewById(R.id.placeDetailStreet).performClick();
		assertStarted(detail, Intent.ACTION_VIEW, MAPS);

		MapView map = detail.findViewById(R.id.placeDetailMap);
		// The expectation is computed the same way as the code under test: the float is widened to
		// double before multiplying, so 35.2501f becomes 35250099, not 35250100.
		assertEquals((int) (35.2501f * 1E6), map.getMapCenter().getLatitudeE6());
		assertEquals((int) (-91.7352f * 1E6), map.getMapCenter().getLongitudeE6());
		assertEquals(17, map.getZoomLevel());
		// Two overlays are expected; the first must be an itemized overlay whose first item sits
		// at the place's latitude.
		assertEquals(2, map.getOverlays().size());
		assertEquals((int) (35.2501f * 1E6), ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getPoint().getLatitudeE6());
		// A tap on the map itself, at x 10 and y 50, must open the same maps link as the street
		// line.
		SearcyInfoActivityTest.touch(map, 50);
		assertStarted(detail, Intent.ACTION_VIEW, MAPS);
	}

	@Test
	public void withoutPhoneOrCoordinatesNothingToCallOrMap() throws Exception {
		SearcyInfoPlaceDetailActivity detail = open("ref-noinfo-1");
		// A place without a phone leaves the call button unclickable, and one without coordinates
		// hides the map as INVISIBLE, so the map still keeps its space in the layout.
		assertFalse(detail.findViewById(R.id.placeDetailCallNumber).isClickable());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.placeDetailMap).getVisibility());
	}

	@Test
	public void aFailedFetchSaysSoAndCloses() throws Exception {
		StandInFeeds.DATA.resolve("places.txt").toFile().delete();
		SearcyInfoPlaceDetailActivity detail = start("ref-bank-1");
		// With places.txt gone the fetch fails, and the activity must both finish and show the
		// failure toast.
		StandInFeeds.await(detail::isFinishing);
		assertEquals("Couldn't get details.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "land")
	public void staysInLandscapeWhileLoading() throws Exception {
		// The land qualifier starts the test in landscape; with the server stopped, the activity
		// has to lock that orientation while it is still loading.
		StandInFeeds.answer(false);
		SearcyInfoPlaceDetailActivity detail;
		try {
			detail = start("ref-bank-1");
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
		} finally {
			StandInFeeds.answer(true);
		}
		StandInFeeds.await(() -> text(detail, R.id.placeDetailStreet).length() > 0);
		// Once loaded, the requested orientation goes back to UNSPECIFIED, so the screen can
		// rotate freely again.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, detail.getRequestedOrientation());
	}
}
