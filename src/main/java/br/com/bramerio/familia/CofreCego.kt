package br.com.bramerio.familia

import java.security.Key
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Abre os blocos que os aparelhos da família mandam cifrados ao servidor,
 * que os guarda sem poder lê-los. Bloco: base64(iv de 12 bytes + cifrado com
 * a etiqueta), AES-256-GCM com a chave da família; família, aparelho, tipo e
 * versão da chave entram como dados associados ("familia|aparelho|tipo|kv"),
 * então um bloco trocado de lugar não abre.
 */
object CofreCego {
    fun decifrar(chave: ByteArray, dado: String, familia: String, aparelhoId: String,
                 tipo: String, kv: Int): String {
        require(chave.size == 32) { "chave inválida" }
        return abrir(SecretKeySpec(chave, "AES"), dado, "$familia|$aparelhoId|$tipo|$kv".toByteArray())
    }

    /** base64(iv de 12 bytes + cifrado com a etiqueta), AES/GCM; também o formato do Cofre. */
    internal fun abrir(chave: Key, dado: String, associados: ByteArray? = null): String {
        val b = Base64.getDecoder().decode(dado)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, chave, GCMParameterSpec(128, b, 0, 12))
        associados?.let { c.updateAAD(it) }
        return String(c.doFinal(b, 12, b.size - 12))
    }
}
