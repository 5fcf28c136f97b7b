/*
 * Wraps a version string and tells whether it orders before another, comparing the dot-separated
 * parts as integers from left to right.
 */
package com.zaltavik.models

/**
 * Compares versions made of dot-separated integer parts, such as
 * [major].[minor].[patch]. Missing parts count as 0.
 */
class Version(value: String?) {

    // Java converters pass null for a missing version key: it counts as "0".
    private val value: String = value ?: "0"

    constructor(value: Float) : this(value.toString())
    constructor(value: Int) : this(value.toString())

    override fun toString(): String {
        return this.value;
    }

    fun isBefore(version: Version?): Boolean {
        if (version == null) return false;

        return isBefore(version.toString());
    }

    fun isBefore(version: String): Boolean {
        var versionArray = this.value.split(".")
            .toTypedArray()
        if (versionArray.isEmpty()) {
            versionArray = arrayOf(this.value)
        }
        var comparisionArray = version.split(".")
            .toTypedArray()
        if (comparisionArray.isEmpty()) {
            comparisionArray = arrayOf(version)
        }

        for (i in 0 until maxOf(versionArray.size, comparisionArray.size)) {
            val versionPart = if (i < versionArray.size) {
                // toInt throws NumberFormatException for any part that is not a plain integer,
                // including the empty part in "1..2".
                versionArray[i].toInt()
            } else {
                0
            }
            val comparisionPart = if (i < comparisionArray.size) {
                comparisionArray[i].toInt()
            } else {
                0
            }
            // Example: "1.2" against "1.10" gives 1 = 1, then 2 < 10, so true; equal versions such
            // as "1.0" and "1" fall through to false.
            if (versionPart < comparisionPart) {
                return true
            } else if (versionPart > comparisionPart) {
                return false
            }

        }

        return false
    }

}
