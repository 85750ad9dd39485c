package br.com.bramerio.familia

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

/** Acessibilidade: a cada app que vem para a frente, aplica as Regras; bloqueado volta ao início. */
class BloqueioService : AccessibilityService() {

    override fun onAccessibilityEvent(ev: AccessibilityEvent?) {
        if (ev?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pacote = ev.packageName?.toString() ?: return
        val motivo = Regras.motivo(this, pacote, gaveta()) ?: return
        performGlobalAction(GLOBAL_ACTION_HOME)
        Toast.makeText(this, "App bloqueado: $motivo", Toast.LENGTH_LONG).show()
    }

    override fun onInterrupt() {}

    /** Os apps que aparecem na gaveta do lançador. */
    private fun gaveta(): Set<String> =
        packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.activityInfo.packageName }.toSet()

    companion object {
        fun ligado(ctx: Context): Boolean {
            val eu = ComponentName(ctx, BloqueioService::class.java)
            val ligados = Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return ligados.split(':').any { ComponentName.unflattenFromString(it) == eu }
        }
    }
}
