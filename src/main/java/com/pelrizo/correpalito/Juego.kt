/*
 * Runs the screens, progress, touch controls and painting of a runner game as a state machine over
 * Pantalla, which decides what actualizar advances, what a touch does and what dibujar paints.
 * During a run, actualizar steps the Mundo and reports sounds through callbacks. After a crash it
 * waits about 1.1 seconds, then terminar saves unlocked levels, stars or the best score to almacen
 * and moves to FIN. Touches are tracked per pointer id, so jumping and crouching can be held at
 * once until soltar releases them. Host callbacks handle sounds, the nickname screen and the
 * online leaderboard, whose result the host writes back into clasificacion and miPuesto.
 */
package com.pelrizo.correpalito

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max

/** Cerebro del juego: pantallas, progreso, controles y sonidos. */
class Juego(private val almacen: Almacen, private val dib: Dibujo = Dibujo()) {

    /**
     * dibujar treats JUGANDO, PAUSA and FIN as in-run screens, so the world stays painted beneath
     * the pause and end overlays.
     */
    enum class Pantalla { MENU, NIVELES, JUGANDO, PAUSA, FIN, RECORDS }

    /** Sonidos que pide el juego. */
    enum class Sonar { SALTO, PUNTO, CHOQUE, META, RECORD, BOTON }

    /**
     * Only ir assigns this, so every entry to RECORDS passes through the alVerRecords request.
     */
    var pantalla = Pantalla.MENU
        private set
    /**
     * Kept after a run ends so the FIN screen and its buttons can read the result; only empezar
     * replaces it.
     */
    var mundo: Mundo? = null
        private set

    /** Hay que ir a la pantalla de apodo. */
    var alPedirApodo: (() -> Unit)? = null

    /** Se batió el récord (puntaje, tiempo). */
    var alNuevoRecord: ((puntaje: Int, segundos: Float) -> Unit)? = null

    /** Sonidos que pide el juego. */
    var alSonar: ((Sonar) -> Unit)? = null

    /** Entrar a Récords: pedir la clasificación en línea. */
    var alVerRecords: (() -> Unit)? = null

    /** Clasificación en línea: (apodo, puntaje); null mientras carga. */
    var clasificacion: List<Pair<String, Int>>? = null

    /** Apodo elegido (vacío = sin marcador en línea). */
    var apodo = ""

    /** Posición del jugador en la clasificación mostrada en el fin (0 = sin puesto). */
    var miPuesto = 0
    /**
     * Cleared by empezar and set only by terminar when an infinite run beats the stored score.
     */
    var nuevoRecord = false
        private set

    /**
     * Grows by 300 per second on the menu-type screens and scrolls the background when no run is
     * shown.
     */
    private var menuRecorrido = 0f
    /**
     * actualizar starts this at 0 on the crash frame and calls terminar once it passes 1.1.
     */
    private var caido = -1f          // segundos tirado tras chocar; -1 = de pie
    private var tiempo = 0f          // animaciones

    /**
     * Pointer ids currently holding the left half; crouching ends only when the last of them
     * lifts.
     */
    private val agachando = HashSet<Int>()
    private val saltando = HashSet<Int>()   // dedos apoyados en la mitad de la derecha

    // ----- Progreso -----

    /** Niveles desbloqueados. */
    val abiertos get() = almacen.leer("abiertos", 1).coerceIn(1, Mundo.NIVELES)

    /**
     * A level that was never finished reads as 0 stars.
     */
    fun estrellas(n: Int) = almacen.leer("estrellas_$n", 0)
    val record get() = almacen.leer("record", 0)
    /**
     * terminar stores at least 1 here, so a run of 0.7 s is saved as 1.
     */
    val segundosRecord get() = almacen.leer("record_seg", 1)

    // ----- Pantallas -----

    fun ir(p: Pantalla) {
        // Setting the screen before the callback lets the host see RECORDS as current when it
        // starts loading.
        pantalla = p
        if (p == Pantalla.RECORDS) alVerRecords?.invoke()
    }

    /**
     * Each start builds a fresh Mundo and clears the fall timer and record flag left by the
     * previous run.
     */
    fun empezar(nivel: Int) {
        mundo = Mundo(nivel)
        caido = -1f
        nuevoRecord = false
        ir(Pantalla.JUGANDO)
    }

