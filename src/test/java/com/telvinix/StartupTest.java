package com.telvinix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void smoke() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		try {
			GameRun.start();
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}
}
