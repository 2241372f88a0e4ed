package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the view of an element at a fixed size in pixels. The view is a placeholder: a solid
 * rectangle, in another colour while the view is selected. An app overrides getView for its own.
 */
public class MarkerViewAdapter {

    /**
     * Both colours are opaque ARGB. SELECTED_COLOUR also fills ArrowView.
     */
    static final int COLOUR = 0xFF1E88E5;
    static final int SELECTED_COLOUR = 0xFFFB8C00;

    private final Context _context;
    private final int _width;
    private final int _height;

    public MarkerViewAdapter(Context context, int width, int height) {
        _context = context;
        _width = width;
        _height = height;
    }

    public View getView(GeoElement element) {
        StateListDrawable shape = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The empty state matches everything,
        // so it must come last or the selected colour never shows.
        shape.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(SELECTED_COLOUR));
        shape.addState(new int[0], new ColorDrawable(COLOUR));
        View view = new View(_context);
        view.setBackground(shape);
        // Fixed pixel sizes. GoogleMapManager sizes its marker bitmaps from these params.
        view.setLayoutParams(new ViewGroup.LayoutParams(_width, _height));
        return view;
    }
}
