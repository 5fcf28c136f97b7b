package com.raldelio.ondagocommon.application.catalog;

/**
 * This interface defines the callbacks that must be called on the native side.
 */
public interface BannerSectionViewDelegate {

    /**
     * Forwarded to the carousel, if one has been built.
     */
    public abstract void handleAttachedToUI();

    public abstract void handleDetachedFromUI();

}
