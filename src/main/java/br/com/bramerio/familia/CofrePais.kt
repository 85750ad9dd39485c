package br.com.bramerio.familia

import android.content.Context
import java.security.SecureRandom
import java.util.Base64

/** Guarda, neste aparelho, as credenciais (cifradas) e a CHAVE da família. */
object CofrePais {
    private const val PREFS = "vigila_pais"
    private val aleatorio = SecureRandom()

    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- login (cifrado no aparelho) ---
    fun guardarLogin(ctx: Context, email: String, senha: String, familia: String, papel: String) {
        sp(ctx).edit()
            .putString("email", email)
            .putString("senha", Cofre.cifrar(senha))
            .putString("familia", familia)
            .putString("papel", papel)
            .apply()
    }
    fun login(ctx: Context): Pair<String, String>? {
        val email = sp(ctx).getString("email", null) ?: return null
        val senha = Cofre.decifrar(sp(ctx).getString("senha", null)) ?: return null
        return email to senha
    }
    fun familia(ctx: Context): String? = sp(ctx).getString("familia", null)
    fun titular(ctx: Context): Boolean = sp(ctx).getString("papel", null) == "titular"

    // --- a chave (32 bytes, guardada cifrada) ---
    fun guardarChave(ctx: Context, bruta: ByteArray) {
        // Every reader requires exactly 32 bytes, so only a key of that size is stored.
        require(bruta.size == 32) { "chave inválida" }
        sp(ctx).edit().putString("chave", Cofre.cifrar(Base64.getEncoder().encodeToString(bruta))).apply()
    }
    fun chave(ctx: Context): ByteArray? =
        Cofre.decifrar(sp(ctx).getString("chave", null))?.let(Base64.getDecoder()::decode)

    fun novaChave(): ByteArray = ByteArray(32).also { aleatorio.nextBytes(it) }

    /**
     * This also erases the key and the family cache, so the key must be read again from a QR, link
     * or code.
     */
    fun esquecerTudo(ctx: Context) = sp(ctx).edit().clear().apply()

    // --- convites (links e qrcodes carregam a chave) ---
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    /**
     * URL-safe text is mapped back to the standard alphabet. The basic decoder accepts it without
     * '=' padding.
     */
    private fun deB64(t: String): ByteArray =
        Base64.getDecoder().decode(t.trim().replace('-', '+').replace('_', '/'))

    /** Convite pra uma pessoa: família, código, versão da chave e a chave. */
    fun qrPessoa(familia: String, codigo: String, kv: Int, bruta: ByteArray): String =
        "vigila:1:$familia:$codigo:$kv:${b64url(bruta)}"
    /** Convite geral por link: família e chave. */
    fun linkChave(familia: String, bruta: ByteArray): String =
        "https://vigila-api.example/#f=$familia&k=${b64url(bruta)}"

    /** Lê TODAS as formas de chave: qrcode com índice, link, ou código. */
    fun lerChave(texto: String, familia: String): ByteArray {
        val t = texto.trim()
        // Order matters. QR text is matched first, then a link fragment. Anything else is treated
        // as a recovery code, which can never contain '#'.
        if (t.startsWith("vigila:")) {
            // Split on ':' gives exactly 6 parts only when family and code have no ':' in them.
            val p = t.split(":")
            require(p.size == 6 && p[1] == "1") { "Este QR não é do Vigila." }
            require(p[2] == familia) { "Este QR é de outra família." }
            return deB64(p[5]).takeIf { it.size == 32 }
                ?: throw IllegalArgumentException("Chave inválida.")
        }
        if (t.contains("#")) {
            // The "x:/?" prefix makes the fragment parse as the query of a hierarchical URI, so f
            // and k can be read with getQueryParameter.
            val p = android.net.Uri.parse("x:/?" + t.substringAfter("#"))
            val f = p.getQueryParameter("f"); val k = p.getQueryParameter("k")
            require(f != null && k != null) { "Este link não tem a chave." }
            require(f == familia) { "Esta chave é de outra família." }
            return deB64(k).takeIf { it.size == 32 }
                ?: throw IllegalArgumentException("Chave inválida.")
        }
        return deCodigoRecuperacao(t)
    }

