/*
 * Simulates one run of the stick runner. It builds obstacles and collectible points ahead of the
 * player from a seeded random generator, then moves the stick, checks collisions and collects
 * points on each frame. The caller calls avanzar with the frame time and sets input through
 * saltar, soltarSalto and quiereAgacharse; avanzar does nothing once vivo is false or gano is
 * true. Generation and cleanup both follow recorrido: generar keeps content filled to 3400 units
 * past it, and avanzar drops anything more than 800 units behind the stick.
 */
package com.pelrizo.correpalito

import kotlin.random.Random

/**
 * Fábrica y estado de nivel. Todo en coordenadas de mundo, con el palito fijo en x=360.
 */
class Mundo(val nivel: Int, semilla: Long = nivel * 7919L + 17L) {

    enum class Tipo { BLOQUE, ALTO, FLOTANTE }

    /**
     * The obstacle spans x to x + ancho, and y grows downward. BLOQUE fills 650..700 and ALTO
     * fills 600..700. FLOTANTE hangs at 560..620, so a standing stick (top at 582) hits it, while
     * a crouched one (top at 642) passes under.
     */
    class Obstaculo(val tipo: Tipo, val x: Float, val ancho: Float) {
        val arriba: Float get() = when (tipo) {
            Tipo.BLOQUE -> SUELO - CASILLA
            Tipo.ALTO -> SUELO - CASILLA * 2
            Tipo.FLOTANTE -> 560f
        }
        val abajo: Float get() = if (tipo == Tipo.FLOTANTE) 620f else SUELO
    }

    class Punto(val x: Float, val y: Float) { var tomado = false }

    var y = SUELO; private set
    var vy = 0f; private set
    var enSuelo = true; private set
    var agachado = false; private set
    private var subiendo = false          // soltar pronto corta el salto
    var quiereAgacharse = false
    var vivo = true; private set
    var gano = false; private set
    var recorrido = 0f; private set
    var paso = 0f; private set
    var tomados = 0; private set
    private var puntosQuitados = 0        // los que se borran detrás cuentan para el total
    var totalPuntos = 0; private set
    var tiempo = 0f; private set
    var velocidad = rapidez(nivel); private set

    val obstaculos = ArrayList<Obstaculo>()
    val puntos = ArrayList<Punto>()
    /**
     * For level 3, largo gives 250 tiles, so meta = 250 * 50 + 360 = 12860. Infinite mode uses
     * Float.MAX_VALUE, so gano is never set there.
     */
    val meta: Float = if (nivel == INFINITO) Float.MAX_VALUE else largo(nivel) * CASILLA + X_PALITO

    val metros get() = (recorrido / CASILLA).toInt()
    val puntaje get() = metros + tomados * 10
    val progreso get() = if (nivel == INFINITO) 0f else (recorrido / (meta - X_PALITO)).coerceIn(0f, 1f)

    /** 3 estrellas si juntás todos los puntos, 2 la mayoría, 1 llegar. Infinito: sin meta. */
    val estrellas: Int get() = when {
        !gano -> 0
        // The first test is the same as tomados >= totalPuntos. With 30 points, 21 taken gives 2
        // stars and 20 gives 1.
        totalPuntos == 0 || tomados * 10 >= totalPuntos * 10 -> 3 // todos
        tomados * 10 >= totalPuntos * 7 -> 2                        // la mayoría
        else -> 1
    }

    private val rnd = Random(semilla)
    /**
     * The first obstacle lands at x = 1260, which leaves a clear run-up. This is set to MAX_VALUE
     * once the level is full, which stops generar for good.
     */
    private var generadoHasta = X_PALITO + 900f

    init {
        generar()
    }

    // --- fabricación ---

    private fun tipos(): List<Tipo> {
        // In infinite mode the difficulty starts at 4 and rises by one every 4000 units, so
        // FLOTANTE first appears at recorrido 4000.
        val n = if (nivel == INFINITO) 4 + (recorrido / 4000f).toInt() else nivel
        return when {
            // Repeated entries weight the random pick. At 3–4 ALTO has a 1/3 chance; above that
            // the odds are BLOQUE 2/5, ALTO 1/5, FLOTANTE 2/5.
            n <= 2 -> listOf(Tipo.BLOQUE)
            n <= 4 -> listOf(Tipo.BLOQUE, Tipo.BLOQUE, Tipo.ALTO)
            else -> listOf(Tipo.BLOQUE, Tipo.BLOQUE, Tipo.ALTO, Tipo.FLOTANTE, Tipo.FLOTANTE)
        }
    }

