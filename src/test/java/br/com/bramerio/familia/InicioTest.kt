/*
 * Checks that once entrar() from Base succeeds (returns null), building MainActivity starts
 * VigiaPaisService, and that this service, once created and given a start command, posts a
 * foreground notification with ic_notif and sets rodando.
 */
package br.com.bramerio.familia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest : Base() {
    @Test fun abrirOAppLigaAVigiaEmPrimeiroPlano() {
        assertEquals("br.com.bramerio.familia", app.packageName)
        assertNull(entrar())
        // entrar() already starts VigiaPaisService, as VigiaPaisTest shows, so the list is cleared
        // first; otherwise nextStartedService could give that earlier start instead of the one
        // MainActivity makes.
        shadowOf(app).clearStartedServices()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val pedido = shadowOf(app).nextStartedService
        assertEquals(VigiaPaisService::class.java.name, pedido.component!!.className)
        val servico = Robolectric.buildService(VigiaPaisService::class.java, pedido).create().startCommand(0, 1).get()
        assertEquals(R.drawable.ic_notif, shadowOf(servico).lastForegroundNotification.smallIcon.resId)
        assertTrue(VigiaPaisService.rodando)
    }
}
