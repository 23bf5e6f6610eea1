package com.galravio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
	/** The start routes on these preferences: a value set is read back, an unset Boolean reads false. */
	@Test
	public void preferencesReadBackAndUnsetBooleanIsFalse() {
		CommonUtil.setPreferences("cloudAccount", "admin");
		CommonUtil.setPreferences("welcome", true);
		assertEquals("admin", CommonUtil.getPreference("cloudAccount", String.class));
		assertEquals(true, CommonUtil.getPreference("welcome", Boolean.class));
		// cloudAutoLogin is never set. Robolectric gives each test fresh preferences, so it reads
		// false.
		assertFalse((Boolean) CommonUtil.getPreference("cloudAutoLogin", Boolean.class));
	}
}
