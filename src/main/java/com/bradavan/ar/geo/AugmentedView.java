package com.bradavan.ar.geo;

import android.content.Context;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The view over the camera. Each element's marker view is placed across the screen by the angle
 * between its bearing from the user and the device heading; the screen spans FIELD_OF_VIEW
 * degrees. A tap on a marker selects it, a touch elsewhere deselects.
 */
class AugmentedView extends FrameLayout {

    private static final float FIELD_OF_VIEW = 60.f;

    private final MarkerViewAdapter _markerViewAdapter;
    private final ArrowView _arrowView;
    private final IArMapListener _listener;
    /**
     * Rebuilt by each updateUI, so it holds only the views now attached.
     */
    private final Map<View, GeoElement> _markerViews = new HashMap<View, GeoElement>();
    private Location _location = null;
    private GeoElement _selected = null;
    private boolean _arrowShown = true;

    AugmentedView(Context context, MarkerViewAdapter markerViewAdapter, ArrowView arrowView, IArMapListener listener) {
        super(context);
        _markerViewAdapter = markerViewAdapter;
        _arrowView = arrowView;
        _listener = listener;
    }

    /**
     * Replaces every marker view. The selection survives because each new view is marked selected
     * when its element equals _selected, which compares ids.
     */
    void updateUI(Set<GeoElement> elements) {
        removeAllViews();
        _markerViews.clear();
        for (final GeoElement element : elements) {
            View view = _markerViewAdapter.getView(element);
            view.setSelected(element.equals(_selected));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMarker(element);
                    _listener.onAugmentedOrMapClickListener(element, AugmentedView.class);
                }
            });
            _markerViews.put(view, element);
            addView(view);
        }
    }

    void selectMarker(GeoElement element) {
        _selected = element;
        for (Map.Entry<View, GeoElement> marker : _markerViews.entrySet()) {
            marker.getKey().setSelected(marker.getValue().equals(element));
        }
        // onLayout runs again, so the arrow follows the new selection.
        requestLayout();
    }

    void deselectMarker() {
        selectMarker(null);
    }

    void onLocationChanged(Location location) {
        _location = location;
        requestLayout();
    }

    void hideArrowView() {
        _arrowShown = false;
        requestLayout();
    }

    void showArrowView() {
        _arrowShown = true;
        requestLayout();
    }

    void onDestroy() {
        removeAllViews();
        _markerViews.clear();
    }

    // A touch off the markers deselects. It is not consumed, so the camera view or the map below
    // still gets it.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            deselectMarker();
            _listener.onAugmentedOrMapMarkerDeselected(AugmentedView.class);
        }
        return false;
    }

    // GeoLocationManager invalidates this view after each new device heading: the markers are
    // placed again by onLayout.
    @Override
    public void invalidate() {
        super.invalidate();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Hidden first, so it shows only if this pass finds the selected marker off screen.
        _arrowView.setVisibility(INVISIBLE);
        // With no fix there is no bearing, and the markers stay where they were last laid out.
        if (_location == null) return;
        for (Map.Entry<View, GeoElement> marker : _markerViews.entrySet()) {
            View view = marker.getKey();
            // From the heading to the element's bearing, in [-180, 180) degrees.
            float angle = ((_location.bearingTo(marker.getValue().getLocation()) - GeoLocationManager.getDeviceOrientationAngle()) % 360 + 540) % 360 - 180;
            // Angle 0 centres the view; ±30 puts its centre on a screen edge. With a width of 1080
            // and an angle of 20, the centre falls at 1080 * (0.5 + 20/60) = 900.
            int x = (int) (getWidth() * (0.5f + angle / FIELD_OF_VIEW)) - view.getMeasuredWidth() / 2;
            int y = (getHeight() - view.getMeasuredHeight()) / 2;
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
            // The marker is off screen when its right edge is left of 0 or its left edge is past
            // the width. Rotated by angle, the arrow points right at 90 and left at -90.
            if (_arrowShown && getVisibility() == VISIBLE && view.isSelected() && (view.getRight() < 0 || x > getWidth())) {
                _arrowView.setRotation(angle);
                _arrowView.setVisibility(VISIBLE);
            }
        }
    }
}
