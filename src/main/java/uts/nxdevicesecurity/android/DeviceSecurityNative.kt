/*
 * Keeps device secrets in the Android Keystore and exposes them through static calls: an EC P-256
 * signing key per alias, whose public key is exported as base64url, and one shared AES-256-GCM key
 * that encrypts string values stored in private SharedPreferences. Keys are created lazily on
 * first use, so sign only works after getOrCreateDevicePublicKey has created that alias. secureSet
 * writes a versioned "v1.<iv>.<ciphertext>" string that secureGet parses back with the same key.
 * It also turns coordinates into a readable address, and every failure surfaces as an exception.
 */
package uts.nxdevicesecurity.android

import android.content.Context
import android.location.Geocoder
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object DeviceSecurityNative {
  private const val KEYSTORE = "AndroidKeyStore"
  private const val PREFS_NAME = "cloud-loss-secure-values-v1"
  private const val TOKEN_KEY_ALIAS = "cloud-loss-token-encryption-v1"

  /**
   * The keystore is loaded again on each call and nothing is cached in this object, so keys
   * created by one call are visible to the next.
   */
  private fun keyStore(): KeyStore {
    val store = KeyStore.getInstance(KEYSTORE)
    store.load(null)
    return store
  }

  private fun base64Url(bytes: ByteArray): String = Base64.encodeToString(
    bytes,
    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
  )

  /**
   * The flags must match base64Url exactly, or stored IVs and ciphertexts will not decode.
   */
  private fun decodeBase64Url(value: String): ByteArray = Base64.decode(
    value,
    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
  )

  @JvmStatic
  fun getOrCreateDevicePublicKey(alias: String): String {
    if (alias.isBlank()) {
      throw IllegalArgumentException("设备密钥别名不能为空")
    }
    val store = keyStore()
    // A key is generated only when the alias is absent, so repeated calls return the same public
    // key. The SHA-256 digest restriction matches the SHA256withECDSA used by sign.
    if (!store.containsAlias(alias)) {
      val generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        KEYSTORE
      )
      val spec = KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
      )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(false)
        .build()
      generator.initialize(spec)
      generator.generateKeyPair()
    }
    // The keystore exposes the public half only through the certificate it creates for the key
    // pair.
    val certificate = store.getCertificate(alias)
      ?: throw IllegalStateException("设备公钥读取失败")
    val publicKey = certificate.publicKey
      ?: throw IllegalStateException("设备公钥读取失败")
    return base64Url(publicKey.encoded)
  }

  @JvmStatic
  fun hasDeviceKey(alias: String): Boolean {
    // A blank alias returns false without opening the keystore.
    return alias.isNotBlank() && keyStore().containsAlias(alias)
  }

  @JvmStatic
  fun sign(alias: String, message: String): String {
    val store = keyStore()
    // No key is generated here, so an unknown alias or one holding a non-private key throws.
    val key = store.getKey(alias, null) as? PrivateKey
      ?: throw IllegalStateException("设备安全密钥不存在")
    val signer = Signature.getInstance("SHA256withECDSA")
    signer.initSign(key)
    signer.update(message.toByteArray(StandardCharsets.UTF_8))
    return base64Url(signer.sign())
  }

  /**
   * One key encrypts every value written by secureSet, so deleting this alias makes all stored
   * values undecryptable.
   */
  private fun tokenKey(): SecretKey {
    val store = keyStore()
    if (!store.containsAlias(TOKEN_KEY_ALIAS)) {
      val generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        KEYSTORE
      )
      val spec = KeyGenParameterSpec.Builder(
        TOKEN_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(false)
        .build()
      generator.init(spec)
      generator.generateKey()
    }
    return store.getKey(TOKEN_KEY_ALIAS, null) as SecretKey
  }

  private fun preferences() =
    UTSAndroid.getAppContext()?.getSharedPreferences(
      PREFS_NAME,
      Context.MODE_PRIVATE
    ) ?: throw IllegalStateException("无法访问应用安全存储")

  @JvmStatic
  fun secureSet(key: String, value: String): Boolean {
    if (key.isBlank()) {
      throw IllegalArgumentException("安全存储键不能为空")
    }
    // No IV is supplied, so the provider picks one during init, and it is read back from cipher.iv
    // to be stored.
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, tokenKey())
    val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
    // Stored as "v1.<iv>.<ciphertext>", both parts base64url-encoded
    val stored = "v1." +
      base64Url(cipher.iv) +
      "." +
      base64Url(encrypted)
    // commit writes synchronously and returns whether the write succeeded.
    return preferences().edit().putString(key, stored).commit()
  }

  @JvmStatic
  fun secureGet(key: String): String {
    // A missing entry and an empty stored string both return "".
    val stored = preferences().getString(key, "") ?: ""
    if (stored.isBlank()) {
      return ""
    }
    // The base64url alphabet has no '.', so well-formed data splits into exactly three parts.
    val parts = stored.split(".")
    if (parts.size != 3 || parts[0] != "v1") {
      throw IllegalStateException("安全存储数据格式无效")
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The 128-bit tag length must match the tag produced on encryption. doFinal throws if the data
    // was altered or the key was replaced.
    cipher.init(
      Cipher.DECRYPT_MODE,
      tokenKey(),
      GCMParameterSpec(128, decodeBase64Url(parts[1]))
    )
    val plain = cipher.doFinal(decodeBase64Url(parts[2]))
    return String(plain, StandardCharsets.UTF_8)
  }

  @JvmStatic
  fun secureRemove(key: String): Boolean {
    return preferences().edit().remove(key).commit()
  }

  @JvmStatic
  fun reverseGeocode(latitude: Double, longitude: Double): String {
    val context = UTSAndroid.getAppContext()
      ?: throw IllegalStateException("无法访问定位服务")
    if (!Geocoder.isPresent()) {
      throw IllegalStateException("当前设备不支持地址解析")
    }
    // Only the first result is requested, and its address text is in Simplified Chinese.
    val addresses = Geocoder(context, Locale.SIMPLIFIED_CHINESE)
      .getFromLocation(latitude, longitude, 1)
    val address = addresses?.firstOrNull()
      ?: throw IllegalStateException("没有解析到可读地址")
    val line = address.getAddressLine(0)?.trim() ?: ""
    if (line.isNotEmpty()) {
      return line
    }
    // Available parts are joined without separators and null parts are skipped. For example,
    // adminArea "A" and locality "B", with all others null, give "AB".
    val fallback = listOfNotNull(
      address.adminArea,
      address.locality,
      address.subLocality,
      address.thoroughfare,
      address.subThoroughfare,
      address.featureName
    ).joinToString("").trim()
    if (fallback.isEmpty()) {
      throw IllegalStateException("没有解析到可读地址")
    }
    return fallback
  }
}