    /** Botón atrás del sistema. Devuelve false si ya estamos en el menú. */
    fun atras(): Boolean = when (pantalla) {
        // Returning false lets the host apply the default back behaviour.
        Pantalla.MENU -> false
        // pausar may do nothing here (after a crash), yet the press is still reported as handled.
        Pantalla.JUGANDO -> { pausar(); true }
        Pantalla.PAUSA -> { ir(Pantalla.JUGANDO); true }
        else -> { ir(Pantalla.MENU); true }
    }

    fun pausar() {
        // A crashed run cannot be paused, so the fall animation always plays through to FIN.
        if (pantalla == Pantalla.JUGANDO && mundo?.vivo == true) ir(Pantalla.PAUSA)
    }

    // ----- Bucle -----

    fun actualizar(dt: Float) {
        tiempo += dt
        val m = mundo
        when (pantalla) {
            Pantalla.MENU, Pantalla.NIVELES, Pantalla.RECORDS -> {
                menuRecorrido += dt * 300f
            }
            Pantalla.JUGANDO -> {
                if (m == null) return
                if (m.vivo && !m.gano) {
                    // Comparing the count before and after a step plays a single PUNTO even if
                    // several points were taken in one frame.
                    val antes = m.tomados
                    m.avanzar(dt)
                    if (m.tomados > antes) alSonar?.invoke(Sonar.PUNTO)
                    // The crash frame resets caido to 0 so the fall animation starts from the
                    // beginning.
                    if (!m.vivo) {
                        caido = 0f
                        alSonar?.invoke(Sonar.CHOQUE)
                    }
                    // A win ends the run at once, with no delay like a crash has.
                    if (m.gano) terminar(m)
                } else if (!m.vivo) {
                    caido += dt
                    // At 60 frames per second (dt ≈ 0.0167) this is about 66 frames after the
                    // crash.
                    if (caido > 1.1f) terminar(m)
                }
            }
            else -> {}
        }
    }

    private fun terminar(m: Mundo) {
        // actualizar can reach here on more than one frame; the screen check stops progress and
        // sounds from repeating.
        if (pantalla != Pantalla.JUGANDO) return // ya se terminó
        // Infinite mode only competes on score; stars and unlocking apply to numbered levels.
        if (m.nivel == Mundo.INFINITO) {
            if (m.puntaje > record) {
                almacen.guardar("record", m.puntaje)
                // The time is truncated to whole seconds, e.g. 12.9 s is stored as 12.
                almacen.guardar("record_seg", m.tiempo.toInt().coerceAtLeast(1))
                nuevoRecord = true
                alSonar?.invoke(Sonar.RECORD)
                alNuevoRecord?.invoke(m.puntaje, m.tiempo)
            }
        } else if (m.gano) {
            alSonar?.invoke(Sonar.META)
            // Stars are only ever raised, so a worse replay keeps the earlier best.
            if (m.estrellas > estrellas(m.nivel)) almacen.guardar("estrellas_${m.nivel}", m.estrellas)
            // Finishing level 3 with 3 unlocked stores 4; replaying level 2 leaves the value
            // alone, and the last level unlocks nothing.
            if (m.nivel + 1 > abiertos && m.nivel < Mundo.NIVELES) {
                almacen.guardar("abiertos", m.nivel + 1)
            }
        }
        ir(Pantalla.FIN)
    }

    // ----- Controles (por dedo, para poder saltar y agacharse a la vez) -----

    fun tocar(id: Int, x: Float, y: Float) {
        when (pantalla) {
            Pantalla.JUGANDO -> {
                val m = mundo ?: return
                if (rPausa.contains(x, y)) { pausar(); return }
                // The right half of the 1600-wide layout (x above 800) jumps; the left half
                // crouches.
                if (x > 800f) {
                    saltando.add(id)
                    // The sound is checked before saltar runs, while enSuelo still shows whether
                    // this touch can take off.
                    if (m.enSuelo && m.vivo) alSonar?.invoke(Sonar.SALTO)
                    m.saltar()
                } else {
                    agachando.add(id)
                    m.quiereAgacharse = true
                }
            }
            else -> tocarMenu(x, y)
        }
    }

