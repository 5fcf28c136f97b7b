/*
 * Display side for MapMessageOrganizer: rows are addressed by position, matching the organizer's
 * list index, plus show and hide taking an animated flag.
 */
package com.raldelio.ondagocommon.map.message;

import com.raldelio.ondagocommon.map.model.MapMessage;

public interface MapMessageView {

    public abstract void show(boolean animated);

    public abstract void hide(boolean animated);

    public abstract void addMessage(MapMessage message);

    public abstract void insertMessage(MapMessage message, int position);

    public abstract void updateMessage(MapMessage message, int position);

    public abstract void removeMessage(int position);

}
