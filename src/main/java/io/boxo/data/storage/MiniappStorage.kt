package io.boxo.data.storage

import android.content.Context

/**
 * Each miniapp gets its own preferences file named after its app id, keeping their key spaces
 * apart.
 */
internal class MiniappStorage(context: Context, appId: String) :
    IMiniappStorage {

    private val sp = context.getSharedPreferences("BoxoSDK_MiniApp_${appId}", Context.MODE_PRIVATE)

    private val editor = sp.edit()

    override fun getKeys(count: Int, offset: Int): List<String> {
        val keys = sp.all.keys.toList()
        // Here count acts as an end index, not a length: with 10 keys, count 5 and offset 2 give
        // keys 2 to 4; an offset at or past the end gives none.
        return if (count < keys.size && offset < count) {
            keys.subList(offset, count)
        } else {
            if (count < keys.size)
                emptyList()
            else keys.drop(offset)
        }
    }

    override fun set(key: String, value: Any) {

        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }

        // apply writes asynchronously; reads through sp see the change at once.
        editor.apply()
    }

    // Tries each stored type in turn; every read that doesn't throw overwrites the result
    private fun get(key: String): Any? {
        var res: Any? = null
        // The getters throw ClassCastException on a type mismatch, so only the matching type's
        // read keeps its value; a missing key ends as null from getString.
        runCatching { res = sp.getBoolean(key, false) }
        runCatching { res = sp.getFloat(key, 0F) }
        runCatching { res = sp.getInt(key, 0) }
        runCatching { res = sp.getLong(key, 0) }
        runCatching { res = sp.getString(key, null) }
        return res
    }

    override fun get(keys: Array<String>): Map<String, *> {
        val res = mutableMapOf<String, Any?>()
        keys.forEach {
            res[it] = get(it)
        }
        return res
    }

    override fun remove(key: String) {
        editor.remove(key).apply()
    }

    override fun clear() {
        editor.clear().apply()
    }

}
