/*
 * Reads the script named by the guion system property and turns each line into a Mano action. A
 * Servidor runs for the whole session and is stopped in finally. After every step it prints new
 * toasts, activities the app started, and whether MainActivity is finishing.
 */
package com.pelrizo.correpalito

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start command, not a test: MainActivity under Robolectric on a 1600x900 landscape
 * display, with the stand-in of stubs/ up, playing the script named by -Dguion. Surefire runs it
 * only when named with -Dtest=Jugar.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Jugar {
    @Test
    fun jugar() {
        val servidor = servidor()
        try {
            val mano = Mano()
            var toasts = 0
            for (linea in File(System.getProperty("guion")).readLines()) {
                // Splits only at the first run of whitespace; "escribe Don Palito" gives the step
                // escribe and the text "Don Palito".
                val palabras = linea.trim().split(Regex("\\s+"), limit = 2)
                val resto = palabras.getOrElse(1) { "" }
                // Keeps only words that parse as numbers; e.g. "pulsa 1 300 450" gives 1.0, 300.0
                // and 450.0.
                val n = resto.split(' ').mapNotNull { it.toFloatOrNull() }
                // Blank lines and lines starting with # are skipped; any other unknown step stops
                // the run.
                when (palabras[0]) {
                    "toca" -> mano.toca(n[0], n[1])
                    "pulsa" -> mano.pulsa(n[0].toInt(), n[1], n[2])
                    "suelta" -> mano.suelta(n[0].toInt())
                    "espera" -> mano.espera(n[0].toLong())
                    "atras" -> mano.atras()
                    "escribe" -> mano.escribe(resto)
                    "boton" -> mano.boton(resto)
                    "foto" -> File(resto).outputStream().use { mano.foto().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    "" -> {}
                    else -> if (!palabras[0].startsWith("#")) error("paso desconocido: $linea")
                }
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount()
                    println("Toast: ${ShadowToast.getTextOfLatestToast()}")
                }
                // Drains every intent started since the last step, so each one prints once.
                generateSequence { shadowOf(mano.actividad).nextStartedActivity }.forEach { println("Actividad: $it") }
                if (mano.actividad.isFinishing) println("MainActivity terminó")
            }
        } finally {
            servidor.parar()
        }
    }
}
