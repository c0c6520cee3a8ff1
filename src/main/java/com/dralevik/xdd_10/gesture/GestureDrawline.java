/*
 * Custom view that records a touch path over nine points as a string of digits and reports it
 * through GestureCallBack when the finger lifts. Touch events fill the shared code buffer, and
 * onDraw paints from that buffer alone. The clear runnable, posted by clearDrawlineState and
 * cancelled by the next touch-down, empties the buffer later.
 */
package com.dralevik.xdd_10.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a 3x3 grid of points, numbered 1 to 9 row by row, and the lines a finger links between
 * them. The code is the numbers of the linked points in order. On release a verify view compares
 * it with the password, an edit view hands it on.
 */
public class GestureDrawline extends View {

    public interface GestureCallBack {
        void onGestureCodeInput(String inputCode);

        void checkedSuccess();

        void checkedFail(String inputCode);
    }

    private final boolean isVerify;
    private final String passWord;
    private final GestureCallBack callBack;
    /**
     * Holds the digits '1' to '9', each at most once because a point already present is not
     * appended again, so it never exceeds nine characters.
     */
    private final StringBuilder code = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX;
    private float touchY;
    private boolean drawing;
    private final Runnable clear = new Runnable() {
        @Override
        public void run() {
            code.setLength(0);
            invalidate();
        }
    };

    public GestureDrawline(Context context, boolean isVerify, String passWord, GestureCallBack callBack) {
        super(context);
        this.isVerify = isVerify;
        this.passWord = passWord;
        this.callBack = callBack;
        paint.setStrokeWidth(6);
    }

    /**
     * Point indexes run from 0 to 8, and the column is the index mod 3; point 5 in a
     * 300-pixel-wide view gives (2 + 0.5) * 300 / 3 = 250.
     */
    private float centerX(int point) {
        return (point % 3 + 0.5f) * getWidth() / 3;
    }

    /**
     * The row is the index divided by 3; point 5 is in row 1, which gives 150 in a 300-pixel-high
     * view.
     */
    private float centerY(int point) {
        return (point / 3 + 0.5f) * getHeight() / 3;
    }

    private float radius() {
        // One eighth of the shorter side: 37.5 for a 300 by 300 view. Circles of diameter 75 then
        // fit in 100-pixel cells without overlapping, so one touch lies inside at most one of
        // them.
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 9; i++) {
            boolean linked = code.indexOf(String.valueOf(i + 1)) >= 0;
            paint.setStyle(linked ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(linked ? 0xff3399ff : 0xffaaaaaa);
            canvas.drawCircle(centerX(i), centerY(i), radius(), paint);
        }
        paint.setColor(0xff3399ff);
        for (int i = 1; i < code.length(); i++) {
            // Subtracting '1' turns a stored digit back into its point index from 0 to 8.
            int from = code.charAt(i - 1) - '1';
            int to = code.charAt(i) - '1';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        // Draws a rubber-band line from the last linked point to the finger, but only while the
        // finger is down.
        if (drawing && code.length() > 0) {
            int last = code.charAt(code.length() - 1) - '1';
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clear);
                code.setLength(0);
                drawing = true;
                // the point under the finger is linked as on a move
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < 9; i++) {
                    String number = String.valueOf(i + 1);
                    // A point joins only when the finger comes within its radius. Points passed
                    // over between two linked points are not added: a slide from 1 to 3 that
                    // misses the circle of 2 gives "13".
                    if (code.indexOf(number) < 0
                            && Math.hypot(touchX - centerX(i), touchY - centerY(i)) < radius()) {
                        code.append(number);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                String inputCode = code.toString();
                // A touch that linked no point reports nothing.
                if (inputCode.length() == 0) {
                    break;
                }
                if (!isVerify) {
                    callBack.onGestureCodeInput(inputCode);
                } else if (inputCode.equals(passWord)) {
                    callBack.checkedSuccess();
                } else {
                    callBack.checkedFail(inputCode);
                }
                break;
        }
        invalidate();
        // Returning true keeps this view receiving the move and up events of the gesture.
        return true;
    }

    /**
     * Clears the lines and linked points after the delay.
     */
    public void clearDrawlineState(long delayTime) {
        // Cancelling first leaves at most one clear pending. A delay of 0 still runs it on a later
        // pass of the main thread's message queue, not synchronously.
        removeCallbacks(clear);
        postDelayed(clear, delayTime);
    }
}
