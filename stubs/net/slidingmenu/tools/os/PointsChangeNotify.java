/*
 * Stand-in for the points SDK's listener interface (net.slidingmenu.tools.os.PointsChangeNotify).
 */
package net.slidingmenu.tools.os;

public interface PointsChangeNotify {
	void onPointBalanceChange(int points);
}
