/*
 * Declares an empty class with no members, state or behavior.
 */
package com.zaltavik.shared.notification

class NotificationManager
