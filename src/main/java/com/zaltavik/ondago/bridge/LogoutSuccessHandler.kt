/*
 * Resolves the logout Promise callback with the shared Boolean unchanged, null included.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.promise.Promise

class LogoutSuccessHandler(
    private val callback: Promise.PromiseCallback<Boolean>
) : (Boolean?) -> Unit {
    override fun invoke(b: Boolean?) {
        callback.resolve(b)
    }
}
