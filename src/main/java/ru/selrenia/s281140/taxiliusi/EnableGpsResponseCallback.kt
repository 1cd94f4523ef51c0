/*
 * Does nothing with the location-settings success answer that enableGPS receives.
 */
package ru.selrenia.s281140.taxiliusi

import com.google.android.gms.location.LocationSettingsResponse

internal object EnableGpsResponseCallback : (LocationSettingsResponse) -> Unit {
    override fun invoke(p1: LocationSettingsResponse) {}
}
