/*
 * Test helper that runs the feed server once per JVM and prepares its data folder before each
 * test. start copies every file from stubs/data over target/standin-data, launches the server on
 * the first call and records its process id in a system property. Tests then change the data with
 * write or by deleting files, pause and resume the server with answer to keep a screen loading,
 * and use await to run the main looper until their condition holds. answer needs the id that start
 * recorded, so start has to run first.
 */
package edu.evvavio.searcy_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/server/StandIn.java once per test run on target/standin-data, and lays that folder
 * anew from stubs/data for each test, which may then write the data of its own case.
 */
final class StandInFeeds {
	/**
	 * A relative path, so it resolves against the working directory of the test JVM, as does
	 * stubs/data below.
	 */
	static final Path DATA = Path.of("target/standin-data");

	static void start() throws Exception {
		Files.createDirectories(DATA);
		// Overwriting every file restores any file that an earlier test changed or deleted, but a
		// file that a test added outside this set stays; listFiles returns null if stubs/data is
		// missing, which fails here.
		for (File file : new File("stubs/data").listFiles()) {
			Files.copy(file.toPath(), DATA.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		// System properties outlive Robolectric's sandboxes, so the server starts once per JVM.
		if (System.getProperty("standin.pid") == null) {
			// Launches the server as a single source file through the running JVM's own java
			// binary, passing it the data folder; its error stream goes to the test output.
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandIn.java", DATA.toString())
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Kills the server when the test JVM exits, since nothing else stops it.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			assertEquals("stand-in listening", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
			System.setProperty("standin.pid", String.valueOf(server.pid()));
		}
	}

	static void write(String file, String... lines) throws IOException {
		// Files.write truncates the file and writes each line followed by the line separator, so
		// the file afterwards holds exactly the given lines.
		Files.write(DATA.resolve(file), Arrays.asList(lines));
	}

	/** Stops (false) or continues (true) the stand-in, so that a screen stays loading meanwhile. */
	static void answer(boolean answering) throws Exception {
		// Sends SIGSTOP or SIGCONT through the kill command, so requests made while stopped hang
		// instead of failing; waitFor makes sure the signal has been sent before the call returns.
		new ProcessBuilder("kill", answering ? "-CONT" : "-STOP", System.getProperty("standin.pid")).start().waitFor();
	}

	/** Runs the main looper until done holds, while the activities' worker threads fetch. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms for up to 20 s.
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
			// Worker threads post their results to the main looper, which Robolectric only runs
			// when told to, so each check first runs what has been posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				// A second idle runs whatever the work that satisfied done posted in turn, such as
				// dismissing a dialog, before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			// Fails the test with "timed out" once 20 s have gone by without done holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
