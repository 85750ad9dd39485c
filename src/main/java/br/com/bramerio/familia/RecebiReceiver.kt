package br.com.bramerio.familia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlin.concurrent.thread

/**
 * Recebe a confirmação "recebi": para o alarme na hora e, numa thread
 * (goAsync), registra o recebimento em VigiaPais.
 */
class RecebiReceiver : BroadcastReceiver() {
    companion object { const val EXTRA_ID = "id" }

    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        // Para o alarme no ato, antes do registro em segundo plano.
        Alarme.parar(app)
        // A missing extra gives 0.
        val id = intent.getLongExtra(EXTRA_ID, 0L)
        // goAsync keeps the broadcast alive after onReceive returns. finish() sits in finally so
        // it runs even when recebi throws.
        val pd = goAsync()
        thread {
            try {
                VigiaPais.recebi(app, id)
            } catch (_: Exception) {
            } finally {
                pd.finish()
            }
        }
    }
}
