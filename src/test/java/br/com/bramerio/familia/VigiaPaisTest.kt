/*
 * Drives VigiaPais against the in-process family server and Robolectric's shadow alarm manager. It
 * covers logging in, renewing a token, polling rounds that sound or silence the panic siren, the
 * queue of unsent "recebi" acknowledgements, and stopping the watch when the key is turned off.
 * Each test first calls entrar(), then reads results back through prefs, the posted notifications
 * and the scheduled alarms. Pointing Servidor.base at FORA makes calls fail with the no-internet
 * message.
 */
package br.com.bramerio.familia

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VigiaPaisTest : Base() {
    /**
     * A getter, so each use takes a fresh shadow of the app's current AlarmManager rather than one
     * captured when the test object was built.
     */
    private val alarmes get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * The "quem" of the first acknowledgement of the first panic in panicosPais. It is null when
     * there is no such panic or no such acknowledgement, and getJSONArray throws if that panic has
     * no "recebidos" key.
     */
    private fun quemRecebeu() = prefs.panicosPais.optJSONObject(0)?.getJSONArray("recebidos")
        ?.optJSONObject(0)?.getString("quem")

    /**
     * Copies the recebiPendente JSON array of panic ids into a List<Long> so it can be compared
     * with listOf and emptyList.
     */
    private fun pendentes() = (0 until prefs.recebiPendente.length()).map { prefs.recebiPendente.getLong(it) }

    @Test fun entrarGuardaOLoginEPoeAVigiaParaRodar() {
        assertNull(entrar())
        assertEquals("mae@x.br" to "s1", CofrePais.login(app))
        assertEquals(FAMILIA, CofrePais.familia(app))
        assertEquals("Ana", CofrePais.apelidos(app)["crianca1"])
        assertTrue(VigiaPais.configurado(app))
        assertEquals(VigiaPaisService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Exact equality holds because Robolectric's SystemClock only moves when the test advances
        // it, so the first round is expected exactly 1,000 ms after login.
        assertEquals(SystemClock.elapsedRealtime() + 1_000, alarmes.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test fun entrarComSenhaErradaOuSemServidor() {
        assertEquals("E-mail ou senha errados.", VigiaPais.entrar(app, "Mãe", "mae@x.br", "errada"))
        Servidor.base = FORA
        assertEquals("Sem internet. Tente de novo.", VigiaPais.entrar(app, "Mãe", "mae@x.br", "s1"))
        assertNull(prefs.tokenPais)
    }

    @Test fun tokenVencidoRenovaESenhaTrocadaPedeParaEntrarDeNovo() {
        entrar()
        // The server does not know this token and answers 401. The test expects chamar to log in
        // again with the saved login and retry, giving 200 and storing a different token.
        prefs.tokenPais = "vencido"
        assertEquals(200, VigiaPais.chamar(app, "/api/familia")!!.first)
        assertNotEquals("vencido", prefs.tokenPais)

        // Registering the same e-mail again replaces the account with a new password, so the saved
        // login fails. chamar then gives null, clears the token, sets erroPais and posts the
        // "stopped watching" notification.
        servidor.conta("mae@x.br", "trocada", FAMILIA, "pais1")
        prefs.tokenPais = "vencido"
        assertNull(VigiaPais.chamar(app, "/api/familia"))
        assertNull(prefs.tokenPais)
        assertTrue(prefs.erroPais!!.startsWith("A senha mudou."))
        assertTrue(notificacoes().any { titulo(it).endsWith("parou de vigiar o pânico") })
    }

    @Test fun rodadaTocaASireneECalaQuandoOutroResponsavelRecebe() {
        entrar()
        val id = panico()
        rodada { Alarme.tocandoPanicoPais }
        val sirene = notificacoes().single { titulo(it) == "🚨 PÂNICO · Ana" }
        assertEquals("Recebi", sirene.actions.single().title)
        // After a round that found a panic, the next round is scheduled exactly INTERVALO_MS
        // later.
        assertEquals(SystemClock.elapsedRealtime() + VigiaPais.INTERVALO_MS, alarmes.nextScheduledAlarm!!.triggerAtTime)

        // A second parent account logs in straight against the server and acknowledges the panic.
        // The next round then finds it received by another device, shows it as "outro responsável"
        // and stops the siren.
        val pai = Servidor.post("/api/login", JSONObject().put("email", "pai@x.br").put("senha", "s2"))
        assertEquals(200, Servidor.post("/api/panicos/$id/recebi", JSONObject(), pai.second.getString("token")).first)
        rodada { notificacoes().any { titulo(it) == "✓ Pânico atendido · Ana" } }
        assertFalse(Alarme.tocando)
        assertEquals("outro responsável", quemRecebeu())
    }

    @Test fun blocoQueAChaveDesteCelularNaoAbre() {
        entrar()
        // The panic is sealed with a fresh key from CofrePais.novaChave rather than the family
        // key, so opening it fails. That sets erroPais and no siren plays.
        panico(CofrePais.novaChave())
        rodada { prefs.erroPais != null }
        assertTrue(prefs.erroPais!!.startsWith("A chave deste celular não abre os dados da família."))
        assertFalse(Alarme.tocando)
    }

    @Test fun recebiPelaNotificacaoCalaSilenciaEAvisaOServidor() {
        entrar()
        val id = panico()
        rodada { Alarme.tocandoPanicoPais }
        // Fires the PendingIntent of the single "Recebi" action. Idling the main looper lets the
        // code it triggers run before the assertions.
        notificacoes().single { titulo(it).startsWith("🚨") }.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Alarme.tocando)
        esperar { quemRecebeu() == "você" }
        assertEquals(emptyList<Long>(), pendentes())
        // Recebi also starts a silence. silencioAte must be between 14 and 15 minutes ahead of
        // now, which allows slack for the time already spent in the test.
        assertTrue(prefs.silencioAte - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        Alarme.tocarPais(app, "🚨 PÂNICO · Ana", "", 60, true, id)
        assertFalse(Alarme.tocando)
    }

    @Test fun recebiSemServidorFicaNaFilaAteARodadaSeguinte() {
        entrar()
        val id = panico()
        Servidor.base = FORA
        // With the server unreachable, the acknowledgement is not lost. It stays in
        // recebiPendente, and the round reports the retry message instead.
        VigiaPais.recebi(app, id)
        VigiaPais.consultar(app)
        assertEquals(listOf(id), pendentes())
        assertEquals("Sem internet (tenta de novo a cada 15 s)", prefs.erroPais)

        Servidor.base = servidor.url
        prefs.recebiPendente = JSONArray().put(id).put(999_999L)   // o segundo o servidor não conhece: 404
        // With the server back, the round sends the queue. The known id is acknowledged and the id
        // that gets 404 is dropped as well, so the queue ends empty instead of retrying an id the
        // server never accepts.
        VigiaPais.consultar(app)
        assertEquals(emptyList<Long>(), pendentes())
        assertEquals("você", quemRecebeu())
    }

    @Test fun decidirPulaPanicoVelhoEJaRecebidoETocaUmaSireneSo() {
        // decidir is private, so it is reached by reflection. invoke passes VigiaPais, the object
        // instance, as the receiver.
        val decidir = VigiaPais::class.java.getDeclaredMethod("decidir", Context::class.java,
            Prefs::class.java, JSONArray::class.java, Long::class.javaPrimitiveType).apply { isAccessible = true }
        val agora = System.currentTimeMillis()
        fun pn(id: Long, ts: Long) = JSONObject().put("id", id).put("nome", "Ana").put("ts", ts)
            .put("recebidos", JSONArray())
        prefs.recebiIds = JSONArray().put(2L)
        // Panic 1 is 3,601,000 ms old, just over an hour, and panic 2 is already in recebiIds, so
        // neither sounds.
        decidir.invoke(VigiaPais, app, prefs, JSONArray().put(pn(1, agora - 3_601_000)).put(pn(2, agora)), agora)
        assertFalse(Alarme.tocando)
        // Two fresh panics, 3 and 4, sound a single siren, and tocadosPais ends up holding only id
        // 3.
        decidir.invoke(VigiaPais, app, prefs, JSONArray().put(pn(3, agora)).put(pn(4, agora)), agora)
        assertTrue(Alarme.tocandoPanicoPais)
        assertEquals(listOf("3"), prefs.tocadosPais.keys().asSequence().toList())
    }

    @Test fun semAChaveAVigiaParaDeRodar() {
        entrar()
        // Turning the key off must both cancel the scheduled alarm and stop VigiaPaisService.
        VigiaPais.aplicarChave(app, false)
        assertNull(alarmes.nextScheduledAlarm)
        assertEquals(VigiaPaisService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
