/*
 * Draws a gray divider under each row of a RecyclerView and reserves room for it. getItemOffsets()
 * adds a bottom gap of floor(spacing) pixels to every item. onDrawOver() strokes a line spacing
 * pixels wide along each child's decorated bottom, on top of the item content.
 */
package com.android.clacam.earoneclient.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LineDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint;
    private final float spacing;

    public LineDividerDecoration() {
        // The default of 2 gives a 2-pixel gap and a 2-pixel stroke.
        this(2.0f);
    }

    public LineDividerDecoration(float spacing) {
        this.spacing = spacing;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeWidth(spacing);
        this.paint.setColor(Color.GRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Fractions are dropped: a spacing of 2.5 reserves 2 pixels, while the stroke stays 2.5
        // wide.
        outRect.set(0, 0, 0, (int) Math.floor(this.spacing));
    }

    // Draws a horizontal line for each visible child
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // getChildCount() counts only the views attached right now, so off-screen items get no
        // line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            canvas.drawLine(layoutManager.getDecoratedLeft(view), layoutManager.getDecoratedBottom(view), layoutManager.getDecoratedRight(view), layoutManager.getDecoratedBottom(view), this.paint);
        }
    }
}
