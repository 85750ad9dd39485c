package br.com.bramerio.familia

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Segredos deste aparelho (senha, chave da família) cifrados com AES/GCM por
 * uma chave que fica no keystore do Android e nunca sai dele.
 * Formato: o de CofreCego.abrir, base64(iv de 12 bytes + texto cifrado com a etiqueta).
 */
object Cofre {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val APELIDO = "familia_cofre"

    @Synchronized
    private fun chave(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(APELIDO, null) as? SecretKey)?.let { return it }
        val gerador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gerador.init(KeyGenParameterSpec.Builder(APELIDO,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return gerador.generateKey()
    }

    fun cifrar(texto: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, chave())
        return Base64.getEncoder().encodeToString(c.iv + c.doFinal(texto.toByteArray()))
    }

    /** null para null ou para o que não abre com a chave deste aparelho. */
    fun decifrar(cifrado: String?): String? {
        if (cifrado == null) return null
        return try { CofreCego.abrir(chave(), cifrado) } catch (_: Exception) { null }
    }
}
