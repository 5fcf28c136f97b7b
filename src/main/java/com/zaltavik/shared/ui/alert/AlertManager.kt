/*
 * Turns alert requests into calls on an injected AlertSystem. Each show method comes in three
 * overloads. The TextResource and MultiValue<String> versions resolve their text through the
 * shared Engine's resourceManager and then call the kotlin.String version, which does the platform
 * work. Toasts are tracked in shownAlerts from the moment they are shown until dismissAlert
 * removes them. Dialog controls are created, given an optional close listener and shown, but never
 * tracked. Engine.instance() must already be registered before any resource-based overload runs.
 */
package com.zaltavik.shared.ui.alert

import com.zaltavik.models.MultiValue
import com.zaltavik.models.resource.TextResource
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.ui.control.AlertWithButtonsControl
import com.zaltavik.shared.ui.control.AlertWithInputControl
import com.zaltavik.shared.ui.control.AlertWithOkButtonControl
import com.zaltavik.shared.ui.control.AlertWithSingleSelectorControl
import com.zaltavik.shared.ui.control.AlertWithYesNoButtonControl

/**
 * alertSystem is the platform side. This class never builds UI itself; it only passes resolved
 * strings and listeners on.
 */
class AlertManager(private val alertSystem: AlertSystem) {

    /**
     * Marker with no members. AlertSystem returns its own implementations and receives the same
     * object back in dismissAlert, so object identity is what links a toast to its dismissal.
     */
    interface Alert

    enum class Style {
        STANDARD, PROGRESS
    }

    enum class Duration {
        SHORT, MEDIUM, LONG, INFINITE
    }

    /**
     * Only dismissAlert removes entries, so a toast that disappears on its own timer stays in this
     * list.
     */
    private var shownAlerts = mutableListOf<Alert>()

    /**
     * If resourceManager yields null for the message, no toast is shown and null is returned, the
     * same result as when the AlertSystem declines to show one.
     */
    fun showToastAlert(message: TextResource, duration: Duration, style: Style): Alert? {
        val messageString = Engine.instance().resourceManager.getString(message)
        if (messageString != null) {
            return showToastAlert(messageString, duration, style)
        }
        return null
    }

    fun showToastAlert(message: MultiValue<String>, duration: Duration, style: Style): Alert? {
        val messageString = Engine.instance().resourceManager.getString(message)
        if (messageString != null) {
            return showToastAlert(messageString, duration, style)
        }
        return null
    }

    /**
     * All toast overloads end here with a resolved string.
     */
    fun showToastAlert(message: kotlin.String, duration: Duration, style: Style): Alert? {
        val alert = alertSystem.showToastAlert(message, duration, style)


        // Only a non-null alert is recorded. A null from the AlertSystem leaves shownAlerts
        // unchanged and is passed straight back.
        alert?.let { shownAlerts.add(it) }

        return alert
    }

    /**
     * Null is accepted so the result of a toast that was never shown can be passed in directly.
     * The platform dismissal runs before the list removal, so if dismissAlert throws, the alert
     * stays tracked.
     */
    fun dismissAlert(alert: Alert?) {
        if (alert == null) {
            return
        }
        alertSystem.dismissAlert(alert)
        removeAlert(alert)
    }

    /**
     * Unlike toasts, a null resolved string does not cancel the alert: a null title or message
     * reaches show as null.
     */
    fun showAlertWithOKButton(title: TextResource?, message: TextResource?, listener: AlertWithOkButtonControl.OnCloseListener?) =
            showAlertWithOKButton(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    listener)

    fun showAlertWithOKButton(title: MultiValue<String>?, message: MultiValue<String>?, listener: AlertWithOkButtonControl.OnCloseListener?) =
            showAlertWithOKButton(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    listener)

    /**
     * apply returns the new control after the listener is set, so show runs on that same
     * configured object, and a null listener just skips setOnCloseListener. The expression body
     * makes this overload's return type whatever show returns, and the other two overloads inherit
     * that type.
     */
    fun showAlertWithOKButton(title: kotlin.String?, message: kotlin.String?, listener: AlertWithOkButtonControl.OnCloseListener?) =
            alertSystem.createAlertWithOkButton().apply { listener?.let { setOnCloseListener(it) } }.show(title, message)

    fun showAlertWithYesNoButton(title: TextResource?, message: TextResource?, listener: AlertWithYesNoButtonControl.OnCloseListener?) =
            showAlertWithYesNoButton(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    listener)

    fun showAlertWithYesNoButton(title: MultiValue<String>?, message: MultiValue<String>?, listener: AlertWithYesNoButtonControl.OnCloseListener?) =
            showAlertWithYesNoButton(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    listener)

    fun showAlertWithYesNoButton(title: kotlin.String?, message: kotlin.String?, listener: AlertWithYesNoButtonControl.OnCloseListener?) =
            alertSystem.createAlertWithYesNoButtons().apply { listener?.let { setOnCloseListener(it) } }.show(title, message)

