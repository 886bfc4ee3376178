/*
 * Exercises QudiaoView, a column of key rows, through clicks and saved preferences. A tap while
 * collapsed shows every row with a note icon and the current key highlighted. A tap on a row while
 * open reports that key's name once and collapses to it with an expand icon. Tapping the chosen
 * row after opening collapses without a report. The highlight color depends on the themeColor
 * value in the "user" preferences.
 */
package wwb.xuanqu.yinjie.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import wwb.xuanqu.yinjie.R;

@RunWith(RobolectricTestRunner.class)
public class QudiaoViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void tap(QudiaoView view, int row) {
        view.getChildAt(row).performClick();
        // Advances the fake clock by one second, so delayed or animated visibility changes have
        // finished before the assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static int icon(View row) {
        // The shadow drawable remembers the resource it was loaded from, so icons compare directly
        // against R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapsOpenTheRowAndPickAKey() {
        QudiaoView view = new QudiaoView(context);
        List<String> picked = new ArrayList<>();
        view.setListener(picked::add);

        tap(view, 2);
        for (int i = 0; i < QudiaoView.qudiaoArray.length; i++) {
            View row = view.getChildAt(i);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(R.drawable.ic_note, icon(row));
            // Only row 2, the key chosen before any pick, has an opaque background.
            assertEquals(i == 2 ? 1f : 0f, row.findViewById(R.id.background).getAlpha(), 0f);
        }

        tap(view, 5);
        // Row 5 is "G调" in qudiaoArray order, and the listener has been called exactly once.
        assertEquals(Arrays.asList("G调"), picked);
        for (int i = 0; i < QudiaoView.qudiaoArray.length; i++)
            assertEquals(i == 5 ? View.VISIBLE : View.GONE, view.getChildAt(i).getVisibility());
        assertEquals(R.drawable.ic_expand, icon(view.getChildAt(5)));
        // The old choice, row 2, loses its highlight once row 5 is picked.
        assertEquals(0f, view.getChildAt(2).findViewById(R.id.background).getAlpha(), 0f);

        // The row already chosen collapses the list again without a change.
        tap(view, 5);
        // The first tap opens the list, the second picks the same row; no new entry is reported.
        tap(view, 5);
        assertEquals(Arrays.asList("G调"), picked);
        assertEquals(View.GONE, view.getChildAt(2).getVisibility());
    }

    @Test
    public void highlightFollowsTheSavedTheme() {
        // With no themeColor saved, the highlight is 0xfff05656.
        assertEquals(0xfff05656, highlight(new QudiaoView(context)));
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putInt("themeColor", android.R.style.Theme_Black).commit();
        assertEquals(0xff21ba45, highlight(new QudiaoView(context)));
    }

    private static int highlight(QudiaoView view) {
        // Reads row 0's background, which the cast requires to be a ColorDrawable.
        return ((ColorDrawable) view.getChildAt(0).findViewById(R.id.background).getBackground()).getColor();
    }
}
