/*
 * Storage contract for the device GUID and per-mini-app settings, tokens and first-launch flags,
 * keyed by app id; clearMiniappData accepts a null id.
 */
package io.boxo.data.storage

import io.boxo.data.models.MiniappSettings

internal interface IBoxoStorage {
    fun getGuid(): String
    fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings)
    fun getMiniappSettings(appId: String): MiniappSettings?
    fun miniappSettingsSavedTime(appId: String): Long
    fun saveMiniappToken(appId: String, token: String)
    fun getMiniappToken(appId: String): String?
    fun isFirstLaunch(appId: String): Boolean
    fun miniappLaunched(appId: String)
    fun clearToken(appId: String)
    fun clearMiniappData(appId: String?)


}