    /**
     * Each of the five labels is resolved separately, and one that resolves to null reaches the
     * control as null.
     */
    fun showAlertWithButtons(title: TextResource?, message: TextResource?, positiveActionButton: TextResource?, neutralActionButton: TextResource?, cancelButton: TextResource?, listener: AlertWithButtonsControl.OnCloseListener?) =
            showAlertWithButtons(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    Engine.instance().resourceManager.getString(positiveActionButton),
                    Engine.instance().resourceManager.getString(neutralActionButton),
                    Engine.instance().resourceManager.getString(cancelButton),
                    listener)

    fun showAlertWithButtons(title: MultiValue<String>?, message: MultiValue<String>?, positiveActionButton: MultiValue<String>?, neutralActionButton: MultiValue<String>?, cancelButton: MultiValue<String>?, listener: AlertWithButtonsControl.OnCloseListener?) =
            showAlertWithButtons(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    Engine.instance().resourceManager.getString(positiveActionButton),
                    Engine.instance().resourceManager.getString(neutralActionButton),
                    Engine.instance().resourceManager.getString(cancelButton),
                    listener)

    fun showAlertWithButtons(title: kotlin.String?, message: kotlin.String?, positiveActionButton: kotlin.String?, neutralActionButton: kotlin.String?, cancelButton: kotlin.String?, listener: AlertWithButtonsControl.OnCloseListener?) =
            alertSystem.createAlertWithButtons().apply { listener?.let { setOnCloseListener(it) } }.show(title, message, positiveActionButton, neutralActionButton, cancelButton)

    /**
     * Unlike the other two selector overloads, this one has a block body, so it returns Unit and
     * discards the result of show. Only the title is resolved; possibleValues and fromButtonId
     * pass through unchanged.
     */
    fun <VALUE_TYPE> showAlertWithSingleSelector(title: TextResource?, possibleValues: List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>>, fromButtonId: String, listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>?) {
        showAlertWithSingleSelector(Engine.instance().resourceManager.getString(title),
                possibleValues, fromButtonId,
                listener)
    }

    fun <VALUE_TYPE> showAlertWithSingleSelector(title: MultiValue<String>?, possibleValues: List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>>, fromButtonId: String, listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>?) =
            showAlertWithSingleSelector(Engine.instance().resourceManager.getString(title),
                    possibleValues, fromButtonId,
                    listener)

    /**
     * The type argument is given explicitly because createAlertWithSingleSelectorControl has no
     * parameters from which VALUE_TYPE could be inferred. It ties the control to the listener's
     * value type.
     */
    fun <VALUE_TYPE> showAlertWithSingleSelector(title: kotlin.String?, possibleValues: List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>>, fromButtonId: String, listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>?) =
            alertSystem.createAlertWithSingleSelectorControl<VALUE_TYPE>().apply { listener?.let { setOnCloseListener(it) } }.show(title, possibleValues, fromButtonId)

    /**
     * defaultValue is resolved like the labels, so the pre-filled input text is also chosen
     * through resourceManager.
     */
    fun showAlertWithInput(title: TextResource?, message: TextResource?, placeHolder: TextResource?, defaultValue: TextResource?, actionButtonLabel: TextResource?, cancelButtonLabel: TextResource?, listener: AlertWithInputControl.OnCloseListener?) =
            showAlertWithInput(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    Engine.instance().resourceManager.getString(placeHolder),
                    Engine.instance().resourceManager.getString(defaultValue),
                    Engine.instance().resourceManager.getString(actionButtonLabel),
                    Engine.instance().resourceManager.getString(cancelButtonLabel),
                    listener)

    fun showAlertWithInput(title: MultiValue<String>?, message: MultiValue<String>?, placeHolder: MultiValue<String>?, defaultValue: MultiValue<String>?, actionButtonLabel: MultiValue<String>?, cancelButtonLabel: MultiValue<String>?, listener: AlertWithInputControl.OnCloseListener?) =
            showAlertWithInput(Engine.instance().resourceManager.getString(title),
                    Engine.instance().resourceManager.getString(message),
                    Engine.instance().resourceManager.getString(placeHolder),
                    Engine.instance().resourceManager.getString(defaultValue),
                    Engine.instance().resourceManager.getString(actionButtonLabel),
                    Engine.instance().resourceManager.getString(cancelButtonLabel),
                    listener)

    fun showAlertWithInput(title: kotlin.String?, message: kotlin.String?, placeHolder: kotlin.String?, defaultValue: kotlin.String?, actionButtonLabel: kotlin.String?, cancelButtonLabel: kotlin.String?, listener: AlertWithInputControl.OnCloseListener?) =
            alertSystem.createAlertWithInputControl().apply { listener?.let { setOnCloseListener(it) } }.show(title, message, placeHolder, defaultValue, actionButtonLabel, cancelButtonLabel)

    /**
     * Used only by dismissAlert. MutableList.remove drops the first equal entry and returns false
     * when there is none, so an unknown alert is ignored, and a duplicate entry of the same alert
     * survives one dismissal.
     */
    private fun removeAlert(alert: Alert) {
        shownAlerts.remove(alert)
    }

}
