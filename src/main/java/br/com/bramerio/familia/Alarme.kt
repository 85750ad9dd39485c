package br.com.bramerio.familia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper

/**
 * A sirene: som de alarme em repetição por um tempo e uma notificação com a
 * ação "Recebi" (RecebiReceiver). Durante o silêncio (Prefs.silencioAte) só a
 * notificação aparece.
 */
object Alarme {
    private const val CANAL = "sirene"
    private const val NOTIF_SIRENE = 3

    /** O som está tocando. */
    @Volatile var tocando = false
        private set
    /** O som que toca é o do pânico, do lado dos pais. */
    @Volatile var tocandoPanicoPais = false
        private set

    private var player: MediaPlayer? = null
    private val ui = Handler(Looper.getMainLooper())

    @Synchronized
    fun tocarPais(ctx: Context, titulo: String, corpo: String, segundos: Int, panico: Boolean, id: Long) {
        val app = ctx.applicationContext
        notificar(app, titulo, corpo, id)
        if (Prefs(app).silencioAte > System.currentTimeMillis()) return
        pararSom()
        player = try {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) { null }
        tocando = player != null
        tocandoPanicoPais = tocando && panico
        ui.postDelayed({ parar(app) }, segundos * 1000L)
    }

    /** Cala o som e tira a notificação da sirene. */
    @Synchronized
    fun parar(ctx: Context) {
        pararSom()
        ctx.applicationContext.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_SIRENE)
    }

    private fun pararSom() {
        ui.removeCallbacksAndMessages(null)
        player?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        player = null
        tocando = false
        tocandoPanicoPais = false
    }

    private fun notificar(app: Context, titulo: String, corpo: String, id: Long) {
        val mgr = app.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(NotificationChannel(CANAL, "Sirene de pânico",
            NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null) })
        val recebi = PendingIntent.getBroadcast(app, 9,
            Intent(app, RecebiReceiver::class.java).putExtra(RecebiReceiver.EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val abrir = PendingIntent.getActivity(app, 4, Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val notif = Notification.Builder(app, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titulo)
            .setContentText(corpo)
            .setStyle(Notification.BigTextStyle().bigText(corpo))
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(abrir)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(app, R.drawable.ic_notif), "Recebi", recebi).build())
            .build()
        try { mgr.notify(NOTIF_SIRENE, notif) } catch (_: Exception) {}
    }
}
