/*
 * Robolectric tests for the weather screen, whose current page sits in ViewFlipper01 and whose
 * five-day forecast sits in lvWeather. loaded waits until both weatherThread and forecastThread
 * are null; open creates a new controller first. The tests check the current page and that it
 * comes back from saved state even with the feed gone, check the forecast rows with their day
 * names, descriptions, temperatures and icons, and check that a horizontal swipe of more than 100
 * pixels flips the page.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoWeatherActivityTest {
	ActivityController<SearcyInfoWeatherActivity> controller;

	@Before
	public void setUp() throws Exception {
		StandInFeeds.start();
	}

	/**
	 * Split from open so that an activity restored from a saved Bundle can be waited on in the
	 * same way.
	 */
	SearcyInfoWeatherActivity loaded() throws Exception {
		SearcyInfoWeatherActivity weather = controller.get();
		StandInFeeds.await(() -> weather.weatherThread == null && weather.forecastThread == null);
		return weather;
	}

	SearcyInfoWeatherActivity open() throws Exception {
		controller = Robolectric.buildActivity(SearcyInfoWeatherActivity.class).setup();
		return loaded();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int icon(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void assertCurrentPage(SearcyInfoWeatherActivity weather) {
		View page = weather.findViewById(R.id.ViewFlipper01);
		assertEquals("75°", text(page, R.id.temp));
		assertEquals("40%", text(page, R.id.cloud));
		assertEquals("1.18 in.", text(page, R.id.precip));
		assertEquals("62%", text(page, R.id.humid));
		assertEquals("8 mph", text(page, R.id.wind));
		// The maximum carries a trailing " |" and the minimum does not, so the two read together
		// as "88° | 65°".
		assertEquals("88° |", text(page, R.id.Max));
		assertEquals("65°", text(page, R.id.Min));
		assertEquals(R.drawable.partiallycloudy, icon(page, R.id.imageView2));
	}

	@Test
	public void showsTheCurrentPageAndKeepsItOverARestart() throws Exception {
		assertCurrentPage(open());
		// With weather.txt gone any new fetch would fail, so the values that appear after the
		// restart can only come from the saved state.
		StandInFeeds.DATA.resolve("weather.txt").toFile().delete();
		// After the process is gone the saved state comes back through a Parcel.
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Writing the Bundle to a Parcel and reading it back forces the Weather2 items through
		// their Parcelable code, since a Bundle kept in memory would just hand back the same
		// objects.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Weather2's class loader is given so the Parcelable array can be rebuilt from the Parcel.
		saved = parcel.readBundle(Weather2.class.getClassLoader());
		// Element 1 of the saved array must be the second day, whose description is "Sunny".
		assertEquals("Sunny", ((Weather2) saved.getParcelableArray("weather")[1]).code);
		// setup with the Bundle hands it to the new activity as its saved instance state.
		controller = Robolectric.buildActivity(SearcyInfoWeatherActivity.class).setup(saved);
		assertCurrentPage(loaded());
	}

	@Test
	public void listsFiveDaysFromToday() throws Exception {
		ListView list = open().findViewById(R.id.lvWeather);
		String[][] days = {{"Partly Cloudy", "88", "65"}, {"Sunny", "91", "68"}, {"Cloudy", "84", "66"}, {"Light rain", "79", "61"}, {"Sunny", "82", "60"}};
		int[] icons = {R.drawable.partiallycloudy, R.drawable.sunny, R.drawable.cloudy, R.drawable.rainy, R.drawable.sunny};
		assertEquals(5, list.getAdapter().getCount());
		Calendar day = Calendar.getInstance();
		// The expected day moves forward one day per row, starting from today, so row 0 is today's
		// weekday and row 4 the one four days later.
		for (int i = 0; i < 5; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US), text(row, R.id.day));
			assertEquals(days[i][0], text(row, R.id.code));
			// Row 0, for example, must read "Max\tMin\n88°\t65°".
			assertEquals("Max\tMin\n" + days[i][1] + "°\t" + days[i][2] + "°", text(row, R.id.temp));
			assertEquals(icons[i], icon(row, R.id.Icon));
		}
		// Even when the feed holds only this one line, the first forecast row must still show its
		// description.
		StandInFeeds.write("weather.txt", "Searcy AR\tweather\ttempMaxF=88\ttempMinF=65\tweatherCode=116\tweatherDesc=Partly Cloudy");
		list = open().findViewById(R.id.lvWeather);
		assertEquals("Partly Cloudy", text(list.getAdapter().getView(0, null, list), R.id.code));
	}

	@Test
	public void aSwipeOfOver100PixelsFlipsThePage() throws Exception {
		SearcyInfoWeatherActivity weather = open();
		View root = weather.findViewById(R.id.LinearLayout01);
		// A swipe from 300 to 150 moves 150 pixels to the left and flips to child 1.
		swipe(root, 300, 150);
		assertEquals(1, weather.vf.getDisplayedChild());
		// A swipe from 150 to 250 moves exactly 100 pixels, which is not over 100, so the page
		// stays at 1.
		swipe(root, 150, 250);
		assertEquals(1, weather.vf.getDisplayedChild());
		// A swipe from 150 to 300 moves 150 pixels to the right and goes back to child 0.
		swipe(root, 150, 300);
		assertEquals(0, weather.vf.getDisplayedChild());
	}

	/**
	 * Sends only a DOWN and an UP 100 ms apart at y 200, with no move events in between, so only
	 * the two x positions decide the swipe.
	 */
	static void swipe(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
