// Stand-in for the device keystore, the JCA provider "AndroidKeyStore" that a device's platform installs: the KeyStore,
// the KeyPairGenerator "EC" and the KeyGenerator "AES" that DeviceSecurityNative asks for. Keys are made by the JDK's own
// providers from the KeyGenParameterSpec's alias, curve and key size, and held in memory.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "device keystore stand-in") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyPairGenerator.EC", PairGenerator::class.java.name)
    put("KeyGenerator.AES", SecretGenerator::class.java.name)
  }

  private companion object {
    // alias -> KeyPair or SecretKey
    val entries = HashMap<String, Any>()

    fun unused(): Nothing = throw UnsupportedOperationException("not used by this module")
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? =
      entries[alias].let { if (it is KeyPair) it.private else it as Key? }
    /**
     * This certificate's getEncoded and verify throw, unlike the device keystore's self-signed
     * certificate.
     */
    override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let {
      object : Certificate("X.509") {
        override fun getPublicKey() = it.public
        override fun getEncoded() = unused()
        override fun verify(key: PublicKey) = unused()
        override fun verify(key: PublicKey, sigProvider: String) = unused()
        override fun toString() = "certificate of $alias"
      }
    }
    override fun engineGetCertificateChain(alias: String) = unused()
    override fun engineGetCreationDate(alias: String) = unused()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
    override fun engineDeleteEntry(alias: String) = unused()
    override fun engineAliases() = unused()
    override fun engineSize() = unused()
    override fun engineIsKeyEntry(alias: String) = unused()
    override fun engineIsCertificateEntry(alias: String) = unused()
    override fun engineGetCertificateAlias(cert: Certificate) = unused()
    override fun engineStore(stream: OutputStream, password: CharArray?) = unused()
  }

  class PairGenerator : KeyPairGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    override fun initialize(keysize: Int, random: SecureRandom?) = unused()
    override fun generateKeyPair(): KeyPair {
      val generator = KeyPairGenerator.getInstance("EC")
      generator.initialize(spec.algorithmParameterSpec)
      // Only the alias and curve are taken from the spec. Purposes and digests, which the device
      // keystore enforces, are ignored.
      return generator.generateKeyPair().also { entries[spec.keystoreAlias] = it }
    }
  }

  class SecretGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }
    override fun engineInit(random: SecureRandom?) = unused()
    override fun engineInit(keysize: Int, random: SecureRandom?) = unused()
    override fun engineGenerateKey(): SecretKey {
      val generator = KeyGenerator.getInstance("AES")
      generator.init(spec.keySize)
      return generator.generateKey().also { entries[spec.keystoreAlias] = it }
    }
  }
}
