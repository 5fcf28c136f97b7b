package com.zaltavik.models.token

import com.zaltavik.models.MultiValue
import com.zaltavik.models.form.Info

/**
 * Parameter of [TokenResolver][com.zaltavik.models.token.TokenResolver].
 *
 * Abstract data holder from where to get values for tokens.
 */
interface TokenDataObject {
    /**
     * This getter returns null if the underlying data object doesn't have any inner values
     */
    val id: String?
    val type: String?
    val name: MultiValue<String>?
    val summary: MultiValue<String>?
    val label: MultiValue<String>?

    fun getTokenValue(tokenName: String?): Any?
    fun getTokenStringValue(tokenName: String?): String?
    fun getInfoById(id: String?): Info?
}
