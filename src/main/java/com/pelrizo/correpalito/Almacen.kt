/*
 * Int key-value storage that the game's progress is read from and written to.
 */
package com.pelrizo.correpalito

/** Donde Juego lee y guarda el avance (niveles abiertos, estrellas, récord). */
interface Almacen {
    fun leer(k: String, def: Int): Int
    fun guardar(k: String, v: Int)
}
