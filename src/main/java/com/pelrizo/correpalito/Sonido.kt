/*
 * Plays short synthesized effects for each Juego.Sonar value without audio files. tocar hands each
 * request to a pool of three threads. A job gets or builds the 16-bit mono PCM at 22050 Hz while
 * holding the cache lock, writes it into a static AudioTrack, plays it, sleeps for its length plus
 * 40 ms, and then releases the track. barrido and tonos make square waves, ruido makes filtered
 * noise, and each shapes them with a fading envelope.
 */
package com.pelrizo.correpalito

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/**
 * Sonidos sintetizados, sin archivos: cada uno se genera la primera vez que suena
 * y queda guardado en caché.
 */
object Sonido {

    private const val RATE = 22050
    /**
     * Each job sleeps for the whole sound, so at most three sounds play at once and further calls
     * queue.
     */
    private val hilo = Executors.newFixedThreadPool(3)
    private val cache = HashMap<Juego.Sonar, ShortArray>()

    var activo = true

    fun tocar(t: Juego.Sonar) {
        // activo is checked only here, so jobs already queued still play.
        if (!activo) return
        hilo.execute {
            try {
                // Holding the lock during generation builds each sound once, even when two threads
                // ask for it together.
                val pcm = synchronized(cache) { cache.getOrPut(t) { generar(t) } }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(pcm.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // Static mode needs the whole buffer written before play. Each sample takes two
                // bytes, hence pcm.size * 2.
                try {
                    track.write(pcm, 0, pcm.size)
                    track.play()
                    // dejar sonar y liberar en segundo plano
                    Thread.sleep(pcm.size * 1000L / RATE + 40L)
                } finally {
                    // The track is released even if write, play or the sleep throws; the outer
                    // catch then swallows the error.
                    track.release()
                }
            } catch (e: Exception) { /* sin audio no te vas a caer */ }
        }
    }

    private fun generar(t: Juego.Sonar): ShortArray = when (t) {
        Juego.Sonar.SALTO -> barrido(380f, 760f, 0.12f, 0.3f)
        Juego.Sonar.PUNTO -> tonos(listOf(1319f to 0.05f, 1760f to 0.09f), vol = 0.22f)
        Juego.Sonar.CHOQUE -> ruido(0.35f, 0.6f)
        Juego.Sonar.BOTON -> tonos(listOf(660f to 0.04f), vol = 0.25f)
        Juego.Sonar.META -> tonos(listOf(523f to 0.1f, 659f to 0.1f, 784f to 0.1f, 1047f to 0.30f), vol = 0.35f)
        Juego.Sonar.RECORD -> tonos(listOf(784f to 0.09f, 988f to 0.09f, 1175f to 0.09f, 1568f to 0.35f), vol = 0.35f)
    }

    private fun barrido(f0: Float, f1: Float, seg: Float, vol: Float): ShortArray {
        // SALTO lasts 0.12 s, giving 2646 samples as the pitch rises from 380 to 760 Hz.
        val n = (RATE * seg).toInt()
        val out = ShortArray(n)
        var fase = 0.0
        for (i in 0 until n) {
            val p = i / n.toFloat()
            val f = f0 + (f1 - f0) * p
            // Phase is accumulated so the sweep stays continuous while the frequency changes.
            fase += 2 * PI * f / RATE
            // onda cuadrada (8-bit)
            val s = if (sin(fase) > 0) 1f else -1f
            // The amplitude starts at 0.5 * vol of full scale (about 4915 for SALTO) and falls
            // linearly to zero.
            out[i] = (s * 0.5f * (1f - p) * vol * 32767).toInt().toShort()
        }
        return out
    }

    private fun ruido(seg: Float, vol: Float): ShortArray {
        val n = (RATE * seg).toInt()
        // The fixed seed makes the CHOQUE noise identical every time it is built.
        val rnd = Random(3)
        val out = ShortArray(n)
        var filtrado = 0f
        for (i in 0 until n) {
            val tVivo = i / RATE.toFloat()
            // One-pole low-pass filter: 70% of the previous value plus 30% of the new random
            // sample.
            filtrado = filtrado * 0.7f + (rnd.nextFloat() * 2f - 1f) * 0.3f
            // After 0.35 s the envelope is down to about 0.043.
            val env = exp(-tVivo * 9f)   // cae rapidito, nada de eco
            out[i] = (filtrado * env * vol * 2f).coerceIn(-1f, 1f).let { (it * 32767).toInt().toShort() }
        }
        return out
    }

    private fun tonos(notas: List<Pair<Float, Float>>, vol: Float): ShortArray {
        // Each note is counted the same way in the loop below, so idx ends exactly at n.
        val n = notas.sumOf { (RATE * it.second).toInt() }
        val out = ShortArray(n)
        var idx = 0
        for ((f, seg) in notas) {
            val m = (RATE * seg).toInt()
            for (i in 0 until m) {
                val tt = i / RATE.toFloat()
                // Time restarts at zero for each note.
                val s = if (sin(2 * PI * f * tt) > 0) 1f else -1f
                // caída suave al final de cada nota
                val env = minOf(1f, (m - i) / 441f)
                out[idx++] = (s * 0.4f * env * vol * 32767).toInt().toShort()
            }
        }
        return out
    }
}
