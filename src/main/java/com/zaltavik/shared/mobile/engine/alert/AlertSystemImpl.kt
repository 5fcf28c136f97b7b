package com.zaltavik.shared.mobile.engine.alert

import com.github.johnpersano.supertoasts.library.SuperActivityToast
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.ui.alert.AlertManager
import com.zaltavik.shared.ui.alert.AlertSystem
import com.zaltavik.shared.ui.control.AlertWithButtonsControl
import com.zaltavik.shared.ui.control.AlertWithInputControl
import com.zaltavik.shared.ui.control.AlertWithOkButtonControl
import com.zaltavik.shared.ui.control.AlertWithSingleSelectorControl
import com.zaltavik.shared.ui.control.AlertWithYesNoButtonControl

/**
 * Android alert system built on SuperActivityToast, shown over the application's current activity.
 */
internal class AlertSystemImpl : AlertSystem {

	/**
	 * Class that implements [AlertManager.Alert] interface for Android.
	 *
	 * @param toast The [SuperActivityToast] embedded in this alert object.
	 */
	class AlertImpl(val toast: SuperActivityToast) : AlertManager.Alert

	/**
	 * Display an alert with specified text, duration and style.
	 *
	 * @param message  The text shown in the alert.
	 * @param duration The timespan during which the alert will be displayed (short, medium, long or infinite)
	 * @param style    The style of the alert (toast, quick alert, etc).
	 * @return A [com.zaltavik.shared.ui.alert.AlertManager.Alert] instance which can be used to dismiss the alert, or null if the alert could not be made.
	 */
	override fun showToastAlert(message: String, duration: AlertManager.Duration, style: AlertManager.Style): AlertManager.Alert? {

		// A toast needs a current activity; between onPause and onResume there is none, and null
		// is returned.
		val currentActivity = ApplicationEx.sharedInstance()?.currentActivity
		if (currentActivity != null) {

			// Create the toaster according to the specified style (type 3 is the progress toast)
			val toast: SuperActivityToast = when (style) {
				AlertManager.Style.PROGRESS -> SuperActivityToast(currentActivity, 3)
				else -> SuperActivityToast(currentActivity)
			}
			toast.setText(message)

			// Set the display duration of the toaster
			when (duration) {

				// If INFINITE, show the toast indeterminately instead of for a fixed time
				AlertManager.Duration.INFINITE -> toast.setIndeterminate(true)

				// Durations are in milliseconds: SHORT 2000, MEDIUM 2750, LONG 3500, and any other
				// value falls back to 2750.
				AlertManager.Duration.SHORT -> toast.setDuration(2000)
				AlertManager.Duration.MEDIUM -> toast.setDuration(2750)
				AlertManager.Duration.LONG -> toast.setDuration(3500)

				else -> toast.setDuration(2750)
			}

			// The progress spinner has no progress value set, so it is made indeterminate.
			if (style == AlertManager.Style.PROGRESS) {
				toast.setProgressIndeterminate(true)
			}

			// Show the toaster and return it for later interactions (dismissing for instance)
			executeOnMainThread {
				toast.show()
			}
			// The returned alert wraps this same toast, which dismissAlert uses to hide it.
			return AlertImpl(toast)
		}
		return null
	}

	/**
	 * Manually dismiss an alert that was previously shown.
	 *
	 * @param alert The alert to be dismissed.
	 */
	override fun dismissAlert(alert: AlertManager.Alert) {
		// Alerts of any other type are ignored without error.
		if (alert is AlertImpl) {
			executeOnMainThread {
				alert.toast.dismiss()
			}
		}
	}

	/**
	 * Create a new alert with a single button, and returns a control which
	 * wraps the alert and its the single button.  This function must be implemented
	 * by the toolkit.
	 *
	 * @return An instance of an [AlertWithOkButtonControl].
	 */
	override fun createAlertWithOkButton(): AlertWithOkButtonControl {
		// Each call returns a new, separate control.
		return AlertWithOkButtonControlImpl()
	}

	/**
	 * Create a new alert with two buttons, and returns a control which
	 * wraps the alert and the two buttons.
	 *
	 * @return An instance of an [AlertWithYesNoButtonControl].
	 */
	override fun createAlertWithYesNoButtons(): AlertWithYesNoButtonControl {
		return AlertWithYesNoButtonControlImpl()
	}

	/**
	 * Create a new alert with buttons, and returns a control which wraps
	 * the alert and its buttons.
	 *
	 * @return An instance of an [AlertWithButtonsControl].
	 */
	override fun createAlertWithButtons(): AlertWithButtonsControl {
		return AlertWithButtonsControlImpl()
	}

	/**
	 * Create an alert with a single select control, and return a control which
	 * wraps the alert and its buttons.
	 *
	 * @param VALUE_TYPE The type of the values in the selector.
	 * @return An instance of an [AlertWithSingleSelectorControl].
	 */
	override fun <VALUE_TYPE> createAlertWithSingleSelectorControl(): AlertWithSingleSelectorControl<VALUE_TYPE> {
		return AlertWithSingleSelectorControlImpl<VALUE_TYPE>()
	}

	/**
	 * Create an alert asking for user input via an EditText (or equivalent), and
	 * return an instance of this alert wrapped in an [AlertWithInputControl].
	 *
	 * @return An instance of an [AlertWithInputControl].
	 */
	override fun createAlertWithInputControl(): AlertWithInputControl {
		return AlertWithInputControlImpl()
	}
}
