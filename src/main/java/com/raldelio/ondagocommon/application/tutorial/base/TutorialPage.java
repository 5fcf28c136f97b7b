package com.raldelio.ondagocommon.application.tutorial.base;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.resource.ImageResource;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;

/**
 * Represents a page of a tutorial.
 */
@Deprecated
public class TutorialPage implements Serializable {

    /**
     * Fixed at 1 to keep serialized pages readable; it must change if the serialized fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every field is part of the serialized form, so any resource or color set here must itself be
     * Serializable, or serializing a tutorial throws NotSerializableException.
     */
    private ImageResource mainImage;
    private ImageResource stepImage;
    private TextResource title;
    private TextResource description;
    /**
     * A single text label for the main action button; the left and right action buttons carry
     * images only.
     */
    private TextResource actionButtonLabel;
    private ImageResource leftActionButtonImage;
    private ImageResource rightActionButtonImage;
    /**
     * Per-page colors, separate from the tutorial-wide colors on BaseTutorial. Every field on a
     * page is null until set.
     */
    private Color backgroundColor;
    private Color tintColor;

    /**
     * Default constructor.
     */
    public TutorialPage() {
    }

    /**
     * Gets the main image.
     * @return Main image
     */
    public ImageResource getMainImage() {
        return mainImage;
    }

    /**
     * Sets the main image.
     * @param mainImage Value to set
     */
    public void setMainImage(ImageResource mainImage) {
        this.mainImage = mainImage;
    }

    /**
     * Gets the image to identify the step.
     * @return Image which identifies the step
     */
    public ImageResource getStepImage() {
        return stepImage;
    }

    /**
     * Sets the image to identify the step.
     * @param stepImage Value to set
     */
    public void setStepImage(ImageResource stepImage) {
        this.stepImage = stepImage;
    }

    /**
     * Gets the title.
     * @return Title
     */
    public TextResource getTitle() {
        return title;
    }

    /**
     * Sets the title.
     * @param title Value to set
     */
    public void setTitle(TextResource title) {
        this.title = title;
    }

    /**
     * Gets the description.
     * @return Description
     */
    public TextResource getDescription() {
        return description;
    }

    /**
     * Sets the description.
     * @param description Value to set
     */
    public void setDescription(TextResource description) {
        this.description = description;
    }

    /**
     * Gets the label of the action button.
     * @return Label of the action button
     */
    public TextResource getActionButtonLabel() {
        return actionButtonLabel;
    }

    /**
     * Sets the label of the action button.
     * @param actionButtonLabel Value to set
     */
    public void setActionButtonLabel(TextResource actionButtonLabel) {
        this.actionButtonLabel = actionButtonLabel;
    }

    /**
     * Gets the left action button image.
     * @return Left action button image
     */
    public ImageResource getLeftActionButtonImage() {
        return leftActionButtonImage;
    }

    /**
     * Sets the left action button image.
     * @param leftActionButtonImage Value to set
     */
    public void setLeftActionButtonImage(ImageResource leftActionButtonImage) {
        this.leftActionButtonImage = leftActionButtonImage;
    }

    /**
     * Gets the right action button image.
     * @return Right action button image
     */
    public ImageResource getRightActionButtonImage() {
        return rightActionButtonImage;
    }

    /**
     * Sets the right action button image.
     * @param rightActionButtonImage Value to set
     */
    public void setRightActionButtonImage(ImageResource rightActionButtonImage) {
        this.rightActionButtonImage = rightActionButtonImage;
    }

    /**
     * Gets the background color.
     * @return Background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color.
     * @param backgroundColor Value to set
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets the tint color.
     * @return Tint color
     */
    public Color getTintColor() {
        return tintColor;
    }

    /**
     * Sets the tint color.
     * @param tintColor Value to set
     */
    public void setTintColor(Color tintColor) {
        this.tintColor = tintColor;
    }

}
