/*
 * Keeps a device GUID plus per-mini-app settings JSON, save time, token and first-launch flag in
 * one private SharedPreferences file. Keys combine the app id with a suffix, so apps don't
 * overwrite each other. Every write goes through one shared editor with commit.
 */
package io.boxo.data.storage

import android.content.Context
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.toMiniappSettings
import java.util.UUID

internal class BoxoStorage(context: Context) : IBoxoStorage {

    private val sp = context.getSharedPreferences("BoxoSDK_Main", Context.MODE_PRIVATE)

    private val editor = sp.edit()

    override fun getGuid(): String {
        // A missing or blank GUID is replaced by a new random UUID and stored, so later calls
        // return that same value.
        return if (sp.getString("guid", null).isNullOrBlank()) {
            val res = UUID.randomUUID().toString()
            editor.putString("guid", res).commit()
            res
        } else
            sp.getString("guid", "")!!
    }

    /**
     * The settings and their save time go in one commit. Before any save, miniappSettingsSavedTime
     * returns 0.
     */
    override fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings) {
        editor.putString("${appId}_miniapp_settings", miniappSettings.json)
            .putLong("${appId}_miniapp_settings_saved_time", System.currentTimeMillis())
            .commit()
    }

    override fun getMiniappSettings(appId: String): MiniappSettings? {
        return sp.getString("${appId}_miniapp_settings", null)?.toMiniappSettings()
    }

    override fun miniappSettingsSavedTime(appId: String): Long {
        return sp.getLong("${appId}_miniapp_settings_saved_time", 0)
    }

    override fun saveMiniappToken(appId: String, token: String) {
        editor.putString("${appId}_self_token", token).commit()
    }

    override fun getMiniappToken(appId: String): String? {
        return sp.getString("${appId}_self_token", null)
    }

    /**
     * Stays true until miniappLaunched is called for that app id.
     */
    override fun isFirstLaunch(appId: String): Boolean {
        return sp.getBoolean("${appId}_is_first_launch", true)
    }

    override fun miniappLaunched(appId: String) {
        editor.putBoolean("${appId}_is_first_launch", false).commit()
    }

    override fun clearToken(appId: String) {
        editor.remove("${appId}_self_token").commit()
    }

    /**
     * A null id does nothing. Clearing removes the token and the last_state key but keeps the
     * cached settings and the first-launch flag.
     */
    override fun clearMiniappData(appId: String?) {
        appId ?: return
        clearToken(appId)
        editor.remove("${appId}_last_state").commit()
    }
}
