/*
 * Declares an interface with no members for implementations to satisfy.
 */
package com.zaltavik.shared.platform

interface NumberFactory {
  
 }
