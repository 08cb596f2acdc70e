/*
 * Robolectric tests for the online leaderboard. Each test runs against a Servidor that is started
 * before it and stopped after it, on BuildConfig.SERVIDOR's port. otroJugador posts directly as a
 * second client to seed the ranking, while Mano drives the app's own screens and dialog. Replies
 * arrive asynchronously, so the checks poll with hasta. Tests that stop the server start a new one
 * at the end, so the @After stop has one to stop.
 */
package com.pelrizo.correpalito

import Servidor
import com.pelrizo.correpalito.Juego.Pantalla
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClasificacionTest {
    private lateinit var servidor: Servidor

    @Before
    fun arrancar() {
        servidor = servidor()
    }

    @After
    fun parar() {
        servidor.parar()
    }

    /** Another player, on another phone: takes [apodo] and sends [puntaje]. */
    private fun otroJugador(apodo: String, puntaje: Int) {
        // Sends the form unencoded and without a Content-Type header, so the seeded nicknames are
        // plain letters and digits.
        fun post(ruta: String, form: String): String {
            val con = URL("${BuildConfig.SERVIDOR}/$ruta").openConnection() as HttpURLConnection
            con.doOutput = true
            con.outputStream.use { it.write(form.toByteArray()) }
            return con.inputStream.bufferedReader().use { it.readText() }
        }
        // Registers first, because the record post needs the token the server returns.
        val token = JSONObject(post("apodo", "apodo=$apodo&token=")).getString("token")
        post("record", "token=$token&puntaje=$puntaje&segundos=5")
    }

    private fun Mano.ponerApodo(apodo: String) {
        toca(280f, 835f)   // ELEGIR APODO
        escribe(apodo)
        boton("GUARDAR")
    }

    private fun Mano.chocarEnInfinito() {
        toca(800f, 510f)
        // With no further input the run goes on until the end screen, within hasta's one-minute
        // limit.
        hasta { juego.pantalla == Pantalla.FIN }
    }

    @Test
    fun recordsMuestraLosDiezMejoresDelServidor() {
        val mano = Mano()
        mano.toca(800f, 640f)   // RÉCORDS
        assertNull(mano.juego.clasificacion)   // Cargando…
        assertTrue(mano.hasta { mano.juego.clasificacion != null })
        assertEquals(emptyList<Pair<String, Int>>(), mano.juego.clasificacion)   // Todavía no hay récords

        // Twelve scores in all, so the server cuts the list to ten; the 1000 seeded last must
        // still come first.
        for (i in 1..11) otroJugador("Jugador$i", i * 10)
        otroJugador("Primero", 1000)
        mano.atras()
        mano.toca(800f, 640f)
        assertTrue(mano.hasta { mano.juego.clasificacion?.size == 10 })
        val lista = mano.juego.clasificacion!!
        assertEquals("Primero" to 1000, lista[0])
        assertEquals(lista.sortedByDescending { it.second }, lista)

        // With the server gone, the screen still ends up with a non-null empty list, so a failed
        // fetch shows as an empty ranking.
        servidor.parar()
        mano.atras()
        mano.toca(800f, 640f)
        assertTrue(mano.hasta { mano.juego.clasificacion != null })
        assertEquals(emptyList<Pair<String, Int>>(), mano.juego.clasificacion)
        // A fresh server for parar in @After.
        servidor = servidor()
    }

    @Test
    fun elegirApodoPideTresLetrasRechazaElAjenoYSubeElRecordHecho() {
        otroJugador("Toto", 5)
        val mano = Mano()
        mano.chocarEnInfinito()
        // The score of the run just played, before any nickname exists; it is the one expected to
        // be uploaded once Palito is accepted.
        val record = mano.juego.record
        mano.toca(1060f, 690f)   // RÉCORDS
        assertTrue(mano.hasta { mano.juego.clasificacion != null })
        val antes = mano.juego.clasificacion
        assertEquals(listOf("Toto" to 5), antes)   // no nickname: nothing sent

        mano.ponerApodo("ab")
        // Checked without waiting for the server: the toast is there after the single frame that
        // boton waits.
        assertEquals("Mínimo 3 letras", ShadowToast.getTextOfLatestToast())
        // Lowercase "toto" is refused against "Toto", so the server compares nicknames without
        // regard to case.
        mano.ponerApodo("toto")
        assertTrue(mano.hasta { ShadowToast.getTextOfLatestToast() == "Ese apodo ya es de otro jugador" })
        assertEquals("", mano.juego.apodo)

        mano.ponerApodo("Palito")
        assertTrue(mano.hasta { ShadowToast.getTextOfLatestToast() == "¡Listo, Palito!" })
        assertEquals("Palito", mano.juego.apodo)
        // Accepting the nickname also sends the stored record, which beats Toto's 5 and takes
        // first place.
        assertTrue(mano.hasta { mano.juego.miPuesto == 1 })
        assertTrue(mano.hasta { mano.juego.clasificacion.let { it != null && it !== antes } })   // reloaded
        mano.atras()
        mano.toca(800f, 640f)
        assertTrue(mano.hasta { mano.juego.clasificacion == listOf("Palito" to record, "Toto" to 5) })
        val foto = mano.foto()
        assertTrue((560..760).any { x -> (190..225).any { y -> foto.getPixel(x, y) == 0xFFB8860B.toInt() } })   // own in gold
    }

    @Test
    fun unRecordConApodoSeEnviaYDaSuPuesto() {
        // A score far above any short run, so the player's score lands second.
        otroJugador("Campeon", 100_000)
        val mano = Mano()
        mano.ponerApodo("Palito")
        assertTrue(mano.hasta { mano.juego.apodo == "Palito" })
        mano.chocarEnInfinito()
        assertTrue(mano.hasta { mano.juego.miPuesto != 0 })
        assertEquals(2, mano.juego.miPuesto)
    }

    @Test
    fun elClienteDaElErrorDelServidorOElDeSinConexion() {
        otroJugador("Toto", 5)
        val mano = Mano()
        val cliente = Clasificacion(mano.actividad)
        var respuesta: String? = null
        cliente.ponerApodo("TOTO") { respuesta = it }
        assertTrue(mano.hasta { respuesta != null })
        assertEquals("Ese apodo ya es de otro jugador", respuesta)
        assertEquals("", cliente.apodo)
        assertEquals("", cliente.token)

        servidor.parar()
        respuesta = null
        // Starts non-null, so the wait below can tell that mejores really answered null.
        var lista: List<Pair<String, Int>>? = listOf()
        cliente.ponerApodo("Nadie") { respuesta = it }
        cliente.mejores { lista = it }
        // The two requests run on separate threads, so the wait accepts them finishing in either
        // order.
        assertTrue(mano.hasta { respuesta != null && lista == null })
        assertEquals("Sin conexión con el servidor", respuesta)
        servidor = servidor()
    }
}
