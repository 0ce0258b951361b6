/*
 * Draws a column of 27 index labels that fills the view's height and maps each touch to one of
 * them. onTouchEvent turns the finger's y into a row index and stores it in chosen. It calls the
 * listener and invalidate only when that index changes, and onDraw reads chosen to paint that row
 * highlighted. Lifting or cancelling the touch resets chosen to -1 and clears the background, so
 * no row stays highlighted.
 */
package cn.bratatro.common.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical A to Z index (and "#" for the rest). Touching or sliding over it reports the letter
 * under the finger each time it changes.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter, int index);
    }

    private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    private static final int LETTER_COLOR = 0xFF666666;
    private static final int CHOSEN_COLOR = 0xFF2196F3;
    private static final int TOUCHED_BACKGROUND = 0x22000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    /**
     * Index into LETTERS of the highlighted row, or -1 while no touch is in progress.
     */
    private int chosen = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label gets an equal row. With a height of 540 px a row is 20 px, and the baseline
        // sits a quarter row above the row's bottom, so "A" is drawn at y 15.
        float rowHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? CHOSEN_COLOR : LETTER_COLOR);
            paint.setFakeBoldText(i == chosen);
            canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * (i + 1) - rowHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the same row split as onDraw: y 45 in a 540 px view gives 45 / 540 × 27 = 2.25,
        // truncated to 2, which is "C".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            setBackgroundColor(TOUCHED_BACKGROUND);
            // Skips a finger that has slid past either end and repeats of the same row, so the
            // listener hears each letter once each time the finger enters it.
            if (index != chosen && index >= 0 && index < LETTERS.length) {
                chosen = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[index], index);
                }
                invalidate();
            }
            break;
        // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the selection.
        default:
            setBackgroundColor(0);
            chosen = -1;
            invalidate();
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
