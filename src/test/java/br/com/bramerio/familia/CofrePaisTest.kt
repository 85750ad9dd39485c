package br.com.bramerio.familia

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CofrePaisTest : Base() {
    private fun comChave() {
        CofrePais.guardarLogin(app, "mae@x.br", "s1", FAMILIA, "titular")
        CofrePais.guardarChave(app, chave)
    }

    private fun bloco(id: Long, aparelho: String, tipo: String, ts: Long, d: JSONObject,
                      recebidoPor: String? = null, k: ByteArray = chave) = JSONObject()
        .put("id", id).put("aparelho_id", aparelho).put("tipo", tipo).put("kv", 1).put("ts", ts)
        .put("dado", selar(d, aparelho, tipo, k))
        .put("recebido", if (recebidoPor == null) JSONObject.NULL else ts + 5)
        .put("recebido_por", recebidoPor ?: JSONObject.NULL)

    @Test fun loginFicaCifradoNoCelular() {
        CofrePais.guardarLogin(app, "mae@x.br", "s3nh4", FAMILIA, "titular")
        assertEquals("mae@x.br" to "s3nh4", CofrePais.login(app))
        val arquivo = CofrePais::class.java.getDeclaredField("PREFS").apply { isAccessible = true }.get(null) as String
        assertFalse(app.getSharedPreferences(arquivo, 0).getString("senha", null)!!.contains("s3nh4"))
        CofrePais.esquecerTudo(app)
        assertNull(CofrePais.login(app))
    }

    @Test fun chaveEConvitesLeemAMesmaChave() {
        CofrePais.guardarChave(app, chave)
        assertArrayEquals(chave, CofrePais.chave(app))
        val codigo = CofrePais.codigoRecuperacao(chave)
        assertEquals(13, codigo.split("-").size)
        assertEquals(52, codigo.replace("-", "").length)
        for (texto in listOf(CofrePais.qrPessoa(FAMILIA, "c1", 1, chave), CofrePais.linkChave(FAMILIA, chave), codigo))
            assertArrayEquals(texto, chave, CofrePais.lerChave(texto, FAMILIA))
    }

    @Test fun chavesQueNaoServem() {
        fun erro(texto: String) =
            assertThrows(IllegalArgumentException::class.java) { CofrePais.lerChave(texto, FAMILIA) }.message
        val codigo = CofrePais.codigoRecuperacao(chave)
        assertEquals("Este QR é de outra família.", erro(CofrePais.qrPessoa("fam2", "c1", 1, chave)))
        assertEquals("Esta chave é de outra família.", erro(CofrePais.linkChave("fam2", chave)))
        assertTrue(erro(CofrePais.qrPessoa(FAMILIA, "c1", 1, chave).replaceFirst(":1:", ":9:"))!!
            .startsWith("Este QR não é do"))
        assertEquals("Letra inválida no código.", erro("O" + codigo.drop(1)))
        assertEquals("Código incompleto (são 52 letras).", erro(codigo.dropLast(5)))
        assertEquals("Chave inválida.", erro(CofrePais.linkChave(FAMILIA, ByteArray(16))))
        assertThrows(IllegalArgumentException::class.java) { CofrePais.guardarChave(app, ByteArray(16)) }
    }

    @Test fun panicosAbertosUmCartaoPorAparelho() {
        comChave()
        CofrePais.guardarFamilia(app, JSONObject().put("aparelhos",
            JSONArray().put(JSONObject().put("id", "crianca1").put("apelido", "Ana"))))
        val blocos = JSONArray()
            .put(bloco(2, "crianca1", "panico", 20, JSONObject().put("lat", 1.0).put("lon", 2.0), "pais1"))
            .put(bloco(1, "crianca1", "panico", 10, JSONObject()))
            .put(bloco(3, "crianca2", "panico", 30, JSONObject(), "pais2"))
            .put(bloco(4, "crianca3", "panico", 40, JSONObject()))
            .put(bloco(5, "crianca3", "panico", 50, JSONObject().put("cancelado", true)))
        val cartoes = CofrePais.panicosAbertos(app, blocos, "pais1")!!
        assertEquals(2, cartoes.length())
        val ana = cartoes.getJSONObject(0)
        assertEquals(1L, ana.getLong("id"))
        assertEquals("Ana", ana.getString("nome"))
        assertEquals(1.0, ana.getDouble("lat"), 0.0)
        assertEquals("você", ana.getJSONArray("recebidos").getJSONObject(0).getString("quem"))
        val outro = cartoes.getJSONObject(1)
        assertEquals("Pessoa protegida", outro.getString("nome"))
        assertEquals("outro responsável", outro.getJSONArray("recebidos").getJSONObject(0).getString("quem"))

        val deOutraChave = bloco(6, "crianca1", "panico", 60, JSONObject(), k = CofrePais.novaChave())
        assertNull(CofrePais.panicosAbertos(app, JSONArray().put(deOutraChave), "pais1"))
    }

    @Test fun ultimasPosicoesFicaComOPontoMaisNovo() {
        comChave()
        fun ponto(lat: Double, ts: Long) = JSONObject().put("lat", lat).put("lon", 0.5).put("ts", ts)
        val varios = JSONObject().put("bat", 80)
            .put("pontos", JSONArray().put(ponto(1.0, 1)).put(ponto(3.0, 3)).put(ponto(2.0, 2)))
        val blocos = JSONArray().put(bloco(1, "crianca1", "local", 9, varios))
            .put(bloco(2, "crianca2", "local", 9, ponto(5.0, 7)))
        val pos = CofrePais.ultimasPosicoes(app, blocos)
        assertEquals(3.0, pos.getJSONObject("crianca1").getDouble("lat"), 0.0)
        assertEquals(3L, pos.getJSONObject("crianca1").getLong("ts"))
        assertEquals(80, pos.getJSONObject("crianca1").getInt("bat"))
        assertEquals(5.0, pos.getJSONObject("crianca2").getDouble("lat"), 0.0)
    }
}
