/*
 * Fires every waiting done callback, but first clears the control's layer stash when exactly two
 * callbacks are waiting.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.ui.control.newmap.NewMapControl

private fun resumeWaitingProcesses(callbacks: List<NewMapControl.DoneCallback>, impl: MapboxMapControlImpl) {
    if (callbacks.size == 2) {
        impl.layersStash.clear()
    }
    callbacks.forEach {
        it.handleDone()
    }
}
