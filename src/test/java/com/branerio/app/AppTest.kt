/*
 * Robolectric tests that drive the setup screen the way the Android launcher and a person would.
 * The launcher intent opens the screen, then pulsar types an address, presses a button or the
 * keyboard's Done action, and checks the status text, its colour, what Config saved and which
 * activity was started. A throwaway JDK HttpServer on a free loopback port supplies each status
 * code and body. A raw ServerSocket supplies replies that HttpServer cannot produce. Tests share
 * the application's "branerio" preferences, so a round that saves must clear them before the next
 * one.
 */
package com.branerio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

fun <T> servidor(codigo: Int, cuerpo: String, f: (String) -> T): T {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { it.sendResponseHeaders(codigo, 0); it.responseBody.use { o -> o.write(cuerpo.toByteArray()) } }
    s.start()
    try { return f("127.0.0.1:${s.address.port}") } finally { s.stop(0) }
}

/**
 * The cast cannot be checked because the class comes from the intent's component at runtime;
 * setup() carries the activity through create, start and resume.
 */
@Suppress("UNCHECKED_CAST")
fun abrir(i: Intent) = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()

/** Como el lanzador de Android: abre la actividad que el manifiesto declara. */
fun lanzar() = abrir(getApplication().run { packageManager.getLaunchIntentForPackage(packageName)!! })

/**
 * Assumes the content view's first child is the WebView that MainActivity installs, and returns
 * the URL last passed to loadUrl, or null.
 */
fun cargada(a: Activity) = shadowOf(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl

/** Escribe la dirección, pulsa [boton] (o Listo) y espera la respuesta. */
fun pulsar(a: Activity, direccion: String, boton: Int): TextView {
    val campo = a.findViewById<TextView>(R.id.direccion)
    campo.text = direccion
    // IME_ACTION_DONE acts as a sentinel rather than a view id: it goes to the field's editor
    // action, while any other value is clicked as a view.
    if (boton == IME_ACTION_DONE) campo.onEditorAction(boton) else a.findViewById<TextView>(boton).performClick()
    val estado = a.findViewById<TextView>(R.id.estado)
    // Each round runs what was posted to the main looper and stops once the status no longer
    // begins with "Probando"; after 200 rounds of 50 ms, about 10 s, whatever text is shown is
    // returned.
    for (n in 1..200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!estado.text.startsWith("Probando")) break
        Thread.sleep(50)
    }
    return estado
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = getApplication()
    /**
     * The tests expect this body to give "Conectado: Taller" even though valid is false, so the
     * message follows client_name.
     */
    private val ok = """{"valid": false, "client_name": "Taller"}"""
    private val base = "http://127.0.0.1:3300"

    /**
     * A probe or a failure must save no address and start no activity; color is a resource id,
     * resolved before comparing.
     */
    private fun sinGuardarNiAbrir(a: Activity, estado: TextView, color: Int) {
        assertEquals(app.getColor(color), estado.currentTextColor)
        assertNull(Config.servidor(app))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun lanzadorAbreSetupConLaDireccionGuardada() {
        Config.guardar(app, base)
        val a = lanzar()
        assertTrue(a is SetupActivity)
        assertEquals(base, a.findViewById<TextView>(R.id.direccion).text.toString())
    }

    @Test fun probar() = servidor(200, ok) {
        val a = lanzar()
        val estado = pulsar(a, it, R.id.probar)
        assertEquals("\u2714 Conectado: Taller", estado.text.toString())
        sinGuardarNiAbrir(a, estado, R.color.ok)
    }

    @Test fun entrarYListo() = servidor(200, ok) {
        for (boton in listOf(R.id.entrar, IME_ACTION_DONE)) {
            val a = lanzar()
            pulsar(a, it, boton)
            assertEquals("http://$it", Config.servidor(app))
            assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            assertTrue(a.isFinishing)
            // Clearing makes the second round's saved value come only from that round.
            app.getSharedPreferences("branerio", 0).edit().clear().commit()
        }
    }

    @Test fun entrarConFallo() = servidor(500, "") {
        val a = lanzar()
        val estado = pulsar(a, it, R.id.entrar)
        assertTrue(estado.text.startsWith("\u2718 El servidor respondió con el código 500"))
        sinGuardarNiAbrir(a, estado, R.color.mal)
        assertTrue(!a.isFinishing)
    }

    @Test fun direccionInvalida() {
        val a = lanzar()
        // Both a blank address and a host with an underscore must give the validation message and
        // leave Probar enabled.
        for (dir in listOf(" ", "http://a_b")) {
            val estado = pulsar(a, dir, R.id.entrar)
            assertTrue(estado.text.startsWith("Escriba una dirección válida"))
            sinGuardarNiAbrir(a, estado, R.color.mal)
            assertTrue(a.findViewById<TextView>(R.id.probar).isEnabled)
        }
    }

    @Test fun panel() {
        Config.guardar(app, base)
        assertEquals(base, cargada(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    /**
     * Bare hosts and IPs gain a scheme, x.es gets https and x.local gets http, while paths and
     * trailing slashes are dropped and an explicit port is kept; empty input, other schemes,
     * underscores and an unclosed bracket give null.
     */
    @Test fun normalizar() = mapOf(
        "192.168.1.10:3300/ " to "http://192.168.1.10:3300", "192.168.1.10" to "http://192.168.1.10",
        "x.es/a" to "https://x.es", "x.local" to "http://x.local", "https://x.es:443/" to "https://x.es:443",
        "" to null, "ftp://x.es" to null, "http://a_b" to null, "http://[x" to null,
    ).forEach { (entrada, salida) -> assertEquals(entrada, salida, Config.normalizar(entrada)) }

    @Test fun probarDaCadaMotivo() {
        fun probar(codigo: Int, cuerpo: String) = servidor(codigo, cuerpo) { Config.probar("http://$it").mensaje }
        assertEquals("Conectado: Taller", probar(200, ok))
        assertEquals("Conectado", probar(200, """{"client_name": null}"""))
        assertTrue(probar(404, "").startsWith("El servidor respondió con el código 404."))
        assertTrue(probar(200, "{}").startsWith("Esa dirección responde, pero no"))
        assertTrue(probar(200, "<html>").startsWith("Esa dirección responde, pero no"))
        assertTrue(Config.probar("http://127.0.0.1:1").mensaje.startsWith("No se pudo conectar"))
        // crudo serves one hand-written reply, then reads until end of stream with a 5 s timeout,
        // so cerrada is true only if Config.probar closed its connection.
        fun crudo(esquema: String, respuesta: String) = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { s ->
            var cerrada = false
            val t = thread { s.accept().use { it.soTimeout = 5000; it.getOutputStream().write(respuesta.toByteArray()); cerrada = runCatching { it.getInputStream().readBytes() }.isSuccess } }
            Config.probar("$esquema://127.0.0.1:${s.localPort}").mensaje.also { t.join(); assertTrue(cerrada) }
        }
        // A plain HTTP reply to an https address fails the TLS handshake, which must produce the
        // certificate message.
        assertTrue(crudo("https", "HTTP/1.1 200 OK\r\n\r\n").startsWith("El certificado"))
        assertTrue(crudo("http", "HTTP/1.1 500 X\r\nContent-Length: 1\r\n\r\nx").startsWith("El servidor respondió con el código 500"))
    }
}
