package br.com.bramerio.familia

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente do servidor da família. Devolve o código HTTP e o corpo em JSON,
 * também nos códigos de erro; lança exceção quando o servidor não responde.
 */
object Servidor {
    /**
     * Endereço do servidor: o mesmo dos links de convite (CofrePais.linkChave), a menos que a
     * propriedade "familia.servidor" ou esta variável o troquem.
     */
    @Volatile var base: String = System.getProperty("familia.servidor")
        ?: CofrePais.linkChave("", ByteArray(0)).substringBefore("/#")

    fun post(caminho: String, corpo: JSONObject, token: String? = null): Pair<Int, JSONObject> =
        chamar("POST", caminho, corpo, token)

    fun get(caminho: String, token: String): Pair<Int, JSONObject> =
        chamar("GET", caminho, null, token)

    private fun chamar(metodo: String, caminho: String, corpo: JSONObject?, token: String?): Pair<Int, JSONObject> {
        val con = URL(base.trimEnd('/') + caminho).openConnection() as HttpURLConnection
        try {
            con.requestMethod = metodo
            con.connectTimeout = 10_000
            con.readTimeout = 15_000
            con.setRequestProperty("Accept", "application/json")
            token?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            if (corpo != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(corpo.toString().toByteArray()) }
            }
            val code = con.responseCode
            val texto = (if (code < 400) con.inputStream else con.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return code to try { JSONObject(texto) } catch (_: Exception) { JSONObject() }
        } finally {
            con.disconnect()
        }
    }
}
