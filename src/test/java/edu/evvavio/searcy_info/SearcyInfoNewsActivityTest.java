/*
 * Robolectric tests for the news list screen, each starting from the StandInFeeds data set. open
 * sets up the activity and runs the main looper until news.t reads null, and titles reads the
 * adapter's items back as strings. The tests cover listing the headlines and opening a tapped
 * link, keeping a saved copy of the feed until it is 15 minutes old, the failure toast, the
 * dialog's cancel path, and reloading in place on rotation.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearcyInfoNewsActivityTest {
	static final String[] SEARCY = {"Searcy, AR: City council approves new park budget", "Harding University opens fall term in Searcy, AR",
			"Searcy AR schools post record graduation rate", "White County fair draws crowds to Searcy, AR"};
	ActivityController<SearcyInfoNewsActivity> controller;

	@Before
	public void setUp() throws Exception {
		StandInFeeds.start();
	}

	SearcyInfoNewsActivity open() throws Exception {
		controller = Robolectric.buildActivity(SearcyInfoNewsActivity.class).setup();
		SearcyInfoNewsActivity news = controller.get();
		StandInFeeds.await(() -> news.t == null);
		return news;
	}

	/**
	 * Casts each adapter item to String, so the adapter is expected to hold the headline titles
	 * themselves.
	 */
	static String[] titles(SearcyInfoNewsActivity news) {
		ListAdapter adapter = news.lvNews.getAdapter();
		String[] titles = new String[adapter.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = (String) adapter.getItem(i);
		}
		return titles;
	}

	@Test
	public void listsTheTitlesAndOpensTheTappedOnesLink() throws Exception {
		SearcyInfoNewsActivity news = open();
		assertArrayEquals(SEARCY, titles(news));
		// Once loading is over, the last dialog shown must no longer be on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Position 1 is the second headline, so the view intent must carry that headline's link.
		news.lvNews.performItemClick(null, 1, 1);
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news/fall-term", intent.getDataString());
	}

	@Test
	public void keepsTheFeedUntilItIsFifteenMinutesOld() throws Exception {
		// getFileStreamPath gives the copy of the feed saved in the app's private files, which
		// decides whether open refetches.
		File kept = open().getFileStreamPath("SearcyInfoNews.xml");
		StandInFeeds.write("news.txt", "Searcy AR flood warning lifted\thttp://example.com/news/flood");
		// news.txt has changed, but the saved copy is younger than 15 minutes, so the old four
		// titles must still be shown.
		assertArrayEquals(SEARCY, titles(open()));
		// Backdating the copy by 15 × 60 × 1000 = 900000 ms makes it exactly 15 minutes old, which
		// already counts as stale, so the next open shows the one new title.
		kept.setLastModified(System.currentTimeMillis() - 15 * 60 * 1000);
		assertArrayEquals(new String[] {"Searcy AR flood warning lifted"}, titles(open()));
	}

	@Test
	public void aFailedFetchSaysSo() throws Exception {
		StandInFeeds.DATA.resolve("news.txt").toFile().delete();
		Robolectric.setupActivity(SearcyInfoNewsActivity.class);
		// Waits for the toast rather than for t, as the test only needs the failure message to
		// have reached the main thread.
		StandInFeeds.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("News retrival failure.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingTheDialogGoesHome() throws Exception {
		// The server is stopped so the loading dialog stays up long enough to be cancelled.
		StandInFeeds.answer(false);
		SearcyInfoNewsActivity news;
		try {
			news = Robolectric.setupActivity(SearcyInfoNewsActivity.class);
			StandInFeeds.await(() -> ShadowDialog.getLatestDialog() != null);
			ShadowDialog.getLatestDialog().cancel();
			// cancel posts its listener work, so the main looper has to run before the started
			// activity can be checked.
			shadowOf(news.getMainLooper()).idle();
			assertEquals(SearcyInfoActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		} finally {
			StandInFeeds.answer(true);
		}
		// After the server goes on, waiting for t to clear lets the pending fetch finish before
		// the next test resets the data.
		StandInFeeds.await(() -> news.t == null);
	}

	@Test
	public void aRotationReloadsInPlace() throws Exception {
		SearcyInfoNewsActivity news = open();
		Object before = news.lvNews;
		Configuration landscape = new Configuration(news.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates an activity on a configuration change unless the activity declares
		// that it handles that change itself, so assertSame shows this one handles rotation in
		// place.
		controller.configurationChange(landscape);
		assertSame(news, controller.get());
		StandInFeeds.await(() -> news.t == null);
		// The list view must be a new object after the reload, filled again with the same four
		// titles.
		assertNotSame(before, news.lvNews);
		assertArrayEquals(SEARCY, titles(news));
	}
}
