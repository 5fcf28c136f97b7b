/*
 * Pairs a local id with its DigitalPrint and compares only through uid.
 */
package com.zaltavik.models.basics

import com.zaltavik.models.utils.join

data class Identity(val id: String, val digitalPrint: DigitalPrint) {

    /**
     * Computed once; equals and hashCode use only this string, so identities with equal joined
     * strings match.
     */
    val uid: String = join("_", id, digitalPrint.toString())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Identity

        if (uid != other.uid) return false

        return true
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
