/*
 * Checks that ADBrixUpdateLog.updateVersion sets the static IgawUpdateLog.VERSION to "3.4.4a", the
 * value other readers of that field then see.
 */
package com.igaworks.adbrix.core;

import static org.junit.Assert.assertEquals;

import com.igaworks.core.IgawUpdateLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADBrixUpdateLogTest {
	@Test
	public void updateVersionSetsTheVersionReadersSee() {
		ADBrixUpdateLog.updateVersion();
		assertEquals("3.4.4a", IgawUpdateLog.VERSION);
	}
}
