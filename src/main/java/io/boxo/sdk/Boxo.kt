package io.boxo.sdk

import android.app.Application
import android.os.Bundle
import io.boxo.ServiceLocator
import io.boxo.log.InternalLogger

/**
 * Entry point of the SDK: the host app calls init and setConfig once, then reaches miniapps
 * through getMiniapp and lists them through getMiniapps.
 */
object Boxo {
    var config: Config = Config.Builder().build()
        private set

    internal val logger: InternalLogger
        get() = ServiceLocator.logger

    private val miniapps = mutableMapOf<String, Miniapp>()

    /**
     * WebView state saved by BoxoActivity per app id, restored when the miniapp opens again.
     */
    internal val miniappStates = mutableMapOf<String, Bundle?>()

    fun init(application: Application): Boxo {
        ServiceLocator.init(application)
        return this
    }

    fun setConfig(config: Config): Boxo {
        this.config = config
        return this
    }

    /**
     * The first request for an id creates the Miniapp. Later requests return that same instance
     * until destroy(appId) is called.
     */
    fun getMiniapp(appId: String): Miniapp = miniapps.getOrPut(appId) { Miniapp(appId) }

    /**
     * Never creates one. Returns null before getMiniapp was called for the id, or after it was
     * destroyed.
     */
    fun getExistingMiniapp(appId: String): Miniapp? = miniapps[appId]

    fun destroy(appId: String) {
        // The saved state is removed together with the instance, so nothing is kept for this id.
        miniapps.remove(appId)
        miniappStates.remove(appId)
    }

    fun getMiniapps(callback: MiniappListCallback) {
        ServiceLocator.networkService.getMiniapps(callback)
    }
}
