/*
 * End-to-end tests of MainActivity driven through Mano: touches on the 1600x900 display, the back
 * key, the paused Choreographer clock, and pixel reads from a rendered bitmap. PistaEscuchada
 * replaces AudioTrack's native write so the tests can measure the samples each sound sends. The
 * tests cover menu navigation, level play, pausing, saving to the avance preferences, and progress
 * that survives recreating the activity.
 */
package com.pelrizo.correpalito

import android.media.AudioTrack
import android.view.WindowManager
import com.pelrizo.correpalito.Juego.Pantalla
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps what Sonido writes into each AudioTrack. */
@Implements(AudioTrack::class)
class PistaEscuchada : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(datos: ShortArray, desde: Int, cuantos: Int, formato: Int, bloquea: Boolean): Int {
        // Copies only the written span, so later reuse of the caller's buffer can't change what
        // was recorded.
        escritas += datos.copyOfRange(desde, desde + cuantos)
        // Reports every sample as written, so the writer never sees a partial write.
        return cuantos
    }

    companion object {
        /**
         * Static, so it collects writes from every track across all tests. It is never cleared, so
         * the checks look for lengths with containsAll rather than comparing exact lists. The
         * copy-on-write list can be read while another thread appends.
         */
        val escritas: MutableList<ShortArray> = CopyOnWriteArrayList()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PistaEscuchada::class])
class MainActivityTest {

    private fun Mano.nivel1() {
        toca(800f, 380f)   // NIVELES
        toca(330f, 250f)   // the first tile
    }

