package br.com.bramerio.familia

import android.app.Activity
import android.os.Bundle

/** Abertura do app: põe a vigia dos pais para rodar (se o celular já está configurado). */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VigiaPais.iniciar(this)
    }
}
