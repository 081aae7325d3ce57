/*
 * Builds JavaScript source strings that the host returns to a miniapp web page, one method per
 * reply or pushed event. Nearly every method packs its arguments into a JSONObject, serializes it
 * and hands it with an event type name to jsFunc. jsFunc wraps the pair in a window.dispatchEvent
 * call for a CustomEvent named 'AppBoxoWebAppEvent'. Replies to page requests carry request_id so
 * the page can match them to its calls. Sensor change events, the QR code events, tab clicks and
 * action sheet clicks carry no request_id. Only getInitialData reads outside state, from
 * boxo.config and the view model, and no method runs the script it returns.
 */
package io.boxo.js

import android.location.Location
import io.boxo.data.models.MiniappSettings
import io.boxo.js.params.CustomEvent
import io.boxo.js.params.PaymentData
import io.boxo.sdk.Boxo
import io.boxo.sdk.MiniappConfig
import io.boxo.ui.main.BoxoViewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The boxo reference is used only by getInitialData, to read clientId, isSandbox and language from
 * its config.
 */
internal class JSFunctions(private val boxo: Boxo) {

    /**
     * The clipboard text goes through JSONObject, which escapes quotes and newlines, so text
     * containing them still yields a valid object literal inside the script.
     */
    fun getClipboard(requestId: String, data: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("data", data)
        }
        return jsFunc("AppBoxoWebAppGetClipboard", json.toString())
    }

    fun setClipboardSuccess(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        return jsFunc("AppBoxoWebAppSetClipboard", json.toString())
    }

    /**
     * Entries with null values are skipped, so those keys are absent from result rather than set
     * to null: {"a":1,"b":null} gives result {"a":1}. An empty map gives result {}.
     */
    fun storageGetResult(requestId: String, keys: Map<String, Any?>): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", JSONObject().apply {
                keys.forEach { (key, value) ->
                    if (value != null)
                        put(key, value)
                }
            })
        }
        return jsFunc("AppBoxoWebAppStorageGet", json.toString())
    }

    /**
     * JSONArray keeps the list order; an empty list is sent as [].
     */
    fun storageGetKeysResult(requestId: String, keys: List<String>): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("keys", JSONArray(keys))
        }
        return jsFunc("AppBoxoWebAppStorageGetKeys", json.toString())
    }

    fun storageSuccessResult(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        return jsFunc("AppBoxoWebAppStorageSet", json.toString())
    }

    /**
     * data is spliced in unquoted as a JavaScript expression, so callers must pass JSON object
     * text. The name is placed inside single quotes. For example, jsFunc("X", "{\"result\":true}")
     * produces detail {type: 'X', data: {"result":true}}.
     */
    private fun jsFunc(name: String, data: String) = """ 
                window.dispatchEvent(new window.CustomEvent('AppBoxoWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$name',
                        data: $data
                    }
                }))
                """

    fun showImagesResult(result: Boolean): String {
        val json = JSONObject().apply {
            put("result", result)
        }
        return jsFunc("AppBoxoWebAppShowImages", json.toString())
    }

    fun alertButtonClick(requestId: String, id: Int): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("id", id)
        }
        return jsFunc("AppBoxoWebAppShowAlert", json.toString())
    }

    /**
     * The available flag tells the page whether lat and long are present; a null location sends
     * only request_id and available false.
     */
    fun sendGeolocation(requestId: String, location: Location?): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            if (location != null) {
                put("available", true)
                put("lat", location.latitude)
                put("long", location.longitude)
            } else
                put("available", false)
        }
        return jsFunc("AppBoxoWebAppGetGeodata", json.toString())
    }

    /**
     * Merges the view model's miniapp and open duration with the SDK config. miniapp.data must be
     * JSON object text; otherwise the JSONObject constructor throws JSONException. The
     * appboxo_auth_token key is removed before the object is forwarded under data. When data is
     * null, no data key is sent.
     */
    fun getInitialData(requestId: String, token: String, viewModel: BoxoViewModel): String {
        val miniapp = viewModel.miniapp
        val openMiniappDuration = viewModel.openMiniappDuration
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("app_id", miniapp.appId)
            put("token", token)
            put("client_id", boxo.config.clientId)
            put("sandbox_mode", boxo.config.isSandbox)
            put("language", boxo.config.language)
            put("open_miniapp_duration", openMiniappDuration)
            if(miniapp.data != null) {
                val jsonObject = JSONObject(miniapp.data)
                jsonObject.remove("appboxo_auth_token")
                put("data", jsonObject)
            }
        }
        return jsFunc("AppBoxoWebAppGetInitData", json.toString())
    }

    /**
     * A getter, so each read returns a fresh script. The script splits document.cookie on ";" and
     * reassigns each cookie name with an expiry in 1970, which makes the browser discard that
     * cookie.
     */
    val removeCookies: String
        get() = """
        function deleteAllCookies() {
            const cookies = document.cookie.split(";");
            for (var i = 0; i < cookies.length; i++) {
                const cookie = cookies[i];
                const eqPos = cookie.indexOf("=");
                const name = eqPos > -1 ? cookie.substr(0, eqPos) : cookie;
                document.cookie = name + "=;expires=Thu, 01 Jan 1970 00:00:00 GMT";
            }
        };
        deleteAllCookies();
    """

    /**
     * payload must be JSON object text; it is parsed so the page receives a nested object, not a
     * string. Success adds no result field; failure only adds error_type, so login("r1", false)
     * sends {"request_id":"r1","error_type":"auth_error"}.
     */
    fun login(requestId: String, result: Boolean, payload: String? = null): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            payload?.let {
                put("payload", JSONObject(it))
            }
            if (!result) put("error_type", "auth_error")
        }
        return jsFunc("AppBoxoWebAppLogin", json.toString())
    }

    fun logout(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
        }
        return jsFunc("AppBoxoWebAppLogout", json.toString())
    }

    /**
     * Unlike login, result is always sent; error_type "client_error" is added only when result is
     * false.
     */
    fun transactionTrack(requestId: String, result: Boolean): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", result)
            if (!result) put("error_type", "client_error")
        }
        return jsFunc("AppBoxoWebAppTrack", json.toString())
    }

    /**
     * Uses the same event shape as jsFunc, but detail has only a type and no data field.
     */
    fun onRestore(): String {
        return """ 
                window.dispatchEvent(new window.CustomEvent('AppBoxoWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'AppBoxoWebAppOnRestore'
                    }
                }))
                """
    }

    fun getFuncToSetNfcRecords(records: List<String>): String {
        val json = JSONObject().apply {
            put("records", JSONArray(records))
        }
        return jsFunc("AppBoxoWebGetNfcRecords", json.toString())
    }

    /**
     * The string from toJson is inserted as is, so it must be JSON text for the script to parse.
     */
    fun getFuncForCustomEvent(customEvent: CustomEvent): String {
        return jsFunc("AppBoxoWebAppCustomEvent", customEvent.toJson())
    }

    fun getFuncForPaymentResult(data: PaymentData): String {
        return jsFunc("AppBoxoWebAppPay", data.toJson())
    }

    fun getFuncQRCodeReaderResult(qrCodeData: String): String {
        val json = JSONObject().apply {
            put("code_data", qrCodeData)
        }
        return jsFunc("AppBoxoWebAppOpenQRCodeReaderResult", json.toString())
    }

    /**
     * Sends a fixed error payload with no request_id, since the method takes no arguments.
     */
    fun getFuncQRCodeReaderFailed(): String {
        val json = JSONObject().apply {
            put("error_type", "error")
            put("error_data", "QR code read rejected")
        }
        return jsFunc("AppBoxoWebAppOpenQRCodeReaderFailed", json.toString())
    }

    fun getFunctionForTab(tabId: Int): String {
        val json = JSONObject().apply {
            put("tabId", tabId)
        }
        return jsFunc("AppBoxoWebAppTabBarItemClick", json.toString())
    }

    fun actionSheetItemClick(id: Int): String {
        val json = JSONObject().apply {
            put("id", id)
        }
        return jsFunc("AppBoxoWebAppActionSheetItemClick", json.toString())
    }

    /**
     * Each color comes from miniappConfig only when miniappConfig, its colors and that color are
     * all non-null; otherwise it falls back to settings. With a config whose primaryColor is set
     * and secondaryColor is null, primary comes from the config and secondary from settings. A
     * null miniappConfig gives all three colors from settings.colors. whiteLabel and hostapp
     * always come from settings.
     */
    fun getMiniAppSettings(requestId: String, settings: MiniappSettings, miniappConfig: MiniappConfig?): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("miniapp_settings", JSONObject().apply {
                put("colors", JSONObject().apply {
                    put("primary_color", miniappConfig?.colors?.primaryColor ?: settings.colors.primaryColor)
                    put("secondary_color", miniappConfig?.colors?.secondaryColor ?: settings.colors.secondaryColor)
                    put("tertiary_color", miniappConfig?.colors?.tertiaryColor ?: settings.colors.tertiaryColor)
                })
                put("white_label", settings.whiteLabel)
                put("hostapp", JSONObject().apply {
                    put("name", settings.hostappInfo.name)
                    put("logo", settings.hostappInfo.logo)
                })
            })
        }
        return jsFunc("AppBoxoWebAppGetMiniappSettings", json.toString())
    }

    fun openLocationResult(requestId: String, result: Boolean): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", result)
        }
        return jsFunc("AppBoxoWebAppOpenLocation", json.toString())
    }

    fun chooseLocation(requestId: String, lat: Double, lng: Double): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("latitude", lat)
            put("longitude", lng)
        }
        return jsFunc("AppBoxoWebAppChooseLocation", json.toString())
    }

    /**
     * The map's entries become the top-level fields. request_id is put last, so it overwrites any
     * "request_id" entry in the map.
     */
    fun getSystemInfo(requestId: String, systemInfo: Map<String, Any?>): String {
        val json = JSONObject(systemInfo).apply {
            put("request_id", requestId)
        }
        return jsFunc("AppBoxoWebAppGetSystemInfo", json.toString())
    }

    /**
     * result reports whether the sensor is supported. The matching stop reply always sends result
     * true.
     */
    fun startAccelerometer(requestId: String, supported: Boolean): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", supported)
        }
        return jsFunc("AppBoxoWebAppStartAccelerometer", json.toString())
    }

    fun stopAccelerometer(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        return jsFunc("AppBoxoWebAppStopAccelerometer", json.toString())
    }

    /**
     * Pushed once per reading, so it carries the raw axis values and no request_id.
     */
    fun onAccelerometerChange(x: Float, y: Float, z: Float): String {
        val json = JSONObject().apply {
            put("x", x)
            put("y", y)
            put("z", z)
        }
        return jsFunc("AppBoxoWebAppOnAccelerometerChange", json.toString())
    }

    fun startGyroscope(requestId: String, supported: Boolean): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", supported)
        }
        return jsFunc("AppBoxoWebAppStartGyroscope", json.toString())
    }

    fun stopGyroscope(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        return jsFunc("AppBoxoWebAppStopGyroscope", json.toString())
    }

    fun onGyroscopeChange(x: Float, y: Float, z: Float): String {
        val json = JSONObject().apply {
            put("x", x)
            put("y", y)
            put("z", z)
        }
        return jsFunc("AppBoxoWebAppOnGyroscopeChange", json.toString())
    }

    fun startCompass(requestId: String, result: Boolean): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", result)
        }
        return jsFunc("AppBoxoWebAppStartCompass", json.toString())
    }

    fun stopCompass(requestId: String): String {
        val json = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }
        return jsFunc("AppBoxoWebAppStopCompass", json.toString())
    }

    /**
     * The azimuth is sent under the key "direction".
     */
    fun onCompassChange(azimuth: Int): String {
        val json = JSONObject().apply {
            put("direction", azimuth)
        }
        return jsFunc("AppBoxoWebAppOnCompassChange", json.toString())
    }

    /**
     * An empty JSONObject serializes to {}, so the event still carries data: {}.
     */
    fun startPullToRefresh(): String {
        val json = JSONObject()
        return jsFunc("AppBoxoWebAppStartPullToRefresh", json.toString())
    }

}
