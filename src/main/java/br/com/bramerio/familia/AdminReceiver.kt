package br.com.bramerio.familia

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

/** Administrador do dispositivo (dificulta desinstalar o app). */
class AdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun componente(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)
    }
}
