/*
 * Declares key-value storage callbacks, each tagged with a request id; key listing also takes a
 * count and an offset.
 */
package io.boxo.js.events

/**
 * The native storage target
 */
interface IStorageEvents {
    fun storageGet(requestId: String, keys: Array<String>)
    fun storageGetKeys(requestId: String, count: Int, offset: Int)
    fun storageSet(requestId: String, key: String, value: Any)
    fun storageRemove(requestId: String, key: String)
    fun storageClear(requestId: String)
}
