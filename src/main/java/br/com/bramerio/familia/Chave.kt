package br.com.bramerio.familia

import android.app.NotificationManager
import android.content.Context

/** O aviso de que falta a chave da família neste celular. */
object Chave {
    private const val NOTIF_CHAVE = 13

    /** Tira o aviso: quem entrou de novo, ou saiu, não espera mais por ele. */
    fun cancelar(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_CHAVE)
    }
}
