/*
 * Draws an update notice over the game and opens the download link when the notice is tapped.
 * Updater's alSaber triggers the first redraw. After that, while a newer version is known, onDraw
 * schedules itself every frame so the mostrar check is run again as the screens change. Touches
 * fall through to the game unless they are a down inside caja while the notice shows.
 */
package com.pelrizo.correpalito

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.view.View

/**
 * Aviso de versión nueva, encima del juego. Se ve mientras [updater] sabe de una y [mostrar]
 * lo permite; tocarlo abre BuildConfig.NUEVA_URL. Los demás toques pasan al juego.
 */
@SuppressLint("ViewConstructor")
class UpdateBanner(context: Context, private val updater: Updater, private val mostrar: () -> Boolean) : View(context) {

    private val dib = Dibujo()
    /**
     * In world units, the Dibujo.W by Dibujo.H space, so the same box serves both drawing and hit
     * testing.
     */
    private val caja = RectF(1060f, 4f, 1590f, 52f)

    init {
        updater.alSaber = { invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        val version = updater.nueva ?: return
        // The screens change underneath, so it looks again every frame while an update is known.
        postInvalidateOnAnimation()
        if (!mostrar()) return
        canvas.save()
        canvas.scale(width / Dibujo.W, height / Dibujo.H)
        dib.boton(canvas, caja, "Nueva versión $version · toca aquí", tamano = 24f, destacado = true)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false lets the touch reach the game view below.
        if (e.actionMasked != MotionEvent.ACTION_DOWN || updater.nueva == null || !mostrar()) return false
        // Pixels are scaled into world units the way onDraw scales the canvas; e.g. x 530 on an
        // 800-pixel-wide view is 1060 in the world.
        if (!caja.contains(e.x * Dibujo.W / width, e.y * Dibujo.H / height)) return false
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.NUEVA_URL)))
        return true
    }
}
