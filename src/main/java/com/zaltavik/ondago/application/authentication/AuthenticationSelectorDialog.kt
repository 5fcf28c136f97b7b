/*
 * Shows the sign-in choices as a bottom sheet and serves as the view that
 * AuthenticationSelectorController drives. onCreateView inflates the layout, registers every
 * widget with NativeControlImplManager under its resource id, then builds the controller from the
 * shared engine's services plus the optional callback and calls setup on it. Afterwards the
 * controller reaches the widgets only through the accessor overrides, each of which fetches its
 * wrapper from controlManager by the id it was registered under. Registration must therefore
 * finish before setup runs.
 */
package com.zaltavik.ondago.application.authentication

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.raldelio.ondagocommon.application.authentication.AuthenticationSelectorController
import com.raldelio.ondagocommon.navigation.NavigationManager
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.OndagoEngine
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class AuthenticationSelectorDialog(private val callback: NavigationManager.NavigationManagerCallback<Boolean>? = null) : BottomSheetDialogFragment(), AuthenticationSelectorController.AuthenticationSelectorView {

    /**
     * Stays null until onCreateView runs, and a fresh controller replaces it each time the view is
     * recreated.
     */
    private var controller: AuthenticationSelectorController? = null
    /**
     * Keyed by layout resource id: onCreateView adds the widgets, and the accessors read them back
     * by the same ids.
     */
    private val controlManager = NativeControlImplManager()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_authentication_selector, container, false)

        val youMustFirstSignInLabel = view.findViewById<TextView>(R.id.you_must_first_sign_in_label)
        val signInButton = view.findViewById<Button>(R.id.sign_in_button)
        val createAccountButton = view.findViewById<Button>(R.id.create_account_button)
        val signInWithFacebookButton = view.findViewById<Button>(R.id.sign_in_with_facebook_button)
        val signInWithAppleButton = view.findViewById<Button>(R.id.sign_in_with_apple_button)
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        val loadingIndicator = view.findViewById<ProgressBar>(R.id.loading_indicator)

        // These calls come before the controller is built because setup() runs within this method,
        // so any accessor it calls needs these entries already present.
        controlManager.addControl(R.id.you_must_first_sign_in_label, youMustFirstSignInLabel)
        controlManager.addControl(R.id.sign_in_button, signInButton)
        controlManager.addControl(R.id.create_account_button, createAccountButton)
        controlManager.addControl(R.id.sign_in_with_facebook_button, signInWithFacebookButton)
        controlManager.addControl(R.id.sign_in_with_apple_button, signInWithAppleButton)
        controlManager.addControl(R.id.cancel_button, cancelButton)
        controlManager.addControl(R.id.loading_indicator, loadingIndicator)

        val engine: OndagoEngine = OndagoApplication.sharedInstance().engine
        // apply runs setup() on the new instance before it is stored in controller; callback may
        // be null, since the constructor's default is null.
        controller = AuthenticationSelectorController(this, engine.resourceManager(), engine.applicationConfiguration(), engine.navigationManager(), engine.authenticationManager(), engine.alertManager(), callback).apply {
            setup()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Each accessor looks up the R.id used at registration, so changing an id in onCreateView
     * without changing it here breaks the lookup.
     */
    override fun createAccountButton(): ButtonControl {
        return controlManager.buttonControl(R.id.create_account_button)
    }

    override fun signInWithFacebookButton(): ButtonControl {
        return controlManager.buttonControl(R.id.sign_in_with_facebook_button)
    }

    override fun cancelButton(): ButtonControl {
        return controlManager.buttonControl(R.id.cancel_button)
    }

    override fun signInButton(): ButtonControl {
        return controlManager.buttonControl(R.id.sign_in_button)
    }

    override fun signInWithAppleButton(): ButtonControl {
        return controlManager.buttonControl(R.id.sign_in_with_apple_button)
    }

    override fun youMustFirstSignInLabel(): LabelControl {
        return controlManager.labelControl(R.id.you_must_first_sign_in_label)
    }

    override fun loadingIndicator(): LoadingIndicatorControl {
        // The cast narrows the manager's result to the type the view interface declares, and
        // throws ClassCastException if the stored control is of another type.
        return controlManager.loadingIndicatorControl(R.id.loading_indicator) as LoadingIndicatorControl
    }
}
