/*
 * Reports whether each permission or special access the app uses is currently granted, asking the
 * system again on every call with no caching. Ordinary runtime permissions go through tem.
 * Usage-stats access is read from AppOpsManager, device admin from DevicePolicyManager and
 * accessibility from BloqueioService. estado gathers every check, plus the saved contact count and
 * Alarme.tocando, into one JSONObject with short keys.
 */
package br.com.bramerio.familia

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.Process

import org.json.JSONObject

object Permissoes {

    /**
     * True only when checkSelfPermission returns PERMISSION_GRANTED for this app.
     */
    fun tem(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun localizacao(ctx: Context) = tem(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    fun segundoPlano(ctx: Context) =
        tem(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * Before API 33, posting notifications needs no runtime grant, so it counts as granted there.
     */
    fun notificacao(ctx: Context) =
        Build.VERSION.SDK_INT < 33 || tem(ctx, Manifest.permission.POST_NOTIFICATIONS)

    fun bateria(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True when the user has exempted this package from battery optimizations.
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** Fazer chamadas e ler o estado do telefone. */
    fun telefone(ctx: Context) =
        tem(ctx, Manifest.permission.CALL_PHONE) && tem(ctx, Manifest.permission.READ_PHONE_STATE)

    /** Acesso às estatísticas de uso do aparelho. */
    fun uso(ctx: Context): Boolean {
        val appOps = ctx.getSystemService(AppOpsManager::class.java)
        // API 29 added unsafeCheckOpNoThrow; older versions use the deprecated checkOpNoThrow with
        // the same op, uid and package.
        val modo = if (Build.VERSION.SDK_INT >= 29) {
            appOps.unsafeCheckOpNoThrow(
                "android:get_usage_stats", Process.myUid(), ctx.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                "android:get_usage_stats", Process.myUid(), ctx.packageName,
            )
        }
        // MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all count as not allowed.
        return modo == AppOpsManager.MODE_ALLOWED
    }

    /** Se o app está ativo como administrador do dispositivo. */
    fun admin(ctx: Context): Boolean {
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        return dpm.isAdminActive(AdminReceiver.componente(ctx))
    }

    /** Se o serviço de acessibilidade está ligado. */
    fun acessibilidade(ctx: Context): Boolean = BloqueioService.ligado(ctx)

    /** Estado das permissões em JSON. */
    fun estado(ctx: Context): JSONObject = JSONObject()
        .put("loc", localizacao(ctx))
        .put("fundo", segundoPlano(ctx))
        .put("notif", notificacao(ctx))
        .put("bat", bateria(ctx))
        .put("tel", telefone(ctx))
        .put("uso", uso(ctx))
        .put("admin", admin(ctx))
        .put("acess", acessibilidade(ctx))
        .put("contatos", Prefs(ctx).contatos.length())
        .put("alarme", Alarme.tocando)
}
