/*
 * STAND-IN, not the real thing: the phone's Android keystore ("AndroidKeyStore"), which
 * Robolectric lacks. It keeps AES keys in memory under their alias, the way Cofre asks for them
 * (KeyStore.getKey, KeyGenerator "AES" with a KeyGenParameterSpec). Tests register it.
 */
package br.com.bramerio.familia.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeystoreFalso : Provider("AndroidKeyStore", "1.0", "stand-in for the device keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Loja::class.java.name)
        put("KeyGenerator.AES", Gerador::class.java.name)
    }

    companion object {
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        fun registrar() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(KeystoreFalso())
        }
    }

    class Loja : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(chaves.keys)
        override fun engineSize() = chaves.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()
    }

    class Gerador : KeyGeneratorSpi() {
        private var apelido = ""
        private var bytes = 32
        private var aleatorio = SecureRandom()

        /**
         * Only the alias, the key size and the random source are read from the spec here.
         * Purposes, block modes, paddings and authentication settings are ignored, whereas the
         * device keystore enforces them on every use of the key.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            apelido = spec.keystoreAlias
            if (spec.keySize > 0) bytes = spec.keySize / 8
            random?.let { aleatorio = it }
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("alias?")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("alias?")

        /**
         * The key is a plain SecretKeySpec whose getEncoded gives its raw bytes, unlike device
         * keystore keys, whose getEncoded gives null.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bytes).also { aleatorio.nextBytes(it) }, "AES")
                .also { chaves[apelido] = it }
    }
}
