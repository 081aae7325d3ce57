/*
 * Key-value store for one mini-app, with paged key listing and batch reads.
 */
package io.boxo.data.storage

interface IMiniappStorage {

    fun getKeys(count: Int, offset: Int): List<String>
    fun set(key: String, value: Any)
    fun get(keys: Array<String>): Map<String, *>
    fun remove(key: String)
    fun clear()
}
