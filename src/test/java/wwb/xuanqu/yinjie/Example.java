/*
 * Builds a vertical layout of a key picker, a horizontally scrolling exercise strip and a web view
 * inside a Robolectric activity, then drives it as a user would. The picker's listener forwards
 * the picked key name to the strip through setQudiao, so the listener is attached before the taps.
 * The strip then gets its scroll view and one fixed frequency before startScroll, and idling the
 * main looper runs the scrolling. Both views are finally drawn to PNG files over the window
 * background.
 */
package wwb.xuanqu.yinjie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

import wwb.xuanqu.yinjie.views.MyWebView;
import wwb.xuanqu.yinjie.views.QudiaoView;
import wwb.xuanqu.yinjie.views.YinjieView;

/**
 * The README's example, a caller's part under Robolectric:
 * mvn -q test -Dtest=Example -Drow=N -Dhz=F
 * picks key row N (0-6, in QudiaoView.qudiaoArray order), sings F hertz through a whole exercise,
 * and writes target/keys.png and target/strip.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test
    public void run() throws IOException {
        // Defaults are row 5 and 440 Hz when the properties are absent; a non-numeric value throws
        // NumberFormatException and fails the test.
        int row = Integer.parseInt(System.getProperty("row", "5"));
        double hz = Double.parseDouble(System.getProperty("hz", "440"));

        // setupActivity takes the activity through its lifecycle to resumed and visible, so the
        // content view gets a window whose root background save reads.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        QudiaoView qudiaoView = new QudiaoView(activity);
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        final YinjieView yinjieView = new YinjieView(activity);
        scrollView.addView(yinjieView);
        MyWebView webView = new MyWebView(activity);
        webView.loadData("<p>Sing along with the cursor.</p>", "text/html", "utf-8");
        layout.addView(qudiaoView);
        // The strip's scroll view spans the full width and gets a fixed height of 820 pixels.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 820));
        layout.addView(webView);
        activity.setContentView(layout);
        // Idling runs the pending layout so the views have sizes before the clicks and the
        // drawing.
        ShadowLooper.idleMainLooper();

        qudiaoView.setListener(new QudiaoView.OnQudiaoChangedListener() {
            @Override
            public void onQudiaoChanged(String qudiaoName) {
                yinjieView.setQudiao(qudiaoName);
                System.out.println("key: " + qudiaoName);
            }
        });
        // Collapsed, the row shows only the chosen key: a tap opens it, a second tap picks.
        qudiaoView.getChildAt(2).performClick();
        // Lets work posted by the opening tap run before the picking tap.
        ShadowLooper.idleMainLooper();
        // row must be 0 to 6: getChildAt returns null outside the children, and performClick would
        // then throw NullPointerException.
        qudiaoView.getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();

        yinjieView.setHorizontalScrollView(scrollView);
        yinjieView.setFreq(hz);
        yinjieView.startScroll();
        // Idling runs the queued scroll frames until the main looper has no work due, with the
        // same frequency heard on every frame.
        ShadowLooper.idleMainLooper();
        System.out.println("scroll view stopped at x " + scrollView.getScrollX());

        save(qudiaoView, "target/keys.png");
        save(yinjieView, "target/strip.png");
    }

    /** Draws the view on the window's background, as a screen would show it. */
    private static void save(View view, String path) throws IOException {
        // createBitmap throws IllegalArgumentException if the view was never laid out and has zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The cast requires the root background to be a ColorDrawable; filling first makes
        // transparent parts of the view show that color instead of transparency.
        canvas.drawColor(((ColorDrawable) view.getRootView().getBackground()).getColor());
        view.draw(canvas);
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target/ does not exist; try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