    fun soltar(id: Int) {
        val m = mundo ?: return
        // remove is true only for an id that was in the set, so lifting a crouch finger never ends
        // a jump; the jump is released when no jump finger remains.
        if (saltando.remove(id) && saltando.isEmpty()) m.soltarSalto()
        if (agachando.remove(id) && agachando.isEmpty()) m.quiereAgacharse = false
    }

    // ----- Navegación táctil -----

    private val rPausa = RectF(1480f, 30f, 1570f, 120f)

    // Menú
    private val rNiveles = RectF(560f, 330f, 1040f, 430f)
    private val rInfinito = RectF(560f, 460f, 1040f, 560f)
    private val rRecords = RectF(560f, 590f, 1040f, 690f)
    private val rApodo = RectF(40f, 800f, 520f, 870f)
    private val rVolver = RectF(40f, 30f, 300f, 120f)

    // Pausa
    private val rSeguir = RectF(560f, 360f, 1040f, 460f)
    private val rMenuPausa = RectF(560f, 490f, 1040f, 590f)

    // Fin
    private val rFin1 = RectF(320f, 640f, 760f, 740f)
    private val rFin2 = RectF(840f, 640f, 1280f, 740f)
    private val rMenuFin = RectF(580f, 770f, 1020f, 860f)

    /**
     * Five boxes per row, 240 apart horizontally and 170 vertically; level 7 gives i=6, column 1,
     * row 1, so x=470 and y=350.
     */
    private fun casillaNivel(n: Int): RectF {
        val i = n - 1
        val x = 230f + (i % 5) * 240f
        val y = 180f + (i / 5) * 170f
        return RectF(x, y, x + 200f, y + 140f)
    }

    private fun tocarMenu(x: Float, y: Float) {
        // Local helper that plays BOTON on a hit; each when takes its first matching rectangle, so
        // later buttons are not tested once one hits.
        fun RectF.tocar() = contains(x, y).also { if (it) alSonar?.invoke(Sonar.BOTON) }
        when (pantalla) {
            Pantalla.MENU -> when {
                rNiveles.tocar() -> ir(Pantalla.NIVELES)
                rInfinito.tocar() -> empezar(Mundo.INFINITO)
                rRecords.tocar() -> ir(Pantalla.RECORDS)
                rApodo.tocar() -> alPedirApodo?.invoke()
            }
            Pantalla.PAUSA -> when {
                rSeguir.tocar() -> ir(Pantalla.JUGANDO)
                rMenuPausa.tocar() -> ir(Pantalla.MENU)
            }
            Pantalla.NIVELES -> when {
                rVolver.tocar() -> ir(Pantalla.MENU)
                else -> (1..Mundo.NIVELES).forEach { n ->
                    if (casillaNivel(n).contains(x, y) && n <= abiertos) {
                        // The sound is played here because locked boxes stay silent and are
                        // checked without the tocar helper.
                        alSonar?.invoke(Sonar.BOTON)
                        empezar(n)
                    }
                }
            }
            Pantalla.RECORDS -> when {
                rVolver.tocar() -> ir(Pantalla.MENU)
                rApodo.tocar() -> alPedirApodo?.invoke()
            }
            Pantalla.FIN -> {
                val m = mundo ?: return
                when {
                    rFin1.tocar() -> {
                        // A won level that is not the last moves on; a lost run or the last level
                        // replays the same one.
                        val sig = m.gano && m.nivel < Mundo.NIVELES
                        empezar(if (sig) m.nivel + 1 else m.nivel)
                    }
                    // The second end button changes role: leaderboard after infinite mode, replay
                    // after a win, level list after a crash.
                    rFin2.tocar() -> when {
                        m.nivel == Mundo.INFINITO -> ir(Pantalla.RECORDS)
                        m.gano -> empezar(m.nivel)
                        else -> ir(Pantalla.NIVELES)
                    }
                    rMenuFin.tocar() -> ir(Pantalla.MENU)
                }
            }
            else -> {}
        }
    }

    // ----- Pintura -----

