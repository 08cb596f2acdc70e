/*
 * Talks to the leaderboard server over HTTP. ponerApodo registers a nickname and keeps the
 * returned nickname and token in the clasificacion preferences. mejores fetches the ranking, and
 * enviar posts a score with that stored token. All three go through pedir. It does the request on
 * a new thread, parses the body there with the caller's reader, and posts either the result or an
 * error text back to the main looper. enviar uses whatever token ponerApodo last saved.
 */
package com.pelrizo.correpalito

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Cliente de la clasificación en línea en BuildConfig.SERVIDOR. Cada pedido va en segundo plano
 * y su respuesta vuelve en el hilo principal.
 */
class Clasificacion(context: Context) {

    /**
     * Nickname and token live here so they survive restarts; the getters read this store on every
     * access, so they always show the last saved pair.
     */
    private val prefs = context.getSharedPreferences("clasificacion", Context.MODE_PRIVATE)
    private val principal = Handler(Looper.getMainLooper())

    /** Apodo aceptado por el servidor; vacío hasta entonces. */
    val apodo: String get() = prefs.getString("apodo", "") ?: ""

    /** Token que el servidor dio con el apodo; sin él no se suben récords. */
    val token: String get() = prefs.getString("token", "") ?: ""

    /** Registra [apodo] (con el token que ya haya); cb(null) si quedó, si no el texto del error. */
    fun ponerApodo(apodo: String, cb: (String?) -> Unit) =
        pedir("apodo", mapOf("apodo" to apodo, "token" to token), { JSONObject(it) }) { r, error ->
            if (r != null) {
                // Saves the nickname the server returned, not the typed text, and writes both keys
                // in one edit, so the pair is stored together.
                prefs.edit().putString("apodo", r.getString("apodo")).putString("token", r.getString("token")).apply()
            }
            // Called for both outcomes: null after a success, the error text otherwise.
            cb(error)
        }

    /** La clasificación como (apodo, puntaje), del mejor para abajo; null si no se pudo traer. */
    fun mejores(cb: (List<Pair<String, Int>>?) -> Unit) =
        pedir("mejores", null, { texto ->
            val a = JSONArray(texto)
            // Keeps the server's order. A malformed element throws inside leer, which pedir
            // reports as an error, so cb gets null.
            List(a.length()) { i -> a.getJSONObject(i).run { getString("apodo") to getInt("puntaje") } }
        }) { lista, _ -> cb(lista) }

    /** Sube un récord con el token; cb recibe el puesto que le da el servidor. */
    fun enviar(puntaje: Int, segundos: Number, cb: (Int) -> Unit) =
        pedir("record", mapOf("token" to token, "puntaje" to "$puntaje", "segundos" to "$segundos"), {
            // cb runs only when a position came back; on any error nothing is called.
            JSONObject(it).getInt("puesto")
        }) { puesto, _ -> puesto?.let(cb) }

    /**
     * GET de SERVIDOR/[ruta], o POST de [campos] como formulario. [leer] lee la respuesta en
     * segundo plano; [listo] recibe (resultado, null) o (null, texto del error).
     */
    private fun <T> pedir(ruta: String, campos: Map<String, String>?, leer: (String) -> T, listo: (T?, String?) -> Unit) {
        // Network access can't run on Android's main thread, so each request gets its own thread.
        // There is no queue, so calls made together can finish in any order.
        thread {
            var resultado: T? = null
            var error: String? = null
            try {
                // Without campos the connection stays a GET; setting doOutput below is what makes
                // it a POST.
                val con = URL("${BuildConfig.SERVIDOR}/$ruta").openConnection() as HttpURLConnection
                if (campos != null) {
                    con.doOutput = true
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Only values are URL-encoded and keys go as they are; e.g. apodo "Ana María"
                    // and token "x1" give apodo=Ana+Mar%C3%ADa&token=x1.
                    val form = campos.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
                    con.outputStream.use { it.write(form.toByteArray()) }
                }
                // Reading responseCode sends the request; any status outside 2xx is treated as a
                // server error rather than a connection error.
                if (con.responseCode in 200..299) {
                    // leer runs here, on the background thread, so its parsing exceptions are
                    // caught below as well.
                    resultado = leer(con.inputStream.bufferedReader().use { it.readText() })
                } else {
                    val texto = con.errorStream?.bufferedReader()?.use { it.readText() }
                    // Uses the body's "error" field when the body is JSON with one. E.g. a 409
                    // with {"error":"Ese apodo ya es de otro jugador"} gives that text. A 500
                    // whose body is not JSON, or has no body, gives "El servidor respondió 500".
                    error = runCatching { JSONObject(texto!!).getString("error") }.getOrNull()
                        ?: "El servidor respondió ${con.responseCode}"
                }
            } catch (e: Exception) {
                // Any exception ends up reported as no connection, including one thrown by leer on
                // a 2xx reply.
                error = "Sin conexión con el servidor"
            }
            // Both outcomes are posted to the main thread, so listo always runs there, once per
            // request.
            principal.post { listo(resultado, error) }
        }
    }
}
