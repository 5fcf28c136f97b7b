/*
 * Lets the user pick a rectangular area by dragging four corner handles over an inflated layout.
 * Each drag move puts the touched handle under the finger, and adjustUI then does four things: it
 * clamps that handle inside this view and keeps it from crossing its neighbours, copies its x to
 * the handle in the same column and its y to the handle in the same row, resizes the frame to span
 * the handle centres, and reports the corners to the listener. The handles, frame and listener are
 * state that only this touch path changes. Each constructor runs init, so they are set before any
 * touch.
 */
package com.zaltavik.ondago.engine.ui.control.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zaltavik.ondago.R

class RectangleAreaSelectorView : FrameLayout {

    /**
     * Called after every move of a handle, even when clamping leaves the positions unchanged.
     * Nothing is reported until the first drag move. The points are the handles' own x and y, in
     * their parent's coordinates.
     */
    interface OnSelectionChangedListener {
        fun onSelectionChanged(topLeft: Point, bottomRight: Point)
    }

    /**
     * Set true on ACTION_DOWN and false on ACTION_UP of any of the four handles.
     */
    private var dragHandleDown = false
    private lateinit var topLeftDragHandle: ImageView
    private lateinit var topRightDragHandle: ImageView
    private lateinit var bottomLeftDragHandle: ImageView
    private lateinit var bottomRightDragHandle: ImageView
    private lateinit var rectangleFrame: View

    var selectionChangedListener: OnSelectionChangedListener? = null

    constructor(context: Context) : super(context) {
        init()
    }
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        // Inflates the layout into this view. The handle and frame lookups below need the inflated
        // layout to exist first.
        inflate(context, R.layout.view_rectangle_area_selector, this)

        topLeftDragHandle = findViewById(R.id.top_left_drag_handle)
        topRightDragHandle = findViewById(R.id.top_right_drag_handle)
        bottomLeftDragHandle = findViewById(R.id.bottom_left_drag_handle)
        bottomRightDragHandle = findViewById(R.id.bottom_right_drag_handle)

        rectangleFrame = findViewById(R.id.rectangle_frame)

        // One listener is shared by all four handles. adjustUI tells them apart by the view it
        // receives.
        val dragHandleOnTouchListener = OnTouchListener { v, event ->

            when (event.action) {

                MotionEvent.ACTION_MOVE -> {
                    // rawX and rawY are screen coordinates, so the parent's screen position is
                    // subtracted to get parent coordinates. Subtracting half the handle's size
                    // puts the handle's centre under the finger.
                    val parentLocation = IntArray(2)
                    (v.parent as View).getLocationOnScreen(parentLocation)
                    // Example: with rawX 500, the parent's left edge at screen x 100 and a handle
                    // 40 wide, x becomes 500 - 100 - 20 = 380. v.width / 2 is integer division, so
                    // a 41-wide handle is offset by 20.
                    v.x = event.rawX - parentLocation[0] - v.width / 2
                    v.y = event.rawY - parentLocation[1] - v.height / 2

                    adjustUI(v)
                }

                MotionEvent.ACTION_DOWN -> {
                    dragHandleDown = true
                }

                MotionEvent.ACTION_UP -> {
                    dragHandleDown = false
                }
            }
            // Always consuming the event, ACTION_DOWN included, keeps later MOVE and UP events of
            // the same gesture coming to this handle.
            true
        }

