/*
 * STAND-IN, not the real thing: the family server, which can't be had here. An HTTP server on
 * 127.0.0.1 (free port) serving only what the app calls: POST /api/login, GET /api/familia,
 * GET /api/blocos?tipo=&desde=, POST /api/panicos/{id}/recebi. Accounts, devices and blocks live
 * in memory; it issues its own tokens; the blocks stay sealed (it never opens them).
 */
package br.com.bramerio.familia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class ServidorFamilia {
    private class Conta(val senha: String, val familia: String, val aparelho: String, val papel: String)
    private class Bloco(val id: Long, val familia: String, val aparelho: String, val tipo: String,
                        val kv: Int, val dado: String, val ts: Long) {
        var recebido: Long? = null
        var recebidoPor: String? = null
    }

    private val contas = HashMap<String, Conta>()
    private val tokens = HashMap<String, Conta>()
    private val aparelhos = HashMap<String, MutableList<Pair<String, String>>>()
    private val blocos = ArrayList<Bloco>()
    private val ids = AtomicLong(100)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { troca ->
            try {
                val (code, corpo) = synchronized(this) { atender(troca) }
                val bytes = corpo.toString().toByteArray()
                troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                troca.sendResponseHeaders(code, bytes.size.toLong())
                troca.responseBody.use { it.write(bytes) }
            } finally { troca.close() }
        }
        http.start()
    }

    fun fechar() = http.stop(0)

    /** Uma conta de responsável, ligada ao aparelho dele; de novo com o mesmo e-mail, troca a senha. */
    @Synchronized
    fun conta(email: String, senha: String, familia: String, aparelho: String, papel: String = "titular") {
        contas[email] = Conta(senha, familia, aparelho, papel)
    }

    @Synchronized
    fun aparelho(familia: String, id: String, apelido: String) {
        aparelhos.getOrPut(familia) { ArrayList() }.add(id to apelido)
    }

    /** Guarda um bloco como o celular de alguém o mandaria (já cifrado); devolve o id. */
    @Synchronized
    fun bloco(familia: String, aparelho: String, tipo: String, kv: Int, dado: String, ts: Long): Long =
        ids.incrementAndGet().also { blocos.add(Bloco(it, familia, aparelho, tipo, kv, dado, ts)) }

    private fun erro(code: Int, texto: String) = code to JSONObject().put("erro", texto)

    private fun atender(t: HttpExchange): Pair<Int, JSONObject> {
        val caminho = t.requestURI.path
        if (t.requestMethod == "POST" && caminho == "/api/login") {
            val corpo = JSONObject(t.requestBody.readBytes().toString(Charsets.UTF_8))
            val conta = contas[corpo.optString("email")]
            if (conta == null || conta.senha != corpo.optString("senha"))
                return erro(401, "E-mail ou senha errados.")
            val token = UUID.randomUUID().toString()
            tokens[token] = conta
            return 200 to JSONObject().put("token", token).put("familia_id", conta.familia)
                .put("papel", conta.papel)
        }
        val eu = tokens[t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return erro(401, "Token inválido.")
        if (t.requestMethod == "GET" && caminho == "/api/familia") {
            val lista = JSONArray()
            aparelhos[eu.familia]?.forEach { (id, apelido) -> lista.put(JSONObject().put("id", id).put("apelido", apelido)) }
            return 200 to JSONObject().put("id", eu.familia).put("aparelhos", lista)
                .put("eu", JSONObject().put("id", eu.aparelho))
        }
        if (t.requestMethod == "GET" && caminho == "/api/blocos") {
            val q = (t.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val desde = q["desde"]?.toLongOrNull() ?: 0L
            val lista = JSONArray()
            blocos.filter { it.familia == eu.familia && it.ts >= desde && (q["tipo"] ?: it.tipo) == it.tipo }
                .forEach {
                    lista.put(JSONObject().put("id", it.id).put("aparelho_id", it.aparelho).put("tipo", it.tipo)
                        .put("kv", it.kv).put("dado", it.dado).put("ts", it.ts)
                        .put("recebido", it.recebido ?: JSONObject.NULL)
                        .put("recebido_por", it.recebidoPor ?: JSONObject.NULL))
                }
            return 200 to JSONObject().put("blocos", lista)
        }
        val recebi = Regex("/api/panicos/(\\d+)/recebi").matchEntire(caminho)
        if (t.requestMethod == "POST" && recebi != null) {
            val b = blocos.find { it.id == recebi.groupValues[1].toLong() && it.familia == eu.familia }
                ?: return erro(404, "Pânico não encontrado.")
            if (b.recebido == null) { b.recebido = System.currentTimeMillis(); b.recebidoPor = eu.aparelho }
            return 200 to JSONObject().put("ok", true)
        }
        return erro(404, "Não existe.")
    }
}
