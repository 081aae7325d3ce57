/*
 * Represents one mini app, identified by appId, along with its optional data payload, its
 * MiniappConfig and the callbacks the host registers. Host code builds it with chained setters
 * that each return this, then calls open. open brings forward an existing task whose base intent
 * carries the same app id, or else starts BoxoActivity with an entry animation picked from the
 * config. The public send and set methods forward to internal function fields and do nothing while
 * those fields are null. close marks the instance as closing, runs onDestroy, clears the callbacks
 * and then calls Boxo.destroy with appId.
 */
package io.boxo.sdk

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.core.app.ActivityOptionsCompat
import io.boxo.R
import io.boxo.data.models.PageAnimation
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.ui.main.BoxoActivity

/**
 * The constructor is internal, so code outside this module cannot create an instance directly.
 */
class Miniapp internal constructor(
    val appId: String,
    var data: Map<String, Any?>? = null
) {
    interface CustomActionMenuItemClickListener {
        fun onClick(boxoActivity: BoxoActivity, miniapp: Miniapp)
    }

    interface CustomEventListener {
        fun handle(miniAppActivity: BoxoActivity, miniapp: Miniapp, customEvent: CustomEvent)
    }

    interface CustomUrlLoadingHandler {
        /**
         * Give the host application a chance to take control when a URL is about to be loaded in the current page.
         */
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
    }

    interface PaymentEventListener {
        fun handle(miniAppActivity: BoxoActivity, miniapp: Miniapp, paymentData: PaymentData)
    }

    /**
     * Of these callbacks, this class calls only onLaunch itself, from open.
     */
    interface LifecycleListener {
        fun onLaunch(miniapp: Miniapp)
        fun onResume(miniapp: Miniapp)
        fun onPause(miniapp: Miniapp)
        fun onClose(miniapp: Miniapp)
        fun onError(miniapp: Miniapp, message: String)
        fun onUserInteraction(miniapp: Miniapp)
    }

    interface UrlChangeListener {
        fun handle(miniappActivity: BoxoActivity, miniapp: Miniapp, uri: Uri)
    }

    interface AuthListener {
        fun onAuth(boxoActivity: BoxoActivity, miniapp: Miniapp)
    }

    /**
     * These host listeners are internal so other code in the module can reach them, and
     * removeAllListeners clears all seven of them.
     */
    internal var lifecycleListener: LifecycleListener? = null
    internal var customEventListener: CustomEventListener? = null
    internal var urlChangeListener: UrlChangeListener? = null
    internal var customActionMenuItemClickListener: CustomActionMenuItemClickListener? = null
    internal var authListener: AuthListener? = null
    internal var paymentEventListener: PaymentEventListener? = null
    internal var customUrlLoadingHandler: CustomUrlLoadingHandler? = null
    /**
     * Each public forwarder, such as sendEvent, calls its field through ?.invoke, so a call made
     * while the field is null is dropped without error.
     */
    internal var sendCustomEvent: ((CustomEvent) -> Unit)? = null
    internal var onHideCustomActionMenuItem: (() -> Unit)? = null
    internal var onShowCustomActionMenuItem: (() -> Unit)? = null
    internal var onGetAuthCode: ((String) -> Unit)? = null
    internal var onGetAuthTokens: ((Map<String, String>) -> Unit)? = null
    internal var sendPaymentResult: ((PaymentData) -> Unit)? = null
    internal var onDestroy: (() -> Unit)? = null
    internal var onNFCTagRead: ((List<String>) -> Unit)? = null
    /**
     * A null config has two effects: launch uses the bottom-to-top animation and theme falls back
     * to the global theme.
     */
    internal var config: MiniappConfig? = null
    /**
     * close sets this to true, and nothing in this class sets it back to false.
     */
    internal var isClosing = false

    private fun launchMiniappActivity(context: Context) {
        val intent = createIntent(context)
        intent.apply {
            // open matches running tasks on this extra, so renaming the key on only one side would
            // stop existing tasks from being reused.
            putExtra("boxo_app_id", appId)
            // Android requires NEW_TASK when startActivity is called from a Context that is not an
            // Activity, which the Context parameter allows.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // With NEW_DOCUMENT and MULTIPLE_TASK, each launch gets its own task and its own entry
            // in recents.
            if (boxoConfig.isMultitaskMode) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }
        }
        // A null config or a null pageAnimation falls to else, so it uses the bottom-to-top slide.
        // For example, RIGHT_TO_LEFT selects boxo_slide_right_left_in.
        val animation = when (config?.pageAnimation) {
            PageAnimation.LEFT_TO_RIGHT -> R.anim.boxo_slide_left_right_in
            PageAnimation.RIGHT_TO_LEFT -> R.anim.boxo_slide_right_left_in
            PageAnimation.TOP_TO_BOTTOM -> R.anim.boxo_slide_top_bottom_in
            PageAnimation.FADE_IN -> R.anim.boxo_fade_in
            else -> R.anim.boxo_slide_bottom_top_in
        }
        // The second resource is the exit animation for the screen being covered, so that screen
        // stays still while the mini app animates in.
        context.startActivity(
            intent,
            ActivityOptionsCompat.makeCustomAnimation(context, animation, R.anim.boxo_no_animation).toBundle()
        )
    }

    private fun createIntent(context: Context): Intent = Intent(context, BoxoActivity::class.java)

    /**
     * This reads Boxo.config on every access, so later changes to the global config are seen here.
     */
    val boxoConfig: Config get() = Boxo.config

    /**
     * The per-app theme wins. For example, a config whose theme is null falls back to
     * boxoConfig.theme.
     */
    internal val theme: Config.Theme? get() {
        return config?.theme ?: boxoConfig.theme
    }

    fun setConfig(config: MiniappConfig): Miniapp {
        this.config = config
        return this
    }

    fun setData(data: Map<String, Any?>?): Miniapp {
        this.data = data
        return this
    }

    fun open(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Bring an already running task of this miniapp to the front instead of starting a new one
        val appTasks = activityManager.appTasks
        // find returns the first matching task. A task whose base intent has no such extra yields
        // null, which never equals the non-null appId.
        val activeTask = appTasks.find { task ->
            task.taskInfo.baseIntent.getStringExtra("boxo_app_id") == appId
        }
        if (activeTask != null) {
            activeTask.moveToFront()
        } else {
            launchMiniappActivity(context)
        }
        // This fires in both branches, including when an existing task is only moved to the front,
        // and it fires right after startActivity returns.
        lifecycleListener?.onLaunch(this)
    }

    fun setLifecycleListener(listener: LifecycleListener?): Miniapp {
        this.lifecycleListener = listener
        return this
    }

    fun setCustomEventListener(listener: CustomEventListener?): Miniapp {
        this.customEventListener = listener
        return this
    }

    /**
     * The lambda is wrapped in an anonymous CustomEventListener, so it is stored in the same field
     * that the interface overload sets.
     */
    fun setCustomEventListener(listener: (miniAppActivity: BoxoActivity, miniapp: Miniapp, customEvent: CustomEvent) -> Unit): Miniapp {
        return setCustomEventListener(object : CustomEventListener {
            override fun handle(miniAppActivity: BoxoActivity, miniapp: Miniapp, customEvent: CustomEvent) {
                listener(miniAppActivity, miniapp, customEvent)
            }
        })
    }

    /**
     * This does nothing until sendCustomEvent has been assigned.
     */
    fun sendEvent(customEvent: CustomEvent) {
        sendCustomEvent?.invoke(customEvent)
    }

    fun setUrlChangeListener(listener: UrlChangeListener?): Miniapp {
        this.urlChangeListener = listener
        return this
    }

    fun setUrlChangeListener(listener: (miniappActivity: BoxoActivity, miniapp: Miniapp, uri: Uri) -> Unit): Miniapp {
        return setUrlChangeListener(object : UrlChangeListener {
            override fun handle(miniappActivity: BoxoActivity, miniapp: Miniapp, uri: Uri) {
                listener(miniappActivity, miniapp, uri)
            }
        })
    }

    fun setCustomActionMenuItemClickListener(listener: CustomActionMenuItemClickListener?): Miniapp {
        this.customActionMenuItemClickListener = listener
        return this
    }

    fun setCustomActionMenuItemClickListener(listener: (boxoActivity: BoxoActivity, miniapp: Miniapp) -> Unit): Miniapp {
        return setCustomActionMenuItemClickListener(object : CustomActionMenuItemClickListener {
            override fun onClick(boxoActivity: BoxoActivity, miniapp: Miniapp) {
                listener(boxoActivity, miniapp)
            }
        })
    }

    fun setAuthListener(listener: AuthListener?): Miniapp {
        this.authListener = listener
        return this
    }

    fun setAuthListener(listener: (boxoActivity: BoxoActivity, miniapp: Miniapp) -> Unit): Miniapp {
        return setAuthListener(object : AuthListener {
            override fun onAuth(boxoActivity: BoxoActivity, miniapp: Miniapp) {
                listener(boxoActivity, miniapp)
            }
        })
    }

    fun setPaymentEventListener(listener: PaymentEventListener?): Miniapp {
        this.paymentEventListener = listener
        return this
    }

    fun setPaymentEventListener(listener: (miniAppActivity: BoxoActivity, miniapp: Miniapp, paymentData: PaymentData) -> Unit): Miniapp {
        return setPaymentEventListener(object : PaymentEventListener {
            override fun handle(
                miniAppActivity: BoxoActivity,
                miniapp: Miniapp,
                paymentData: PaymentData
            ) {
                listener(miniAppActivity, miniapp, paymentData)
            }
        })
    }

    /**
     * Unlike the other setters, this one takes a non-null handler. Clearing it is done through
     * removeAllListeners or close.
     */
    fun setCustomUrlLoadingHandler(handler: CustomUrlLoadingHandler): Miniapp {
        this.customUrlLoadingHandler = handler
        return this
    }

    /**
     * The payment data goes to the internal sendPaymentResult field, and nothing happens while
     * that field is null.
     */
    fun sendPaymentResult(paymentData: PaymentData) {
        sendPaymentResult?.invoke(paymentData)
    }

    fun showCustomActionMenuItem() {
        onShowCustomActionMenuItem?.invoke()
    }

    fun hideCustomActionMenuItem() {
        onHideCustomActionMenuItem?.invoke()
    }

    /**
     * The code is handed to onGetAuthCode, and it is lost if that field is null.
     */
    fun setAuthCode(authCode: String) {
        onGetAuthCode?.invoke(authCode)
    }

    fun setAuthTokens(tokens: Map<String, String>) {
        onGetAuthTokens?.invoke(tokens)
    }

    /**
     * Only the listener fields are cleared. The function fields, config and data are left as they
     * are, so the forwarders keep working.
     */
    fun removeAllListeners() {
        customEventListener = null
        lifecycleListener = null
        urlChangeListener = null
        paymentEventListener = null
        customActionMenuItemClickListener = null
        authListener = null
        customUrlLoadingHandler = null
    }

    /**
     * onDestroy is invoked before it is nulled, so that one pending callback still runs. The
     * callbacks are cleared before Boxo.destroy runs, so nothing registered here is called during
     * teardown.
     */
    fun close() {
        isClosing = true
        onDestroy?.invoke()
        removeAllListeners()
        sendCustomEvent = null
        sendPaymentResult = null
        onHideCustomActionMenuItem = null
        onShowCustomActionMenuItem = null
        onGetAuthCode = null
        onGetAuthTokens = null
        onDestroy = null
        Boxo.destroy(appId)
    }
}
