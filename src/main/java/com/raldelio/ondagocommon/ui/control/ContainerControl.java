/*
 * Control holding child native controls that can be listed and appended.
 */
package com.raldelio.ondagocommon.ui.control;

import java.util.List;

public interface ContainerControl {
	List<NativeControl> getChildren();
    void addChild(NativeControl control);
}
