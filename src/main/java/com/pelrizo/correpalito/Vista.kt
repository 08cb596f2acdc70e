/*
 * Drives the game from Choreographer. While corriendo, each vsync calls Juego.actualizar with the
 * elapsed seconds, invalidates the view and reposts itself. onDraw scales the canvas so Juego
 * draws in world units. Touches are converted per pointer id and passed to tocar and soltar.
 */
package com.pelrizo.correpalito

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View

/**
 * La vista del juego: un cuadro por vsync mientras está reanudada, el mundo de 1600x900
 * escalado a la pantalla y los toques de cada dedo llevados al mundo.
 */
@SuppressLint("ViewConstructor")
class Vista(context: Context, private val juego: Juego) : View(context), Choreographer.FrameCallback {

    private var corriendo = false
    private var ultimoCuadro = 0L   // ns del cuadro anterior; 0 = primer cuadro

    fun reanudar() {
        // Prevents a second posted callback, which would step the game twice per frame.
        if (corriendo) return
        corriendo = true
        // The first frame after resuming only records its time, so the paused span is never
        // counted.
        ultimoCuadro = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun pausar() {
        corriendo = false
        Choreographer.getInstance().removeFrameCallback(this)
        juego.pausar()
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!corriendo) return
        // Capped, so that a stall or a resume can't carry the stick figure through a block.
        if (ultimoCuadro != 0L) juego.actualizar(((frameTimeNanos - ultimoCuadro) / 1e9f).coerceIn(0f, MAX_DT))
        ultimoCuadro = frameTimeNanos
        invalidate()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(width / Dibujo.W, height / Dibujo.H)
        juego.dibujar(canvas)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // actionIndex is the pointer that changed, which need not be the first one.
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                juego.tocar(e.getPointerId(i), e.getX(i) * Dibujo.W / width, e.getY(i) * Dibujo.H / height)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> juego.soltar(e.getPointerId(i))
            // CANCEL releases every pointer the event still lists, because no UP follows for them.
            MotionEvent.ACTION_CANCEL -> for (k in 0 until e.pointerCount) juego.soltar(e.getPointerId(k))
        }
        return true
    }

    companion object {
        /** Longest step a frame may take (s): at 900 u/s that is 45 units, under a block's 72-unit hit span. */
        const val MAX_DT = 0.05f
    }
}
