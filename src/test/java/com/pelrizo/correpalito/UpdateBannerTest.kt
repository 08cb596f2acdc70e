/*
 * Robolectric test with native graphics, so the banner's pixels can be read. It checks that the
 * update banner shows over the menus and opens NUEVA_URL when tapped. It also checks that the
 * banner is hidden and inert while a level runs, and goes away once the server announces the app's
 * own version.
 */
package com.pelrizo.correpalito

import android.content.Intent
import com.pelrizo.correpalito.Juego.Pantalla
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateBannerTest {
    @get:Rule
    val carpeta = TemporaryFolder()

    /**
     * The banner counts as shown when one pixel at (1300, 12) has this ARGB colour; toInt keeps
     * the bits of the Long literal.
     */
    private fun Mano.aviso() = foto().getPixel(1300, 12) == 0xFFF4C430.toInt()

    @Test
    fun elAvisoSaleSobreLosMenusYAbreLaVersionNueva() {
        var servidor = servidor()   // announces 1.1, code 2
        try {
            val mano = Mano()
            assertTrue(mano.hasta { mano.aviso() })
            mano.toca(800f, 380f)   // NIVELES, beside the banner
            assertEquals(Pantalla.NIVELES, mano.juego.pantalla)
            assertTrue(mano.aviso())
            mano.toca(1300f, 28f)
            val abierta = shadowOf(mano.actividad).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, abierta.action)
            assertEquals(BuildConfig.NUEVA_URL, abierta.dataString)

            mano.toca(330f, 250f)   // a level runs: no banner
            mano.espera(100)
            assertTrue(!mano.aviso())
            mano.toca(1300f, 28f)
            // nextStartedActivity consumes each started intent, so null here means the tap started
            // nothing.
            assertNull(shadowOf(mano.actividad).nextStartedActivity)

            servidor.parar()
            carpeta.newFile("palito.json").writeText("""{"versionCode": ${BuildConfig.VERSION_CODE}, "versionName": "${BuildConfig.VERSION_NAME}"}""")
            servidor = servidor(carpeta.root.toPath())
            mano.app.pause().resume()   // the same version: no banner, even in PAUSA
            assertEquals(Pantalla.PAUSA, mano.juego.pantalla)
            assertTrue(mano.hasta { !mano.aviso() })
        } finally {
            // servidor is reassigned, so this stops whichever server was started last.
            servidor.parar()
        }
    }
}
