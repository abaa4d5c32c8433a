package uts.sdk.modules.nxDeviceSecurity

import android.location.Address
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.security.Security
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreProvider
import standin.GeocoderService

/** The host app's part: calls the ByJs functions that the file named by -Dcalls lists (see README). */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    Security.addProvider(AndroidKeyStoreProvider())
    val index = Class.forName("uts.sdk.modules.nxDeviceSecurity.IndexKt")
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val words = line.trim().split(" ")
      val name = words[0]
      val args = words.drop(1)
      if (name == "address") {
        // The rest of the line is split on "|", and empty parts become null; for example
        // "路|广东省||南山区" sets the address line, adminArea "广东省", no locality and subLocality "南山区".
        GeocoderService.addresses = listOf(address(args.joinToString(" ").split("|").map { it.ifEmpty { null } }))
        continue
      }
      val call = "$name(${args.joinToString(", ")})"
      try {
        // An unknown name throws NoSuchElementException here, which the catch below prints like
        // any other failure.
        val function = index.methods.first { it.name == name }
        val values = function.parameterTypes.mapIndexed { i, type ->
          val arg = args.getOrElse(i) { "" }
          if (type == String::class.java) arg else arg.toDouble()
        }
        println("$call -> ${function.invoke(null, *values.toTypedArray<Any>())}")
      } catch (e: Exception) {
        // Reflection wraps the called function's exception, so its cause is unwrapped to print the
        // function's own message.
        println("$call !! ${((e as? InvocationTargetException)?.cause ?: e).message}")
      }
    }
  }

  /**
   * The parts come in the order line, adminArea, locality, subLocality, thoroughfare,
   * subThoroughfare, featureName, and the address line is only set when present.
   */
  private fun address(parts: List<String?>) = Address(Locale.SIMPLIFIED_CHINESE).apply {
    parts.getOrNull(0)?.let { setAddressLine(0, it) }
    adminArea = parts.getOrNull(1)
    locality = parts.getOrNull(2)
    subLocality = parts.getOrNull(3)
    thoroughfare = parts.getOrNull(4)
    subThoroughfare = parts.getOrNull(5)
    featureName = parts.getOrNull(6)
  }
}