    @Test
    fun arrancaEnElMenuConLaPantallaEncendida() {
        val mano = Mano()
        assertEquals(Pantalla.MENU, mano.juego.pantalla)
        // The flag is one bit of flags, so the check masks it and expects non-zero.
        assertNotEquals(0, mano.actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals("Corre Palito", mano.actividad.applicationInfo.loadLabel(mano.actividad.packageManager))
        assertEquals(R.mipmap.ic_launcher, mano.actividad.applicationInfo.icon)
        assertNull(mano.actividad.actionBar)
        val foto = mano.foto()
        assertEquals(0xFFFDFBF5.toInt(), foto.getPixel(580, 350))   // NIVELES
        assertEquals(0xFFF4C430.toInt(), foto.getPixel(580, 480))   // INFINITO, highlighted
    }

    @Test
    fun nivelesAbreElPrimeroYCierraLosDemas() {
        val mano = Mano()
        mano.toca(800f, 380f)
        assertEquals(Pantalla.NIVELES, mano.juego.pantalla)
        val foto = mano.foto()
        assertEquals(0xFFFDFBF5.toInt(), foto.getPixel(250, 200))   // tile 1, open
        assertEquals(Dibujo.TINTA, foto.getPixel(490, 200))         // tile 2, locked
        // A tap on the locked second tile must leave the screen on NIVELES.
        mano.toca(570f, 250f)
        assertEquals(Pantalla.NIVELES, mano.juego.pantalla)
        mano.toca(170f, 75f)   // VOLVER
        assertEquals(Pantalla.MENU, mano.juego.pantalla)
        mano.nivel1()
        assertEquals(Pantalla.JUGANDO, mano.juego.pantalla)
        assertEquals(1, mano.juego.mundo!!.nivel)
    }

    @Test
    fun unNivelSaltaSeAgachaYChocaContraUnBloque() {
        val mano = Mano()
        mano.nivel1()
        val m = mano.juego.mundo!!
        // A tap on the right half; within 30 ms the runner has left the ground.
        mano.toca(1200f, 450f)
        mano.espera(30)
        assertFalse(m.enSuelo)
        mano.espera(600)
        // A second finger, id 1, held on the left half keeps the runner crouched until it lifts.
        mano.pulsa(1, 300f, 450f)
        mano.espera(30)
        assertTrue(m.agachado)
        mano.suelta(1)
        mano.espera(30)
        assertFalse(m.agachado)
        assertTrue(mano.hasta { mano.juego.pantalla == Pantalla.FIN })
        assertFalse(m.vivo)
        mano.toca(540f, 690f)   // REINTENTAR
        assertEquals(Pantalla.JUGANDO, mano.juego.pantalla)
        // REINTENTAR builds a new Mundo for the same level rather than reusing the old one.
        assertNotSame(m, mano.juego.mundo)
        assertEquals(1, mano.juego.mundo!!.nivel)
    }

    @Test
    fun laMetaDaEstrellasYAbreElSiguienteNivel() {
        val mano = Mano()
        mano.nivel1()
        // corre jumps every block in time until the end screen, so the level is won.
        assertTrue(mano.corre())
        val m = mano.juego.mundo!!
        assertTrue(m.gano)
        assertTrue(m.tomados > 0)
        assertTrue(m.estrellas > 0)
        assertEquals(m.estrellas, mano.juego.estrellas(1))
        assertEquals(2, mano.juego.abiertos)
        mano.toca(540f, 690f)   // SIGUIENTE
        assertEquals(2, mano.juego.mundo!!.nivel)
    }

    @Test
    fun infinitoGuardaElRecordConSusSegundos() {
        val mano = Mano()
        mano.toca(800f, 510f)   // INFINITO
        assertEquals(Mundo.INFINITO, mano.juego.mundo!!.nivel)
        assertTrue(mano.hasta { mano.juego.pantalla == Pantalla.FIN })
        val m = mano.juego.mundo!!
        assertTrue(mano.juego.nuevoRecord)
        val avance = mano.actividad.getSharedPreferences("avance", 0)
        assertEquals(m.puntaje, avance.getInt("record", 0))
        // Stored as whole seconds, at least 1; e.g. a 0.8 s run saves 1, and a 12.9 s run saves
        // 12.
        assertEquals(m.tiempo.toInt().coerceAtLeast(1), avance.getInt("record_seg", 0))
    }

    @Test
    fun laPausaDetieneYSeguirContinua() {
        val mano = Mano()
        mano.nivel1()
        val m = mano.juego.mundo!!
        mano.toca(1525f, 75f)   // II
        assertEquals(Pantalla.PAUSA, mano.juego.pantalla)
        val recorrido = m.recorrido
        mano.espera(500)
        // While paused the world doesn't advance: recorrido is unchanged after half a second.
        assertEquals(recorrido, m.recorrido)
        // During a level, back toggles between PAUSA and JUGANDO.
        mano.atras()
        assertEquals(Pantalla.JUGANDO, mano.juego.pantalla)
        mano.atras()
        assertEquals(Pantalla.PAUSA, mano.juego.pantalla)
        mano.toca(800f, 410f)   // SEGUIR
        assertEquals(Pantalla.JUGANDO, mano.juego.pantalla)
        // Pausing the activity puts the game on PAUSA by itself.
        mano.app.pause()
        assertEquals(Pantalla.PAUSA, mano.juego.pantalla)
        mano.app.resume()
        mano.toca(800f, 540f)   // MENÚ
        assertEquals(Pantalla.MENU, mano.juego.pantalla)
    }

    @Test
    fun atrasVuelveAlMenuYDesdeElMenuSale() {
        val mano = Mano()
        mano.toca(800f, 380f)
        mano.atras()
        assertEquals(Pantalla.MENU, mano.juego.pantalla)
        assertFalse(mano.actividad.isFinishing)
        mano.atras()
        assertTrue(mano.actividad.isFinishing)
    }

    @Test
    fun elAvanceSeLeeAlRecrearLaActividad() {
        val mano = Mano()
        mano.toca(800f, 510f)
        mano.hasta { mano.juego.pantalla == Pantalla.FIN }
        val record = mano.juego.mundo!!.puntaje
        mano.toca(800f, 815f)   // MENÚ
        mano.nivel1()
        mano.corre()
        val estrellas = mano.juego.mundo!!.estrellas
        // Tears the first activity down fully before building the second, so only the saved
        // preferences carry progress over.
        mano.app.pause().stop().destroy()
        val otra = Mano()
        assertEquals(Pantalla.MENU, otra.juego.pantalla)
        assertEquals(2, otra.juego.abiertos)
        assertEquals(estrellas, otra.juego.estrellas(1))
        assertEquals(record, otra.juego.record)
    }

    @Test
    fun cadaSonidoLlegaAUnaPistaConSusMuestras() {
        val mano = Mano()
        mano.nivel1()   // two buttons
        val m = mano.juego.mundo!!
        mano.corre { m.tomados > 0 }   // jumps and points
        mano.hasta { !m.vivo }   // a crash
        // 22050 samples a second; e.g. BOTON is 882 samples, and PUNTO's two tones add 1102 and
        // 1984 to make 3086.
        fun muestras(segundos: Float) = (22050 * segundos).toInt()
        val sonidos = listOf(
            muestras(0.04f),                       // BOTON
            muestras(0.12f),                       // SALTO
            muestras(0.05f) + muestras(0.09f),     // PUNTO
            muestras(0.35f),                       // CHOQUE
        )
        // Waits until some recorded write has each expected length; the list may also hold writes
        // from other sounds or tests.
        assertTrue(mano.hasta { PistaEscuchada.escritas.map { it.size }.containsAll(sonidos) })
        // Every write must contain a non-zero sample, so a silent track fails.
        assertTrue(PistaEscuchada.escritas.all { pista -> pista.any { it != 0.toShort() } })
    }
}
