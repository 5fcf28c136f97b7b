/*
 * Platform contract that AlertManager drives. It consists of a toast call that may return null
 * when nothing is shown, a dismissal that takes that Alert back, and five factories whose controls
 * AlertManager gives an optional close listener and then shows.
 */
package com.zaltavik.shared.ui.alert

import com.zaltavik.shared.ui.control.AlertWithButtonsControl
import com.zaltavik.shared.ui.control.AlertWithInputControl
import com.zaltavik.shared.ui.control.AlertWithOkButtonControl
import com.zaltavik.shared.ui.control.AlertWithSingleSelectorControl
import com.zaltavik.shared.ui.control.AlertWithYesNoButtonControl

interface AlertSystem {

    fun showToastAlert(message: kotlin.String, duration: AlertManager.Duration, style: AlertManager.Style): AlertManager.Alert?

    fun dismissAlert(alert: AlertManager.Alert)

    fun createAlertWithOkButton() : AlertWithOkButtonControl

    fun createAlertWithYesNoButtons() : AlertWithYesNoButtonControl

    fun createAlertWithButtons() : AlertWithButtonsControl

    fun <VALUE_TYPE> createAlertWithSingleSelectorControl() : AlertWithSingleSelectorControl<VALUE_TYPE>

    fun createAlertWithInputControl() : AlertWithInputControl

}
