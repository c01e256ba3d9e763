package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeIsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("12:34", TimeFormatter.format(754999));
    }

    @Test
    public void repeatingTaskRunsUntilStopped() {
        final int[] runs = {0};
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        ShadowLooper.idleMainLooper(3 * RepeatingTask.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(4, runs[0]);
        task.stop();
        ShadowLooper.idleMainLooper(3 * RepeatingTask.INTERVAL_MS, TimeUnit.MILLISECONDS);
        assertEquals(4, runs[0]);
    }

    @Test
    public void inactiveIndicatorColourIsTheDimmedToolbarTitleColour() {
        // As the screens do: the toolbar theme's title colour is the accent, its dimmed form the
        // colour of inactive shuffle/repeat indicators.
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtil.getThemeResId(app, R.attr.toolbar_theme);
        assertNotEquals(0, toolbarTheme);
        Context toolbar = ThemeUtil.getThemedContext(app, toolbarTheme);
        int accent = ThemeUtil.getTextColor(toolbar);
        int dimmed = ThemeUtil.getDimmedColor(toolbar, accent);
        assertEquals(accent & 0xFFFFFF, dimmed & 0xFFFFFF);
        assertTrue(Color.alpha(dimmed) < Color.alpha(accent));
    }
}
