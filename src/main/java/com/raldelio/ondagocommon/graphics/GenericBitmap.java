/*
 * Describes a platform-neutral image: it carries an id, bytes, size, origin offset and source URL,
 * and can load its content asynchronously.
 */
package com.raldelio.ondagocommon.graphics;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;

public interface GenericBitmap {

    String getId();
    void setId(String id);

    byte[] toByteArray();

    // Informational Getters

    boolean isEmpty();
    Size getSize();
    Point getOriginOffset();
    String getUrl();
    boolean isKeepLocalCopy();

    void cacheLocallyIfFromUrl();

    // Async Load

    void asyncLoad(LoadedCallback callback);

    /**
     * This receives the outcome of asyncLoad: success with no payload, or failure carrying an
     * OndagoError.
     */
    interface LoadedCallback {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }
}
