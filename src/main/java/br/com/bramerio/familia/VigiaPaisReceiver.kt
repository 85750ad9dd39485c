package br.com.bramerio.familia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import kotlin.concurrent.thread

/** Despertador periódico da vigilância: confere os pais mesmo com o app fechado.
 *  Configurado o app, o celular reagenda a consulta de 15s em 15s por conta própria. */
class VigiaPaisReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val app = ctx.applicationContext
        if (!VigiaPais.configurado(app)) return
        // Rescheduling before the query keeps the 15s chain going even if the query throws or
        // hangs.
        VigiaPais.agendar(app, VigiaPais.INTERVALO_MS)      // o próximo → cadência de ~15s
        if (!VigiaPaisService.rodando) VigiaPais.iniciar(app)   // garante o serviço vivo
        // Segura o celular acordado enquanto a consulta roda (impedir dormência).
        val pm = app.getSystemService(PowerManager::class.java)
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vigila:consulta")
        // The 25s timeout frees the lock even if the query never returns.
        lock.acquire(25_000)
        // Lets the worker thread outlive onReceive; finish() in finally always closes the
        // broadcast.
        val pending = goAsync()
        thread {
            try { VigiaPais.consultar(app) } catch (_: Exception) {} finally {
                try { if (lock.isHeld) lock.release() } catch (_: Exception) {}
                pending.finish()
            }
        }
    }
}
