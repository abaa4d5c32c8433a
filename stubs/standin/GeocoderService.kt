// Stand-in for the geocoding service behind android.location.Geocoder, as a Robolectric shadow: present, and answering
// with the addresses that the host's part gave it.
package standin

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderService {
  /**
   * Ignores the coordinates, unlike the real Geocoder, which looks them up.
   */
  @Implementation
  fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

  companion object {
    @JvmStatic
    var addresses: List<Address> = emptyList()

    @JvmStatic
    @Implementation
    fun isPresent() = true
  }
}
