package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.tundra.utils.ObjectUtils;

/**
 * Creates UI data model for button in vertical scrolling layout
 *
 */

public class VSLButtonRow extends VSLRow {
    /** On click listener */
    public interface OnClickListener {
        void handleClick();
    }
    /** On label change listener */
    public interface OnLabelChangeListener {
        void onLabelChanged();
    }
    /** On image change listener */
    public interface OnImageChangeListener {
        void onImageChanged();
    }
    /** Enum representing image placement in button */
    public enum ImagePlacement {
        /**
         * Side of the button the image sits on; rows start with LEFT.
         */
        LEFT, TOP, RIGHT, BOTTOM
    }
    /** Label to display */
    private String label;
    /** Label color */
    private Color labelColor = null;
    /** Image to display */
    private GenericBitmap image = null;
    /** Placement of image within button */
    private ImagePlacement imagePlace = ImagePlacement.LEFT;
    /** On click listener */
    private OnClickListener clickListener;
    /** On label change listener */
    private OnLabelChangeListener labelChangedlistener;
    /** On image change listener */
    private OnImageChangeListener imageChangeListener;

    /**
     * Creates button row
     * @param label Button label
     */
    public VSLButtonRow(String label) {
        this.label = label;
    }

    /**
     * Creates button row
     * @param label Button label
     * @param image Button image
     */
    public VSLButtonRow(String label, GenericBitmap image) {
        this.label = label;
        this.image = image;
    }

    /**
     * Gets button label
     * @return Button label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets button label
     * @param label New label
     */
    public void setLabel(String label) {
        // Notifies only on a real change, so setting the same label again does not trigger a
        // redraw.
        if(!ObjectUtils.areValuesEqual(this.label, label)) {
            this.label = label;
            if(this.labelChangedlistener != null) {
                this.labelChangedlistener.onLabelChanged();
            }
        }
    }

    /**
     * Gets label color
     * @return Label color
     */
    public Color getLabelColor() {
        return labelColor;
    }

    /**
     * Sets label color
     * @param labelColor New label color
     */
    public void setLabelColor(Color labelColor) {
        // No listener exists for colour, so a change made after the view is built is not pushed to
        // it.
        this.labelColor = labelColor;
    }

    /**
     * Gets image
     * @return Image
     */
    public GenericBitmap getImage() {
        return image;
    }

    /**
     * Sets image
     * @param image New image
     */
    public void setImage(GenericBitmap image) {
        // Same rule as the label: the listener fires only when the new image differs from the
        // current one.
        if(!ObjectUtils.areValuesEqual(this.image, image)) {
            this.image = image;
            if(imageChangeListener != null) {
                this.imageChangeListener.onImageChanged();
            }
        }
    }

    /**
     * Gets image placement
     * @return Image placement
     */
    public ImagePlacement getImagePlace() {
        return imagePlace;
    }

    /**
     * Sets image placement
     * @param imagePlace New image placement
     */
    public void setImagePlace(ImagePlacement imagePlace) {
        // Placement changes fire no listener, unlike label and image.
        this.imagePlace = imagePlace;
    }

    /**
     * Gets click listener
     * @return Click listener
     */
    public OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Sets click listener
     * @param clickListener New click listener
     */
    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Gets on label change listener
     * @return On label change listener
     */
    public OnLabelChangeListener getOnLabelChangedListener() {
        return labelChangedlistener;
    }

    /**
     * Sets on label change listener
     * @param labelChangedlistener New on label change listener
     */
    public void setOnLabelChangedListener(OnLabelChangeListener labelChangedlistener) {
        // Registering does not fire the listener; it hears only later label changes.
        this.labelChangedlistener = labelChangedlistener;
    }

    /**
     * Gets on image change listener
     * @return On image change listener
     */
    public OnImageChangeListener getOnImageChangedListener() {
        return imageChangeListener;
    }

    /**
     * Sets on image change listener
     * @param imageChangeListener New on image change listener
     */
    public void setOnImageChangedListener(OnImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

}
