/*
 * Declares a single operation, closeApp, for a platform implementation to close the app.
 */
package com.zaltavik.shared.platform

interface OSSystem {
  fun closeApp()
}
