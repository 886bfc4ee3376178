/*
 * Drives YinjieView, the exercise strip, and reads back its drawing through Robolectric's
 * ShadowCanvas: texts grouped by their exact y, and pitch dots picked out by a 4-pixel radius.
 * Some tests check the column labels and the note name above the cursor as the key and frequency
 * change. Others put the view in a 480 by 800 scroll view, start the exercise and run the main
 * looper one task at a time, so a frequency can be fed at a chosen scroll position. JUnit builds a
 * new instance for each test method, so every test starts with a fresh view.
 */
package wwb.xuanqu.yinjie.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YinjieViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final YinjieView view = new YinjieView(context);

    private ShadowCanvas draw() {
        // The bitmap size does not matter: only the calls recorded by the shadow canvas are read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The texts drawn on the line at y, in order. */
    private static String texts(ShadowCanvas canvas, float y) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            if (canvas.getDrawnTextEvent(i).y == y)
                texts.append(canvas.getDrawnTextEvent(i).text);
        return texts.toString();
    }

    /** The y of each pitch dot drawn. */
    private static List<Float> dots(ShadowCanvas canvas) {
        List<Float> dots = new ArrayList<>();
        for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++)
            if (canvas.getDrawnCircle(i).radius == 4f)
                dots.add(canvas.getDrawnCircle(i).centerY);
        return dots;
    }

    private HorizontalScrollView scrollView() {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(view);
        // The 480-pixel viewport fixes the scroll limit at the strip's width minus 480, for
        // example 6300 - 480 = 5820.
        scroll.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 800);
        view.setHorizontalScrollView(scroll);
        return scroll;
    }

    /** Steps the exercise one frame at a time while still holds, a minute of frames at most. */
    private static void stepWhile(BooleanSupplier still) {
        // The 4000-task cap ends the loop even if the condition never turns false, so a stalled
        // exercise cannot hang the test.
        for (int frame = 0; frame < 4000 && still.getAsBoolean(); frame++)
            ShadowLooper.runMainLooperOneTask();
    }

    private static void frame(YinjieView view, double hz) {
        view.setFreq(hz);
        // Runs a single queued task, treated here as one frame, so each frequency is sampled on
        // its own frame.
        ShadowLooper.runMainLooperOneTask();
    }

    @Test
    public void keyChangeRedrawsTheColumnLabels() {
        // The 29 column labels in the default key read 1 to 7 twice, then 1, then 7 down to 1
        // twice; setQudiao relabels the same columns.
        assertEquals("12345671234567176543217654321", texts(draw(), 530));
        view.setQudiao("G调");
        assertEquals("56712345671234543217654321765", texts(draw(), 530));
    }

    @Test
    public void sungNoteIsNamedAboveTheCursorInTheKey() {
        // No name is drawn before any frequency is set.
        assertEquals("", texts(draw(), 100));
        view.setFreq(440);
        assertEquals("5", texts(draw(), 100));
        // 466 Hz lies about a semitone above 440, so the note keeps the name 5 with a sharp drawn
        // higher, at y 64.
        view.setFreq(466);
        ShadowCanvas canvas = draw();
        assertEquals("#", texts(canvas, 64));
        assertEquals("5", texts(canvas, 100));
        // The column labels stay white once the red name has been drawn.
        assertEquals(0xffffffff, canvas.getDrawnTextEvent(0).paint.getColor());
    }

    @Test
    public void exercisePlotsThePitchAgainstTheColumnUnderTheCursor() {
        HorizontalScrollView scroll = scrollView();
        view.startScroll();
        // From scroll 2500 on, the cursor is over column 11, "5^" in D调: 880 Hz.
        stepWhile(() -> scroll.getScrollX() < 2500);
        // Three frames feed 880 Hz, 1% above it, then 1000 Hz; only two of them leave a dot.
        frame(view, 880);
        frame(view, 880 * 1.01);
        frame(view, 1000);
        List<Float> dots = dots(draw());
        assertEquals(2, dots.size());
        // A pitch right on the column's note sits at y 500 within a pixel, and the second dot's y
        // is 68 ± 3 larger.
        assertEquals(500, dots.get(0), 1);
        assertEquals(68, dots.get(1) - dots.get(0), 3);

        // Idling runs the rest of the exercise, which then stays at its end.
        ShadowLooper.idleMainLooper();
        // 6300 - 480 = 5820 is the furthest the scroll can go, and the exercise rests there once
        // it ends.
        assertEquals(6300 - 480, scroll.getScrollX());

        view.setLoopExercise(true);
        view.startScroll();
        // With looping on, the scroll first reaches the end, waits there, then jumps back to under
        // 100.
        stepWhile(() -> scroll.getScrollX() < 6300 - 480);
        stepWhile(() -> scroll.getScrollX() == 6300 - 480);
        assertTrue(scroll.getScrollX() < 100);

        view.stopAnimator();
        int stopped = scroll.getScrollX();
        // After stopAnimator, stepping up to the cap leaves the scroll position where it stopped.
        stepWhile(() -> scroll.getScrollX() == stopped);
        assertEquals(stopped, scroll.getScrollX());
    }

    @Test
    public void flatKeyAimsTheDescendingColumnsAtTheirNotes() {
        // The flat key is set before the scroll view is built and the exercise started.
        view.setQudiao("降B调");
        HorizontalScrollView scroll = scrollView();
        view.startScroll();
        // From scroll 4100 on, the cursor is over column 19, "5^" in 降B调: F5.
        stepWhile(() -> scroll.getScrollX() < 4100);
        frame(view, 698.5);
        List<Float> dots = dots(draw());
        assertEquals(1, dots.size());
        // F5, 698.5 Hz, lands within 10 pixels of y 500, the same height as the on-note 880 Hz dot
        // in D调.
        assertEquals(500, dots.get(0), 10);
    }
}
