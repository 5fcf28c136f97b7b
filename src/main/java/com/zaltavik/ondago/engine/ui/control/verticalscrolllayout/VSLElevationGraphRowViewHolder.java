/*
 * Builds an elevation row from a label and a custom graph view, both added to the holder's item
 * view in code. bind hands the row's graph points to the graph and registers a state listener that
 * hands them over again whenever the row's value changes, so the graph follows edits to the track.
 * The graph keeps only a reference to the list and recomputes its bounds and paths on every draw.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLElevationGraphRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormRow;

import java.util.List;
import java.util.Locale;

/**
 * Shows the elevation profile of a track: the row's graph points (distance along the track in
 * meters, altitude in meters) drawn as a filled line, with the lowest and highest altitude.
 */
public class VSLElevationGraphRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLElevationGraphRow> {

    /**
     * Graph height in dp, turned into pixels with the screen density when the layout params are
     * made. For example, 140 dp at density 2 gives 280 px.
     */
    private static final int GRAPH_HEIGHT_DP = 140;

    private final TextView nameLabel;
    private final ElevationGraphView graphView;

    public VSLElevationGraphRowViewHolder(View itemView) {
        super(itemView);

        // The row layout has no children of its own: label and graph are added here.
        float density = itemView.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        nameLabel = new TextView(itemView.getContext());
        nameLabel.setPadding(padding, padding, padding, 0);
        graphView = new ElevationGraphView(itemView.getContext());
        graphView.setPadding(padding, padding, padding, padding);
        // Only a ViewGroup can take children; with any other item view, the label and graph are
        // created but never shown.
        if (itemView instanceof ViewGroup) {
            ((ViewGroup) itemView).addView(nameLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ViewGroup) itemView).addView(graphView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (GRAPH_HEIGHT_DP * density)));
        }
    }

    @Override
    protected void bind(final VSLElevationGraphRow row) {
        nameLabel.setText(row.getLabel());
        // A null label is collapsed, so the graph starts at the top of the row.
        nameLabel.setVisibility(row.getLabel() != null ? View.VISIBLE : View.GONE);
        graphView.setPoints(row.getGraphPoints());

        // A listener is registered on every bind. The boundFormRow check drops events once this
        // recycled holder shows a different row, so it never redraws another row's graph.
        row.setOnStateChangedListener(new VSLFormRow.OnStateChangedListener<List<GeoPoint>>() {
            @Override
            public void onStateChanged(List<GeoPoint> newValue, boolean valid, VSLFormRow<List<GeoPoint>> formRow) {
                if (boundFormRow != formRow) {
                    return;
                }
                // Points are read again from the row, because newValue holds geo points, not graph
                // points.
                graphView.setPoints(row.getGraphPoints());
            }
        });
    }

    /**
     * Draws points scaled to fill the view: x from the first to the last distance, y from the
     * lowest to the highest altitude.
     */
    static class ElevationGraphView extends View {

        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path linePath = new Path();
        private final Path fillPath = new Path();
        private List<Point> points;

        ElevationGraphView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2 * density);
            linePaint.setColor(Color.parseColor("#147EFB"));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#40147EFB"));
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        }

        void setPoints(List<Point> points) {
            this.points = points;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A line needs two points, so with null or fewer points the view stays blank.
            if (points == null || points.size() < 2) {
                return;
            }

            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (Point point : points) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
            // When all points share one distance or one altitude, the span is zero and 1 is used
            // instead to avoid dividing by zero. Every point then maps to the left edge or to the
            // bottom.
            double rangeX = maxX - minX > 0 ? maxX - minX : 1;
            double rangeY = maxY - minY > 0 ? maxY - minY : 1;

            float left = getPaddingLeft();
            // The plot leaves one text height above it for the highest altitude, and height leaves
            // one below it for the lowest altitude and the distance.
            float top = getPaddingTop() + textPaint.getTextSize();
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - top - getPaddingBottom() - textPaint.getTextSize();
            float bottom = top + height;

            linePath.reset();
            fillPath.reset();
            boolean first = true;
            for (Point point : points) {
                float x = left + (float) ((point.getX() - minX) / rangeX * width);
                // Screen y grows downward, so the scaled altitude is subtracted from bottom. For
                // example, with minY 200, maxY 600 and a height of 100 px, a point at 400 m lands
                // 50 px above bottom.
                float y = bottom - (float) ((point.getY() - minY) / rangeY * height);
                if (first) {
                    linePath.moveTo(x, y);
                    // The fill outline starts on the bottom edge under the first point, climbs to
                    // it, follows the line, and closes through the bottom-right corner to fill the
                    // area under the curve.
                    fillPath.moveTo(x, bottom);
                    fillPath.lineTo(x, y);
                    first = false;
                } else {
                    linePath.lineTo(x, y);
                    fillPath.lineTo(x, y);
                }
            }
            fillPath.lineTo(left + width, bottom);
            fillPath.close();

            canvas.drawPath(fillPath, fillPaint);
            canvas.drawPath(linePath, linePaint);
            canvas.drawText(String.format(Locale.getDefault(), "%.0f m", maxY), left, top - 2, textPaint);
            canvas.drawText(String.format(Locale.getDefault(), "%.0f m", minY), left, bottom + textPaint.getTextSize(), textPaint);
            // Meters are divided by 1000 and shown with one decimal in the default locale, so
            // 12345 m gives 12.3 km, right-aligned under the plot.
            String distance = String.format(Locale.getDefault(), "%.1f km", (maxX - minX) / 1000d);
            canvas.drawText(distance, left + width - textPaint.measureText(distance), bottom + textPaint.getTextSize(), textPaint);
        }
    }
}
