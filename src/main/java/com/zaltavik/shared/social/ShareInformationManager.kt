/*
 * Empty class with no members; Engine only uses it as a property type.
 */
package com.zaltavik.shared.social

class ShareInformationManager {

}
