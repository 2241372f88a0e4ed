package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * An arrow in the middle of the views container, pointing up when not rotated. AugmentedView
 * shows it and turns it toward the selected element while that element is off screen.
 */
class ArrowView extends View {

    private static final int SIZE = 60;

    ArrowView(Context context) {
        super(context);
        Path path = new Path();
        // The path lies in a 1 by 1 box with its tip at the top centre. PathShape scales it to the
        // view, so it fills SIZE by SIZE pixels.
        path.moveTo(0.5f, 0);
        path.lineTo(1, 1);
        path.lineTo(0, 1);
        path.close();
        ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, 1, 1));
        arrow.getPaint().setColor(MarkerViewAdapter.SELECTED_COLOUR);
        setBackground(arrow);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SIZE, SIZE);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        // Hidden until AugmentedView's onLayout finds the selected marker off screen. Every layout
        // pass hides it again first.
        setVisibility(INVISIBLE);
    }
}
