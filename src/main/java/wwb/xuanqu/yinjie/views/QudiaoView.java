/*
 * Builds a key picker from one inflated row per entry of qudiaoArray. While collapsed, only the
 * selected row is visible. Tapping a collapsed row shows every row and fades in the selected row's
 * highlight. Tapping any row while expanded makes it the selection, reports it if it changed,
 * fades the highlight out and hides the other rows. The click handlers share isExpanded and
 * qudiaoIndex, and a background alpha of exactly 1 marks the highlighted row. Call setListener
 * before the user can pick a different key, because the handler invokes the listener without
 * checking it.
 */
package wwb.xuanqu.yinjie.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import wwb.xuanqu.yinjie.R;

public class QudiaoView extends LinearLayout {
    private static final String TAG = "wenbo";

    /**
     * A row's position in this array is both its view tag and the value kept in qudiaoIndex. These
     * strings are what the listener receives, and they match the case labels in
     * YinjieView.setQudiao.
     */
    public static final String[] qudiaoArray = {"降B调", "C调", "D调", "降E调", "F调", "G调", "A调"};
    private OnQudiaoChangedListener listener;

    /**
     * All three fields hold the same value and are not reassigned in this class. The animators
     * built from them read only the animated fraction, not the evaluated color.
     */
    private Integer colorAccent = 0x0001;
    private Integer textColorPrimary = colorAccent;
    private Integer textColorPrimaryInverse = textColorPrimary;

    /**
     * The view starts collapsed, so the first tap takes the expand branch.
     */
    private boolean isExpanded;
    /**
     * Index 2 is "D调", the only row left visible after construction.
     */
    private int qudiaoIndex = 2;

    public QudiaoView(Context context){
        this(context, null);
    }

    public QudiaoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QudiaoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The theme id is read from the "user" preferences. A missing entry counts as AppTheme,
        // which selects the second color literal; any other stored theme keeps the first.
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        int themeId = preferences.getInt("themeColor", R.style.AppTheme);
        int highlightColor = 0xff21ba45;
        if(themeId == R.style.AppTheme){
            highlightColor = 0xfff05656;
        }
        // This is a final copy so the anonymous click and update listeners can capture it.
        final int theHighlightColor = highlightColor;
        for(int i = 0; i < qudiaoArray.length; i++) {
            // The row is inflated with attachToRoot false so it can be configured first; it is
            // attached by addView at the end of the loop.
            View view = inflater.inflate(R.layout.item_qudiao, this, false);
            view.findViewById(R.id.background).setBackgroundColor(theHighlightColor);
            ((ImageView)view.findViewById(R.id.image)).setColorFilter(theHighlightColor);
            // The tag holds the row's position so the shared handler can tell which row was
            // tapped.
            view.setTag(i);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    // In the expanded state, a tap on any row selects it and then collapses the
                    // list.
                    if (isExpanded) {
                        // Re-tapping the row that is already selected only collapses the list; the
                        // listener fires only when the index actually changes.
                        if(qudiaoIndex != index) {
                            qudiaoIndex = index;
                            listener.onQudiaoChanged(qudiaoArray[qudiaoIndex]);
                        }
                        isExpanded = false;
                        for(int i = 0; i < getChildCount(); i++){
                            final View child = getChildAt(i);
                            // Only the row faded in by the expand branch has alpha 1. That is the
                            // previous selection, which may now be hidden below while its fade-out
                            // still runs.
                            if(child.findViewById(R.id.background).getAlpha() == 1.0f) {
                                // The start and end colors are equal, so this animator only
                                // supplies a 0-to-1 fraction that drives the background alpha from
                                // 1 down to 0. A second animator moves the icon tint from white
                                // back to the highlight color.
                                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), textColorPrimaryInverse, textColorPrimary);
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        child.findViewById(R.id.background).setAlpha(1f - animation.getAnimatedFraction());
                                    }
                                });
                                animator.start();
                                ValueAnimator animator2 = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, theHighlightColor);
                                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        ((ImageView)child.findViewById(R.id.image)).setColorFilter((int)animation.getAnimatedValue());
                                    }
                                });
                                animator2.start();
                            }

                            // After collapsing, only the new selection stays visible, and it
                            // switches to the expand icon.
                            if (qudiaoIndex != i)
                                child.setVisibility(GONE);
                            else
                                ((ImageView)child.findViewById(R.id.image)).setImageResource(R.drawable.ic_expand);
                        }
                    }
                    else{
                        // Expanding makes every row visible with the note icon. Only the current
                        // selection fades its background from alpha 0 to 1 and its tint from the
                        // highlight color to white.
                        isExpanded = true;
                        for(int i = 0; i < getChildCount(); i++){
                            final View child = getChildAt(i);
                            child.setVisibility(VISIBLE);
                            ((ImageView)child.findViewById(R.id.image)).setImageResource(R.drawable.ic_note);
                            if(qudiaoIndex == i) {
                                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), textColorPrimary, textColorPrimaryInverse);
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        child.findViewById(R.id.background).setAlpha(animation.getAnimatedFraction());
                                    }
                                });
                                animator.start();
                                ValueAnimator animator2 = ValueAnimator.ofObject(new ArgbEvaluator(), theHighlightColor, Color.WHITE);
                                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        ((ImageView)child.findViewById(R.id.image)).setColorFilter((int)animation.getAnimatedValue());
                                    }
                                });
                                animator2.start();
                            }
                        }
                    }
                }
            });
            TextView textView = view.findViewById(R.id.name);
            textView.setText(qudiaoArray[i]);

            // At construction, every row except index 2 starts hidden.
            if(i != qudiaoIndex)
                view.setVisibility(GONE);

            addView(view);
        }
    }

    public static interface OnQudiaoChangedListener{
        void onQudiaoChanged(String qudiaoName);
    }

    public void setListener(OnQudiaoChangedListener listener){
        this.listener = listener;
    }
}
