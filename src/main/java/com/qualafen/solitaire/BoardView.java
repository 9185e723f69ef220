/*
 * A ViewGroup that holds every card view, outlines each pile's position from MainActivity's
 * BoardLayout, and turns a tap on the bare stock into a draw or recycle. Size changes go to the
 * activity first, which builds the layout that onLayout, onDraw and onTouchEvent then read. Those
 * three methods therefore rely on the layout already being set.
 */
package com.qualafen.solitaire;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import board.BoardLayout;

/**
 * The green board that holds the 52 card views, with the outline of each pile under them.
 */
public class BoardView extends ViewGroup {
    private final MainActivity activity;
    private final Paint outline = new Paint();

    public BoardView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xFF1B5E20);
        // A ViewGroup skips onDraw by default; without this call the pile outlines would not be
        // drawn.
        setWillNotDraw(false);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(0x80FFFFFF);
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        activity.onBoardSizeChanged(w, h);
    }

    // Each card view is card-sized; the animations place it with its x and y.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point size = activity.getBoardLayout().cardSize;
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is laid out at the origin, so setX and setY alone decide where a card
            // sits, and a relayout never moves one.
            getChildAt(i).layout(0, 0, size.x, size.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BoardLayout layout = activity.getBoardLayout();
        for (Point p : layout.positions) {
            canvas.drawRect(p.x, p.y, p.x + layout.cardSize.x, p.y + layout.cardSize.y, outline);
        }
    }

    // A touch that no card takes: a tap on the empty stock.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Card views take their own touches first, so only an UP inside pile 12's rectangle with
        // no card view over it acts here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && activity.getBoardLayout().pileAt(event.getX(), event.getY()) == 12) {
            activity.drawOrRecycle();
        }
        // Returning true for every event keeps the gesture after ACTION_DOWN, so its ACTION_UP
        // also comes here.
        return true;
    }
}
