package uts.sdk.modules.nxDeviceSecurity

import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class IndexTest {
  private val stored = RuntimeEnvironment.getApplication().getSharedPreferences("cloud-loss-secure-values-v1", 0)

  @Before
  fun installKeystore() {
    // As the platform does on a device.
    Security.addProvider(AndroidKeyStoreProvider())
  }

  @Test
  fun deviceKeyIsMadeOnceAndReused() {
    assertFalse(hasDeviceKeyByJs("reused"))
    val publicKey = getOrCreateDevicePublicKeyByJs("reused")
    assertTrue(hasDeviceKeyByJs("reused"))
    assertEquals(publicKey, getOrCreateDevicePublicKeyByJs("reused"))
  }

  @Test
  fun signatureVerifiesWithTheDevicePublicKey() {
    val spki = Base64.getUrlDecoder().decode(getOrCreateDevicePublicKeyByJs("signer"))
    val signature = signDeviceMessageByJs("signer", "登录 nonce-1")
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
    verifier.update("登录 nonce-1".toByteArray())
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
  }

  @Test
  fun deviceKeyErrors() {
    assertThrows(IllegalArgumentException::class.java) { getOrCreateDevicePublicKeyByJs(" ") }
    assertFalse(hasDeviceKeyByJs(" "))
    assertThrows(IllegalStateException::class.java) { signDeviceMessageByJs("never-made", "message") }
  }

  @Test
  fun secureValueRoundTrips() {
    assertTrue(secureSetByJs("token", "秘密-1"))
    val first = stored.getString("token", "")!!
    assertTrue(first.startsWith("v1."))
    assertFalse(first.contains("秘密"))
    assertEquals("秘密-1", secureGetByJs("token"))
    secureSetByJs("token", "秘密-1")
    assertNotEquals(first, stored.getString("token", ""))
    assertTrue(secureRemoveByJs("token"))
    assertEquals("", secureGetByJs("token"))
  }

  @Test
  fun secureStorageErrors() {
    assertThrows(IllegalArgumentException::class.java) { secureSetByJs(" ", "value") }
    stored.edit().putString("broken", "v2.AAAA.AAAA").commit()
    assertThrows(IllegalStateException::class.java) { secureGetByJs("broken") }
  }
}
