/*
 * Checks Connect's on/off switch and its points against PointsManager under Robolectric. Each
 * switch case builds a fresh Connect pointed, through the connect.onoff.host system property, at a
 * local OnOffServer or at an address with no server behind it. It then runs one updateOnOff, waits
 * for the threads that call started, and reads ON_PREF from the default shared preferences. The
 * singleton, the preferences, the point balance and the property all outlive a test, so setUp and
 * tearDown reset them.
 */
package com.ixrebex.lib.connect;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import net.slidingmenu.tools.os.PointsManager;

import onoff.OnOffServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Connect.connect = null;
	}

	@After
	public void tearDown() {
		Connect.getInstance(app).clean();
		PointsManager points = PointsManager.getInstance(app);
		// Spending the whole balance brings the shared PointsManager back to zero, so the next
		// test's awards start from a known count.
		points.spendPoints(points.queryPoints());
		System.setProperty("connect.onoff.host", "127.0.0.1");
	}

	/** The switch after one update against a server answering answer (null: no server). */
	private boolean switchWith(String answer, boolean reviewOver) throws Exception {
		OnOffServer server = answer == null ? null : new OnOffServer(answer, 0);
		System.setProperty("connect.onoff.host", server == null ? "127.0.0.1:1" : server.getHost());
		// Clearing the preferences drops an ON_PREF left by the previous case, so the value read
		// at the end comes from this update alone.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		Connect.connect = null;
		Connect connect = Connect.getInstance(app);
		// A registration date long past, or today's date, chooses which value the switch falls
		// back on when the server gives no usable answer.
		connect.registerDate(reviewOver ? "2000-01-01" : new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		joiningNewThreads(connect::updateOnOff);
		if (server != null) {
			server.stop();
		}
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Connect.ON_PREF, false);
	}

	/** Runs action, then waits for the threads it started (the switch's update). */
	private static void joiningNewThreads(Runnable action) throws InterruptedException {
		// Takes a snapshot of the live threads first. Any thread missing from the snapshot
		// afterwards was started by action and is joined for up to 10 s. A thread that has already
		// ended by the second look needs no join.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
	}

	@Test
	public void switchFollowsTheServerAndFallsBackOnTheReviewTime() throws Exception {
		for (boolean reviewOver : new boolean[] { false, true }) {
			assertEquals(true, switchWith("on", reviewOver));
			assertEquals(false, switchWith("off", reviewOver));
			// An unrecognized answer and an unreachable server both leave the switch on the
			// fallback, which is on only when the registration date is long past.
			assertEquals(reviewOver, switchWith("maybe", reviewOver));
			assertEquals(reviewOver, switchWith(null, reviewOver));
		}
	}

	@Test
	public void pointsAreUnlimitedWhileOffAndMoveOnceWhileOn() throws Exception {
		Connect connect = Connect.getInstance(app);
		// Before the switch is on, getPoints reports POINTS_DEFAULT; the call is wrapped so any
		// thread it starts is done before setOn.
		joiningNewThreads(() -> assertEquals(Connect.POINTS_DEFAULT, connect.getPoints()));

		connect.setOn(true);
		connect.initAll();
		PointsManager.getInstance(app).awardPoints(150);
		assertEquals(150, connect.getPoints());
		connect.earn(100);
		assertEquals(250, connect.getPoints());
		connect.spend(200);
		assertEquals(50, connect.getPoints());
		// Once the switch is on, points track PointsManager: 150 awarded + 100 earned − 200 spent
		// = 50 on both sides, so each move reaches the manager once.
		assertEquals(50, PointsManager.getInstance(app).queryPoints());
	}
}
