/*
 * Hosts the routing screen as two sliding layers: the top one holds the route editor, and the
 * bottom one switches between the route list and the route detail. init inflates the layout and
 * creates the three panel views, each with its own controller. It then hands them, with engine
 * services, to a RoutingController, which calls the RoutingView methods here to show, hide,
 * collapse or expand panels. Showing any panel makes this view visible. Hiding a panel makes it
 * gone only once both layers are closed. Callbacks on the bottom layer hide the soft keyboard and
 * report the layer's movements to the controller.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.raldelio.ondagocommon.application.routing.RouteDetailController;
import com.raldelio.ondagocommon.application.routing.RouteEditorController;
import com.raldelio.ondagocommon.application.routing.RouteListController;
import com.raldelio.ondagocommon.application.routing.RoutingController;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.utils.GraphicsUtils;
import com.wunderlist.slidinglayer.SlidingLayer;

public class RoutingViewImpl extends FrameLayout implements RoutingController.RoutingView {
    /**
     * Holds the route editor; sliding is turned off for it in showRouteEditor.
     */
    private SlidingLayer topSlidingLayer;
    /**
     * Its content and its interaction callbacks are replaced on each showRouteList or
     * showRouteDetail call.
     */
    private SlidingLayer bottomSlidingLayer;
    private RoutingController controller;
    /**
     * Set only by showRouteList and cleared only by hideRouteList; showing the route detail leaves
     * it unchanged.
     */
    private boolean routeListOpened;

    public RoutingViewImpl(Context context) {
        super(context);
        init();
    }

    public RoutingViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoutingViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Forwards the routing request to the controller, which every constructor creates through
     * init.
     */
    public void setup(String origin, String destination, Route route, String mode, RoutingController.RoutingControllerListener listener) {
        this.controller.setup(origin, destination, route, mode, listener);
    }

    public boolean handleBackPressed() {
        return this.controller.handleOSBack();
    }

    private void init() {
        inflate(this.getContext(), R.layout.view_routing, this);

        this.topSlidingLayer = (SlidingLayer) findViewById(R.id.top_sliding_layer);
        this.bottomSlidingLayer = (SlidingLayer) findViewById(R.id.bottom_sliding_layer);

        // The panels are created before the controller, which receives them as the views it
        // switches between.
        RouteListViewImpl routeListViewImpl = new RouteListViewImpl(getContext());
        RouteEditorViewImpl routeEditorViewImpl = new RouteEditorViewImpl(getContext());
        RouteDetailViewImpl routeDetailViewImpl = new RouteDetailViewImpl(getContext());

        AuthenticationManager authenticationManager = OndagoApplication.sharedInstance().getEngine().authenticationManager();
        RouteService routeService = OndagoApplication.sharedInstance().getEngine().routeService();
        AlertManager alertManager = OndagoApplication.sharedInstance().getEngine().alertManager();
        ResourceManager resourceManager = OndagoApplication.sharedInstance().getEngine().resourceManager();

        this.controller = new RoutingController(this, routeListViewImpl, routeEditorViewImpl, routeDetailViewImpl, authenticationManager, routeService, alertManager, resourceManager);
    }

    private void hideKeyboard() {
        // Does nothing when no activity is current.
        if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) OndagoApplication.sharedInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            View view = OndagoApplication.sharedInstance().getCurrentActivity().getCurrentFocus();

            // Falls back to a new View when nothing has focus, so a window token can still be
            // requested.
            if (view == null) {
                view = new View(OndagoApplication.sharedInstance().getCurrentActivity());
            }

            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isRouteListOpened() {
        return this.routeListOpened;
    }

    // Routing View
    public void showRouteList(RouteListController.RouteListView routeListView) {
        setVisibility(VISIBLE);
        // Removes whatever the bottom layer held, such as the route detail, before adding the
        // list.
        this.bottomSlidingLayer.removeAllViews();
        this.bottomSlidingLayer.addView((View) routeListView);

        ViewGroup.LayoutParams layoutParams = this.bottomSlidingLayer.getLayoutParams();

        // The list layer is a fixed 300 dp high, converted to pixels for the layout params.
        final int height = GraphicsUtils.toPixels(300);
        layoutParams.height = height;
        this.bottomSlidingLayer.setLayoutParams(layoutParams);

        this.bottomSlidingLayer.setSlidingEnabled(true);
        // The preview offset is the full 300 dp height and the offset distance is 0, unlike the
        // 100 dp pair used for the route detail.
        this.bottomSlidingLayer.setPreviewOffsetDistance(height);
        this.bottomSlidingLayer.setOffsetDistance(0);
        this.bottomSlidingLayer.openLayer(true);

        this.bottomSlidingLayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the layer still handles it
                // itself.
                Log.d("bottom", "touched");
                return false;
            }
        });

        this.bottomSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                Log.d("bottom", "open");

            }

            @Override
            public void onShowPreview() {
                Log.d("bottom", "showPreview");
            }

            @Override
            public void onClose() {
                // When the list layer starts closing, the keyboard is hidden and the controller is
                // told the list is hidden.
                hideKeyboard();
                controller.handleRouteListHidden();
                Log.d("bottom", "close");
            }

            @Override
            public void onOpened() {
                Log.d("bottom", "opened");
            }

            @Override
            public void onPreviewShowed() {
                Log.d("bottom", "previewShowed");
            }

            @Override
            public void onClosed() {
                Log.d("bottom", "closed");
            }
        });

        // Marks the list as open so that hideRouteList knows it has something to close.
        this.routeListOpened = true;
    }

    // RoutingView
    public void hideRouteList() {
        // Acts only while the list is marked open, so repeated calls close the layer just once.
        if (this.routeListOpened) {
            this.bottomSlidingLayer.closeLayer(true);
            this.routeListOpened = false;
            // Makes this view gone only if the editor layer is closed too.
            hideWhenBothLayersClosed();
        }
    }

    /**
     * The routing view covers the map while routing goes on: it is shown with its first panel and
     * gone once both sliding layers are closed, when routing has ended.
     */
    private void hideWhenBothLayersClosed() {
        // For example, hiding the list while the editor is still open keeps this view visible.
        if (this.topSlidingLayer.isClosed() && this.bottomSlidingLayer.isClosed()) {
            setVisibility(GONE);
        }
    }

    // RoutingView
    public void resetRouteInView() {
        this.controller.stopRouting();
    }

    // RoutingView
    public void showRouteDetail(RouteDetailController.RouteDetailView routeDetailView) {
        setVisibility(VISIBLE);
        this.bottomSlidingLayer.removeAllViews();
        this.bottomSlidingLayer.addView((View) routeDetailView);

        ViewGroup.LayoutParams layoutParams = this.bottomSlidingLayer.getLayoutParams();
        // Unlike the list, the detail layer sizes itself to its content.
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        this.bottomSlidingLayer.setLayoutParams(layoutParams);

        this.bottomSlidingLayer.setSlidingEnabled(true);
        // Both offsets are 100 dp, the same pair that switchToFullUI restores; switchToMinifiedUI
        // sets both to 0.
        this.bottomSlidingLayer.setPreviewOffsetDistance(GraphicsUtils.toPixels(100));
        this.bottomSlidingLayer.setOffsetDistance(GraphicsUtils.toPixels(100));

        // The detail starts in preview rather than fully open.
        this.bottomSlidingLayer.openPreview(true);

        this.bottomSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onShowPreview() {
                // Returning to preview and starting to close both tell the controller the detail
                // is being viewed rather than edited.
                hideKeyboard();
                controller.handleViewRouteDetail();
            }

            @Override
            public void onClose() {
                hideKeyboard();
                controller.handleViewRouteDetail();
            }

            @Override
            public void onOpened() {
                // Fully open means editing: the controller switches to edit mode and marks the
                // detail as visible.
                controller.handleEditRouteDetail();
                controller.setRouteDetailVisible(true);
            }

            @Override
            public void onPreviewShowed() {

            }

            @Override
            public void onClosed() {
                // A positive offset means the full UI is active and the detail is not being
                // hidden, so a closed layer snaps back to preview without animation.
                // hideRouteDetail and switchToMinifiedUI set the offset to 0 first, so a layer
                // they close stays closed. The reopen is posted to the main thread with the
                // current activity.
                if (bottomSlidingLayer.getOffsetDistance() > 0) {
                    AsyncUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            bottomSlidingLayer.openPreview(false);
                        }
                    }, OndagoApplication.sharedInstance().getCurrentActivity());
                }
            }
        });
    }

    // RoutingView
    public void hideRouteDetail() {
        hideKeyboard();

        // A closed layer is first put into preview, so the close below starts from an open state.
        if (this.bottomSlidingLayer.isClosed()) {
            this.bottomSlidingLayer.openPreview(true);
        }

        // Zeroing the offset before closing stops the onClosed callback from reopening the
        // preview.
        this.bottomSlidingLayer.setOffsetDistance(0);

        this.bottomSlidingLayer.closeLayer(true);
        hideWhenBothLayersClosed();
    }

    // RoutingView
    public void collapseRouteDetail() {
        hideKeyboard();
        this.bottomSlidingLayer.openPreview(true);
    }

    // RoutingView
    public void expandRouteDetail() {
        this.bottomSlidingLayer.openLayer(true);
    }

    // RoutingView
    public void showRouteEditor(RouteEditorController.RouteEditorView routeEditorView) {
        setVisibility(VISIBLE);
        ViewGroup.LayoutParams params = this.topSlidingLayer.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        this.topSlidingLayer.removeAllViews();
        this.topSlidingLayer.addView((View) routeEditorView);

        // The editor cannot be dragged; it moves only through the openLayer and closeLayer calls
        // here.
        topSlidingLayer.setSlidingEnabled(false);
        this.topSlidingLayer.openLayer(true);
    }

    // RoutingView
    public void hideRouteEditor() {
        topSlidingLayer.closeLayer(true);
        hideWhenBothLayersClosed();
    }

    // RoutingView
    public void switchToMinifiedUI() {
        // Zero offsets let a closed detail layer stay closed, since onClosed reopens the preview
        // only when the offset is positive.
        bottomSlidingLayer.setOffsetDistance(GraphicsUtils.toPixels(0));
        bottomSlidingLayer.setPreviewOffsetDistance(GraphicsUtils.toPixels(0));
    }

    // RoutingView
    public void switchToFullUI() {
        bottomSlidingLayer.setPreviewOffsetDistance(GraphicsUtils.toPixels(100));
        bottomSlidingLayer.setOffsetDistance(GraphicsUtils.toPixels(100));
        // Moves to preview only when the layer is not already there, so a fully open or closed
        // layer returns to preview.
        if (!bottomSlidingLayer.isInPreviewMode()) {
            bottomSlidingLayer.openPreview(true);
        }
    }

    // RoutingView
    @Override
    public void adjustEditorHeight(int heightPx) {

    }

    // RoutingView
    public boolean isDeviceInLandscapeMode() {
        Configuration c = this.getResources().getConfiguration();
        boolean isInLandscapeMode = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape counts only on short screens: the height in dp is heightPixels divided by
        // density. For example, 720 px at density 2.0 gives 360, below 500, so the result is true,
        // while 1080 px at 2.0 gives 540, so it is false. With no current activity the result is
        // false.
        if (isInLandscapeMode) {
            if (OndagoApplication.sharedInstance().getCurrentActivity() != null) {
                DisplayMetrics metrics = OndagoApplication.sharedInstance().getCurrentActivity().getResources().getDisplayMetrics();
                float screenHeight = metrics.heightPixels / metrics.density;
                return screenHeight < 500;
            }
        }
        return false;
    }

    public RoutingController getRoutingController() {
        return this.controller;
    }
}
