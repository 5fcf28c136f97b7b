/*
 * Declares an empty class with no fields, methods or state.
 */
package com.zaltavik.shared.accesscode

class AccessCodeManager
