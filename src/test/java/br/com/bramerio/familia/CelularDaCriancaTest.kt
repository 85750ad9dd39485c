package br.com.bramerio.familia

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class CelularDaCriancaTest : Base() {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val espera = Duration.ofMillis(Panico.ESPERA_LIGAR_MS)

    private fun contatos() {
        prefs.contatos = JSONArray().put(JSONObject().put("nome", "Mãe").put("tel", "111"))
            .put(JSONObject().put("nome", "Pai").put("tel", "222"))
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
    }

    private fun ligacaoTermina() {
        val tel = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tel.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        tel.setCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    private fun ligouPara() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test fun panicoLigaParaOsContatosUmDepoisDoOutro() {
        contatos()
        Panico.disparar(app)
        assertTrue(Panico.ativo(app))
        assertTrue(prefs.panicoAte - System.currentTimeMillis() in 899_000L..900_000L)
        assertEquals("Avisando seus pais…", Panico.status)
        looper.idleFor(espera)
        assertEquals("tel:111", ligouPara())
        assertEquals("Ligando para Mãe…", Panico.status)
        ligacaoTermina()
        assertEquals("tel:222", ligouPara())
        assertEquals("Ligando para Pai…", Panico.status)

        Panico.encerrar(app)
        looper.idle()
        assertFalse(Panico.ativo(app))
        ligacaoTermina()
        assertNull(ligouPara())
    }

    @Test fun cancelarNaEsperaNaoLiga() {
        contatos()
        Panico.disparar(app)
        looper.idleFor(espera.dividedBy(2))
        Panico.cancelar(app)
        looper.idleFor(espera.multipliedBy(2))
        assertNull(ligouPara())
        assertEquals("", Panico.status)
        assertFalse(Panico.ativo(app))
    }

    @Test fun avisoDePanicoRecebido() {
        Panico.avisarRecebido(app, "Mãe")
        val nm = app.getSystemService(NotificationManager::class.java)
        val n = notificacoes().single()
        assertEquals("✓ Mãe recebeu.", titulo(n))
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(n.channelId).importance)
        assertNull(nm.getNotificationChannel(n.channelId).sound)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        assertEquals("✓ Mãe e Pai receberam.", Panico.textoRecebido("Mãe e Pai"))
        assertEquals("✓ Um responsável recebeu.", Panico.textoRecebido(" "))
        assertEquals(" Seus pais foram avisados pelo app.", Panico.avisadosPeloApp(app))
        prefs.vigiaLigada = false
        assertEquals("", Panico.avisadosPeloApp(app))
    }

    @Test fun estadoDasPermissoes() {
        val chaves = listOf("loc", "fundo", "notif", "bat", "tel", "uso", "admin", "acess", "alarme")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode("android:get_usage_stats", Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        var e = Permissoes.estado(app)
        assertEquals(listOf(true) + List(8) { false }, chaves.map { e.getBoolean(it) })
        assertEquals(0, e.getInt("contatos"))

        contatos()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        appOps.setMode("android:get_usage_stats", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(AdminReceiver.componente(app))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BloqueioService::class.java).flattenToString())
        Alarme.tocarPais(app, "🚨", "", 60, false, 1)
        e = Permissoes.estado(app)
        assertEquals(List(9) { true }, chaves.map { e.getBoolean(it) })
        assertEquals(2, e.getInt("contatos"))
    }

    @Test fun appBloqueadoNaFrenteVoltaParaOInicio() {
        prefs.regras = JSONObject().put("apps", JSONObject().put("com.jogo", JSONObject().put("b", 2)))
        val servico = Robolectric.setupService(BloqueioService::class.java)
        servico.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = "com.jogo" })
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(servico).globalActionsPerformed)
        assertEquals("App bloqueado: bloqueado pelos pais", ShadowToast.getTextOfLatestToast())
    }

    private val fusoOriginal = TimeZone.getDefault()

    @After fun voltarOFuso() = TimeZone.setDefault(fusoOriginal)

    /** Puts the phone's clock at [hora]:00 by its time zone; gives the weekday there (0 = Sunday). */
    private fun relogioAs(hora: Int): Int {
        val utc = System.currentTimeMillis() % 86_400_000L
        val fuso = Math.floorMod(hora * 3_600_000L - utc + 43_200_000L, 86_400_000L) - 43_200_000L
        TimeZone.setDefault(SimpleTimeZone(fuso.toInt(), "teste"))
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    }

    @Test fun regrasDeBloqueio() {
        fun periodo(ini: String, fim: String, dia: Int) = JSONObject().put("nome", "noite")
            .put("ini", ini).put("fim", fim).put("dias", JSONArray().put(dia))
        fun motivo(pacote: String, regra: JSONObject, pausa: Boolean = false, vararg periodos: JSONObject): String? {
            prefs.regras = JSONObject().put("pausa", pausa).put("apps", JSONObject().put(pacote, regra))
            prefs.periodos = JSONArray(periodos.toList())
            return Regras.motivo(app, pacote, setOf("com.jogo"))
        }
        val hoje = relogioAs(23)
        val b1 = JSONObject().put("b", 1)
        assertEquals("bloqueado pelos pais", motivo("com.jogo", JSONObject().put("b", 2)))
        assertNull(motivo("com.android.settings", JSONObject().put("b", 2)))
        assertEquals("pausa: todos os apps bloqueados agora", motivo("com.jogo", JSONObject(), true))
        assertNull(motivo("com.fora.da.gaveta", JSONObject(), true))
        assertEquals("bloqueado no horário “noite”", motivo("com.jogo", b1, false, periodo("22:30", "23:30", hoje)))
        assertNull(motivo("com.jogo", b1, false, periodo("08:00", "12:00", hoje)))
        assertNull(motivo("com.jogo", b1, false, periodo("22:00", "07:00", (hoje + 1) % 7)))
        assertEquals("bloqueado no horário “noite”", motivo("com.jogo", b1, false, periodo("22:00", "07:00", hoje)))
        val amanha = relogioAs(6)
        assertEquals("bloqueado no horário “noite”", motivo("com.jogo", b1, false, periodo("22:00", "07:00", (amanha + 6) % 7)))
        assertNull(motivo("com.jogo", b1, false, periodo("22:00", "07:00", amanha)))

        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.video")
                .setFirstTimeStamp(System.currentTimeMillis() - 3_600_000).setLastTimeStamp(System.currentTimeMillis())
                .setTotalTimeInForeground(30 * 60_000L).build())
        assertEquals("acabou o tempo de hoje (30 min)", motivo("com.video", JSONObject().put("lim", 30)))
        assertNull(motivo("com.video", JSONObject().put("lim", 31)))
    }
}