    fun dibujar(c: Canvas) {
        val m = mundo
        val enPartida = pantalla == Pantalla.JUGANDO || pantalla == Pantalla.PAUSA || pantalla == Pantalla.FIN
        // The background scrolls with the run's distance during play and with the menu counter
        // elsewhere.
        val r = if (enPartida && m != null) m.recorrido else menuRecorrido
        dib.fondo(c, r)
        dib.suelo(c)

        if (enPartida && m != null) {
            dib.mundo(c, m)
            // caido goes to the drawing only after a crash, clamped so a negative timer never
            // reaches it.
            dib.palito(
                c = c,
                x = Mundo.X_PALITO,
                y = m.y,
                paso = m.paso,
                enAire = !m.enSuelo,
                vy = m.vy,
                agachado = m.agachado,
                caido = if (m.vivo) -1f else max(caido, 0f)
            )
        }

        when (pantalla) {
            Pantalla.MENU -> menu(c)
            // These screens expect mundo to have been set by empezar.
            Pantalla.JUGANDO -> hud(c, m!!)
            Pantalla.PAUSA -> {
                hud(c, m!!)
                dib.velo(c)
                dib.titulo(c, "PAUSA", 800f, 290f, 110f)
                dib.boton(c, rSeguir, "SEGUIR")
                dib.boton(c, rMenuPausa, "MENÚ")
            }
            Pantalla.NIVELES -> niveles(c)
            Pantalla.RECORDS -> records(c)
            Pantalla.FIN -> fin(c, m!!)
        }
    }

    private fun menu(c: Canvas) {
        dib.titulo(c, "Corre Palito", 800f, 210f, 150f)
        // Un palito corriendo solo en el menú
        dib.palito(c, 300f, Mundo.SUELO, tiempo * 1.2f, false, 0f, false)

        dib.boton(c, rNiveles, "NIVELES")
        dib.boton(c, rInfinito, "INFINITO", destacado = true)
        dib.boton(c, rRecords, "RÉCORDS")
        dib.texto(c, if (record > 0) "Tu récord: $record" else "¡Corre lo más lejos que puedas!", 1180f, 845f, 40f)
        dib.boton(c, rApodo, if (apodo.isEmpty()) "ELEGIR APODO" else "Apodo: $apodo", tamano = 34f)
    }

    private fun niveles(c: Canvas) {
        dib.velo(c, 102)
        dib.titulo(c, "NIVELES", 800f, 130f, 90f)
        dib.boton(c, rVolver, "◀ VOLVER", tamano = 38f)

        for (n in 1..Mundo.NIVELES) {
            val r = casillaNivel(n)
            val libre = n <= abiertos
            // Locked boxes get no number, and the third argument is true for them.
            dib.boton(c, r, if (libre) "$n" else "", !libre, 56f)
            if (!libre) {
                dib.candado(c, r.centerX(), r.centerY() + 18f, 60f, 0xFFDDD8CC.toInt())
            } else {
                // Estrellas conseguidas
                repeat(3) { i ->
                    val ganada = i < estrellas(n)
                    // The three marks sit at offsets -40, 0 and +40 from the box centre.
                    if (ganada) dib.estrella(c, r.centerX() + (i - 1) * 40f, r.bottom - 24f, 15f)
                    else dib.texto(c, "·", r.centerX() + (i - 1) * 40f, r.bottom - 12f, 40f, 0xFF999999.toInt())
                }
            }
        }
    }

    private fun hud(c: Canvas, m: Mundo) {
        if (m.nivel == Mundo.INFINITO) {
            dib.texto(c, "${m.puntaje}", 800f, 100f, 72f)
            dib.texto(c, "${m.metros} m  ·  ★ ${m.tomados}", 800f, 150f, 36f, Dibujo.LAPIZ)
        } else {
            dib.texto(c, "NIVEL ${m.nivel}", 140f, 80f, 40f, alinear = Paint.Align.LEFT)
            dib.barra(c, RectF(400f, 50f, 1200f, 90f), m.progreso)
            dib.texto(c, "★ ${m.tomados}", 1300f, 85f, 40f)
        }
        dib.boton(c, rPausa, "II", tamano = 44f)

        // Ayuditas solo al principio
        val consejo = when {
            // Hints appear only during the first 6 seconds of a run.
            m.tiempo > 6f -> null
            m.nivel == 1 || m.nivel == Mundo.INFINITO -> "TOCA LA DERECHA PARA SALTAR"
            m.nivel == 3 -> "BLOQUE ALTO: MANTÉN EL DEDO PARA SALTAR MÁS"
            m.nivel == 5 -> "BLOQUE EN EL AIRE: MANTÉN LA IZQUIERDA PARA AGACHARTE"
            else -> null
        }
        consejo?.let { dib.texto(c, it, 800f, 280f, 44f) }
    }

