/*
 * Anything with a bounding rectangle, which BoundableTiler uses for tile indexing.
 */
package com.raldelio.ondagocommon.ui.boundable;

import com.raldelio.ondagocommon.model.Rect;

public interface Boundable {
    public Rect getBounds();
}
