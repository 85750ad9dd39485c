package br.com.bramerio.familia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Liga para os contatos de Prefs.contatos ({"nome", "tel"}), um depois do
 * outro: quando uma ligação termina e o pânico segue ativo, liga para o próximo.
 */
@Suppress("DEPRECATION")
object Ligacoes {
    private var proximo = 0
    private var emLigacao = false
    private var ouvinte: PhoneStateListener? = null

    fun comecar(ctx: Context) {
        val app = ctx.applicationContext
        parar(app)
        val ouve = object : PhoneStateListener() {
            override fun onCallStateChanged(estado: Int, numero: String?) {
                if (estado != TelephonyManager.CALL_STATE_IDLE) { emLigacao = true; return }
                // o estado inicial (parado) chega ao registrar: só o fim de uma ligação conta
                if (!emLigacao) return
                emLigacao = false
                ligarProximo(app)
            }
        }
        ouvinte = ouve
        try {
            app.getSystemService(TelephonyManager::class.java)
                ?.listen(ouve, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (_: Exception) {}
        ligarProximo(app)
    }

    private fun ligarProximo(app: Context) {
        val contatos = Prefs(app).contatos
        if (!Panico.ativo(app) || proximo >= contatos.length()) { parar(app); return }
        val c = contatos.optJSONObject(proximo++) ?: return ligarProximo(app)
        Panico.mudarStatus("Ligando para ${c.optString("nome")}…")
        try {
            app.startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", c.optString("tel"), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    fun parar(ctx: Context) {
        ouvinte?.let {
            try {
                ctx.applicationContext.getSystemService(TelephonyManager::class.java)
                    ?.listen(it, PhoneStateListener.LISTEN_NONE)
            } catch (_: Exception) {}
        }
        ouvinte = null
        proximo = 0
        emLigacao = false
    }
}
