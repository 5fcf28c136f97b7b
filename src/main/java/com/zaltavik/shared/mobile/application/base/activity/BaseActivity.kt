/*
 * Keeps UIEngine's current activity pointed at the resumed BaseActivity and adds a startActivity
 * overload that maps a random request code to a NavigationCallback, which later receives the
 * NAVIGATE_BACK_RESULT extra.
 */
package com.zaltavik.shared.mobile.application.base.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zaltavik.shared.mobile.application.base.engine.UIEngine
import java.util.HashMap
import java.util.Random

open class BaseActivity : AppCompatActivity() {
    /**
     * Created on the first launch with a callback; each entry is removed once its result is
     * delivered.
     */
    private var navigationCallbacksByRequestCodes: MutableMap<Int, NavigationCallback>? = null

    // lifecycle

    companion object {
        const val NAVIGATE_BACK_RESULT = "navigateBackResult"
    }

    override fun onResume() {
        super.onResume()
        UIEngine.setCurrentActivity(this)
    }

    override fun onPause() {
        //Unregister from container
        clearActivityReferences()
        super.onPause()
    }

    override fun onDestroy() {
        clearActivityReferences()
        super.onDestroy()
    }

    private fun clearActivityReferences() {
        // onDestroy can run after another activity has resumed and registered, so only clear when
        // this instance is still current.
        if (this == UIEngine.getCurrentActivity()) {
            UIEngine.setCurrentActivity(null)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not checked, so a cancelled launch still calls the callback, with null
        // when no data Intent comes back.
        if (navigationCallbacksByRequestCodes != null) {
            if (navigationCallbacksByRequestCodes!!.containsKey(requestCode)) {
                val callback = navigationCallbacksByRequestCodes!!.remove(requestCode)
                if (callback != null) {
                    if (data != null) {
                        callback.handleNavigateBack(data.getSerializableExtra(NAVIGATE_BACK_RESULT))
                    } else {
                        callback.handleNavigateBack(null)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    open fun startActivity(intent: Intent, options: Bundle?, callback: NavigationCallback?) {
        if (callback == null) {
            startActivity(intent)
        } else {
            if (navigationCallbacksByRequestCodes == null) {
                navigationCallbacksByRequestCodes = HashMap()
            }

            // Codes range 0 to 1023; repeating a still-pending code replaces that entry and the
            // earlier callback is never called.
            var requestCode = Random().nextInt(1024)
            navigationCallbacksByRequestCodes!![requestCode] = callback
            intent.putExtra("requestCode", requestCode)
            startActivityForResult(intent, requestCode, options)
        }
    }
}
