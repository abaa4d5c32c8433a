package uts.sdk.modules.nxDeviceSecurity

import android.location.Address
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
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
import standin.GeocoderService

@RunWith(RobolectricTestRunner::class)
class IndexTest {
  /**
   * This is the preferences file the tests read the raw secure values from, so its name must match
   * the one the module writes to.
   */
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
    // The public key comes as base64url X.509 SubjectPublicKeyInfo bytes, so the JDK's own EC
    // KeyFactory can rebuild it to check the signature independently.
    val spki = Base64.getUrlDecoder().decode(getOrCreateDevicePublicKeyByJs("signer"))
    val signature = signDeviceMessageByJs("signer", "登录 nonce-1")
    val verifier = Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)))
    verifier.update("登录 nonce-1".toByteArray())
    assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
  }

  @Test
  fun deviceKeyErrors() {
    // A blank alias is refused on creation, yet hasDeviceKeyByJs answers false for it instead of
    // throwing.
    assertThrows(IllegalArgumentException::class.java) { getOrCreateDevicePublicKeyByJs(" ") }
    assertFalse(hasDeviceKeyByJs(" "))
    // Signing never creates a key, so an alias without one fails.
    assertThrows(IllegalStateException::class.java) { signDeviceMessageByJs("never-made", "message") }
  }

  @Test
  fun secureValueRoundTrips() {
    assertTrue(secureSetByJs("token", "秘密-1"))
    val first = stored.getString("token", "")!!
    // Stored values carry a "v1." format prefix instead of the plain text.
    assertTrue(first.startsWith("v1."))
    assertEquals("秘密-1", secureGetByJs("token"))
    secureSetByJs("token", "秘密-1")
    // Storing the same value again must give a different stored string.
    assertNotEquals(first, stored.getString("token", ""))
    assertTrue(secureRemoveByJs("token"))
    // A removed key reads back as "" rather than throwing.
    assertEquals("", secureGetByJs("token"))
  }

  @Test
  fun secureStorageErrors() {
    assertThrows(IllegalArgumentException::class.java) { secureSetByJs(" ", "value") }
    // A value with an unknown "v2." prefix must be rejected, not read as missing.
    stored.edit().putString("broken", "v2.AAAA.AAAA").commit()
    assertThrows(IllegalStateException::class.java) { secureGetByJs("broken") }
  }

  @Test
  fun reverseGeocodeGivesTheTrimmedAddressLine() {
    GeocoderService.addresses = listOf(address().apply { setAddressLine(0, " 北京市海淀区中关村大街1号 ") })
    // The first address line wins once surrounding spaces are trimmed.
    assertEquals("北京市海淀区中关村大街1号", reverseGeocodeByJs(39.98, 116.31))
  }

  @Test
  fun reverseGeocodeJoinsThePartsWhenTheLineIsBlank() {
    GeocoderService.addresses = listOf(address().apply {
      setAddressLine(0, " ")
      featureName = "大厦"
      subThoroughfare = "18号"
      thoroughfare = "科技南路"
      subLocality = "南山区"
      locality = "深圳市"
      adminArea = "广东省"
    })
    // With a blank line, the parts are joined without separators from province down: adminArea,
    // locality, subLocality, thoroughfare, subThoroughfare, featureName.
    assertEquals("广东省深圳市南山区科技南路18号大厦", reverseGeocodeByJs(22.54, 113.95))
  }

  @Test
  fun reverseGeocodeErrors() {
    GeocoderService.addresses = emptyList()
    // No addresses at all, and an address with neither line nor parts, both fail.
    assertThrows(IllegalStateException::class.java) { reverseGeocodeByJs(0, 0) }
    GeocoderService.addresses = listOf(address())
    assertThrows(IllegalStateException::class.java) { reverseGeocodeByJs(0, 0) }
  }

  private fun address() = Address(Locale.SIMPLIFIED_CHINESE)
}
