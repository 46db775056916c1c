/*
 * Checks the unlock rules on a fresh application. Type 1 is locked until unLocked(1) is called,
 * and that call leaves type 2 locked. pro() then reports pro and unlocks type 2 as well.
 */
package com.mellevel.smsrestore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CHUserDefaultsTest {

	@Test
	public void typesStayLockedUntilUnlockedOrPro() {
		CHUserDefaults defaults = CHUserDefaults.getInstance(RuntimeEnvironment.getApplication());
		assertFalse(defaults.isPro());
		assertTrue(defaults.isLocked(1));
		defaults.unLocked(1);
		assertFalse(defaults.isLocked(1));
		assertTrue(defaults.isLocked(2));
		defaults.pro();
		assertTrue(defaults.isPro());
		assertFalse(defaults.isLocked(2));
	}
}
