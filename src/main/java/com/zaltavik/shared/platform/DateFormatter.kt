/*
 * Declares a class with no constructor parameters and no members.
 */
package com.zaltavik.shared.platform

class DateFormatter(){

}
