package br.com.bramerio.familia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * O vigia de pânico do lado dos pais: consulta o servidor pelo serviço em
 * primeiro plano e por um alarme exato, abre os pânicos com a chave local
 * (CofrePais) e toca a sirene quando há pânico novo sem "recebido".
 */
object VigiaPais {
    const val INTERVALO_MS = 15_000L
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val NOVO_MS = 60 * 60 * 1000L   // pânico das últimas 1 h conta
    /**
     * In seconds: 3,600 s = 1 h.
     */
    private const val SIRENE_S = 3_600            // alarme dos pais insiste por 1 h
    private const val NOTIF_ATENDIDO = 12
    /**
     * A new formatter on each read, because SimpleDateFormat is not thread-safe.
     */
    private val hhmm: SimpleDateFormat
        get() = SimpleDateFormat("HH:mm", Locale("pt", "BR"))

    /** Só vigia com token, vigia ligada e com a chave em mãos. */
    fun configurado(ctx: Context): Boolean {
        val prefs = Prefs(ctx)
        return prefs.modoPais && prefs.tokenPais != null && prefs.vigiaLigada &&
            CofrePais.chave(ctx) != null
    }

    /** A chave do celular apareceu ou sumiu. */
    fun aplicarChave(ctx: Context, sim: Boolean) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        if (sim) {
            prefs.erroPais = null
            iniciar(app)
            agendar(app, 500)
        } else {
            // With the key gone: stop polling, drop the cached panics and stop only the parents'
            // panic siren.
            desligar(app)
            prefs.panicosPais = JSONArray()
            prefs.consultaPais = 0L
            if (Alarme.tocandoPanicoPais) Alarme.parar(app)
        }
    }

    fun iniciar(ctx: Context) {
        // Does nothing unless token, vigia and key are all present.
        if (!configurado(ctx)) return
        try {
            // Starting from the background can throw on newer Android. The error is ignored and
            // the alarm keeps polling.
            ctx.startForegroundService(Intent(ctx, VigiaPaisService::class.java))
        } catch (_: Exception) {}
    }

    fun desligar(ctx: Context) {
        cancelarAlarme(ctx)
        if (Prefs(ctx).tokenPais == null) Chave.cancelar(ctx)
        try {
            ctx.stopService(Intent(ctx, VigiaPaisService::class.java))
        } catch (_: Exception) {}
    }

    /** Entra com e-mail e senha: guarda o login e o token, liga a vigia. null = deu certo. */
    fun entrar(ctx: Context, nome: String, email: String, senha: String): String? {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        return try {
            val corpo = JSONObject().put("email", email).put("senha", senha)
            val (code, resp) = Servidor.post("/api/login", corpo)
            if (code !in 200..299)
                return resp.optString("erro", "Não deu certo ($code).")
            val familia = resp.getString("familia_id")
            // outra família? esquece tudo o que era da anterior
            CofrePais.familia(app)?.let {
                if (it != familia) CofrePais.esquecerTudo(app)
            }
            // The email is trimmed and lowercased. The password is stored exactly as typed.
            CofrePais.guardarLogin(app, email.trim().lowercase(), senha, familia, resp.optString("papel"))
            prefs.nomePais = nome.trim().take(30)
            prefs.tokenPais = resp.getString("token")
            prefs.erroPais = null
            prefs.vigiaLigada = true
            prefs.modoPais = true
            // Clears the "entrar de novo" notice from an earlier expired login.
            app.getSystemService(NotificationManager::class.java).cancel(NOTIF_AVISO)
            Chave.cancelar(app)
            // A failed family fetch does not fail the login.
            try { familia(app, prefs) } catch (_: Exception) {}
            iniciar(app)
            agendar(app, 1_000)
            null
        } catch (_: Exception) {
            "Sem internet. Tente de novo."
        }
    }

    /** Renova o token com o login guardado. null = não renovou. */
    internal fun renovar(app: Context, prefs: Prefs): String? {
        val (email, senha) = CofrePais.login(app) ?: return null
        val corpo = JSONObject().put("email", email).put("senha", senha)
        val (code, resp) = Servidor.post("/api/login", corpo)
        return if (code in 200..299)
            resp.optString("token").takeIf { it.isNotBlank() }?.also { prefs.tokenPais = it }
        else null
    }

    /**
     * Chama o servidor com o token guardado (GET sem corpo, POST com corpo),
     * renovando uma vez em 401. null = sem token ou tem que entrar de novo.
     */
    fun chamar(ctx: Context, caminho: String, corpo: JSONObject? = null): Pair<Int, JSONObject>? {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val token = prefs.tokenPais ?: return null
        val (code, resp) = chamarVai(corpo, caminho, token)
        // Any non-401 code, error or not, goes straight back to the caller.
        if (code != 401) return code to resp
        // renovar lets network exceptions through to the caller.
        val novo = renovar(app, prefs)
        // The retry happens once. Its result is returned even if it is 401 again.
        if (novo != null) return chamarVai(corpo, caminho, novo)
        // Clearing the token makes configurado false, which stops the rounds until the next login.
        prefs.tokenPais = null
        prefs.erroPais = "A senha mudou. Abra o Vigila e entre de novo."
        avisarEntrarDeNovo(app)
        return null
    }

    private fun chamarVai(corpo: JSONObject?, caminho: String, token: String): Pair<Int, JSONObject> =
        if (corpo == null) Servidor.get(caminho, token) else Servidor.post(caminho, corpo, token)

    /** Baixa os dados da família e guarda no cofre. null = sem resposta boa. */
    fun familia(ctx: Context, prefs: Prefs = Prefs(ctx)): JSONObject? {
        val (code, resp) = chamar(ctx, "/api/familia") ?: return null
        return if (code !in 200..299) null else {
            CofrePais.guardarFamilia(ctx, resp)
            resp
        }
    }

    /**
     * Busca os pânicos da última hora, renovando a família se aparecer
     * aparelho desconhecido, e abre cada um com a chave local.
     */
    private fun buscar(app: Context, prefs: Prefs): Pair<JSONArray, Long>? {
        val desde = System.currentTimeMillis() - NOVO_MS
        val (code, resp) = chamar(app, "/api/blocos?tipo=panico&desde=$desde") ?: return null
        if (code !in 200..299) {
            prefs.erroPais = resp.optString("erro", "Servidor respondeu $code")
            return null
        }
        val recebidos = resp.optJSONArray("blocos") ?: JSONArray()
        // aparelho desconhecido na lista: renova a família
        val apelidos = CofrePais.apelidos(app)
        for (i in 0 until recebidos.length())
            // A null entry or a missing aparelho_id also counts as unknown. One refresh is enough,
            // hence the break.
            if (recebidos.optJSONObject(i)?.optString("aparelho_id")?.let(apelidos::containsKey) != true)
            { try { familia(app, prefs) } catch (_: Exception) {}; break }
        val eu = CofrePais.familiaCache(app)?.optJSONObject("eu")?.optString("id")
        // null means the local key cannot open the data. The previous panicosPais stays as it was.
        val alertas = CofrePais.panicosAbertos(app, recebidos, eu) ?: run {
            prefs.erroPais = "A chave deste celular não abre os dados da família. " +
                "Leia de novo o QR da chave do titular (☰ Menu)."
            return null
        }
        // List, time and error are updated only on success.
        prefs.panicosPais = alertas
        prefs.consultaPais = System.currentTimeMillis()
        prefs.erroPais = null
        return alertas to System.currentTimeMillis()
    }

    /**
     * Uma rodada: envia os "recebi" pendentes, busca os pânicos e decide se
     * toca. Falha aparece como mensagem de erro.
     */
    @Synchronized
    fun consultar(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        if (!configurado(app)) return
        try {
            enviarRecebiPendente(prefs)
            val (lista, agora) = buscar(app, prefs) ?: return
            decidir(app, prefs, lista, agora)
        } catch (_: Exception) {
            prefs.erroPais = "Sem internet (tenta de novo a cada 15 s)"
        }
    }

    /** Toca a sirene por pânico novo sem "recebido"; cala quando não resta nenhum aberto. */
    private fun decidir(app: Context, prefs: Prefs, lista: JSONArray, agoraServidor: Long) {
        val recebidos = idsDe(prefs.recebiIds)
        val jaTocados = prefs.tocadosPais
        val aindaAvisados = JSONObject()
        val agora = System.currentTimeMillis()
        var vivo = false
        var atendido: JSONObject? = null
        for (i in 0 until lista.length()) {
            val pn = lista.optJSONObject(i) ?: continue
            val id = pn.optLong("id")
            // pânico ainda na lista mantém a hora em que tocou
            val tocadoEm = jaTocados.optLong(id.toString(), 0L)
            if (tocadoEm > 0L) aindaAvisados.put(id.toString(), tocadoEm)
            // Ids this phone already marked are skipped and do not keep the siren alive.
            if (id in recebidos) continue
            // Age is measured against the fetch time. Fetched at 10:00:00, a ts of 08:59:59 is
            // 3,601,000 ms old, over NOVO_MS, so it is skipped.
            if (agoraServidor - pn.optLong("ts") > NOVO_MS) continue
            // One entry from anyone in "recebidos" counts as answered.
            if ((pn.optJSONArray("recebidos")?.length() ?: 0) > 0) {
                atendido = pn
                continue
            }
            vivo = true
            // Only one siren plays at a time. While it plays, other new panics keep vivo true but
            // are not recorded in aindaAvisados.
            if (Alarme.tocandoPanicoPais) continue
            aindaAvisados.put(id.toString(), agora)
            Alarme.tocarPais(app, "🚨 PÂNICO · ${pn.optString("nome")}", corpo(pn),
                SIRENE_S, true, id)
        }
        // This replaces the saved map, so panics no longer in the list are forgotten.
        prefs.tocadosPais = aindaAvisados
        // a sirene segue só por pânico sem "recebido": atendido cala ela
        if (!vivo && Alarme.tocandoPanicoPais) {
            Alarme.parar(app)
            atendido?.let { avisarAtendido(app, it) }
        }
    }

    private fun avisarAtendido(app: Context, pn: JSONObject) {
        val mgr = app.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel("aviso_pais", "Avisos do Vigila", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(app, MainActivity::class.java)
        // Request code 8 keeps this separate from the notice with code 6.
        val pi = PendingIntent.getActivity(app, 8, intent, PendingIntent.FLAG_IMMUTABLE)
        val corpo = corpo(pn)
        val notif = Notification.Builder(app, "aviso_pais")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("✓ Pânico atendido · ${pn.optString("nome")}")
            .setContentText(corpo)
            .setStyle(Notification.BigTextStyle().bigText(corpo))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try { mgr.notify(NOTIF_ATENDIDO, notif) } catch (_: Exception) {}
    }

    fun corpo(pn: JSONObject): String {
        val sb = StringBuilder("Apertou às ${hhmm.format(Date(pn.optLong("ts")))}. ")
        // isNull is true for a missing field and for JSON null.
        sb.append(if (pn.isNull("lat")) "Ainda sem posição. " else "Toque em “Ver no mapa”. ")
        pn.optJSONArray("recebidos")?.let {
            for (i in 0 until it.length()) {
                val r = it.optJSONObject(i) ?: continue
                sb.append("\n✓ Recebido por ${r.optString("quem")} às ${hhmm.format(Date(r.optLong("ts")))}")
            }
        }
        return sb.toString()
    }

    /**
     * Marca pânicos como recebidos: cala o alarme e silencia por 15 min.
     * `idDado` > 0 marca só ele; 0 marca todos os abertos. Os ids ficam em
     * prefs.recebiPendente até o servidor confirmar.
     */
    fun recebi(ctx: Context, idDado: Long) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        // The alarm stops and the 15 min silence (900,000 ms) is set even when no id is found and
        // the method returns early.
        Alarme.parar(app)
        prefs.silencioAte = System.currentTimeMillis() + 15 * 60 * 1000L
        // Precedence: ifEmpty applies only to the else branch. A given id never triggers a fetch;
        // with id 0 and an empty cached list, one fetch runs, and a failure gives an empty set.
        val alvo = if (idDado > 0) setOf(idDado) else idsAbertos(prefs.panicosPais)
            .ifEmpty { try { buscar(app, prefs)?.let { (l, _) -> idsAbertos(l) } } catch (_: Exception) { null } ?: emptySet() }
        if (alvo.isEmpty()) return
        val vistos = JSONArray()
        (alvo.toList() + idsDe(prefs.recebiIds).filterNot { it in alvo })
            .take(30).forEach { vistos.put(it) }   // os 30 mais recentes
        prefs.recebiIds = vistos
        // This is a set union, so marking the same id twice sends it once. It holds the same lock
        // as enviarRecebiPendente, so a round running on another thread cannot overwrite it.
        synchronized(this) {
            val pend = idsDe(prefs.recebiPendente).toMutableSet()
            pend.addAll(alvo)
            prefs.recebiPendente = JSONArray().also { a -> pend.forEach { a.put(it) } }
        }
        enviarRecebiPendente(prefs)
        try { buscar(app, prefs) } catch (_: Exception) {}
    }

    /**
     * Manda para o servidor cada "recebi" ainda não confirmado. Só 2xx ou 404
     * tiram o id da fila; falha o deixa para a próxima vez. Sem token, nada.
     */
    @Synchronized
    private fun enviarRecebiPendente(prefs: Prefs) {
        val pend = idsDe(prefs.recebiPendente)
        if (pend.isEmpty()) return
        // Without a token the queue is left untouched for a later round.
        val token = prefs.tokenPais ?: return
        val aindaPendente = JSONArray()
        for (id in pend) {
            // Each id is caught on its own, so one failure does not stop the rest.
            val ok = try {
                val code = Servidor.post("/api/panicos/$id/recebi", JSONObject(), token).first
                // 404 also clears the id, so an id the server no longer knows does not stay
                // queued.
                code in 200..299 || code == 404
            } catch (_: Exception) { false }
            if (!ok) aindaPendente.put(id)
        }
        prefs.recebiPendente = aindaPendente
    }

    private fun idsDe(a: JSONArray): Set<Long> =
        (0 until a.length()).map { a.optLong(it) }.filter { it > 0 }.toSet()

    private fun idsAbertos(lista: JSONArray): Set<Long> =
        (0 until lista.length()).mapNotNull { lista.optJSONObject(it)?.optLong("id") }
            .filter { it > 0 }.toSet()

    /**
     * Same request code and intent give the same PendingIntent, so agendar replaces the pending
     * alarm and cancelarAlarme removes it.
     */
    private fun pi(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 10, Intent(ctx, VigiaPaisReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun agendar(ctx: Context, ms: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Elapsed time since boot, so wall-clock changes do not move the alarm.
        val quando = SystemClock.elapsedRealtime() + ms
        // exato quando o aparelho deixa; se não, inexato
        try {
            // On Android 12+ without exact-alarm permission this uses an inexact alarm. A
            // SecurityException falls back the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, pi(ctx))
            else
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, pi(ctx))
        } catch (_: Exception) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, pi(ctx))
        }
    }

    private fun cancelarAlarme(ctx: Context) {
        try { ctx.getSystemService(AlarmManager::class.java).cancel(pi(ctx)) } catch (_: Exception) {}
    }

    private const val NOTIF_AVISO = 11

    /** O token não renovou: pede para entrar de novo. */
    private fun avisarEntrarDeNovo(app: Context) {
        val mgr = app.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel("aviso_pais", "Avisos do Vigila", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(
            app, 6, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val notif = Notification.Builder(app, "aviso_pais")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Vigila parou de vigiar o pânico")
            .setContentText("A senha da família mudou. Toque e entre de novo.")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try { mgr.notify(NOTIF_AVISO, notif) } catch (_: Exception) {}
    }
}
