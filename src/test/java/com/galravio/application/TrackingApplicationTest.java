package com.galravio.application;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingApplicationTest {
	@Test
	public void applicationComesFromTheManifest() {
		assertSame(RuntimeEnvironment.getApplication(), TrackingApplication.getApplication());
	}
}
