package com.zaltavik.ondago.application.premium

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.raldelio.ondagocommon.application.premium.UnlockProFeaturesController
import com.raldelio.ondagocommon.iap.IAPManager
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.raldelio.ondagocommon.ui.control.GroupControl
import com.raldelio.ondagocommon.ui.control.LabelControl
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.activity.OndagoActivity
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager

class UnlockProFeaturesActivity : OndagoActivity(), UnlockProFeaturesController.UnlockProFeaturesView  {


    /**
     * Maps layout ids to control wrappers. It is filled in onCreate and read by every view
     * accessor below.
     */
    private val controlManager: NativeControlImplManager = NativeControlImplManager()
    /**
     * Null until onCreate builds it.
     */
    private var controller: UnlockProFeaturesController? = null
    /**
     * Supplied by the controller through setListener. While it is null, the two local links are
     * still consumed but trigger nothing.
     */
    private var listener: UnlockProFeaturesController.UnlockProFeaturesViewListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action bar is hidden, and the layout provides its own back_button control.
        supportActionBar?.hide()

        setContentView(R.layout.activity_unlock_pro_features)

        // Setup the controls
        controlManager.addControl(R.id.back_button, findViewById(R.id.back_button))
        controlManager.addControl(R.id.choose_subscription_label, findViewById(R.id.choose_subscription_label))
        controlManager.addControl(R.id.select_pro_button, findViewById(R.id.select_pro_button))
        controlManager.addControl(R.id.select_pro_s_button, findViewById(R.id.select_pro_s_button))
        controlManager.addControl(R.id.buy_button, findViewById(R.id.buy_button))
        controlManager.addControl(R.id.manage_subscription_button, findViewById(R.id.manage_subscription_button))
        controlManager.addControl(R.id.loading_indicator, findViewById(R.id.loading_indicator))
        controlManager.addControl(R.id.message_label, findViewById(R.id.message_label))
        // The products container is registered as a group control, so it must be looked up with
        // groupControl rather than the single-control getters.
        controlManager.addGroupControl(R.id.select_products_group, findViewById(R.id.select_products_group))
        controlManager.addControl(R.id.already_purchase_pro_label, findViewById(R.id.already_purchase_pro_label))
        controlManager.addControl(R.id.already_purchase_pro_s_label, findViewById(R.id.already_purchase_pro_s_label))


        //Setup the controller
        val mng = OndagoApplication.sharedInstance().engine
        // Created only after every control is registered, so that the accessor methods the
        // controller calls resolve ids that already exist in controlManager.
        controller = UnlockProFeaturesController(
            this, mng.iapManager(), mng.navigationManager(), mng.resourceManager(), mng.alertManager(),
            mng.settingsManager(), mng.fileLocator(), mng.environment(), mng.featureAvailabilityManager(),
            mng.applicationConfiguration(), mng.networkManager()
        )

        // getStringExtra returns null when the extra is missing, and that null is passed to setup
        // unchanged.
        val defaultMapBundleId = intent.getStringExtra(PARAM_DEFAULT_MAP_BUNDLE_ID)
        controller?.setup(defaultMapBundleId)
    }

    /**
     * Each accessor reads the control registered under the same id in onCreate. An id or type here
     * must stay in step with those registrations.
     */
    override fun loadingIndicator(): LoadingIndicatorControl =
        controlManager.loadingIndicatorControl(R.id.loading_indicator)

    override fun selectProductsGroup(): GroupControl =
        controlManager.groupControl(R.id.select_products_group)

    override fun chooseSubscriptionLabel(): LabelControl =
        controlManager.labelControl(R.id.choose_subscription_label)

    override fun selectProButton(): ButtonControl =
        controlManager.buttonControl(R.id.select_pro_button)

    override fun selectProSButton(): ButtonControl =
        controlManager.buttonControl(R.id.select_pro_s_button)

    override fun buyButton(): ButtonControl =
        controlManager.buttonControl(R.id.buy_button)

    override fun backButton(): ButtonControl =
        controlManager.buttonControl(R.id.back_button)

    override fun manageSubscriptionButton(): ButtonControl =
        controlManager.buttonControl(R.id.manage_subscription_button)

    override fun messageLabel(): LabelControl =
        controlManager.labelControl(R.id.message_label)

    override fun alreadySubscribedProLabel(): LabelControl =
        controlManager.labelControl(R.id.already_purchase_pro_label)

    override fun alreadySubscribedProSLabel(): LabelControl =
        controlManager.labelControl(R.id.already_purchase_pro_s_label)

    /**
     * Kept so that the WebViewClient installed in reloadContent can forward taps on policy and
     * terms links.
     */
    override fun setListener(listener: UnlockProFeaturesController.UnlockProFeaturesViewListener?) {
        this.listener = listener
    }

    /**
     * An explicit url always wins. Otherwise the page is picked from bundled assets by product and
     * display language.
     */
    override fun reloadContent(selectedProduct: IAPManager.Product?, url: String?) {



        val webView = findViewById<WebView>(R.id.web_view)
        if(url == null) {
            val lang = OndagoApplication.sharedInstance().engine.settingsManager().contentDisplayLanguage

            // A null or any other product loads nothing, so the web view keeps whatever page it
            // already showed.
            when(selectedProduct) {
                IAPManager.Product.PRO_FEATURES_SUBSCRIPTION -> {
                    webView.loadUrl("file:///android_asset/pro_feature_details/${lang}/index.html")
                }
                IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION -> {
                    webView.loadUrl("file:///android_asset/pro_s_feature_details/${lang}/index.html")
                }
                else -> {}
            }
        } else {
            webView.loadUrl(url)
        }

        // A new client is installed on every reload and replaces the previous one.
        webView.webViewClient = object : WebViewClient() {

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    if (url == "local://privacyPolicy") {
                        listener?.handleNavigateToPrivacyPolicy()
                        return true
                    } else if (url == "local://termsOfUse") {
                        listener?.handleNavigateToTermsOfUse()
                        return true
                    } else
                        return super.shouldOverrideUrlLoading(view, url)

                } else
                    return super.shouldOverrideUrlLoading(view, url as String?)
            }
        }
    }
    companion object {
        /**
         * Intent extra key read in onCreate. Callers starting this activity must use this constant
         * for the default map bundle id.
         */
        const val PARAM_DEFAULT_MAP_BUNDLE_ID = "defaultMapBundleId"
    }

}
