/*
 * Robolectric tests for the home screen, run against the feed server that StandInFeeds starts and
 * resets before each test. load builds the activity through its full start-up, then keeps running
 * the main looper until both weatherThread and newsThread read null, so every assertion sees the
 * finished screen. The tests cover the weather and headline summary, the failure texts for
 * unreadable feeds, refetching after a restart during loading, and how header clicks and touches
 * map to the section screens they start.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoActivityTest {
	ActivityController<SearcyInfoActivity> controller;

	@Before
	public void setUp() throws Exception {
		StandInFeeds.start();
	}

	/**
	 * Keeps the controller in a field so a test can later recreate the same activity; the wait is
	 * needed because the feeds are read off the main thread.
	 */
	SearcyInfoActivity load() throws Exception {
		controller = Robolectric.buildActivity(SearcyInfoActivity.class).setup();
		SearcyInfoActivity home = controller.get();
		StandInFeeds.await(() -> home.weatherThread == null && home.newsThread == null);
		return home;
	}

	/**
	 * Assumes the view with this id is a TextView; any other view type throws ClassCastException.
	 */
	static String text(SearcyInfoActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTodaysWeatherAndEachSearcyHeadlineOnce() throws Exception {
		SearcyInfoActivity home = load();
		// Expects the full English name of today's weekday as seen by the test's clock, for
		// example "Monday".
		assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date()), text(home, R.id.day));
		assertEquals("Partly Cloudy", text(home, R.id.code));
		assertEquals("75°", text(home, R.id.temp));
		assertEquals(R.drawable.partiallycloudy, shadowOf(((ImageView) home.findViewById(R.id.Icon)).getDrawable()).getCreatedFromResId());
		String news = text(home, R.id.news);
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is exactly the
		// number of " • " separators, here one per headline.
		assertEquals(4, news.split(" • ", -1).length - 1);
		for (String title : new String[] {"Searcy, AR: City council approves new park budget", "Harding University opens fall term in Searcy, AR",
				"Searcy AR schools post record graduation rate", "White County fair draws crowds to Searcy, AR"}) {
			// Each title must occur exactly once in the form " • title" followed by a blank line:
			// one occurrence splits into two pieces, giving 1; a duplicate would give 2, and a
			// missing title 0.
			assertEquals(title, 1, news.split(" • " + title + "\n\n", -1).length - 1);
		}

		// There is no await after recreate, so the new instance must come back with its threads
		// already null and with the same texts and icon, which shows it reused what was loaded
		// rather than fetching again.
		controller.recreate();
		SearcyInfoActivity restarted = controller.get();
		assertNull(restarted.weatherThread);
		assertNull(restarted.newsThread);
		assertEquals(news, text(restarted, R.id.news));
		assertEquals("75°", text(restarted, R.id.temp));
		assertEquals("Partly Cloudy", text(restarted, R.id.code));
		assertEquals(R.drawable.partiallycloudy, shadowOf(((ImageView) restarted.findViewById(R.id.Icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unreadableFeedsSayWhatFailed() throws Exception {
		StandInFeeds.write("weather.txt", "Conway AR\tcurrent_condition\ttemp_F=70\tweatherCode=113\tweatherDesc=Sunny\tprecipMM=0");
		StandInFeeds.DATA.resolve("news.txt").toFile().delete();
		SearcyInfoActivity home = load();
		assertEquals("Weather server failure.", text(home, R.id.code));
		assertEquals("News retrival failure.", text(home, R.id.news));
		StandInFeeds.write("weather.txt", "Searcy AR\tweather\ttempMaxF=88\ttempMinF=65\tweatherCode=116\tweatherDesc=Partly Cloudy");
		assertEquals("Weather server failure.", text(load(), R.id.code));
	}

	@Test
	public void aRestartWhileLoadingFetchesAgain() throws Exception {
		// With the server stopped, setup leaves both fetches pending, so recreate lands in the
		// middle of loading; the finally block always lets the server go on, or every later
		// request would hang.
		StandInFeeds.answer(false);
		try {
			controller = Robolectric.buildActivity(SearcyInfoActivity.class).setup();
			controller.recreate();
		} finally {
			StandInFeeds.answer(true);
		}
		SearcyInfoActivity home = controller.get();
		// The recreated instance must finish a whole load on its own: its threads end and both the
		// temperature and the four headlines appear.
		StandInFeeds.await(() -> home.weatherThread == null && home.newsThread == null);
		assertEquals("75°", text(home, R.id.temp));
		assertEquals(4, text(home, R.id.news).split(" • ", -1).length - 1);
	}

	@Test
	public void headersOpenTheirSections() throws Exception {
		SearcyInfoActivity home = load();
		home.findViewById(R.id.weatherHeader).performClick();
		// Each header click must start its own section activity; getNextStartedActivity removes
		// the intent it returns, so each assertion sees only the latest click.
		assertEquals(SearcyInfoWeatherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.newsHeader).performClick();
		assertEquals(SearcyInfoNewsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.placesHeader).performClick();
		assertEquals(SearcyInfoPlacesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTouchOpensTheSectionItStartedIn() throws Exception {
		SearcyInfoActivity home = load();
		View window = home.getWindow().getDecorView();
		// Each header's y position is read on screen so the touch can be aimed just below it,
		// inside the area that follows the header rather than on the header itself.
		int[] newsAt = new int[2], placesAt = new int[2];
		View news = home.findViewById(R.id.newsHeader), places = home.findViewById(R.id.placesHeader);
		news.getLocationOnScreen(newsAt);
		places.getLocationOnScreen(placesAt);
		// For example, a header at y 300 that is 40 pixels high gets touched at y 344, four pixels
		// below its bottom edge.
		touch(window, newsAt[1] + news.getHeight() + 4);
		assertEquals(SearcyInfoNewsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		touch(window, placesAt[1] + places.getHeight() + 4);
		assertEquals(SearcyInfoPlacesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sends one tap, a DOWN and then an UP 50 ms later at the same point with x fixed at 10,
	 * through the given root view so the normal view dispatch decides which child handles it; the
	 * place detail test reuses this for its map.
	 */
	static void touch(View window, float y) {
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}
}
