/*
 * Builds process-wide services lazily, each on first read, then reuses it. One OkHttp client with
 * one-minute call, connect, read and write timeouts feeds the network service, which also uses
 * storage. The logger sends through that network service. Storage and permissions need context, so
 * init must run before any of them, the network service or the logger is first read.
 */
package io.boxo

import android.app.Application
import android.content.Context
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.BoxoPermissions
import io.boxo.data.storage.BoxoStorage
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.log.DefaultLogger
import io.boxo.log.InternalLogger
import io.boxo.sdk.Boxo
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object ServiceLocator {
    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException, which also
     * reaches networkService and logger through storage.
     */
    lateinit var context: Context
    
    var eSimActivationCode: String = ""

    private val okhttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .build()
    }

    internal val networkService: NetworkService by lazy {
        NetworkService(okhttpClient, Boxo, storage, "1.39.1")
    }

    internal val storage: IBoxoStorage by lazy {
        BoxoStorage(context)
    }

    internal val permissions: IBoxoPermissions by lazy {
        BoxoPermissions(context)
    }

    internal val jsFunctions: JSFunctions by lazy {
        JSFunctions(Boxo)
    }

    internal val logger: InternalLogger by lazy {
        InternalLogger(DefaultLogger(true), networkService)
    }

    /**
     * Keeps the Application rather than an activity, so the stored context lives as long as the
     * process.
     */
    fun init(application: Application) {
        context = application
    }
}
