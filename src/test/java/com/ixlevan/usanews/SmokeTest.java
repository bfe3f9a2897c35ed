package com.ixlevan.usanews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void appName() {
        assertEquals("USA News Radio", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
