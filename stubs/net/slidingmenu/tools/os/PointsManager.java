/*
 * Stand-in for the points SDK's PointsManager (net.slidingmenu.tools.os.PointsManager): the points
 * service can't be had here. It keeps a balance in memory that starts at 0 (unpaid), refuses to
 * spend more than it holds and reports every change to the registered listeners. Nothing in the
 * app awards points; only a test's own call does.
 */
package net.slidingmenu.tools.os;

import android.content.Context;

import java.util.ArrayList;

public class PointsManager {
	private static PointsManager instance;
	private final ArrayList<PointsChangeNotify> notifies = new ArrayList<PointsChangeNotify>();
	private int points = 0;

	public static PointsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PointsManager();
		}
		return instance;
	}

	public synchronized void registerNotify(PointsChangeNotify notify) {
		if (!notifies.contains(notify)) {
			notifies.add(notify);
		}
	}

	public synchronized void unRegisterNotify(PointsChangeNotify notify) {
		notifies.remove(notify);
	}

	public synchronized int queryPoints() {
		return points;
	}

	public synchronized boolean spendPoints(int amount) {
		if (amount < 0 || amount > points) {
			return false;
		}
		setPoints(points - amount);
		return true;
	}

	public synchronized boolean awardPoints(int amount) {
		if (amount < 0) {
			return false;
		}
		setPoints(points + amount);
		return true;
	}

	private void setPoints(int newPoints) {
		points = newPoints;
		for (PointsChangeNotify notify : new ArrayList<PointsChangeNotify>(notifies)) {
			notify.onPointBalanceChange(points);
		}
	}
}
