/*
 * Hosts the game as a full-screen view and wires the game object to saved progress, sound and an
 * online leaderboard. onCreate builds a SharedPreferences-backed store for Juego, copies any saved
 * nickname into it, then registers the callbacks Juego fires. The leaderboard callbacks switch to
 * the UI thread before calling Clasificacion. An update banner sits over the game view, and its
 * lambda reports true only when the game is not on the playing screen. onResume checks for updates
 * and resumes the view, while onPause pauses the view before the superclass call.
 */
package com.pelrizo.correpalito

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

class MainActivity : Activity() {
    private lateinit var juego: Juego
    private lateinit var vista: Vista
    private lateinit var clasificacion: Clasificacion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pantalla SIEMPRE encendida.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val prefs = getSharedPreferences("avance", Context.MODE_PRIVATE)
        // Juego reads and writes its progress only through this interface, and each save is
        // applied asynchronously.
        val almacen = object : Almacen {
            override fun leer(k: String, def: Int) = prefs.getInt(k, def)
            override fun guardar(k: String, v: Int) {
                prefs.edit().putInt(k, v).apply()
            }
        }
        juego = Juego(almacen)
        clasificacion = Clasificacion(this)
        // Si ya tienes apodo, el juego lo usa desde el inicio.
        juego.apodo = clasificacion.apodo

        juego.alSonar = { s -> Sonido.tocar(s) }
        // Wrapped in runOnUiThread so the dialog and leaderboard requests start on the main
        // thread, whichever thread Juego calls them from.
        juego.alPedirApodo = { runOnUiThread { pedirApodo() } }
        juego.alVerRecords = { runOnUiThread { cargarRecords() } }
        juego.alNuevoRecord = { p, s ->
            runOnUiThread { subirRecord(p, s) }
        }
        vista = Vista(this, juego)
        // Must be assigned here, because onResume calls updater.check() after onCreate and an
        // unset lateinit would throw.
        updater = Updater(this)
        val root = FrameLayout(this)
        root.addView(vista, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // El aviso de actualización se muestra encima del juego.
        root.addView(
            UpdateBanner(this, updater) { juego.pantalla != Juego.Pantalla.JUGANDO },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        setContentView(root)
    }

    private lateinit var updater: Updater

    override fun onResume() {
        super.onResume()
        // Cada vez que vuelves a la app, busca actualizaciones.
        updater.check()
        vista.reanudar()
    }

    override fun onPause() {
        vista.pausar()
        super.onPause()
    }

    @Deprecated("Android 12 y anteriores")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The default back behaviour runs only when juego.atras() returns false.
        if (!juego.atras()) super.onBackPressed()
    }

    /* ---------- Clasificación ---------- */

    private fun cargarRecords() {
        // Resetting to null before the request drops the old list while the new one loads, and a
        // null result is stored as an empty list.
        juego.clasificacion = null
        clasificacion.mejores { juego.clasificacion = it ?: emptyList() }
    }

    private fun subirRecord(puntaje: Int, seg: Float) {
        // Without a token from ponerApodo the score isn't sent, but pedirApodo uploads the stored
        // record once a nickname succeeds.
        if (clasificacion.token.isEmpty()) return  // aún no pone apodo
        clasificacion.enviar(puntaje, seg) { juego.miPuesto = it }
    }

    private fun pedirApodo() {
        val edit = EditText(this).apply {
            hint = "Tu apodo (3 a 16 letras o números)"
            setText(clasificacion.apodo)
            // The first filter caps input at 16 characters, and the second drops anything that
            // isn't a letter, digit or underscore, so pasting "a b-c" yields "abc".
            filters = arrayOf(
                InputFilter.LengthFilter(16),
                InputFilter { src, s, e, _, _, _ ->
                    // Solo letras, números y guion bajo.
                    src.subSequence(s, e).filter { it.isLetterOrDigit() || it == '_' }
                }
            )
        }
        AlertDialog.Builder(this)
            .setTitle("Tu apodo para la clasificación")
            .setView(edit)
            .setPositiveButton("GUARDAR") { _, _ ->
                val apodo = edit.text.toString().trim()
                // A trimmed nickname under 3 characters is never sent to ponerApodo.
                if (apodo.length < 3) {
                    Toast.makeText(this, "Mínimo 3 letras", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                clasificacion.ponerApodo(apodo) { err ->
                    if (err != null) {
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
                    } else {
                        juego.apodo = clasificacion.apodo
                        Toast.makeText(this, "¡Listo, ${juego.apodo}!", Toast.LENGTH_SHORT).show()
                        // Si ya tenía un récord, súbelo ahora
                        if (juego.record > 0) {
                            // This uploads a best score earned before the player had a nickname,
                            // along with its time.
                            clasificacion.enviar(juego.record, juego.segundosRecord) {
                                juego.miPuesto = it
                            }
                        }
                        // Si está viendo la clasificación, recárgala
                        if (juego.pantalla == Juego.Pantalla.RECORDS) cargarRecords()
                    }
                }
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }
}
