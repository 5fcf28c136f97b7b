/*
 * Tracks the foreground activity in the shared application instance, sets up the mobile engine,
 * and keeps a cached record of location permission states. Activity results and permission results
 * first go through built-in handling by request code. They are then handed once to any callback
 * registered under that same code. A location grant triggers a refresh of the location and the
 * geofences. A fine-location denial turns off starting the GPS service.
 */
package com.zaltavik.shared.mobile.engine.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.application.base.activity.NavigationCallback
import com.zaltavik.shared.mobile.engine.EngineMobile

import java.util.HashMap

@Suppress("DEPRECATION")
open class ActivityEx : BaseActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

	companion object {
		/**
		 * Request codes route results in onActivityResult and onRequestPermissionsResult, and they
		 * also key the callbacks in callbacksForRequestCode.
		 */
		const val ACCESS_CAMERA_REQUEST_CODE = 12121
		const val ACCESS_PHOTO_GALLERY_REQUEST_CODE = 12122
		const val ACCESS_CONTACT_LIST_REQUEST_CODE = 12123
		const val ACCESS_LOCATION_REQUEST_CODE = 34523
		const val SELECT_PHOTO_FROM_LIBRARY = 12312
		const val SELECT_VIDEO_FROM_LIBRARY = 12313
		const val ACCESS_READ_EXTERNAL_STORAGE_REQUEST_CODE = 11111
		const val ACCESS_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 32323
		const val ACCESS_MICROPHONE_REQUEST_CODE = 23232
		const val CHECK_LOCATION_SETTINGS = 21341
		const val GPS_STARTED_PROGRAMMATICALLY = 22112
		const val GOOGLE_SIGN_IN = 77777
	}

	private var engine: EngineMobile? = null

	private var currentRequestCode = -1
	/**
	 * Slots hold fine, coarse and background location states in that order. A value of -1 means
	 * not checked yet, and slot 2 keeps -1 below API level R.
	 */
	private val permissionsGranted = intArrayOf(-1, -1, -1)

	/**
	 * Starts true and is cleared only by a fine-location denial in onRequestPermissionsResult; no
	 * shown code sets it back.
	 */
	var isStartGPSServiceAllowed = true
		private set

	fun enterBackgroundMode() {
		onEnteringBackgroundMode()
	}

	fun leaveBackgroundMode() {
		onLeavingBackgroundMode()
	}

	protected fun onEnteringBackgroundMode() {
		Log.i("ActivityEx", "Entering background mode")
	}

	protected fun onLeavingBackgroundMode() {
		Log.i("ActivityEx", "Leaving background mode")
	}

	/**
	 * The activity registers itself as current before the engine is set up, so the read-back on
	 * the next lines finds this activity unless the shared instance is null.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		ApplicationEx.sharedInstance()?.currentActivity = this
		EngineMobile.setup(this)
		engine = EngineMobile

		val currentActivity = ApplicationEx.sharedInstance()?.currentActivity
		if (currentActivity != null) {
			// Any result other than granted is stored as denied.
			permissionsGranted[0] = when (currentActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
				PackageManager.PERMISSION_GRANTED -> PackageManager.PERMISSION_GRANTED
				else -> PackageManager.PERMISSION_DENIED
			}
			permissionsGranted[1] = when (currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				PackageManager.PERMISSION_GRANTED -> PackageManager.PERMISSION_GRANTED
				else -> PackageManager.PERMISSION_DENIED
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				permissionsGranted[2] = when (currentActivity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					PackageManager.PERMISSION_GRANTED -> PackageManager.PERMISSION_GRANTED
					else -> PackageManager.PERMISSION_DENIED
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()
		// Together with onPause, this makes the current activity point at whichever activity is in
		// the foreground, or null between one pause and the next resume.
		ApplicationEx.sharedInstance()?.currentActivity = this

		if(intent != null) {
			intent.dataString
		}

		engine?.navigationManager?.navigationSystem?.checkForPendingNavigateBack(null)
	}

	override fun onPause() {
		super.onPause()
		ApplicationEx.sharedInstance()?.currentActivity = null
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The home (up) button closes this activity instead of taking the default handling.
		if (item.itemId == android.R.id.home) {
			finish()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun startIntentSenderForResult(intent: IntentSender, requestCode: Int, fillInIntent: Intent?, flagsMask: Int, flagsValues: Int, extraFlags: Int) {
		currentRequestCode = requestCode
		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags)
	}

	/**
	 * Holds one callback per request code, so adding a second callback with the same code replaces
	 * the first.
	 */
	private val callbacksForRequestCode = HashMap<Int, ActivityResultCallback>()

	fun addActivityResultCallback(requestCode: Int, callback: ActivityResultCallback) {
		callbacksForRequestCode[requestCode] = callback
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when(requestCode){
			SELECT_PHOTO_FROM_LIBRARY -> {

			}
			CHECK_LOCATION_SETTINGS -> {
				if (resultCode == Activity.RESULT_OK) {
					EngineMobile.gpsManager.updateLastKnownLocation(null)
				}
			}
			GPS_STARTED_PROGRAMMATICALLY -> {

			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}

		// Removing before calling makes each callback fire at most once, after the built-in
		// handling above has run.
		val callback = callbacksForRequestCode.remove(requestCode)
		callback?.handleDone(resultCode)
	}


	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		ApplicationEx.sharedInstance()?.currentActivity = this
		var resultCode: Int

		// Denied is the default whenever a request code has no case or grantResults is empty.
		resultCode = PackageManager.PERMISSION_DENIED
		when(requestCode) {
			ACCESS_CAMERA_REQUEST_CODE -> {
				if (grantResults.isNotEmpty()) {
					resultCode = grantResults[0]
				}
			}
			ACCESS_PHOTO_GALLERY_REQUEST_CODE -> {
				if (grantResults.isNotEmpty()) {
					resultCode = grantResults[0]
				}
			}
			ACCESS_LOCATION_REQUEST_CODE -> {

				// Set only when some slot moves from a state other than granted to granted.
				var hasChangedPermission = false

				// Results are matched by position to permissionsGranted, so the request must list
				// fine, coarse, then background location; background asked for on its own has slot 2.
				for (index in grantResults.indices) {

					val result = grantResults[index]
					// For example, a request listing only background location maps index 0 to slot
					// 2. A request of fine then coarse with results granted and denied sets slot 0
					// to granted and slot 1 to denied.
					val slot = if (permissions[index] == Manifest.permission.ACCESS_BACKGROUND_LOCATION) 2 else index
					if (result != permissionsGranted[slot] && result == PackageManager.PERMISSION_GRANTED) {
						hasChangedPermission = true
					}
					permissionsGranted[slot] = result
				}

				if (hasChangedPermission) {
					// Runs once per result, however many slots changed.
					EngineMobile.gpsManager.updateLastKnownLocation(null)
					EngineMobile.gpsManager.updateRegisteredGeofences()
					onUserGrantedAccessToGPS()
				}

				// A denied fine location (the first permission) disables starting the GPS service.
				if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && permissions[0] != Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
					isStartGPSServiceAllowed = false
				}
			}
		}


		// Call the handleDone for the request code (if it exists)
		if (callbacksForRequestCode.containsKey(requestCode)) {
			val callback = callbacksForRequestCode.remove(requestCode)
			// Gets the first grant result, or denied when the system returned no results.
			callback!!.handleDone(if (grantResults.isNotEmpty()) grantResults[0] else resultCode)
		}
	}

	fun onUserGrantedAccessToGPS() {
	}

	override fun startActivity(intent: Intent, options: Bundle?, callback: NavigationCallback?) {
		// Super always receives a non-null wrapper that forwards handleNavigateBack to the given
		// callback when there is one.
		super.startActivity(intent, options, object : NavigationCallback {
			override fun handleNavigateBack(data: Any?) {
				callback?.handleNavigateBack(data)
			}
		})
	}

	/**
	 * Declared as a fun interface so that callers can pass a lambda.
	 */
	fun interface ActivityResultCallback {
		fun handleDone(resultCode: Int)
	}

	/**
	 * Convenience function to hide the soft keyboard currently displayed on the window.
	 */

	fun hideKeyboard() {
		val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val currentFocusedView = currentFocus
		// A new View stands in when nothing has focus, so the call always has a view to take a
		// window token from.
		inputManager.hideSoftInputFromWindow((currentFocusedView
        		?: View(this)).windowToken, 0)
	}

	override fun onBackPressed() {
		// At the root of the task, back sends the task to the background instead of finishing the
		// activity.
		if (isTaskRoot) {
			moveTaskToBack(true)
		}
		else {
			super.onBackPressed()
		}
	}
}
