/*
 * Opaque handle for a widget created and displayed by NotificationSystem.
 */
package com.raldelio.ondagocommon.newnotification;

public interface NotificationWidget {
}
