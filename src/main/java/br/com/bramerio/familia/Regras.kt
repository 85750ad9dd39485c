/*
 * Decides whether an app package may be opened right now and gives the reason when it may not.
 * motivo checks the essential-app set first, then the parental rules read from Prefs in a fixed
 * order: a hard block, a global pause for apps in gaveta, scheduled periods from periodoAgora, and
 * a daily minute limit from Uso. The essential set is kept in object fields and rebuilt only when
 * the cached copy is ten minutes old or older.
 */
package br.com.bramerio.familia

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telecom.TelecomManager
import java.util.Calendar

/** Motor de bloqueio: decide se um app esta bloqueado AGORA e por que. */
object Regras {

    private var essenciais: Set<String> = emptySet()
    private var essenciaisTs = 0L

    /** Apps que NUNCA podem ser bloqueados (telecom, SOS, sistema, etc.). */
    fun essenciais(ctx: Context): Set<String> {
        // The cache lasts 600000 ms; because the timestamp starts at 0, the first call always
        // builds the set.
        if (System.currentTimeMillis() - essenciaisTs < 600_000L) return essenciais
        val s = mutableSetOf(ctx.packageName)
        s += listOf(
            "com.android.systemui", "com.android.settings",
            "com.android.phone", "com.android.server.telecom",
            "com.google.android.dialer", "com.android.dialer", "com.android.incallui",
            "com.android.contacts", "com.google.android.contacts",
            "com.android.emergency", "com.google.android.deskclock", "com.android.deskclock",
            "com.motorola.sos", "com.google.android.apps.safetyhub",
        )
        // Each lookup has its own try, so one failing lookup still leaves the fixed list and the
        // other lookups in the set.
        try { ctx.getSystemService(TelecomManager::class.java).defaultDialerPackage?.let { s += it } } catch (_: Exception) {}
        try { Telephony.Sms.getDefaultSmsPackage(ctx)?.let { s += it } } catch (_: Exception) {}
        // Adds whatever package handles the HOME intent, so the current launcher is never blocked.
        try {
            ctx.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            )?.activityInfo?.packageName?.let { s += it }
        } catch (_: Exception) {}
        essenciais = s
        essenciaisTs = System.currentTimeMillis()
        return s
    }

    /**
     * Example: 14:05 gives 14*60+5 = 845.
     */
    fun minutoDoDia(c: Calendar): Int = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)

    private fun min(hhmm: String): Int? {
        // Returns null unless there is exactly one colon and both parts are numbers; ranges are
        // not checked, so "25:00" gives 1500.
        val p = hhmm.split(":"); if (p.size != 2) return null
        return (p[0].toIntOrNull() ?: return null) * 60 + (p[1].toIntOrNull() ?: return null)
    }

    /** Nome do periodo ativo agora, ou null. */
    fun periodoAgora(ctx: Context): String? {
        val lista = Prefs(ctx).periodos
        val now = Calendar.getInstance()
        // Calendar.SUNDAY is 1, so Sunday maps to 0; dowAnt wraps Sunday (0) back to Saturday (6).
        val dow = now.get(Calendar.DAY_OF_WEEK) - 1          // 0=Dom .. 6=Sab
        val dowAnt = (dow + 6) % 7
        val m = minutoDoDia(now)
        for (i in 0 until lista.length()) {
            val p = lista.optJSONObject(i) ?: continue
            val ini = min(p.optString("ini")) ?: continue
            val fim = min(p.optString("fim")) ?: continue
            val dias = p.optJSONArray("dias") ?: continue
            fun em(d: Int): Boolean {
                for (j in 0 until dias.length()) if (dias.optInt(j, -1) == d) return true
                return false
            }
            // When fim is before ini, the period crosses midnight. With 22:00–07:00 (1320–420),
            // 23:00 counts if today is listed, and 06:00 counts if yesterday is listed. The end
            // minute is excluded, and ini equal to fim is never active.
            val ativo = if (ini <= fim) (em(dow) && m in ini until fim)
                        else ((em(dow) && m >= ini) || (em(dowAnt) && m < fim))
            // The first matching period wins; a period with no name is reported as "horário".
            if (ativo) return p.optString("nome", "horário")
        }
        return null
    }

    /** Motivo do bloqueio (ou null se livre). */
    fun motivo(ctx: Context, pacote: String, gaveta: Set<String>): String? {
        // Essential apps skip every rule below.
        if (pacote in essenciais(ctx)) return null
        val regras = Prefs(ctx).regras
        val r = regras.optJSONObject("apps")?.optJSONObject(pacote)
        // b=2 always blocks, and b=1 blocks only during a period; an app with no entry gets b=0
        // and lim=0.
        val b = r?.optInt("b", 0) ?: 0
        val lim = r?.optInt("lim", 0) ?: 0

        if (b == 2) return "bloqueado pelos pais"

        val paused = regras.optBoolean("pausa", false)
        // The pause only affects packages in gaveta.
        if (paused && pacote in gaveta) return "pausa: todos os apps bloqueados agora"

        if (b == 1) {
            val periodo = periodoAgora(ctx)
            if (periodo != null) return "bloqueado no horário “" + periodo + "”"
        }
        // A lim of 0 means no limit; with lim=30, 30 used minutes already blocks.
        if (lim > 0 && Uso.minutosHoje(ctx, pacote) >= lim) return "acabou o tempo de hoje (${lim} min)"
        return null
    }
}
