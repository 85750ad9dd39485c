package br.com.bramerio.familia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Mantém o celular vigiando os pais em 2º plano. A cadência é dada pelo
 *  despertador do VigiaPais; este serviço mostra a notificação persistente
 *  (foreground) e segura o app vivo. */
class VigiaPaisService : Service() {

    override fun onBind(i: Intent?): IBinder? = null

    override fun onCreate() { super.onCreate(); primeiroPlano() }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // Called on every start because a service started in the foreground must promote itself
        // promptly.
        primeiroPlano()
        // NOT_STICKY so the system does not revive an unconfigured watcher.
        if (!VigiaPais.configurado(this)) { rodando = false; stopSelf(); return START_NOT_STICKY }
        // Repeated or sticky restarts schedule only one first cycle while the flag stays set.
        if (!rodando) {
            rodando = true
            // dispara o primeiro ciclo de vigilância agora (resto vem do despertador)
            VigiaPais.agendar(this, 1_000)
        }
        return START_STICKY
    }

    override fun onDestroy() { rodando = false; super.onDestroy() }

    private fun primeiroPlano() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL, "Vigiando pânico", NotificationManager.IMPORTANCE_MIN))
        val abrir = PendingIntent.getActivity(this, 7, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Vigila · vigiando pânico")
            .setOngoing(true)
            .setContentIntent(abrir)
            .build()
        try {
            // API 34 and up requires the foreground service type to be given.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(2, n)
        } catch (_: Exception) { }
    }

    companion object {
        const val CANAL = "vigia_pais"
        /**
         * Volatile so the receiver's reads see writes made here across threads.
         */
        @Volatile var rodando = false
    }
}
