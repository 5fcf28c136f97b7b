/*
 * Wraps a RecyclerView as a vertical list control whose rows live in a VSLAdapter. The constructor
 * wires a linear layout manager, the adapter, a divider decoration and two listeners, and every
 * row method then forwards to the current adapter field, which removeAllRows swaps for a fresh
 * one. While the list scrolls, the nearest SlidingLayer ancestor may slide only when the list is
 * at its very top. Starting a drag hides the soft keyboard, and touches that land on a row whose
 * item view is an EditText are taken by an item touch listener.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VerticalScrollLayoutControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.BaseNativeControl;
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.List;

// ============================================================================
public class VerticalScrollLayoutControlImpl extends BaseNativeControl implements VerticalScrollLayoutControl {


    // ------------------------------------------------------------------------
    private final RecyclerView recyclerView;
    /**
     * Replaced by removeAllRows; every row method reads this field, so they all act on whichever
     * adapter is current.
     */
    private VSLAdapter adapter;
    /**
     * Only stored and returned by setId and getId; nothing else in this class reads it.
     */
    private String id;


    // ------------------------------------------------------------------------
    public VerticalScrollLayoutControlImpl(RecyclerView recyclerView) {


        super(recyclerView);
        this.recyclerView = recyclerView;

        // set up the RecyclerView
        recyclerView.setLayoutManager(
                new LinearLayoutManager(recyclerView.getContext()));
        // The assignment inside the call makes the field and the adapter attached to the view the
        // same object.
        recyclerView.setAdapter(this.adapter = new VSLAdapter());
        recyclerView.addItemDecoration(
                new VSLDividerItemDecoration(this.getControlView().getContext(),
                        DividerItemDecoration.VERTICAL));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The search starts at the list's parent and walks up until it finds a
                // SlidingLayer or reaches the root; with none found, scrolling has no effect on
                // sliding.
                SlidingLayer parent = getContainingSlidingLayer(recyclerView.getParent());

                if (parent != null) {
                    // Offset 0 means the top edge is showing: after scrolling down 120 px the
                    // offset is 120 and sliding is turned off, and scrolling back to 0 turns it on
                    // again, so sliding is allowed only while the list sits at its top.
                    if (recyclerView.computeVerticalScrollOffset() == 0) {
                        parent.setSlidingEnabled(true);
                    } else {
                        parent.setSlidingEnabled(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Hide keyboard when dragging the list
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {

                    // The current activity may be any BaseActivity or null; only an OndagoActivity
                    // is asked to hide the keyboard, and any other case is skipped.
                    final BaseActivity currentActivity = OndagoApplication.sharedInstance()
                            .getCurrentActivity();

                    if (currentActivity instanceof OndagoActivity) {
                        ((OndagoActivity) currentActivity).hideKeyboard();
                    }

                }
            }
        });

        // Intercepts touch events that land on a row which is an EditText
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // findChildViewUnder returns the row's item view, so only rows whose root view is
                // itself an EditText match, not an EditText nested deeper inside a row.
                View focusView = rv.findChildViewUnder(e.getX(), e.getY());
                // Returning true makes RecyclerView send the rest of this gesture to onTouchEvent
                // below, which does nothing with it.
                if(focusView instanceof EditText)
                    return true;
                else
                    return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }
        });

    }



    // ------------------------------------------------------------------------
    @Override
    public String getId() {

        return this.id;
    }


    // ------------------------------------------------------------------------
    @Override
    public void setId(String id) {

        this.id = id;
    }


    // ------------------------------------------------------------------------
    @Override
    public void show(boolean animated) {

        // The animated flag is ignored in both show and hide; GONE also takes the list out of
        // layout, unlike INVISIBLE.
        this.recyclerView.setVisibility(View.VISIBLE);
    }


    // ------------------------------------------------------------------------
    @Override
    public void hide(boolean animated) {

        this.recyclerView.setVisibility(View.GONE);
    }


    // ------------------------------------------------------------------------
    @Override
    public void addRow(VSLRow row) {

        this.adapter.addRow(row);
    }


    // ------------------------------------------------------------------------
    @Override
    public void insertRowBefore(VSLRow row, VSLRow anchorRow) {

        this.adapter.insertRowBefore(row, anchorRow);
    }


    // ------------------------------------------------------------------------
    @Override
    public void insertRowAfter(VSLRow row, VSLRow anchorRow) {

        this.adapter.insertRowAfter(row, anchorRow);
    }


    // ------------------------------------------------------------------------
    @Override
    public void removeRow(VSLRow row) {

        this.adapter.removeRow(row);
    }


    // ------------------------------------------------------------------------
    @Override
    public void removeAllRows() {

        // The old adapter is emptied first, then the view gets a new empty adapter, and later row
        // calls go to the new one.
        this.adapter.removeAllRows();

        // Replace the adapter with a new, empty one.
        this.adapter = new VSLAdapter();
        this.recyclerView.setAdapter(this.adapter);
    }


    // ------------------------------------------------------------------------
    @Override
    public <T extends VSLRow> void setRows(List<T> rows) {

        // The raw List cast drops the element type so a list of any VSLRow subtype can be passed
        // on; it is an unchecked conversion.
        this.adapter.setRows((List) rows);
    }


    // ------------------------------------------------------------------------
    @Override
    public <T extends VSLRow> void addAllRows(List<T> rows) {

        // A null list adds nothing; otherwise rows go through addRow one at a time in list order.
        if (rows != null) {

            for (T row: rows) {

                this.addRow(row);
            }
        }
    }


    // ------------------------------------------------------------------------
    @Override
    public List<VSLRow> getRows() {

        return this.adapter.getRows();
    }


    // ------------------------------------------------------------------------
    @Override
    public void reset() {
    }


    // ------------------------------------------------------------------------
    private SlidingLayer getContainingSlidingLayer(ViewParent parent) {

        // Null means the walk passed the top of the view hierarchy without finding a SlidingLayer.
        if (parent == null) return null;

        if (parent instanceof SlidingLayer) {

            return (SlidingLayer)parent;
        }

        // Each call checks one ancestor, so the first match returned is the nearest enclosing
        // SlidingLayer.
        return getContainingSlidingLayer(parent.getParent());
    }

}