    private fun fin(c: Canvas, m: Mundo) {
        dib.velo(c)
        if (m.nivel == Mundo.INFINITO) {
            dib.titulo(c, if (nuevoRecord) "¡NUEVO RÉCORD!" else "¡CHOCASTE!", 800f, 210f, 110f)
            dib.texto(c, "${m.puntaje} puntos", 800f, 340f, 80f)
            dib.texto(c, "${m.metros} m  ·  ★ ${m.tomados}  ·  récord: $record", 800f, 410f, 40f, Dibujo.LAPIZ)
            // Without a nickname the player is asked to pick one; with one, the place shows only
            // once the host has set miPuesto above 0.
            if (nuevoRecord && apodo.isEmpty()) {
                dib.texto(c, "Elige un apodo para salir en la clasificación en línea", 800f, 500f, 36f)
            } else if (nuevoRecord && miPuesto > 0) {
                dib.texto(c, "Puesto $miPuesto en la clasificación en línea", 800f, 500f, 40f)
            }
            dib.boton(c, rFin1, "OTRA VEZ", destacado = true)
            dib.boton(c, rFin2, "RÉCORDS")
        } else if (m.gano) {
            dib.titulo(c, "¡META!", 800f, 220f, 130f)
            dib.texto(c, "Nivel ${m.nivel} superado  ·  ★ ${m.tomados} de ${m.totalPuntos}", 800f, 320f, 44f)
            repeat(3) { i ->
                val x = 800f + (i - 1) * 120f
                if (i < m.estrellas) dib.estrella(c, x, 450f, 50f, tiempo)
                else dib.texto(c, "☆", x, 480f, 110f, 0xFF999999.toInt())
            }
            // The last level has no next one, so its first button replays it, as the touch handler
            // does.
            dib.boton(c, rFin1, if (m.nivel < Mundo.NIVELES) "SIGUIENTE" else "OTRA VEZ", destacado = true)
            dib.boton(c, rFin2, "REPETIR")
        } else {
            // Murió: muestra cuánto llegó
            dib.titulo(c, "¡CHOCASTE!", 800f, 220f, 120f)
            // Distance reached is shown against the level's full length from Mundo.largo.
            dib.texto(c, "Nivel ${m.nivel}: llegaste a ${m.metros} m de ${Mundo.largo(m.nivel)}", 800f, 330f, 44f)
            dib.barra(c, RectF(400f, 380f, 1200f, 420f), m.progreso)
            dib.boton(c, rFin1, "REINTENTAR", destacado = true)
            dib.boton(c, rFin2, "NIVELES")
        }
        dib.boton(c, rMenuFin, "MENÚ", tamano = 40f)
    }

    private fun records(c: Canvas) {
        dib.velo(c, 204)
        dib.titulo(c, "RÉCORDS", 800f, 120f, 90f)
        dib.boton(c, rVolver, "◀ VOLVER", tamano = 38f)
        dib.texto(c, "Tu mejor puntaje: $record", 1300f, 90f, 36f)

        val cl = clasificacion
        when {
            cl == null -> dib.texto(c, "Cargando la clasificación en línea…", 800f, 400f, 44f)
            cl.isEmpty() -> dib.texto(c, "Todavía no hay récords. ¡Sé el primero!", 800f, 400f, 44f)
            else -> cl.take(10).forEachIndexed { i, (nombre, puntaje) ->
                val y = 220f + i * 56f
                // An empty nickname never highlights a row, even if an entry has an empty name.
                val yo = nombre == apodo && apodo.isNotEmpty()
                val color = if (yo) 0xFFB8860B.toInt() else Dibujo.TINTA
                dib.texto(c, "${i + 1}.", 520f, y, 40f, color, Paint.Align.RIGHT)
                dib.texto(c, nombre, 560f, y, 40f, color, Paint.Align.LEFT)
                dib.texto(c, "$puntaje", 1100f, y, 40f, color, Paint.Align.RIGHT)
            }
        }
        // The nickname button is shown and drawn here only while none is set, though tocarMenu
        // still reacts to its area either way.
        if (apodo.isEmpty()) dib.boton(c, rApodo, "ELEGIR APODO", tamano = 34f)
    }
}
