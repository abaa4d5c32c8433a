/*
 * Wraps DeviceSecurityNative in top-level functions: each plain function passes its arguments
 * straight to one native call and returns that call's result unchanged. The ByJs functions call
 * the plain ones, so both entry points reach the same native calls.
 */
package uts.sdk.modules.nxDeviceSecurity

import uts.nxdevicesecurity.android.DeviceSecurityNative

fun getOrCreateDevicePublicKey(alias: String): String {
	return DeviceSecurityNative.getOrCreateDevicePublicKey(alias);
}

fun hasDeviceKey(alias: String): Boolean {
	return DeviceSecurityNative.hasDeviceKey(alias);
}

/**
 * The native method called here is named sign, not signDeviceMessage.
 */
fun signDeviceMessage(alias: String, message: String): String {
	return DeviceSecurityNative.sign(alias, message);
}

fun secureSet(key: String, value: String): Boolean {
	return DeviceSecurityNative.secureSet(key, value);
}

fun secureGet(key: String): String {
	return DeviceSecurityNative.secureGet(key);
}

fun secureRemove(key: String): Boolean {
	return DeviceSecurityNative.secureRemove(key);
}

fun reverseGeocode(latitude: Number, longitude: Number): String {
	return DeviceSecurityNative.reverseGeocode(latitude.toDouble(), longitude.toDouble());
}

/**
 * Pure pass-throughs that add no checks or conversions of their own.
 */
fun getOrCreateDevicePublicKeyByJs(alias: String): String { return getOrCreateDevicePublicKey(alias); }

fun hasDeviceKeyByJs(alias: String): Boolean { return hasDeviceKey(alias); }

fun signDeviceMessageByJs(alias: String, message: String): String { return signDeviceMessage(alias, message); }

fun secureSetByJs(key: String, value: String): Boolean { return secureSet(key, value); }

fun secureGetByJs(key: String): String { return secureGet(key); }

fun secureRemoveByJs(key: String): Boolean { return secureRemove(key); }

fun reverseGeocodeByJs(latitude: Number, longitude: Number): String { return reverseGeocode(latitude, longitude); }
