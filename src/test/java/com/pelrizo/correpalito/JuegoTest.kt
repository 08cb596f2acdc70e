/*
 * Tests Juego without views, using Memoria as an in-memory Almacen so saved values can be read and
 * planted directly. juega steps the game 1/60 s at a time and jumps by the saltarAhora rule, the
 * same rule Mano.corre uses.
 */
package com.pelrizo.correpalito

import com.pelrizo.correpalito.Juego.Pantalla
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JuegoTest {
    private class Memoria : Almacen {
        val datos = HashMap<String, Int>()
        /**
         * Missing keys return def, like an empty store.
         */
        override fun leer(k: String, def: Int) = datos[k] ?: def
        override fun guardar(k: String, v: Int) {
            datos[k] = v
        }
    }

    /**
     * Plays [nivel] to its end screen at 60 frames a second, jumping the blocks if [saltar]: with
     * a tap, or holding the finger down for high jumps if not [soltar].
     */
    private fun Juego.juega(nivel: Int, saltar: Boolean, soltar: Boolean = true) {
        empezar(nivel)
        while (pantalla == Pantalla.JUGANDO) {
            if (saltar && saltarAhora(mundo!!)) {
                // The point the activity tests tap to jump; releasing at once makes it a tap, not
                // a hold.
                tocar(0, 1200f, 450f)
                if (soltar) soltar(0)
            }
            actualizar(1 / 60f)
        }
    }

    @Test
    fun ganarAbreElSiguienteSinBajarLoGuardado() {
        val memoria = Memoria()
        val juego = Juego(memoria)
        juego.juega(1, saltar = true)
        assertEquals(2, juego.abiertos)
        assertEquals(juego.mundo!!.estrellas, juego.estrellas(1))

        // Planted values above what this run earns, so a worse win must leave both untouched.
        memoria.datos["abiertos"] = 7
        memoria.datos["estrellas_1"] = 3
        juego.juega(1, saltar = true, soltar = false)   // high jumps miss stars
        assertTrue(juego.mundo!!.gano)
        assertTrue(juego.mundo!!.estrellas < 3)
        assertEquals(7, juego.abiertos)
        assertEquals(3, juego.estrellas(1))
    }

    @Test
    fun elRecordSoloCambiaSiSeSupera() {
        val juego = Juego(Memoria())
        var avisos = 0
        juego.alNuevoRecord = { _, _ -> avisos++ }
        juego.juega(0, saltar = false)
        assertTrue(juego.nuevoRecord)
        assertEquals(juego.mundo!!.puntaje, juego.record)
        // A tie: nuevoRecord goes false and the callback count stays at one.
        juego.juega(0, saltar = false)   // the same run again: a tie
        assertFalse(juego.nuevoRecord)
        assertEquals(1, avisos)
    }
}