    private fun generar() {
        val hasta = recorrido + 3400f
        while (generadoHasta < hasta) {
            // Infinite mode uses the speed the player will have on reaching this x, so gaps grow
            // with that future speed.
            val vele = if (nivel == INFINITO) velocidadEn(generadoHasta) else velocidad
            val tipo = tipos()[rnd.nextInt(tipos().size)]
            // Bloques más anchos en los niveles altos (o muy adelante en el infinito)
            val furia = nivel >= 8 || (nivel == INFINITO && generadoHasta > 12000f)
            val ancho = if (tipo == Tipo.BLOQUE && furia && rnd.nextInt(3) == 0) CASILLA * 3 else CASILLA
            // Placement stops when an obstacle would end within 5 tiles of the goal, which leaves
            // the finish stretch empty.
            if (nivel != INFINITO && generadoHasta + ancho > meta - CASILLA * 5) {
                generadoHasta = Float.MAX_VALUE
                break
            }
            val x = generadoHasta
            obstaculos += Obstaculo(tipo, x, ancho)
            // puntos según el obstáculo
            when (tipo) {
                // Three points sit 45 apart around the block's centre, and the middle one is
                // raised to 540, so they follow a jump arc.
                Tipo.BLOQUE -> repeat(3) { puntos += Punto(x + ancho / 2 + (it - 1) * 45f, 565f - if (it == 1) 25f else 0f) }
                Tipo.ALTO -> puntos += Punto(x + ancho / 2, 510f)
                // These points sit low, at 670, so they are collected while running under the
                // floating obstacle.
                Tipo.FLOTANTE -> repeat(3) { puntos += Punto(x - 10f + it * 35f, 670f) }
            }
            // separación en segundos; abajo se escala con la velocidad
            val separacion = if (nivel == INFINITO) {
                rnd.nextFloat() * 1.4f + 1f
            } else
                (2.4f - 0.09f * nivel).coerceAtLeast(0.55f) + rnd.nextFloat() * 1.2f
            // margen mínimo según el tipo de obstáculo
            val aviso = if (tipo == Tipo.FLOTANTE) vele * 0.45f + 140f else vele * 0.7407407f + 80f
            // At level 1 (speed 420) the separation is 2.31 to 3.51 s, so half of it times the
            // speed adds about 485 to 737 units.
            generadoHasta = x + ancho + aviso + vele * separacion * 0.5f
            // algún punto suelto en el camino
            if (rnd.nextInt(3) == 0) {
                // Loose points fill the new gap every 55 units, starting 120 past the obstacle,
                // with at most 5 of them.
                val n = ((generadoHasta - (x + ancho)) / 80f).toInt().coerceAtMost(5)
                repeat(n) { k -> puntos += Punto(x + ancho + 120f + k * 55f, 660f) }
            }
        }
        // Points already removed are added back in, so totalPuntos counts every point ever
        // generated.
        totalPuntos = puntos.size + puntosQuitados
    }

    /**
     * Speed grows by 1 for every 60 units of x, from 420 up to a cap of 900, reached at x = 28800.
     */
    private fun velocidadEn(x: Float) = (420f + x / 60f).coerceAtMost(900f)

    // --- control ---

    fun saltar() {
        if (vivo && !gano && enSuelo) {
            vy = -SALTO
            enSuelo = false
            agachado = false
            subiendo = true
        }
    }
    fun soltarSalto() {
        // Releasing early while still rising faster than 620 caps the upward speed, giving a short
        // hop. After the peak, subiendo is false and release has no effect.
        if (subiendo && vy < -SALTO * 0.62f) vy = -SALTO * 0.62f
        subiendo = false
    }

    // --- simulación ---

    fun avanzar(dt: Float) {
        if (!vivo || gano) return
        tiempo += dt
        if (nivel == INFINITO) velocidad = velocidadEn(recorrido + X_PALITO)

        recorrido += velocidad * dt
        paso += velocidad * dt / 420f

        if (!enSuelo) {
            // Holding down while in the air applies 2.2× gravity, so the stick falls faster.
            vy += GRAVEDAD * dt * (if (quiereAgacharse) 2.2f else 1f)
            y += vy * dt
            if (vy > 0) subiendo = false   // pasó el tope
            if (y >= SUELO) { y = SUELO; vy = 0f; enSuelo = true }
        }
        // Agachado = quiere Y está en el suelo.
        agachado = enSuelo && quiereAgacharse

        // colisiones
        val px = recorrido + X_PALITO
        val medioAncho = ANCHO / 2; val alto = if (agachado) ALTO_AGACHADO else ALTO
        val izq = px - medioAncho; val der = px + medioAncho; val sup = y - alto
        for (o in obstaculos) {
            // Obstacles are stored in increasing x, so the first one beyond the right edge ends
            // the scan.
            if (o.x > der) break
            if (o.x + o.ancho < izq) continue
            // The 6- and 4-unit insets shrink both boxes, so grazing contact is not fatal.
            if (der - 6 > o.x && izq + 6 < o.x + o.ancho && y - 4 > o.arriba && sup + 4 < o.abajo) {
                vivo = false; return
            }
        }
        for (pt in puntos) {
            if (pt.tomado) continue
            if (pt.x < izq - 20 || pt.x > der + 20) continue
            // A point is caught within 20 units to either side, from 20 above the head to 10 below
            // the feet.
            if (pt.y > sup - 20 && pt.y < y + 10) { pt.tomado = true; tomados++ }
        }
        // limpiar lo que ya quedó atrás
        while (obstaculos.isNotEmpty() && obstaculos[0].x + obstaculos[0].ancho < px - 800f) obstaculos.removeAt(0)
        val antes = puntos.size
        puntos.removeAll { it.x < px - 800f }
        // Removed points are tallied so totalPuntos stays the full count.
        puntosQuitados += antes - puntos.size   // para que las estrellas sigan siendo justas

        // A collision returns earlier in this frame, so dying takes precedence over reaching the
        // goal.
        if (recorrido + X_PALITO >= meta) gano = true
        generar()
    }

    companion object {
        const val INFINITO = 0      // nivel 0 = modo eterno
        const val NIVELES = 20
        const val CASILLA = 50f
        const val ALTO = 118f          // palito: 2,36 casillas
        const val ALTO_AGACHADO = 58f
        const val ANCHO = 34f
        const val X_PALITO = 360f
        const val SUELO = 700f
        const val GRAVEDAD = 2700f
        const val SALTO = 1000f

        /**
         * Level 1 runs at 420 and each level adds 22. Level 20 gives 838, under the 860 cap.
         */
        fun rapidez(nivel: Int): Float =
            if (nivel == INFINITO) 420f else (420f + (nivel - 1) * 22f).coerceAtMost(860f)

        fun largo(nivel: Int) = 160 + nivel * 30   // casillas hasta la meta
    }
}