        topLeftDragHandle.setOnTouchListener(dragHandleOnTouchListener)
        topRightDragHandle.setOnTouchListener(dragHandleOnTouchListener)
        bottomLeftDragHandle.setOnTouchListener(dragHandleOnTouchListener)
        bottomRightDragHandle.setOnTouchListener(dragHandleOnTouchListener)
    }

    /**
     * Only the moved handle is clamped; neighbours that take on its x or y are not checked again.
     * Each when applies just its first matching branch. So if a handle is both past the edge and
     * crossing its neighbour, only the edge clamp is applied.
     */
    private fun adjustUI(movedDraggedHandle: View) {

        // A view that is not one of the four handles matches no branch. The frame is still
        // refitted and the listener still called.
        when (movedDraggedHandle) {
            // The left and top limit is half the handle's size, so a 40-pixel handle cannot go
            // above or left of 20. It must also stay at least its own width left of the top-right
            // handle and its own height above the bottom-left handle.
            topLeftDragHandle -> {

                // X correct
                when {
                    // Maximum left
                    topLeftDragHandle.x < topLeftDragHandle.width / 2.0f -> topLeftDragHandle.x = topLeftDragHandle.width / 2.0f

                    // To the right of the top right handle
                    topLeftDragHandle.x + topLeftDragHandle.width >  topRightDragHandle.x -> topLeftDragHandle.x = topRightDragHandle.x - topLeftDragHandle.width
                }

                // Y correct
                when {
                    // Maximum top
                    topLeftDragHandle.y < topLeftDragHandle.height / 2.0f -> topLeftDragHandle.y = topLeftDragHandle.height / 2.0f

                    // Below the bottom left handle
                    topLeftDragHandle.y + topLeftDragHandle.height >  bottomLeftDragHandle.y -> topLeftDragHandle.y = bottomLeftDragHandle.y - topLeftDragHandle.height
                }

                // Propagate to top right
                topRightDragHandle.y = topLeftDragHandle.y

                // Propagate to bottom left
                bottomLeftDragHandle.x = topLeftDragHandle.x

            }

            topRightDragHandle -> {

                // X correct
                when {
                    // Maximum right
                    topRightDragHandle.x + topRightDragHandle.width + topRightDragHandle.width / 2 >  width -> {
                        // The right limit leaves one and a half handle widths inside this view's
                        // own width. With a width of 1000 and a 40-wide handle, x can be at most
                        // 1000 - 40 - 20 = 940. The half width here uses integer division.
                        topRightDragHandle.x = (width - topRightDragHandle.width - topRightDragHandle.width / 2).toFloat()
                    }

                    // To the left of the top left handle
                    topRightDragHandle.x < topLeftDragHandle.x + topLeftDragHandle.width -> topRightDragHandle.x = topLeftDragHandle.x + topLeftDragHandle.width
                }

                // Y correct
                when {
                    // Maximum top
                    topRightDragHandle.y < topRightDragHandle.height / 2.0f -> topRightDragHandle.y = topRightDragHandle.height / 2.0f

                    // Below the bottom right handle
                    topRightDragHandle.y + topRightDragHandle.height >  bottomRightDragHandle.y -> {
                        topRightDragHandle.y = bottomRightDragHandle.y - topRightDragHandle.height
                    }
                }

                // Propagate to top left
                topLeftDragHandle.y = topRightDragHandle.y

                // Propagate to bottom right
                bottomRightDragHandle.x = topRightDragHandle.x
            }

            // The bottom-left handle mirrors the top-left one on x. On y it is kept inside the
            // bottom limit and at least one handle height below the top-left handle.
            bottomLeftDragHandle -> {
                // X correct
                when {
                    // Maximum left
                    bottomLeftDragHandle.x < bottomLeftDragHandle.width / 2.0f -> {
                        bottomLeftDragHandle.x = bottomLeftDragHandle.width / 2.0f
                    }

                    // To the right of the bottom right handle
                    bottomLeftDragHandle.x + bottomLeftDragHandle.width > bottomRightDragHandle.x -> {
                        bottomLeftDragHandle.x = bottomRightDragHandle.x - bottomLeftDragHandle.width
                    }
                }

                // Y correct
                when {
                    // Maximum bottom
                    bottomLeftDragHandle.y + bottomLeftDragHandle.height +
                            bottomLeftDragHandle.height / 2 >  height -> {
                        // With a height of 800 and a 40-high handle, y can be at most 800 - 40 -
                        // 20 = 740. The half height is a float here, unlike the integer half width
                        // used on the x axis.
                        bottomLeftDragHandle.y = (height - bottomLeftDragHandle.height -
                                bottomLeftDragHandle.height / 2.0f).toFloat()
                    }

                    // Above the top left handle
                    bottomLeftDragHandle.y < topLeftDragHandle.y + topLeftDragHandle.height -> {
                        bottomLeftDragHandle.y = topLeftDragHandle.y + topLeftDragHandle.height
                    }
                }

                // Propagate to top left
                topLeftDragHandle.x = bottomLeftDragHandle.x

                // Propagate to bottom right
                bottomRightDragHandle.y = bottomLeftDragHandle.y

            }

            // The bottom-right handle is limited on the right like the top-right one and at the
            // bottom like the bottom-left one. It must stay one handle width right of the
            // bottom-left handle and one height below the top-right handle.
            bottomRightDragHandle -> {
                // X correct
                when {

                    // Maximum right
                    bottomRightDragHandle.x + bottomRightDragHandle.width +
                            bottomRightDragHandle.width / 2 >  width -> {
                        bottomRightDragHandle.x = (width - bottomRightDragHandle.width -
                                bottomRightDragHandle.width / 2).toFloat()
                    }


                    // To the left of the bottom left handle
                    bottomRightDragHandle.x < bottomLeftDragHandle.x + bottomLeftDragHandle.width -> {
                        bottomRightDragHandle.x = bottomLeftDragHandle.x + bottomLeftDragHandle.width
                    }
                }

                // Y correct
                when {
                    // Maximum bottom
                    bottomRightDragHandle.y + bottomRightDragHandle.height +
                            bottomRightDragHandle.height / 2 >  height -> {
                        bottomRightDragHandle.y = (height - bottomRightDragHandle.height -
                                bottomRightDragHandle.height / 2.0f).toFloat()
                    }

                    // Above the top right handle
                    bottomRightDragHandle.y < topRightDragHandle.y + topRightDragHandle.height -> {
                        bottomRightDragHandle.y = topRightDragHandle.y + topRightDragHandle.height
                    }
                }

                // Propagate to top right
                topRightDragHandle.x = bottomRightDragHandle.x

                // Propagate to bottom left
                bottomLeftDragHandle.y = bottomRightDragHandle.y
            }
        }

        // The frame starts at the centre of the top-left handle. With the handle at (100, 50) and
        // 40 pixels square, the frame starts at (120, 70).
        rectangleFrame.x = topLeftDragHandle.x + topLeftDragHandle.width / 2
        rectangleFrame.y = topLeftDragHandle.y + topLeftDragHandle.height / 2

        // The cast needs the frame's parent in the inflated layout to be a RelativeLayout.
        val frameParams = rectangleFrame.layoutParams as RelativeLayout.LayoutParams

        // The size is the distance between the handles' x and y values. With topLeft.x 100 and
        // topRight.x 300 this gives a width of 200. That equals the distance between their centres
        // when the handles are the same size.
        frameParams.width = (topRightDragHandle.x - topLeftDragHandle.x).toInt()
        frameParams.height = (bottomLeftDragHandle.y - topLeftDragHandle.y).toInt()

        // Margins are zeroed so that layout margins add no offset to the position set through x
        // and y above.
        frameParams.topMargin = 0
        frameParams.leftMargin = 0
        frameParams.rightMargin = 0
        frameParams.bottomMargin = 0

        rectangleFrame.layoutParams = frameParams

        // The points are the handles' top-left corners, truncated to Int, not the frame's corners.
        // In the example above the listener gets (100, 50) while the frame starts at (120, 70).
        selectionChangedListener?.run {
            onSelectionChanged(
                Point(topLeftDragHandle.x.toInt(), topLeftDragHandle.y.toInt()),
                Point(bottomRightDragHandle.x.toInt(), bottomRightDragHandle.y.toInt())
            )
        }
    }

}
