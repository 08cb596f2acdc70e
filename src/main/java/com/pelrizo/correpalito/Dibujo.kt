package com.pelrizo.correpalito

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Motor de dibujo del juego con estética de cuaderno escolar.
 * Todo se dibuja con trazo gordo sobre un fondo de papel cuadriculado
 * con borrones y arañazos.
 *
 * El mundo del juego vive en un sistema de coordenadas fijo de 1600x900.
 */
class Dibujo {

    companion object {
        const val W = 1600f
        const val H = 900f
        const val TINTA = 0xFF111111.toInt()       // tinta negra
        const val LAPIZ = 0xFF5B5B5B.toInt()       // gris lápiz
    }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    // ---- papel del cuaderno (estático, se cocina una vez) -------------------
    private var papel: Bitmap? = null

    private fun prepararPapel() {
        val b = Bitmap.createBitmap(W.toInt(), H.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // crema cálido de cuaderno viejo
        c.drawColor(0xFFEFEBE0.toInt())

        // The fixed seed makes the paper identical on every run. The city keeps drawing from this
        // same generator, so changing any draw count here also reshapes the city.
        val rnd = Random(42)
        // borrones
        repeat(34) {
            val path = Path()
            val cx = rnd.nextFloat() * W
            val cy = rnd.nextFloat() * H
            val r = 80f + rnd.nextFloat() * 260f
            val lados = 3 + rnd.nextInt(3)
            for (k in 0 until lados) {
                val a = (k * 2 * Math.PI / lados) + (rnd.nextFloat() * 0.8f)
                val x = cx + Math.cos(a).toFloat() * r * (0.6f + rnd.nextFloat() * 0.6f)
                val y = cy + Math.sin(a).toFloat() * r * (0.6f + rnd.nextFloat() * 0.6f)
                if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            p.color = if (rnd.nextBoolean()) 0x0AFFFFFF else 0x075A4A30
            c.drawPath(path, p)
        }
        // arañazos al boleo
        trazo.strokeWidth = 1.4f
        repeat(22) {
            trazo.color = if (it % 2 == 0) 0x0F000000 else 0x22FFFFFF
            val x = rnd.nextFloat() * W; val y = rnd.nextFloat() * H
            c.drawLine(x, y, x + (rnd.nextFloat() - 0.5f) * 700f, y + (rnd.nextFloat() - 0.5f) * 500f, trazo)
        }
        // cuadrícula azulada de cuaderno
        trazo.strokeWidth = 1.6f
        trazo.color = 0x55889AAE
        val paso = 50f
        // The <= test also draws the edge lines at x = 1600 and y = 900, giving 33 vertical and 19
        // horizontal lines.
        var x = 0f; while (x <= W) { c.drawLine(x, 0f, x, H, trazo); x += paso }
        var y = 0f; while (y <= H) { c.drawLine(0f, y, W, y, trazo); y += paso }
        // sombreado suave arriba y abajo
        p.shader = LinearGradient(0f, 0f, 0f, H,
            intArrayOf(0x18000000, 0x00000000, 0x00000000, 0x22000000),
            floatArrayOf(0f, 0.15f, 0.8f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W, H, p)
        p.shader = null
        papel = b
        // This must run after the paper so it continues the seeded sequence. It runs only once,
        // because the city paths are appended to and never reset.
        cocinarCiudad(rnd)
    }

    // ---- ciudad de fondo "ilustrada" (una fila de edificios dibujados a mano)
    private val ciudad = Path()
    private val ventanas = Path()
    private val ANCHO_CIUDAD = 2400f

    /** Sigue usando el mismo generador que el papel, así la ciudad sale siempre igual. */
    private fun cocinarCiudad(rnd: Random) {
        var x = 0f
        val base = Mundo.SUELO
        while (x < ANCHO_CIUDAD) {
            val ancho = 90f + rnd.nextFloat() * 150f
            val alto = 120f + rnd.nextFloat() * 300f
            ciudad.moveTo(x, base)
            ciudad.lineTo(x, base - alto)
            // techo con distintos estilos: puntiagudo, con antena o plano
            when (rnd.nextInt(4)) {
                0 -> { ciudad.lineTo(x + ancho / 2, base - alto - 50f); ciudad.lineTo(x + ancho, base - alto) }
                // The moveTo returns from the antenna tip so the roof continues without retracing
                // the mast.
                1 -> { ciudad.lineTo(x + ancho * 0.45f, base - alto); ciudad.lineTo(x + ancho * 0.45f, base - alto - 60f); ciudad.moveTo(x + ancho * 0.45f, base - alto); ciudad.lineTo(x + ancho, base - alto) }
                else -> ciudad.lineTo(x + ancho, base - alto)
            }
            ciudad.lineTo(x + ancho, base)
            // ventanas
            var vy = base - alto + 25f
            while (vy < base - 30f) {
                var vx = x + 14f
                while (vx < x + ancho - 24f) {
                    // Each window slot is kept with probability 2/3.
                    if (rnd.nextInt(3) != 0) ventanas.addRect(vx, vy, vx + 12f, vy + 16f, Path.Direction.CW)
                    vx += 26f
                }
                vy += 34f
            }
            x += ancho + rnd.nextFloat() * 30f
        }
    }

    /** Fondo: papel + ciudad con parallax lento ([recorrido] controla su desplazamiento). */
    fun fondo(c: Canvas, recorrido: Float, conCiudad: Boolean = true) {
        // The paper and the city are built lazily on the first call, so that first frame pays the
        // cost.
        if (papel == null) prepararPapel()
        c.drawBitmap(papel!!, 0f, 0f, null)
        if (!conCiudad) return
        // Kotlin's % keeps the dividend's sign, so for recorrido ≥ 0 this stays in (-2400, 0]. For
        // example, recorrido 10000 gives -2500 % 2400 = -100, and the copies land at -100 and
        // 2300, which covers the 1600-wide screen.
        val despl = -(recorrido * 0.25f) % ANCHO_CIUDAD
        // dos copias para que no se corte al repetir
        trazo.color = 0x40303030; trazo.strokeWidth = 2.2f
        // The last building can start just short of 2400 and run past it, so the two copies may
        // overlap at the seam.
        for (r in 0..1) {
            c.save(); c.translate(despl + ANCHO_CIUDAD * r, 0f)
            c.drawPath(ciudad, trazo)
            trazo.strokeWidth = 1.2f; trazo.color = 0x30303030
            c.drawPath(ventanas, trazo)
            // Restores the city stroke for the second copy after the window pass changed it.
            trazo.strokeWidth = 2.2f; trazo.color = 0x40303030
            c.restore()
        }
    }

    /** Suelo: una franja de tinta. */
    fun suelo(c: Canvas) {
        p.color = TINTA
        // The band from 700 to 744 hides the open bases of the city outlines and the foot of the
        // flag pole.
        c.drawRect(0f, Mundo.SUELO, W, 744f, p)
    }

    // ---- mundo del juego (se dibuja dentro del sistema 1600x900) ------------
    fun mundo(c: Canvas, m: Mundo) {
        // el mundo viaja bajo el palito: desplazamos todo según el recorrido
        val despl = Mundo.X_PALITO - (m.recorrido + Mundo.X_PALITO)

        // meta (banderita a cuadritos en el punto META)
        if (m.meta < Float.MAX_VALUE) {
            // The shift reduces to -recorrido, so a world x equals the screen x when recorrido is
            // 0. Float.MAX_VALUE means there is no finish flag.
            val mx = m.meta + despl
            if (mx < W + 100f) meta(c, mx)
        }

        // obstáculos
        p.color = TINTA
        for (o in m.obstaculos) {
            val ox = o.x + despl
            if (ox > W || ox + o.ancho < 0) continue
            // The pair always spans 150 units from ox, whatever o.ancho is above 50, with a
            // 50-unit gap between the blocks.
            if (o.tipo == Mundo.Tipo.BLOQUE && o.ancho > 50f) {
                // bloque ancho: dos bloquecitos separados
                c.drawRect(ox, o.arriba, ox + 50f, o.abajo, p)
                c.drawRect(ox + 100f, o.arriba, ox + 150f, o.abajo, p)
            } else c.drawRect(ox, o.arriba, ox + o.ancho, o.abajo, p)
        }

        // estrellitas
        for (pt in m.puntos) {
            if (pt.tomado) continue
            val sx = pt.x + despl
            if (sx < -20 || sx > W + 20) continue
            estrella(c, sx, pt.y, 13f, m.tiempo)
        }
    }

    private fun meta(c: Canvas, x: Float) {
        // palito de la bandera
        trazo.color = TINTA; trazo.strokeWidth = 6f
        c.drawLine(x, Mundo.SUELO, x, 440f, trazo)
        // cuadritos
        for (fila in 0..3) for (col in 0..4) {
            p.color = if ((fila + col) % 2 == 0) TINTA else 0xFFFFFFFF.toInt()
            // The 5×4 checker cells, 22 each, fill exactly the 110×88 border drawn below.
            c.drawRect(x + 3 + col * 22f, 442f + fila * 22f, x + 3 + (col + 1) * 22f, 442f + (fila + 1) * 22f, p)
        }
        trazo.strokeWidth = 2f
        c.drawRect(x + 3, 442f, x + 3 + 110f, 442f + 88f, trazo)
    }

    /** Estrellita de cinco puntas con trazo gordo. */
    fun estrella(c: Canvas, x: Float, y: Float, r: Float, t: Float = 0f) {
        val path = Path()
        // The sway is ±0.15 rad and repeats every 2π/3 ≈ 2.09 units of t.
        val balanceo = sin(t * 3f) * 0.15f
        for (i in 0 until 10) {
            // Starting at -π/2 puts the first point straight up. Even indices are tips at r, and
            // odd ones are notches at 0.45·r.
            val a = -Math.PI / 2 + i * Math.PI / 5 + balanceo
            val rr = if (i % 2 == 0) r else r * 0.45f
            val px = x + (Math.cos(a) * rr).toFloat()
            val py = y + (Math.sin(a) * rr).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        // The fill goes first so the outline sits on top of it.
        p.color = 0xFFF4C430.toInt(); c.drawPath(path, p)
        trazo.color = TINTA; trazo.strokeWidth = 2.6f
        c.drawPath(path, trazo)
    }

    // ---- el palito (protagonista) -------------------------------------------
    /**
     * Palito dibujado con cabeza circular grande.
     * @param x,y posición del "pie" (sobre el suelo)
     * @param paso fase del ciclo de paso
     * @param enAire true si está saltando
     * @param vy velocidad vertical para orientar piernas/brazos en el aire
     * @param agachado true si está agachado (silueta tumbada)
     * @param caido progreso de la caída; negativo si está de pie
     * @param escala escala del dibujo
     */
    fun palito(c: Canvas, x: Float, y: Float, paso: Float, enAire: Boolean,
               vy: Float, agachado: Boolean, caido: Float = -1f, escala: Float = 1f) {
        c.save()
        // The translate is applied before the scale, so the figure grows from the foot. All limb
        // coordinates are relative to the foot, with negative y pointing up.
        c.translate(x, y); c.scale(escala, escala)
        trazo.color = TINTA; trazo.strokeWidth = 9f
        p.color = TINTA

        // Tropezón: se va inclinando hasta quedar tumbado (tope de 95 grados).
        if (caido >= 0f) {
            // The tilt is 500 degrees per unit of caido and hits the 95-degree cap at caido 0.19.
            // A negative angle turns counterclockwise about (0,-40).
            val ang = -(min(caido * 500f, 95f))
            c.rotate(ang, 0f, -40f)
        }

        if (agachado) {
            // cabeza grande tumbada + extremidades rápidas
            c.drawCircle(30f, -46f, 15f, p)
            c.drawLine(18f, -40f, -18f, -26f, trazo)
            // una pierna adelante
            c.drawLine(-18f, -26f, -4f, -6f, trazo); c.drawLine(-4f, -6f, 24f, -4f, trazo)
            // la otra pierna atrás
            c.drawLine(-18f, -26f, -40f, -10f, trazo); c.drawLine(-40f, -10f, -30f, 0f, trazo)
            // brazos
            c.drawLine(8f, -36f, 30f, -20f, trazo)
            c.drawLine(4f, -34f, -14f, -48f, trazo)
        } else if (!enAire) {
            // One unit of paso gives 1.6 full stride cycles.
            val ciclo = paso * 2f * PI.toFloat() * 1.6f
            val anda = sin(ciclo)
            // rebote: sube y baja al caminar
            val rebote = abs(cos(ciclo)) * 4f
            // The |cos| lift ranges from 0 to 4 and peaks twice per cycle, once per step.
            c.translate(0f, -rebote)
            // cabeza grande adelante (hacia la derecha)
            c.drawCircle(10f, -104f, 16f, p)
            // cuerpo quebrado corriendo
            c.drawLine(6f, -88f, -2f, -50f, trazo)
            // piernas alternando
            pierna(c, anda); pierna(c, -anda)
            // brazos bombeando
            brazo(c, -anda); brazo(c, anda)
        } else {
            // ===== saltando: cabeza grande, brazos arriba, piernas recogidas =====
            val cae = vy < 0f
            c.drawCircle(6f, -104f, 16f, p)
            // cuerpo recto
            c.drawLine(2f, -88f, -4f, -48f, trazo)
            // piernas recogidas
            c.drawLine(-4f, -48f, 18f, -36f, trazo); c.drawLine(18f, -36f, 10f, if (cae) -14f else -6f, trazo)
            c.drawLine(-4f, -48f, -22f, -30f, trazo); c.drawLine(-22f, -30f, -34f, -40f, trazo)
            // brazos hacia arriba
            c.drawLine(0f, -80f, -26f, if (cae) -98f else -86f, trazo)
            c.drawLine(-26f, if (cae) -98f else -86f, -36f, -110f, trazo)
            c.drawLine(0f, -80f, 24f, -96f, trazo); c.drawLine(24f, -96f, 36f, -112f, trazo)
        }
        c.restore()
    }

    private fun pierna(c: Canvas, s: Float) {
        val lado = s * 0.9f
        // The angle is measured from straight down, with positive values toward +x. The hip is at
        // (-2,-50) and both segments are 26 long. For s = 0 the knee is at (-2,-24), and the -1.3
        // bend puts the foot about 25 units behind it.
        val rodillaX = -2f + sin(lado) * 26f
        val rodillaY = -50f + cos(lado) * 26f
        val patada = lado - if (s > 0) 0.2f else 1.3f
        val pieX = rodillaX + sin(patada) * 26f
        val pieY = rodillaY + cos(patada) * 26f
        c.drawLine(-2f, -50f, rodillaX, rodillaY, trazo)
        c.drawLine(rodillaX, rodillaY, pieX, pieY, trazo)
    }

    private fun brazo(c: Canvas, s: Float) {
        // The shoulder is at (3,-80). The upper arm is 20 long, and the forearm is 18 long, bent a
        // further 1.1 rad and raised 6.
        val a = 3f + sin(s * 0.9f) * 20f
        val b = -80f + cos(s * 0.9f) * 20f
        c.drawLine(3f, -80f, a, b, trazo)
        c.drawLine(a, b, a + sin(s * 0.9f + 1.1f) * 18f, b + cos(s * 0.9f + 1.1f) * 18f - 6f, trazo)
    }

    // ---- texto estilo cartel (contorno negro, relleno gris y brillo) --------
    /** Dibuja un título con contorno grueso, relleno y un brillo desplazado. */
    fun titulo(c: Canvas, t: String, x: Float, y: Float, tam: Float) {
        letra.textSize = tam
        // contorno grueso negro
        letra.style = Paint.Style.STROKE; letra.strokeWidth = tam * 0.16f; letra.color = TINTA
        c.drawText(t, x, y, letra)
        // relleno gris con brillo claro
        letra.style = Paint.Style.FILL; letra.color = 0xFF8C8C8C.toInt()
        c.drawText(t, x, y, letra)
        letra.color = 0x55FFFFFF
        c.drawText(t, x - tam * 0.03f, y - tam * 0.04f, letra)
    }

    /** Texto simple de UI (sin estilo de cartel). */
    fun texto(c: Canvas, t: String, x: Float, y: Float, tam: Float, color: Int = TINTA, alinear: Paint.Align = Paint.Align.CENTER) {
        letra.textSize = tam; letra.style = Paint.Style.FILL; letra.color = color; letra.textAlign = alinear
        c.drawText(t, x, y, letra)
        // Resets the shared paint because titulo relies on the CENTER alignment set at
        // construction.
        letra.textAlign = Paint.Align.CENTER
    }

    // ---- botoncito ----------------------------------------------------------
    fun boton(c: Canvas, r: RectF, t: String, oscuro: Boolean = false, tamano: Float = 46f, destacado: Boolean = false) {
        // sombra dura
        p.color = 0x33000000
        c.drawRoundRect(RectF(r.left + 8, r.top + 8, r.right + 8, r.bottom + 8), 14f, 14f, p)
        // A highlighted button is filled with the stars' yellow.
        p.color = if (oscuro) TINTA else if (destacado) 0xFFF4C430.toInt() else 0xFFFDFBF5.toInt()
        c.drawRoundRect(r, 14f, 14f, p)
        trazo.color = TINTA; trazo.strokeWidth = 6f
        c.drawRoundRect(r, 14f, 14f, trazo)
        // Moving the baseline down by 0.35·tamano roughly centers the text vertically.
        texto(c, t, r.centerX(), r.centerY() + tamano * 0.35f, tamano, if (oscuro) 0xFFFDFBF5.toInt() else TINTA)
    }

    // ---- velo color papel sobre toda la pantalla ----------------------------
    fun velo(c: Canvas, alfa: Int = 170) {
        // Only the low 8 bits of alfa survive as alpha. For example, 170 gives 0xAA, while 256
        // wraps to fully transparent.
        p.color = (alfa shl 24) or 0x00EFEBE0
        c.drawRect(0f, 0f, W, H, p)
    }

    // ---- candadito dibujado en trazo -----------------------------------------
    fun candado(c: Canvas, x: Float, y: Float, s: Float, color: Int = TINTA) {
        trazo.color = color; trazo.strokeWidth = s * 0.12f
        // arco
        val arco = RectF(x - s * 0.30f, y - s * 0.75f, x + s * 0.30f, y - s * 0.15f)
        // Starting at 180° and sweeping 180° clockwise draws the upper half, which forms the
        // shackle.
        c.drawArc(arco, 180f, 180f, false, trazo)
        // cuerpo
        p.color = color
        c.drawRoundRect(RectF(x - s * 0.42f, y - s * 0.38f, x + s * 0.42f, y + s * 0.30f), s * 0.08f, s * 0.08f, p)
    }

    // ---- barra de progreso con borde ----------------------------------------
    fun barra(c: Canvas, r: RectF, valor: Float) {
        trazo.color = TINTA; trazo.strokeWidth = 4f
        c.drawRect(r, trazo)
        p.color = TINTA
        // The fill is inset 5 inside the 4-wide border, and valor is clamped to [0,1]. For
        // example, a width of 410 with valor 0.5 gives a 200-wide fill.
        c.drawRect(r.left + 5, r.top + 5, r.left + 5 + (r.width() - 10) * valor.coerceIn(0f, 1f), r.bottom - 5, p)
    }
}
