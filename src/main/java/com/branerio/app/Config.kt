package com.branerio.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/**
 * Dirección del servidor BraneRio.
 *
 * El teléfono se conecta al ordenador que tiene la aplicación BraneRio y necesita
 * saber a qué dirección —y a qué puerto— debe llamar. Esa dirección se guarda aquí.
 */
object Config {

    private const val PREFS = "branerio"
    private const val CLAVE = "servidor"   // base normalizada, ej. http://192.168.1.10:3300

    fun servidor(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE, null)

    fun guardar(c: Context, url: String) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLAVE, url).apply()

    /**
     * Normaliza lo que la persona haya escrito a una base comparable:
     *   sin barras al final, con esquema (http:// o https://) y tal cual el puerto.
     * 192.168.1.10:3300   →  http://192.168.1.10:3300
     * 192.168.1.10        →  http://192.168.1.10
     * nombre con punto    →  https://…                  (sin esquema, ni IP ni .local: se supone TLS)
     * https://x.es:443/   →  https://x.es:443
     */
    fun normalizar(entrada: String): String? {
        var s = entrada.trim().trimEnd('/')
        if (s.isEmpty()) return null
        if (!Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://""").containsMatchIn(s)) {
            val sinRuta = s.substringBefore('/').substringBefore(':')
            val esIp = sinRuta.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))
            val parecePublico = !esIp && sinRuta.contains('.') && !sinRuta.endsWith(".local")
            s = (if (parecePublico) "https://" else "http://") + s
        }
        val uri = try { URI(s) } catch (e: Exception) { return null }
        val esquema = uri.scheme ?: return null
        // URI leaves host null for names it cannot read as a server name, such as ones with an
        // underscore, so those are rejected as well.
        if (uri.host.isNullOrEmpty() || (esquema != "http" && esquema != "https")) return null
        return esquema + "://" + uri.host + (if (uri.port > 0) ":" + uri.port else "")
    }

    class Resultado(val ok: Boolean, val mensaje: String)

    /**
     * Comprueba que en esa base hay un servidor BraneRio de verdad, consultando /api/licencia.
     *
     * @return si hubo éxito y un mensaje legible para mostrar.
     */
    fun probar(base: String): Resultado {
        var conexion: HttpURLConnection? = null
        return try {
            conexion = URL("$base/api/licencia").openConnection() as HttpURLConnection
            conexion.connectTimeout = 7000
            conexion.readTimeout = 7000
            conexion.setRequestProperty("Accept", "application/json")
            /**
             * Reading the code opens the connection, so network failures from here on fall into the
             * catches below.
             */
            val codigo = conexion.responseCode
            if (codigo != HttpURLConnection.HTTP_OK) Resultado(false,
                "El servidor respondió con el código $codigo. ¿Es la dirección de BraneRio?")
            else {
                val cuerpo = conexion.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val j = JSONObject(cuerpo)
                if (!j.has("valid") && !j.has("client_name"))
                    Resultado(false, "Esa dirección responde, pero no parece un servidor BraneRio.")
                else {
                    val cliente = j.optString("client_name", "")
                    // org.json returns the text "null" for a JSON null, so that case also shows a bare
                    // "Conectado".
                    Resultado(true, "Conectado" + if (cliente.isNotEmpty() && cliente != "null") ": $cliente" else "")
                }
            }
        } catch (e: UnknownHostException) {
            Resultado(false, "No se encuentra esa dirección. Revise que esté bien escrita.")
        } catch (e: SocketTimeoutException) {
            Resultado(false, "No hubo respuesta a tiempo. Revise que el teléfono esté en la misma red del servidor y que el servidor esté encendido.")
        } catch (e: SSLException) {
            Resultado(false, "El certificado de seguridad del servidor no es válido.")
        } catch (e: JSONException) {
            Resultado(false, "Esa dirección responde, pero no parece un servidor BraneRio.")
        } catch (e: Exception) {
            Resultado(false, "No se pudo conectar: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            conexion?.disconnect()
        }
    }
}
