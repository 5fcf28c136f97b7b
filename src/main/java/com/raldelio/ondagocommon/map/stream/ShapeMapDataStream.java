/*
 * Abstract stream narrowing MapElementMapDataStream to Shape elements, passing layerId, mapOrder,
 * authenticationManager, updateEvery and asyncManager to the parent constructor unchanged.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.map.model.Shape;

public abstract class ShapeMapDataStream extends MapElementMapDataStream<Shape> {
    public ShapeMapDataStream(String layerId, int mapOrder, AuthenticationManager authenticationManager, Integer updateEvery, AsyncManager asyncManager) {
        super(layerId, mapOrder, authenticationManager, updateEvery, asyncManager);
    }
}
