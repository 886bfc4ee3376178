/*
 * Draws a scrolling pitch exercise as one column per entry of locArray. Each column is 200 px
 * wide, starts at x=500, and sits over tolerance bands that stand for ±50 on the displayed scale.
 * Columns are labelled in numbered notation from yinfuArray. startScroll animates a cursor across
 * the columns and keeps the attached HorizontalScrollView in step with it. On each frame it
 * compares the frequency last given to setFreq with the target of the column under the cursor, and
 * stores a dot wherever the deviation fits the bands. setQudiao swaps the note names, labels and
 * targets for one key name coming from QudiaoView. setHorizontalScrollView must be called before
 * startScroll.
 */
package wwb.xuanqu.yinjie.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class YinjieView extends View{
    private static final String TAG = "wenbo";

    /**
     * When this is true, reaching the end of the run starts a new scroll with an empty trace.
     */
    private boolean loopExercise = false;
    private List<Integer> freqList = new ArrayList<>();
    /**
     * Each entry is a dot as {x, y}: x is the cursor position and y is 500 plus the scaled
     * deviation. The list is cleared at every startScroll.
     */
    private List<int[]> xyList = new ArrayList<>();
    private Paint gapLinePaint;
    private Paint yinfuPaint;
    private Paint keduPaint;
    private Paint yinjieLinePaint;
    private Paint grayPaint;
    private Paint yellowPaint;
    private Paint greenPaint;
    private Paint freqPaint;
    /**
     * Each entry is a target pitch in semitones relative to 440 Hz for one column. For example, 0
     * is 440 Hz, 12 is 880 Hz and -7 is about 293.7 Hz. Every table here climbs from -7 to 17 and
     * returns, 29 entries long.
     */
    private int[] locArray;
    /**
     * The points come in groups of four (x0, y0, x1, y1) for drawLines. They form a vertical
     * divider at the left edge of each column, from y=300 to 700. The array is sized once from the
     * constructor's locArray; every key table in setQudiao also has 29 entries, so it still lines
     * up.
     */
    private float[] gapLinePts;
    private ValueAnimator animator;
    /**
     * This is the animation position in px. The cursor is drawn 200 px to its right.
     */
    private int currentValue;
    private HorizontalScrollView horizontalScrollView;
    /**
     * The frequency is kept rounded to whole Hz; 0 means no reading, so no note name is drawn.
     */
    private int freq;

    private int fazhi = -7;
    private String yinfu;
    /**
     * The array is indexed by pitch class, with C at index 0, and names each pitch in numbered
     * notation for the current key.
     */
    private String[] noteStrings = {"#6", "7", "1", "#1", "2", "#2", "3", "4", "#4", "5", "#5", "6"};
    /**
     * Each label is a digit followed by an optional suffix: "^" draws one dot above, "^^" draws
     * two dots above, and "." draws one dot below.
     */
    private String[] yinfuArray;

    public YinjieView(Context context) {
        this(context, null);
    }

    public YinjieView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();

        yinfuArray = new String[]{"1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^", "7^", "1^^",
                "7^", "6^", "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1"};

        locArray = new int[]{-7, -5, -3, -2, 0, 2, 4, 5, 7, 9, 10, 12, 14, 16, 17,
                16, 14, 12, 10, 9, 7, 5, 4, 2, 0, -2, -3, -5, -7};

        gapLinePts = new float[locArray.length * 4];
        for(int i = 0; i < locArray.length; i++){
            gapLinePts[i*4] = 500 + 200 * i;
            gapLinePts[i*4+1] = 300;
            gapLinePts[i*4+2] = 500 + 200 * i;
            gapLinePts[i*4+3] = 700;
        }
    }

    public void setLoopExercise(boolean loop){
        this.loopExercise = loop;
    }

    /**
     * An unrecognised string leaves all tables unchanged. Only invalidate is called, so the
     * measured width is not recalculated here.
     */
    public void setQudiao(String qudiao){
        switch (qudiao){
            case "降B调":
                fazhi = -11;
                noteStrings = new String[]{"2", "#2", "3", "4", "#4", "5", "#5", "6", "#6", "7", "1", "#1"};
                yinfuArray = new String[]{"3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^", "7^", "1^^",
                        "2^^", "3^^",
                        "2^^", "1^^", "7^", "6^", "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3"};
                locArray = new int[]{-7, -6, -4, -2, 0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17,
                        15, 13, 12, 10, 8, 6, 5, 3, 1, 0, -2, -4, -6, -7};
                break;

            case "C调":
                fazhi = -9;
                noteStrings = new String[]{"1", "#1", "2", "#2", "3", "4", "#4", "5", "#5", "6", "#6", "7"};
                yinfuArray = new String[]{"2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^", "7^", "1^^",
                        "2^^",
                        "1^^", "7^", "6^", "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2"};
                locArray = new int[]{-7, -5, -4, -2, 0, 2, 3, 5, 7, 8, 10, 12, 14, 15, 17,
                        15, 14, 12, 10, 8, 7, 5, 3, 2, 0, -2, -4, -5, -7};
                break;

            case "D调":
                fazhi = -7;
                noteStrings = new String[]{"#6", "7", "1", "#1", "2", "#2", "3", "4", "#4", "5", "#5", "6"};
                yinfuArray = new String[]{"1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^", "7^",
                        "1^^",
                        "7^", "6^", "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1"};
                locArray = new int[]{-7, -5, -3, -2, 0, 2, 4, 5, 7, 9, 10, 12, 14, 16, 17,
                        16, 14, 12, 10, 9, 7, 5, 4, 2, 0, -2, -3, -5, -7};
                break;

            case "降E调":
                fazhi = -6;
                noteStrings = new String[]{"6", "#6", "7", "1", "#1", "2", "#2", "3", "4", "#4", "5", "#5"};
                yinfuArray = new String[]{"7.", "1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^", "7^",
                        "6^", "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1", "7."};
                locArray = new int[]{-7, -6, -4, -2, -1, 1, 3, 5, 6, 8, 10, 11, 13, 15, 17,
                        15, 13, 11, 10, 8, 6, 5, 3, 1, -1, -2, -4, -6, -7};
                break;

            case "F调":
                fazhi = -4;
                noteStrings = new String[]{"5", "#5", "6", "#6", "7", "1", "#1", "2", "#2", "3", "4", "#4"};
                yinfuArray = new String[]{"6.", "7.", "1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^", "6^",
                        "5^", "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1", "7.", "6.", "5."};
                locArray = new int[]{-7, -5, -4, -2, 0, 1, 3, 5, 7, 8, 10, 12, 13, 15, 17,
                        15, 13, 12, 10, 8, 7, 5, 3, 1, 0, -2, -4, -5, -7};

                break;

            case "G调":
                fazhi = -2;
                noteStrings = new String[]{"4", "#4", "5", "#5", "6", "#6", "7", "1", "#1", "2", "#2", "3"};
                yinfuArray = new String[]{"5.", "6.", "7.", "1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^", "5^",
                        "4^", "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1", "7.", "6.", "5."};
                locArray = new int[]{-7, -5, -3, -2, 0, 2, 3, 5, 7, 9, 10, 12, 14, 15, 17,
                        15, 14, 12, 10, 9, 7, 5, 3, 2, 0, -2, -3, -5, -7};
                break;

            case "A调":
                fazhi = 0;
                noteStrings = new String[]{"#2", "3", "4", "#4", "5", "#5", "6", "#6", "7", "1", "#1", "2"};
                yinfuArray = new String[]{"4.", "5.", "6.", "7.", "1", "2", "3", "4", "5", "6", "7", "1^", "2^", "3^", "4^",
                        "3^", "2^", "1^", "7", "6", "5", "4", "3", "2", "1", "7.", "6.", "5.", "4."};
                locArray = new int[]{-7, -5, -3, -1, 0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17,
                        16, 14, 12, 11, 9, 7, 5, 4, 2, 0, -1, -3, -5, -7};
                break;
        }
        invalidate();
    }

    public void setHorizontalScrollView(HorizontalScrollView horizontalScrollView) {
        this.horizontalScrollView = horizontalScrollView;
    }

    public void startScroll() {
        stopAnimator();

        // The earlier trace is dropped so each run draws only its own dots.
        xyList.clear();

        // For 29 columns this gives 29*200+300 = 6100 px covered in the 58000 ms duration set
        // below.
        final int endValue = locArray.length * 200 + 300;
        animator = ValueAnimator.ofFloat(0f, endValue);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The value is rounded to whole pixels; on the final frame it equals endValue
                // exactly, which ends the run.
                currentValue = Math.round((Float) animation.getAnimatedValue());

                horizontalScrollView.scrollTo(currentValue, 0);

                if (currentValue == endValue) {
                    animation.cancel();
                    if (loopExercise)
                        startScroll();
                } else {
                    if (currentValue > 300) {
                        // The column is the one under the cursor: cursor x minus 500, divided by
                        // 200. Because endValue is length*200+300, any value below it yields at
                        // most length-1. For example, 6099 gives 28.
                        int index = (currentValue - 300) / 200;
                        float theFreq = (float) (440.0 * (Math.pow(2, locArray[index] / 12.0)));
                        // The deviation is (freq/target - 1) * 6800. For example, 445 Hz against
                        // 440 Hz gives about 77. A ratio of 2^(1/24), which is 50 cents, gives
                        // about 199, so ±200 matches the -50 and 50 labels. A freq of 0 gives
                        // -6800, so no dot is stored.
                        int cent = Math.round((freq / theFreq - 1f) * 100f * 17f * 4f);
                        // Keeping only |cent| ≤ 200 holds dots inside the gray band, between y=300
                        // and 700. Sharp readings land below the centre line.
                        if (Math.abs(cent) <= 200)
                            xyList.add(new int[]{currentValue+200, 500+cent});
                    }

                    invalidate();
                }
            }
        });
        animator.setDuration(1000 * 2 * locArray.length); //每个音2秒
        animator.start();
    }

    public void stopAnimator(){
        if(animator != null && animator.isRunning())
            animator.cancel();
    }

    private void initPaint() {
        yinjieLinePaint = new Paint();
        yinjieLinePaint.setAntiAlias(true);
        yinjieLinePaint.setStrokeWidth(4);
        grayPaint = new Paint();
        grayPaint.setColor(0xff888888);
        yellowPaint = new Paint();
        yellowPaint.setColor(0xfff2c037);
        greenPaint = new Paint();
        greenPaint.setColor(0xff1d953f);

        gapLinePaint = new Paint();
        gapLinePaint.setAntiAlias(true);
        gapLinePaint.setStrokeWidth(4);
        gapLinePaint.setColor(0xffffffff);

        yinfuPaint = new Paint();
        yinfuPaint.setAntiAlias(true);
        yinfuPaint.setTextAlign(Paint.Align.CENTER);
        yinfuPaint.setTextSize(dp2px(25));
        yinfuPaint.setColor(0xffffffff);

        freqPaint = new Paint();
        freqPaint.setAntiAlias(true);
        freqPaint.setColor(0xffff0000);

        keduPaint = new Paint();
        keduPaint.setAntiAlias(true);
        keduPaint.setTextAlign(Paint.Align.RIGHT);
        keduPaint.setTextSize(dp2px(15));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing order matters: first the bands and dividers, then the labels, the live note
        // name, the dots and finally the cursor on top.
        initYinjieRect(canvas);

        initYinfu(canvas);

        if (freq > 0)
            drawYinfu(canvas);

        for (int i = 0; i < xyList.size(); i++) {
            canvas.drawCircle(xyList.get(i)[0], xyList.get(i)[1], 4f, freqPaint);
        }

        // The cursor runs from y=200 to 800, with 50 px ticks to its left at the band edges 300
        // and 700. The scale labels are right-aligned against it.
        canvas.drawLine(currentValue+200, 200, currentValue+200, 800, gapLinePaint);
        canvas.drawLine(currentValue+200-50, 300, currentValue+200, 300, gapLinePaint);
        canvas.drawLine(currentValue+200-50, 700, currentValue+200, 700, gapLinePaint);

        canvas.drawText("-50", currentValue+200, 290, keduPaint);
        canvas.drawText("50", currentValue+200, 700+dp2px(15), keduPaint);
    }

    private void initYinjieRect(Canvas canvas) {
        int width = 200 * locArray.length;

        // The bands are centred on y=500. Gray spans ±200, about 50 cents; yellow spans ±140,
        // about 35 cents; green spans ±68, about 17 cents.
        canvas.drawRect(500, 300, 500 + width, 700, grayPaint);
        canvas.drawRect(500, 360, 500 + width, 640, yellowPaint);
        canvas.drawRect(500, 432, 500 + width, 568, greenPaint);
        canvas.drawLines(gapLinePts, gapLinePaint);
    }

    private void initYinfu(Canvas canvas){
        for(int i = 0; i < yinfuArray.length; i++){
            // Only the first character is drawn as the digit. The remainder selects the dots,
            // which are drawn at the column centre, x = 600 + 200*i.
            String yin = yinfuArray[i].substring(0, 1);
            float x = 500+100+200*i;
            canvas.drawText(yin, x, 530, yinfuPaint);
            if(yinfuArray[i].length() > 1){
                String dot = yinfuArray[i].substring(1);
                switch (dot){
                    case "^":
                        canvas.drawCircle(x, 530-70, 6f, yinfuPaint);
                        break;
                    case "^^":
                        canvas.drawCircle(x, 530-70, 6f, yinfuPaint);
                        canvas.drawCircle(x, 530-90, 6f, yinfuPaint);
                        break;
                    case ".":
                        canvas.drawCircle(x, 530+20, 6f, yinfuPaint);
                        break;
                }
            }
        }
    }

    private void drawYinfu(Canvas canvas) {
        // This is the nearest semitone from 440 Hz. For example, 294 Hz gives round(-6.98) = -7.
        int index = (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2));
        // Adding 69 puts A at pitch class 9 (69 % 12), so the index lines up with noteStrings
        // starting at C. For example, -7 gives 62 % 12 = 2, which is "1" in the D table.
        yinfu = noteStrings[(index + 69) % 12];

        yinfuPaint.setColor(0xffff0000);

        // For a sharp, the "#" is drawn 30 px to the left and 36 px higher than the digit.
        if (yinfu.contains("#")) {
            canvas.drawText("#", currentValue + 200 - 30, 64, yinfuPaint);
            canvas.drawText(yinfu.substring(1), currentValue + 200, 100, yinfuPaint);
        } else
            canvas.drawText(yinfu, currentValue + 200, 100, yinfuPaint);

        // The column labels share this paint: hand it back white.
        yinfuPaint.setColor(0xffffffff);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The width is fixed by the column count: 500 + 200*29 = 6300 px for every key table. The
        // height is taken directly from the parent's spec size.
        setMeasuredDimension(500 + 200 * locArray.length, heightSize);
    }

    public void setFreq(double freq) {
        // The value is rounded to the nearest whole Hz and is only read on the next animation
        // frame or redraw.
        this.freq = Math.round((float) freq);
    }

    protected int dp2px(int dp) {
        // The result of applyDimension is truncated toward zero by the int cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
