/*
 * JUnit checks of Mundo's rules, each run stepped by corre at a fixed 1/60 s. A runner that never
 * jumps crashes into the first block, and crouching passes under a floating block. An early jump
 * release cuts the jump's height, and the goal grants stars by the share of points taken.
 */
package com.pelrizo.correpalito

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MundoTest {
    /** Runs at 60 frames a second, calling [cada] before each, until [fin], a crash or the goal. */
    private fun Mundo.corre(fin: (Mundo) -> Boolean = { false }, cada: (Mundo) -> Unit = {}) {
        // vivo and gano are tested before fin, so fin and cada never run after a crash or the
        // goal.
        while (vivo && !gano && !fin(this)) {
            cada(this)
            avanzar(1 / 60f)
        }
    }

    @Test
    fun chocaContraUnBloqueSalvoQueLoSalte() {
        val quieto = Mundo(1)
        val bloque = quieto.obstaculos[0]
        quieto.corre()
        assertFalse(quieto.vivo)
        // The crash must happen within 17 of the block's span, measured at recorrido + X_PALITO; a
        // block at x 600 with width 40 accepts 583 to 657.
        assertTrue(quieto.recorrido + Mundo.X_PALITO in bloque.x - 17f..bloque.x + bloque.ancho + 17f)

        val saltando = Mundo(1)
        saltando.corre({ it.recorrido > bloque.x + 200f }) { if (saltarAhora(it)) it.saltar() }
        assertTrue(saltando.vivo)
    }

    @Test
    fun agachadoPasaBajoElBloqueFlotanteYDePieNo() {
        // Seeds 0 to 500 are searched for a level-5 world whose first obstacle is FLOTANTE; first
        // throws if none has one.
        val semilla = (0L..500L).first { Mundo(5, it).obstaculos[0].tipo == Mundo.Tipo.FLOTANTE }
        val flotante = Mundo(5, semilla).obstaculos[0]
        val pasado: (Mundo) -> Boolean = { it.recorrido + Mundo.X_PALITO > flotante.x + flotante.ancho + 40f }

        val dePie = Mundo(5, semilla)
        dePie.corre(pasado)
        assertFalse(dePie.vivo)

        val agachado = Mundo(5, semilla).apply { quiereAgacharse = true }
        agachado.corre(pasado)
        assertTrue(agachado.vivo)
        assertTrue(agachado.agachado)
    }

    @Test
    fun soltarProntoCortaElSaltoPeroNoLoAcelera() {
        fun altura(soltarEnCuadro: Int): Float {
            val m = Mundo(1)
            m.saltar()
            var arriba = m.y
            var cuadro = 0
            while (!m.enSuelo) {
                if (cuadro++ == soltarEnCuadro) m.soltarSalto()
                m.avanzar(1 / 120f)
                arriba = minOf(arriba, m.y)
            }
            return Mundo.SUELO - arriba
        }
        // -1 never equals cuadro, which starts at 0, so this jump is never released.
        val entero = altura(-1)
        assertTrue(altura(1) < entero * 0.6f)
        assertEquals(entero, altura(30), 0.01f)   // already slower than the cut: unchanged
    }

    @Test
    fun laMetaDaEstrellasPorLosPuntosTomadosAunQueSeBorrenDetras() {
        val m = Mundo(1)
        assertEquals(0, m.estrellas)
        m.corre { if (saltarAhora(it)) it.saltar() }
        assertTrue(m.gano)
        assertEquals(1f, m.progreso)
        assertTrue(m.puntos.size < m.totalPuntos)
        // This is the integer form of the 70% bar: 7 of 10 taken gives 70 >= 70, two stars, while
        // 6 gives one.
        val esperadas = when {
            m.tomados == m.totalPuntos -> 3
            m.tomados * 10 >= m.totalPuntos * 7 -> 2
            else -> 1
        }
        assertEquals(esperadas, m.estrellas)
    }
}
