/*
 * Resolves the package's launcher activity through the package manager and builds it with
 * Robolectric through its full start-up. It then prints the visible view tree under the root
 * layout to standard output. Last, it checks that the launcher is MainActivity, that the start
 * button is visible and that the result button is not shown.
 */
package com.mellevel.smsrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrebex.lib.connect.Connect;
import com.mellevel.sms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone's launcher does (the manifest's launcher activity) and prints what
 * its screen shows: mvn test -Dtest=AppLauncherTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

	@Test
	public void launcherActivityShowsStartAndNoResult() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Resets the shared static field, so the launch does not depend on a value that another
		// test in the same JVM may have left there.
		Connect.connect = null;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names the activity only by class name, so the class is loaded and
		// narrowed to Activity before Robolectric can build it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start, resume and visible, so the views exist
		// and are attached as a user would see them.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen of " + launcher.getName() + " (" + activity.getTitle() + "):");
		print(activity.getWindow().getDecorView().findViewById(R.id.root_layout), "  ");

		assertEquals(MainActivity.class, launcher);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.start_btn).getVisibility());
		// isShown is false when the button or any ancestor is not visible, so this passes
		// whichever of them hides it.
		assertFalse(activity.findViewById(R.id.recovery_result_btn).isShown());
	}

	/**
	 * Prints one line per visible view with its simple class name, id entry name, quoted text for
	 * a TextView and "(disabled)" when disabled, then recurses with two more spaces of indent. A
	 * view that is not visible returns before the recursion, so its whole subtree is left out.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
