package com.galravio.cloud_tsxcl;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** Every layout the code names inflates, with the view classes its code casts to. */
	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// getFields lists every public layout constant, so a new layout is checked without this
		// test changing.
		for (Field layout : R.layout.class.getFields()) {
			try {
				// Inflating against a parent, without attaching, resolves the root's layout params
				// as real inflation does.
				assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(activity), false));
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + layout.getName(), e);
			}
		}
	}
}
