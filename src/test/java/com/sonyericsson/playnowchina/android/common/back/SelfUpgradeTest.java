/*
 * Checks isShowOptionVersionUpdata against the time an optional update was put off: 0 (never put
 * off), 23 hours ago and 25 hours ago, which brackets a one-day wait.
 */
package com.sonyericsson.playnowchina.android.common.back;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfUpgradeTest {

    @Test
    public void anOptionalUpdatePutOffIsOfferedAgainAfterADay() {
        long hour = 60 * 60 * 1000;
        // A time of 0 counts as never put off, so the update is offered.
        assertTrue(SelfUpgrade.isShowOptionVersionUpdata(0));
        assertFalse(SelfUpgrade.isShowOptionVersionUpdata(System.currentTimeMillis() - 23 * hour));
        assertTrue(SelfUpgrade.isShowOptionVersionUpdata(System.currentTimeMillis() - 25 * hour));
    }
}
