package br.com.bramerio.familia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import br.com.bramerio.familia.stubs.KeystoreFalso
import br.com.bramerio.familia.stubs.ServidorFamilia
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Shared by the tests: the keystore stand-in, the family server stand-in (two parents and a
 * child's phone) with Servidor pointed at it, a playable alarm sound, and blocks sealed with the
 * family key the way a child's phone sends them.
 */
abstract class Base {
    companion object {
        const val FAMILIA = "fam1"
        /** Nothing listens there: the server can't be reached. */
        const val FORA = "http://127.0.0.1:1"
    }

    val app = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    val chave = CofrePais.novaChave()
    lateinit var servidor: ServidorFamilia

    @Before fun prepararBase() {
        KeystoreFalso.registrar()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        servidor = ServidorFamilia().apply {
            conta("mae@x.br", "s1", FAMILIA, "pais1")
            conta("pai@x.br", "s2", FAMILIA, "pais2", "responsavel")
            aparelho(FAMILIA, "pais1", "Mãe")
            aparelho(FAMILIA, "crianca1", "Ana")
        }
        Servidor.base = servidor.url
    }

    @After fun limparBase() {
        servidor.fechar()
        Alarme.parar(app)
        VigiaPaisService.rodando = false
    }

    /** The mother's phone, with the family key, logs in. */
    fun entrar(): String? {
        CofrePais.guardarChave(app, chave)
        return VigiaPais.entrar(app, "Mãe", "mae@x.br", "s1")
    }

    fun selar(d: JSONObject, aparelho: String = "crianca1", tipo: String = "panico", k: ByteArray = chave): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"))
        c.updateAAD("$FAMILIA|$aparelho|$tipo|1".toByteArray())
        return Base64.getEncoder().encodeToString(c.iv + c.doFinal(d.toString().toByteArray()))
    }

    /** A panic from Ana's phone, a minute ago, stored on the server. */
    fun panico(k: ByteArray = chave): Long = servidor.bloco(FAMILIA, "crianca1", "panico", 1,
        selar(JSONObject().put("lat", -23.5).put("lon", -46.6), k = k), System.currentTimeMillis() - 60_000)

    /** One watch round, as the alarm delivers it; waits for [pronto]. */
    fun rodada(pronto: () -> Boolean) {
        app.sendBroadcast(Intent(app, VigiaPaisReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        esperar(pronto)
    }

    fun esperar(pronto: () -> Boolean) {
        repeat(500) { if (pronto()) return; Thread.sleep(20) }
        throw AssertionError("não aconteceu")
    }

    fun notificacoes(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun titulo(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
}