    // Base32 (sem confundir 0/O e 1/I) pra transcrever a chave à mão.
    private const val B32 = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    /**
     * 32 bytes are 256 bits, which makes 51 full 5-bit letters plus one more from the last bit
     * padded with zeros, so 52 letters. In groups of 4 that is 13 groups joined by 12 hyphens.
     */
    fun codigoRecuperacao(bruta: ByteArray): String {
        val sb = StringBuilder(); var acc = 0; var bits = 0
        for (b in bruta) {
            // acc may overflow Int as bytes are shifted in. Only the low bits still pending (fewer
            // than 13) are read, so the lost high bits never matter.
            acc = (acc shl 8) or (b.toInt() and 0xFF); bits += 8
            while (bits >= 5) { sb.append(B32[(acc ushr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) sb.append(B32[(acc shl (5 - bits)) and 31])
        return sb.toString().chunked(4).joinToString("-") // 52 letras + hífens
    }
    fun deCodigoRecuperacao(cod: String): ByteArray {
        val limpo = cod.uppercase().filter { it in 'A'..'Z' || it in '2'..'9' }
        val out = ArrayList<Byte>(); var acc = 0; var bits = 0
        for (c in limpo) {
            val v = B32.indexOf(c)
            require(v >= 0) { "Letra inválida no código." }
            // 52 letters give 260 bits, which is 32 bytes plus 4 bits. A longer input is cut to 32
            // bytes.
            acc = (acc shl 5) or v; bits += 5
            if (bits >= 8) { out.add(((acc ushr (bits - 8)) and 0xFF).toByte()); bits -= 8 }
        }
        // os bits que sobram da conversão são ignorados
        require(out.size >= 32) { "Código incompleto (são 52 letras)." }
        return out.take(32).toByteArray()
    }

    // --- cache da família e blocos cifrados ---
    /** Abre um bloco; null se não der para decifrar ou ler. */
    private fun abrir(chave: ByteArray, familia: String, b: org.json.JSONObject): org.json.JSONObject? =
        try {
            org.json.JSONObject(CofreCego.decifrar(chave, b.getString("dado"), familia,
                b.getString("aparelho_id"), b.getString("tipo"), b.getInt("kv")))
        } catch (e: Exception) { null }

    fun familiaCache(ctx: Context): org.json.JSONObject? =
        sp(ctx).getString("familia_json", null)?.let {
            try { org.json.JSONObject(it) } catch (e: Exception) { null }
        }

    fun guardarFamilia(ctx: Context, j: org.json.JSONObject) =
        sp(ctx).edit().putString("familia_json", j.toString()).apply()

    fun apelidos(ctx: Context): Map<String, String> =
        familiaCache(ctx)?.optJSONArray("aparelhos")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .associate { it.optString("id") to it.optString("apelido") }
        } ?: emptyMap()

    /** Última posição de cada pessoa, abrindo os blocos com a chave local. */
    fun ultimasPosicoes(ctx: Context, blocos: org.json.JSONArray): org.json.JSONObject {
        val chave = chave(ctx) ?: return org.json.JSONObject()
        val familia = familia(ctx) ?: return org.json.JSONObject()
        val out = org.json.JSONObject()
        for (i in 0 until blocos.length()) {
            val b = blocos.optJSONObject(i) ?: continue
            val aparelho = b.optString("aparelho_id")
            // Only the first block in array order that opens is used for each device. A block that
            // fails to open does not claim the device, so a later one is tried.
            if (out.has(aparelho)) continue
            val d = abrir(chave, familia, b) ?: continue
            // Um bloco pode trazer vários pontos: fica com o MAIS RECENTE.
            val pontos = d.optJSONArray("pontos") ?: org.json.JSONArray().put(d) // bloco de um ponto só
            var melhor: org.json.JSONObject? = null
            for (k in 0 until pontos.length()) {
                val p = pontos.optJSONObject(k) ?: continue
                if (!p.has("lat")) continue
                if (melhor == null || p.optLong("ts") > melhor.optLong("ts")) melhor = p
            }
            val ponto = melhor ?: continue
            out.put(aparelho, org.json.JSONObject()
                .put("lat", ponto.optDouble("lat"))
                .put("lon", ponto.optDouble("lon"))
                .put("ts", ponto.optLong("ts", b.optLong("ts")))
                .put("bat", d.opt("bat") ?: org.json.JSONObject.NULL))
        }
        return out
    }

    /** Panics do feed (cifrados), do mais antigo pro mais novo, abertos no
     * aparelho; um cancelamento fecha o alerta aberto daquele aparelho. null
     * quando havia blocos e nenhum abriu. [euId] diz se quem recebeu foi você. */
    fun panicosAbertos(ctx: Context, blocos: org.json.JSONArray, euId: String?): org.json.JSONArray? {
        // A missing key or family gives an empty list, not null. Null means only that blocks
        // existed and none opened.
        val chave = chave(ctx) ?: return org.json.JSONArray()
        val familia = familia(ctx) ?: return org.json.JSONArray()
        val nomes = apelidos(ctx)
        var alertas = 0
        // Sorting by ts is what lets a cancellation close only panics sent before it. A panic sent
        // after a cancel opens a new card.
        val lista = (0 until blocos.length()).mapNotNull { blocos.optJSONObject(it) }
            .sortedBy { it.optLong("ts") }
        val abertos = linkedMapOf<String, org.json.JSONObject>()
        for (b in lista) {
            val aparelhoId = b.optString("aparelho_id")
            val d = abrir(chave, familia, b) ?: continue
            alertas++
            if (d.optBoolean("cancelado")) {
                abertos.remove(aparelhoId)
                continue
            }
            // The card keeps the id and ts of the first panic. Later blocks only update position
            // and the receipt.
            val cartao = abertos.getOrPut(aparelhoId) { org.json.JSONObject()
                .put("id", b.optLong("id")).put("aparelho", aparelhoId)
                .put("nome", nomes[aparelhoId] ?: "Pessoa protegida")
                .put("ts", b.optLong("ts"))
                .put("lat", org.json.JSONObject.NULL)
                .put("recebidos", org.json.JSONArray()) }
            if (d.has("lat")) cartao.put("lat", d.optDouble("lat")).put("lon", d.optDouble("lon"))
                .put("atualizado", b.optLong("ts"))
            // Quem recebeu: o primeiro responsável fica no cartão.
            if (!b.isNull("recebido") && cartao.getJSONArray("recebidos").length() == 0) {
                val quem = if (euId != null && b.optString("recebido_por") == euId) "você" else "outro responsável"
                cartao.getJSONArray("recebidos").put(
                    org.json.JSONObject().put("quem", quem).put("ts", b.optLong("recebido")))
            }
        }
        // Havia blocos e nenhum abriu com a chave local.
        if (lista.isNotEmpty() && alertas == 0) return null
        val arr = org.json.JSONArray(); abertos.values.forEach { arr.put(it) }
        return arr
    }
}
