/*
 * Takes a server address from the user, normalizes it with Config.normalizar and probes it with
 * Config.probar before going anywhere. Both buttons and the keyboard's Done action run the same
 * check. Only the entering path saves the address and opens MainActivity, and only after a
 * successful probe. Buttons stay disabled while the probe runs and come back on the UI thread.
 */
package com.branerio.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * Primera puesta en marcha: se escribe la dirección del servidor, la app comprueba
 * que hay un BraneRio detrás y solo entonces entra al panel.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var direccion: EditText
    private lateinit var estado: TextView
    private lateinit var probar: Button
    private lateinit var entrar: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        direccion = findViewById(R.id.direccion)
        estado    = findViewById(R.id.estado)
        probar    = findViewById(R.id.probar)
        entrar    = findViewById(R.id.entrar)

        // Si ya hubo una dirección antes, se precarga en vez de obligar a volver a escribirla.
        Config.servidor(this)?.let { direccion.setText(it) }

        probar.setOnClickListener { comprobar(false) }
        entrar.setOnClickListener { comprobar(true) }
        direccion.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { comprobar(true); true } else false
        }
    }

    /**
     * A null result means a probe is in progress and is shown in dark gray; true and false pick
     * the ok or mal colour.
     */
    private fun mostrar(texto: String, bien: Boolean?) {
        estado.text = texto
        estado.setTextColor(when (bien) {
            true  -> getColor(R.color.ok)
            false -> getColor(R.color.mal)
            else  -> Color.DKGRAY
        })
    }

    private fun comprobar(entrando: Boolean) {
        val url = Config.normalizar(direccion.text.toString())
        if (url == null) {
            mostrar("Escriba una dirección válida, por ejemplo 192.168.1.10:3300", false)
            return
        }
        // Disabling both buttons stops a second probe from starting while one is still running.
        probar.isEnabled = false
        entrar.isEnabled = false
        mostrar("Probando $url \u2026", null)

        // Config.probar blocks on network I/O for up to 7 seconds per timeout, so it runs off the
        // main thread, and every UI change goes back through runOnUiThread.
        thread {
            val r = Config.probar(url)
            runOnUiThread {
                probar.isEnabled = true
                entrar.isEnabled = true
                mostrar((if (r.ok) "\u2714 " else "\u2718 ") + r.mensaje, r.ok)
                if (r.ok && entrando) {
                    // Saving only after success means any stored address has answered at least
                    // once as a BraneRio server.
                    Config.guardar(this, url)
                    // With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is brought
                    // forward instead of stacking a new one. finish then removes setup from the
                    // back stack.
                    startActivity(Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
            }
        }
    }
}
