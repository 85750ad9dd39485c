package br.com.bramerio.familia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Disparo do pânico: marca o pânico como ativo e, depois de uma breve espera,
 * começa as ligações (Ligacoes.comecar).
 */
object Panico {

    /** Espera antes de começar as ligações; cancelar nesse tempo evita a chamada. */
    const val ESPERA_LIGAR_MS = 1500L

    /** Mensagem de estado do pânico. */
    var status = ""
        private set

    private val ui = Handler(Looper.getMainLooper())

    /** Dispara o pânico e, após ESPERA_LIGAR_MS, começa as ligações. */
    fun disparar(ctx: Context) {
        // The application context is kept because the delayed lambda can run after the caller's
        // context is gone.
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        // O pânico fica ativo por 15 minutos.
        prefs.panicoAte = System.currentTimeMillis() + 900_000L
        status = if (prefs.vigiaLigada) "Avisando seus pais…" else "Ligando…"
        // Clears every pending callback on this handler first, so a repeated trigger restarts the
        // wait instead of queuing a second Ligacoes.comecar.
        ui.removeCallbacksAndMessages(null)
        ui.postDelayed({ Ligacoes.comecar(app) }, ESPERA_LIGAR_MS)
    }

    /**
     * Removing the pending start comes first: a cancel within ESPERA_LIGAR_MS means
     * Ligacoes.comecar never runs.
     */
    fun cancelar(ctx: Context) {
        ui.removeCallbacksAndMessages(null)
        Ligacoes.parar(ctx)
        Alarme.parar(ctx)
        Prefs(ctx).panicoAte = 0
        status = ""
        ctx.applicationContext.getSystemService(NotificationManager::class.java)
            .cancel(NOTIF_RECEBIDO)
    }

    fun ativo(ctx: Context): Boolean = Prefs(ctx).panicoAte > System.currentTimeMillis()

    internal fun mudarStatus(s: String) {
        status = s
    }

    /** Encerra o pânico na thread principal: para as ligações e limpa o estado. */
    fun encerrar(ctx: Context) {
        val app = ctx.applicationContext
        // Posted to the main looper so it can be called from any thread and is serialized with the
        // delayed start. Setting panicoAte to 0 makes ativo() return false at once.
        ui.post {
            ui.removeCallbacksAndMessages(null)
            Ligacoes.parar(app)
            Prefs(app).panicoAte = 0
            status = ""
            app.getSystemService(NotificationManager::class.java).cancel(NOTIF_RECEBIDO)
        }
    }

    /** Aviso discreto (vibração e notificação sem som) de que o pânico foi recebido. */
    fun avisarRecebido(ctx: Context, quem: String) {
        val app = ctx.applicationContext
        try {
            @Suppress("DEPRECATION")
            val vib = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Pattern in ms: wait 0, vibrate 180, pause 120, vibrate 180 (480 in total); -1 means
            // no repeat.
            vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 180, 120, 180), -1))
        } catch (_: Exception) {}
        val nm = app.getSystemService(NotificationManager::class.java)
        val canal = NotificationChannel(
            CANAL_RECEBIDO, "Pânico recebido (sem som)",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setSound(null, null); enableVibration(false) }
        // Called on every alert; re-creating an existing channel id does not change its sound or
        // importance.
        nm.createNotificationChannel(canal)
        val abrir = PendingIntent.getActivity(
            app, 5, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = Notification.Builder(app, CANAL_RECEBIDO)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(textoRecebido(quem))
            .setContentText("Fique onde está.")
            .setContentIntent(abrir)
            .build()
        // Any failure to post is ignored so the caller is not interrupted.
        try { nm.notify(NOTIF_RECEBIDO, notif) } catch (_: Exception) {}
    }

    /** Sufixo de mensagem quando a vigia está ligada. */
    fun avisadosPeloApp(ctx: Context): String =
        if (Prefs(ctx).vigiaLigada) " Seus pais foram avisados pelo app." else ""

    /** Texto do aviso de pânico recebido, no singular ou plural conforme quem recebeu. */
    fun textoRecebido(quem: String): String {
        val nome = quem.ifBlank { "Um responsável" }
        // The test runs on quem, not nome: "Mãe e Pai" gives "✓ Mãe e Pai receberam.", and a blank
        // value gives "✓ Um responsável recebeu.".
        val verbo = if (" e " in quem) "receberam." else "recebeu."
        return "✓ $nome $verbo"
    }

    /**
     * Shared with cancelar and encerrar so they remove this same notification.
     */
    private const val NOTIF_RECEBIDO = 9
    private const val CANAL_RECEBIDO = "recebido"
}
