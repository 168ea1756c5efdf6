package com.branerio.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ejemplo de arranque (README, "Start"): lo que hacen el lanzador de Android y los toques de una persona. */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val a = lanzar()
        val boton = if (System.getProperty("boton") == "probar") R.id.probar else R.id.entrar
        println(pulsar(a, System.getProperty("direccion", ""), boton).text)
        val b = abrir(shadowOf(a).nextStartedActivity ?: return)
        println("${b.javaClass.simpleName}: ${cargada(b)}")
    }
}
