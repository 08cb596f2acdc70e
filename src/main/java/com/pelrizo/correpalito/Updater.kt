/*
 * Fetches a JSON document from UPDATE_URL on a background thread and compares its versionCode with
 * this build's. Then, on the main thread, it stores versionName (or null) in nueva and calls
 * alSaber.
 */
package com.pelrizo.correpalito

import android.content.Context
import android.os.Handler
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

/** Busca en BuildConfig.UPDATE_URL si hay una versión más nueva que esta. */
class Updater(context: Context) {

    private val principal = Handler(context.mainLooper)

    /** Nombre de la versión nueva; null si no hay (o no se pudo saber). */
    var nueva: String? = null
        private set

    /** Se llama en el hilo principal cada vez que una búsqueda termina. */
    var alSaber: (() -> Unit)? = null

    fun check() {
        thread {
            // Any failure, from the network to a missing key, counts as no update.
            val version = try {
                val o = JSONObject(URL(BuildConfig.UPDATE_URL).readText())
                if (o.getInt("versionCode") > BuildConfig.VERSION_CODE) o.getString("versionName") else null
            } catch (e: Exception) {
                null
            }
            principal.post {
                nueva = version
                alSaber?.invoke()
            }
        }
    }
}
