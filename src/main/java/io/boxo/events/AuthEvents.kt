/*
 * Connects the mini app's login and logout requests to the host app, and sends results back by
 * running script strings built by jsFunctions through evaluateJavascript. login may show a consent
 * dialog first, then calls the host's authListener. The host's answer arrives later through
 * handleLoginState or sendAuthTokens, and both reply using the saved loginRequestId.
 * loginInProgress and the lazy loading dialog are shared across these calls, so the host must call
 * onAuth's follow-ups on the same instance.
 */
package io.boxo.events

import io.boxo.R
import io.boxo.data.models.ConsentScreenConfig
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IAuthEvents
import io.boxo.sdk.Boxo
import io.boxo.ui.dialog.BoxoAuthRequestDialog
import io.boxo.ui.dialog.BoxoErrorDialog
import io.boxo.ui.dialog.LoadingDialog
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel
import io.boxo.ui.main.states.LoginState
import org.json.JSONObject

internal class AuthEvents(
    private val activity: BoxoActivity,
    private val viewModel: BoxoViewModel,
    internal val jsFunctions: JSFunctions,
    private val storage: IBoxoStorage,
    private val permissionsStorage: IBoxoPermissions,
    internal val evaluateJavascript: (String) -> Unit,
) : IAuthEvents {
    private val loadingDialog by lazy { LoadingDialog(activity) }
    
    /**
     * Holds the id of the latest login call. A new login call overwrites it even while an earlier
     * one is pending, so every later reply goes to the newest id.
     */
    internal var loginRequestId: String = ""
    /**
     * Stays true only while the consent dialog is open. Both branches clear it before calling
     * onAuth, so it does not block repeat calls while the host is authenticating.
     */
    private var loginInProgress = false
    
    override fun logout(requestId: String) {
        // The stored token is removed before the logout reply is sent to JS.
        storage.clearToken(viewModel.appId)
        evaluateJavascript.invoke(jsFunctions.logout(requestId))
    }
    
    override fun login(requestId: String, consentScreenConfig: ConsentScreenConfig) {
        loginRequestId = requestId
        
        if (!loginInProgress) {
            // защита от множественного вызова login в JS
            loginInProgress = true
            
            // Если включено согласие и разрешения ещё нет — показываем диалог запроса
            if (viewModel.miniappSettings.hostappInfo.isConsentEnabled && !permissionsStorage.hasUserDataPermission(appId = viewModel.appId)) {
                val authRequestDialog = BoxoAuthRequestDialog(
                    miniappSettings = viewModel.miniappSettings,
                    config = consentScreenConfig
                )
                // Dismissing the dialog replies failure with the requestId captured here, not with
                // loginRequestId.
                authRequestDialog.setOnCancelListener {
                    loginInProgress = false
                    evaluateJavascript(jsFunctions.login(requestId, false))
                }
                // Allowing does not store the permission; sendAuthTokens records it once the host
                // returns tokens.
                authRequestDialog.setOnAllowClickListener {
                    loadingDialog.show(true)
                    loginInProgress = false
                    viewModel.miniapp.authListener?.onAuth(activity, viewModel.miniapp)
                    authRequestDialog.dismiss()
                }
                authRequestDialog.show(activity.supportFragmentManager, "dialog_auth_request")
            // Согласие не требуется — сразу запускаем авторизацию
            } else {
                loadingDialog.show(true)
                loginInProgress = false
                viewModel.miniapp.authListener?.onAuth(activity, viewModel.miniapp)
            }
        }
    }
    
    fun handleLoginState(loginState: LoginState) {
        // Every state clears the flag, LOADING included.
        loginInProgress = false
        
        // Обработка результата в зависимости от loginState
        when (loginState.state) {
            LoginState.State.LOADING -> {
                loadingDialog.show(true)
            }
            LoginState.State.ERROR -> {
                // В песочнице показываем исходное сообщение, иначе общее сообщение об ошибке
                val msg = if (Boxo.config.isSandbox)
                    loginState.message
                else
                    activity.getString(R.string.boxo_login_unknown_error)
                val errorDialog = BoxoErrorDialog(
                    miniappSettings = viewModel.miniappSettings,
                    message = msg
                )
                // Failure is reported to JS only when the error dialog is dismissed, and it
                // carries the state's data.
                errorDialog.setOnCancelListener {
                    evaluateJavascript.invoke(
                        jsFunctions.login(
                            loginRequestId,
                            false,
                            loginState.data
                        )
                    )
                }
                errorDialog.show(activity.supportFragmentManager, "dialog_error")
            }
            LoginState.State.SUCCESS -> {
                // If data is not JSON or lacks a string token, nothing is saved, yet JS still
                // receives success with the raw data.
                val token = runCatching {
                    JSONObject(loginState.data).getString("token")
                }.getOrNull()
                token?.let {
                    storage.saveMiniappToken(viewModel.appId, it)
                }
                evaluateJavascript.invoke(
                    jsFunctions.login(
                        loginRequestId,
                        true,
                        loginState.data
                    )
                )
            }
            LoginState.State.IDLE -> {
                // Hides the loading dialog that login shows before calling onAuth.
                loadingDialog.show(false)
            }
        }
    }
    
    fun sendAuthTokens(data: Map<String, String>) {
        // The permission change, the JS call and the dialog update all run on the UI thread,
        // whatever thread calls this.
        activity.runOnUiThread {
            // Once recorded, later login calls skip the consent dialog.
            permissionsStorage.allowUserDataPermission(viewModel.appId, true)
            // A map of token to abc becomes {"token":"abc"}. If the conversion throws, JS gets no
            // reply, but the loading dialog is still hidden.
            runCatching {
                JSONObject(data)
            }.onSuccess {
                evaluateJavascript.invoke(
                    jsFunctions.login(
                        loginRequestId,
                        true,
                        it.toString()
                    )
                )
            }
            loadingDialog.show(false)
        }
    }
}
