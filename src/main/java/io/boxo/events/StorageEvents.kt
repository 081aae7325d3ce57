/*
 * Serves key-value storage requests for the current miniapp. Each method calls MiniappStorage and
 * answers the script with JS built for the same requestId. Set, remove and clear all return the
 * same success result.
 */
package io.boxo.events

import io.boxo.data.storage.IMiniappStorage
import io.boxo.data.storage.MiniappStorage
import io.boxo.js.JSFunctions
import io.boxo.js.events.IStorageEvents
import io.boxo.ui.main.BoxoActivity
import io.boxo.ui.main.BoxoViewModel

internal class StorageEvents(
    private val activity: BoxoActivity,
    private val jsFunctions: JSFunctions,
    private val viewModel: BoxoViewModel,
    private val evaluateJavascript: (js: String) -> Unit
) : IStorageEvents {

    /**
     * Built on the first request from viewModel.appId as it is at that moment, so every later
     * request uses storage scoped to that id.
     */
    private val miniappStorage: IMiniappStorage by lazy {
        MiniappStorage(activity, viewModel.appId)
    }

    override fun storageGet(requestId: String, keys: Array<String>) {
        val array = miniappStorage.get(keys)
        evaluateJavascript(jsFunctions.storageGetResult(requestId, array))
    }

    /**
     * The count and offset are passed straight through, letting the script page over the stored
     * keys.
     */
    override fun storageGetKeys(requestId: String, count: Int, offset: Int) {
        val array = miniappStorage.getKeys(count, offset)
        evaluateJavascript(jsFunctions.storageGetKeysResult(requestId, array))
    }

    /**
     * The value is typed Any, so how it is stored is left to MiniappStorage.
     */
    override fun storageSet(requestId: String, key: String, value: Any) {
        miniappStorage.set(key, value)
        // If set throws, no result is sent back for this requestId.
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }

    override fun storageRemove(requestId: String, key: String) {
        miniappStorage.remove(key)
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }

    override fun storageClear(requestId: String) {
        miniappStorage.clear()
        evaluateJavascript(jsFunctions.storageSuccessResult(requestId))
    }
}
