/*
 * Runs MainActivity under Robolectric with Choreographer paused, so frames advance only when
 * espera moves the main looper's clock one frame at a time. Touches are built as multi-pointer
 * MotionEvents from dedos and dispatched to the window. The looper is then idled, so the game has
 * reacted before the call returns. hasta and corre poll frame by frame. espera also sleeps a
 * little real time each frame, so replies posted from network threads can land.
 */
package com.pelrizo.correpalito

import Servidor
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.net.URL
import java.nio.file.Path

/** Starts the stand-in of stubs/ on the port of BuildConfig.SERVIDOR, serving the files of [carpeta]. */
fun servidor(carpeta: Path = Path.of("stubs/descargas")) = Servidor(URL(BuildConfig.SERVIDOR).port, carpeta)

/** The app's frame: what the clock advances between two vsyncs. */
private fun cuadro() = ShadowChoreographer.getFrameDelay().toMillis()

/** A careful player's call: jump now, when the next obstacle is 50 to 75 units ahead (a tap clears a block from there). */
fun saltarAhora(m: Mundo): Boolean {
    // The runner's position along the course: distance run plus its fixed x on screen.
    val pie = m.recorrido + Mundo.X_PALITO
    // An obstacle still under the runner counts; only ones wholly behind pie are skipped.
    val proximo = m.obstaculos.firstOrNull { it.x + it.ancho > pie } ?: return false
    // Example: pie 1000 and a next x of 1060 give 60, inside 50..75, so jump; an x of 1090 gives
    // 90, still too early.
    return m.enSuelo && proximo.x - pie in 50f..75f
}

/**
 * A player's hand on MainActivity under Robolectric, for the tests and the launcher: fingers on
 * the window (in pixels of the 1600x900 display), the back button, the dialog, the clock.
 */
class Mano {
    init {
        // Frames come only as the clock is advanced, as on a phone, instead of all at once.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * setup runs create, start, resume and visible, so the activity is on screen once this line is
     * done.
     */
    val app: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    init {
        // Placed after app, since initialisers run in order and this one needs the activity.
        espera(cuadro())   // the first frame lays the window out
    }

    val actividad: MainActivity get() = app.get()

    /** The game the activity plays, to read its state. */
    val juego: Juego get() = MainActivity::class.java.getDeclaredField("juego").apply { isAccessible = true }.get(actividad) as Juego

    /**
     * Fingers currently down by pointer id, in the order they went down; that order sets each
     * pointer's index in the events.
     */
    private val dedos = LinkedHashMap<Int, PointF>()
    /**
     * Time of the gesture's first ACTION_DOWN, sent as downTime by every event until the next
     * first finger.
     */
    private var bajada = 0L

    fun pulsa(id: Int, x: Float, y: Float) {
        dedos[id] = PointF(x, y)
        // The first finger down sends ACTION_DOWN and any later one sends ACTION_POINTER_DOWN, as
        // Android expects.
        mover(if (dedos.size == 1) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_POINTER_DOWN, id)
    }

    fun suelta(id: Int) {
        if (id !in dedos) return
        // Sent before removal, so the event still lists the lifting finger.
        mover(if (dedos.size == 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_POINTER_UP, id)
        dedos.remove(id)
    }

    fun toca(x: Float, y: Float) {
        // TOQUE is a fixed id, so a tap while other fingers are down joins them as an extra
        // pointer.
        pulsa(TOQUE, x, y)
        suelta(TOQUE)
    }

    fun atras() {
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        actividad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Advances the app's clock frame by frame, letting replies of background threads land. */
    fun espera(ms: Long) {
        var falta = ms
        while (falta > 0) {
            Thread.sleep(REPLICA_MS)
            // Advances the clock by one frame or by what is left, whichever is shorter, running
            // any frame callbacks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(minOf(cuadro(), falta)))
            // Always subtracts a whole frame; e.g. espera(30) with a 16 ms frame runs two steps,
            // 16 ms then 14 ms.
            falta -= cuadro()
        }
    }

    /** Plays on until [listo] holds, for at most [ms] of the app's clock; true if it came to hold. */
    fun hasta(ms: Long = 60_000, listo: () -> Boolean): Boolean {
        val fin = SystemClock.uptimeMillis() + ms
        while (!listo()) {
            // The limit is on the looper's clock, which espera advances, so it counts app time,
            // not real time.
            if (SystemClock.uptimeMillis() > fin) return false
            espera(cuadro())
        }
        return true
    }

    /** Runs the level as a careful player would, jumping each block in time, until [listo] (the end screen). */
    fun corre(listo: () -> Boolean = { juego.pantalla != Juego.Pantalla.JUGANDO }) = hasta {
        // Taps only while a level is playing, using saltarAhora.
        juego.mundo?.let { if (juego.pantalla == Juego.Pantalla.JUGANDO && saltarAhora(it)) toca(1200f, 450f) }
        listo()
    }

    /**
     * Only a dialog that is still showing counts; a dismissed one gives null.
     */
    val dialogo: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    fun escribe(texto: String) {
        campo(dialogo!!.window!!.decorView)!!.setText(texto)
    }

    fun boton(texto: String) {
        val d = dialogo!!
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { d.getButton(it) }
            .first { it.text.toString().equals(texto, ignoreCase = true) }
            .performClick()
        espera(cuadro())
    }

    /** The whole window as a player sees it, with the open dialog on top. */
    fun foto(): Bitmap {
        val raiz = actividad.window.decorView
        val b = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        raiz.draw(c)
        dialogo?.window?.decorView?.let { d ->
            c.translate((b.width - d.width) / 2f, (b.height - d.height) / 2f)
            d.draw(c)
        }
        return b
    }

    private fun campo(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { campo(v.getChildAt(it)) }
        else -> null
    }

    private fun mover(accion: Int, id: Int) {
        val ids = dedos.keys.toList()
        val propiedades = ids.map { MotionEvent.PointerProperties().apply { this.id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coordenadas = ids.map { MotionEvent.PointerCoords().apply { x = dedos[it]!!.x; y = dedos[it]!!.y; pressure = 1f; size = 1f } }
        val ahora = SystemClock.uptimeMillis()
        if (accion == MotionEvent.ACTION_DOWN) bajada = ahora
        val e = MotionEvent.obtain(
            bajada, ahora, accion or (ids.indexOf(id) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.size,
            propiedades.toTypedArray(), coordenadas.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0
        )
        actividad.window.decorView.dispatchTouchEvent(e)
        e.recycle()
        // Runs whatever the touch posted right away, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        const val TOQUE = 9   // the finger of a tap
        const val REPLICA_MS = 2L   // real time given to background threads each frame
    }
}
