/*
 * Parses a fixed store JSON response with AppDetail.getAppDetail, then checks the parsed fields,
 * equality by value, and the null results for a response without details or with a field removed.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

    /**
     * One response string serves both tests; the second test removes the Tag entry from it.
     */
    private static final String DETAIL = "{\"ResultCode\":1,\"Id\":\"1001\",\"Name\":\"Notes\","
            + "\"PackageName\":\"com.example.notes\",\"Size\":3.2,\"Grade\":3.8,"
            + "\"SmallIcon\":\"http://m.store.example/i/1001.png\","
            + "\"LargeIcon\":\"http://m.store.example/i/1001l.png\",\"IsFree\":true,\"Price\":0,"
            + "\"VersionName\":\"1.2\",\"VersionCode\":12,\"Publisher\":\"Example\","
            + "\"UpdateTime\":\"2014-01-01 00:00:00\",\"Description\":\"Takes notes.\","
            + "\"ScreenShots\":\"http://m.store.example/s/1.png;http://m.store.example/s/2.png\","
            + "\"Tag\":\"tools\",\"Type\":1}";

    @Test
    public void parsesTheDetailAndComparesByValue() {
        AppDetail detail = AppDetail.getAppDetail(DETAIL);

        assertEquals("1001", detail.getId());
        assertEquals("com.example.notes", detail.getPackageName());
        assertEquals(12, detail.getVersionCode());
        // The JSON grade is 3.8 but it reads back as 4.0, so the parser rounds the grade.
        assertEquals(4.0f, detail.getGrade(), 0f);
        // Only the first ten characters, the date part, are compared.
        assertEquals("2014-01-01", detail.getUpdateTime().substring(0, 10));
        // The screenshots string is split at the semicolon into two URLs, in order.
        assertEquals(Arrays.asList("http://m.store.example/s/1.png", "http://m.store.example/s/2.png"),
                detail.getScreenShots());
        assertEquals("tools", detail.getTag());
        // a fetched detail equal to the cached one is not shown again
        assertEquals(detail, AppDetail.getAppDetail(DETAIL));
    }

    @Test
    public void givesNullForNoDetailOrAMissingField() {
        // A response carrying only ResultCode 100 gives null instead of a half-filled detail.
        assertNull(AppDetail.getAppDetail("{\"ResultCode\":100}"));
        // Removing only the Tag field is enough to make the parse return null.
        assertNull(AppDetail.getAppDetail(DETAIL.replace("\"Tag\":\"tools\",", "")));
    }
}
