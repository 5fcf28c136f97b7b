/*
 * Lets the engine's token resolver work on the app's TokenDataObject by wrapping it in an adapter
 * that implements the engine's TokenDataObject interface. resolveTextTokens wraps the incoming
 * object, or passes null when there is none, and returns the engine's result directly. The adapter
 * converts lazily: each getter call reads the wrapped object and, for names, summaries, labels and
 * infos, builds a fresh copy in the engine's MultiValue and Info types through the outer class's
 * private helpers.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.model.Info
import com.raldelio.ondagocommon.model.MultiValue
import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.TokenResolverBridge

class TokenResolverBridgeImpl : TokenResolverBridge {

    override fun resolveTextTokens(newTokenDataObject: TokenDataObject?, string: String?, urlEncode: Boolean): String? {
        return OndagoApplication.sharedInstance().getEngine().tokenResolver().resolveTextTokens(convertTokenDataObject(newTokenDataObject), string, urlEncode)
    }

    private fun convertTokenDataObject(newTokenDataObject: TokenDataObject?): com.raldelio.ondagocommon.token.TokenDataObject? {
        return if (newTokenDataObject != null) TokenDataObjectBridge(newTokenDataObject) else null
    }

    /**
     * Returns null for null input; otherwise it copies every key with its value, so keys en and fr
     * holding Hello and Bonjour give an engine MultiValue with those same two entries.
     */
    private fun convertToOldMultiValue(newMultiValue: com.zaltavik.models.MultiValue<String>?): MultiValue<String>? {
        var oldMultiValue :MultiValue<String>? = null
        if (newMultiValue != null) {
            oldMultiValue = MultiValue()
            for (key in newMultiValue.keySet()) {
                oldMultiValue.set(key, newMultiValue.get(key))
            }
        }
        return oldMultiValue
    }

    /**
     * Null in gives null out; name and value go through convertToOldMultiValue, while id, hidden
     * flag and type are copied directly.
     */
    private fun convertToOldInfo(newInfo: com.zaltavik.models.form.Info?): Info? {
        if (newInfo != null) {
            val oldInfo = Info()
            oldInfo.id = newInfo.id
            oldInfo.isHidden = newInfo.hidden
            oldInfo.name = convertToOldMultiValue(newInfo.name)
            oldInfo.type = newInfo.type
            oldInfo.value = convertToOldMultiValue(newInfo.value)
            return oldInfo
        }
        return null
    }

    /**
     * Declared inner so its getters can call the outer class's private conversion helpers; a new
     * copy is made on every getter call, so edits to a returned MultiValue or Info leave the
     * wrapped object's own ones untouched.
     */
    inner class TokenDataObjectBridge(private val newTokenDataObject: TokenDataObject) : com.raldelio.ondagocommon.token.TokenDataObject {

        override fun getId(): String? {
            return newTokenDataObject.id
        }

        override fun getType(): String? {
            return newTokenDataObject.type
        }

        override fun getName(): MultiValue<String>? {
            return convertToOldMultiValue(newTokenDataObject.name)
        }

        override fun getSummary(): MultiValue<String>? {
            return convertToOldMultiValue(newTokenDataObject.summary)
        }

        override fun getLabel(): MultiValue<String>? {
            return convertToOldMultiValue(newTokenDataObject.label)
        }

        override fun getInfoById(id: String?): Info? {
            return convertToOldInfo(newTokenDataObject.getInfoById(id))
        }

        /**
         * Token values are forwarded without conversion, so the engine sees exactly what the
         * wrapped object returns.
         */
        override fun getTokenStringValue(tokenName: String?): String? {
            return newTokenDataObject.getTokenStringValue(tokenName)
        }

        override fun getTokenValue(tokenName: String?): Any? {
            return newTokenDataObject.getTokenValue(tokenName)
        }
    }
}
