/*
 * Checks under Robolectric that the app theme's toolbar_theme attribute names a style whose
 * primary and accent colours stay readable on the theme's own colorPrimary, and that a stock
 * AppCompat theme, which lacks the attribute, resolves it to 0.
 */
package com.ixlevan.usanews;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    /**
     * With no swatch the screens tint the controls with the toolbar theme's text colours, on the
     * control bar's colorPrimary background: both must be readable there. A theme without the
     * attribute gives 0.
     */
    @Test
    public void toolbarThemeColoursAreReadableOnTheControlBar() {
        // The application context is wrapped so that attribute lookups go through AppTheme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int style = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        assertNotEquals(0, style);

        TypedValue bar = new TypedValue();
        // Passing true resolves references, so bar.data holds the final colour value and not a
        // resource id.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, bar, true);
        int primary = ThemeUtils.getPrimaryColor(context, style);
        int accent = ThemeUtils.getAccentColor(context, style, Color.MAGENTA);
        assertTrue(ColorUtils.calculateContrast(primary, bar.data) > 4.5);
        // The accent may be translucent, so it is first composited over the bar colour, and
        // contrast is measured for what actually shows.
        assertTrue(ColorUtils.calculateContrast(ColorUtils.compositeColors(accent, bar.data), bar.data) > 3);

        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);
        assertEquals(0, ThemeUtils.resolveThemeAttr(plain, R.attr.toolbar_theme));
    }
}
