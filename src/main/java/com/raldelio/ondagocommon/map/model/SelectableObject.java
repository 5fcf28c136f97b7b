package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.ObservableObject;

/**
 * A non spatial object that can be selected. 
 * Implementations can call {@link #setSelected(boolean)} to define if the object is selected and listen
 * to events via the {@link ObservableObject} interface if they need to perform an action when the
 * object has been selected, unselected or deleted. 
 * 
 */
public interface SelectableObject extends ObservableObject<ObjectData<?, ?>>
{
	//METHODS
	/**
	 * Returns true if a {@link SelectableObject} is currently selected.
	 * @return true if a {@link SelectableObject} is currently selected, false otherwise.
	 */
	public boolean isSelected();
	
	/**
	 * Set selected state.
	 * @param selected true if selected, false otherwise.
	 */
	public void setSelected(final boolean selected);
}
