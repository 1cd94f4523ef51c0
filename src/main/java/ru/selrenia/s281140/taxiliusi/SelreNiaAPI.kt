/*
 * Turns each server endpoint of the taxi service into a top-level function. Each function fills an
 * ArrayList of HttpRequest.KeyValuePair fields, builds an HttpRequest with one of the Json,
 * String, Image or CheckImage request types and an anonymous Callbacks object, then starts it.
 * Parsed results go back to the caller through a Kotlin lambda, and the lambda also carries
 * failures as nulls or sentinel codes. The shared mutable host is prepended to every endpoint path
 * except the tile check, so it must be assigned before the other functions are used. The login,
 * device and key values that checkLoginCode returns are what the account, order and address calls
 * send later as login, dev_id and key.
 */
package ru.selrenia.s281140.taxiliusi

import android.graphics.Bitmap
import android.os.Build

import androidx.core.text.HtmlCompat

import java.util.Calendar
import java.util.EnumSet
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Sentinel page value for getOrders. Passing it switches the request from one page of completed
 * orders to the list of active orders. Real page numbers are sent as-is, so any page value other
 * than this one takes the completed-orders branch.
 */
const val ACTIVE_ORDERS_ONLY = -1

/**
 * Base address prepended to every "/ajax/..." path below. It starts empty and no function here
 * assigns it, so the caller must set it before the first API call. checkOurTileServer is the only
 * function that does not depend on it.
 */
var host: String = ""

/**
 * Global connectivity flag that no function in this file reads or writes. Its meaning is
 * maintained by whoever assigns it.
 */
var online: Boolean = false

/**
 * Base of the map tile server. checkOurTileServer appends a single tile path to it to probe
 * reachability, and the host variable plays no part in that.
 */
const val ourTileServer = "http://tileserver.example/1/osm-map/"

/**
 * Probes the tile server by fetching one tile as a CheckImage request. onCheck forwards the
 * availability flag unchanged. onError maps any transport failure to false, so the caller only
 * ever sees a Boolean. The JSON, string and image handlers are left empty because this request
 * type does not use them.
 */
fun checkOurTileServer(isAvailable: (Boolean) -> Unit) {
    HttpRequest(ourTileServer + "0/0/0.png", "GET", null, HttpRequest.RequestType.CheckImage, object : HttpRequest.Callbacks {
        override fun onCheck(available: Boolean) {
            isAvailable.invoke(available)
        }

        override fun onJSONResult(result: JSONObject) {

        }

        override fun onStringResult(result: String) {

        }

        override fun onImage(bitmap: Bitmap) {

        }

        override fun onError(message: String) {
            isAvailable.invoke(false)
        }

    }).start()
}

/**
 * Loads the city catalogue and app-wide settings in the given language. It reports either a
 * TaxiInfo with the server-minus-device clock offset in seconds, or (null, null). Any
 * NumberFormatException or JSONException while parsing any city fails the whole response, not just
 * that city.
 */
fun getTaxiInfo(lang: String, callback: ((TaxiInfo?, Long?) -> Unit)) {

    // Capacity matches the two query fields added below, app and lang.
    val fields = ArrayList<HttpRequest.KeyValuePair>(2)
    fields.add(HttpRequest.KeyValuePair("app", "1"))
    fields.add(HttpRequest.KeyValuePair("lang", lang))

    HttpRequest(host + "/ajax/get_cities.php", "GET", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
        override fun onJSONResult(result: JSONObject) {
            try {
                // The offset defaults to zero when the server omits current_time, so callers treat
                // a missing clock as an exact match.
                var timeDiff: Long = 0
                if (result.has("current_time")) {
                    // Server epoch seconds minus device epoch seconds. For example, a server time
                    // of 1000 with a device time of 990 gives +10, meaning the device clock runs
                    // 10 seconds behind. Note that getOrders computes its offset with the opposite
                    // sign.
                    timeDiff = result.getLong("current_time") - System.currentTimeMillis() / 1000
                }

                var cityInfos = ArrayList<CityInfo>()

                // prog_title is mandatory. get throws JSONException when it is absent, which lands
                // in the catch below and yields (null, null). Because toString is applied, a
                // non-string JSON value is also accepted.
                val progTitle = result.get("prog_title").toString()
                val shareMsg = if (result.has("share_msg")) result.getString("share_msg") else ""
                // driver_fails is mandatory and must be a JSON array. Inside it, entries that lack
                // either of the two required keys are skipped silently instead of failing the
                // response.
                val arrFails = result.getJSONArray("driver_fails")
                var driverFails = ArrayList<DriverFailReason>()
                for (j in 0 until arrFails.length()) {
                    val driverFail = arrFails.getJSONObject(j)
                    if (driverFail.has("") && driverFail.has("title")) {
                        val failId: Int = driverFail.getInt("")
                        val failTitle: String = driverFail.getString("title")
                        driverFails.add(DriverFailReason(failId, failTitle))
                    }
                }

                // cities is fetched as a generic value and re-parsed through its string form. If
                // it is not a JSON array, the JSONArray constructor throws and the entire call
                // reports (null, null).
                val citiesJSON = result.get("cities").toString()
                val arr = JSONArray(citiesJSON)
                for (i in 0 until arr.length()) {
                    val cityJSon = arr.getJSONObject(i)
                    // paymentTypes is required for each city. Only CARD, CASH and ACCOUNT set
                    // flags and other strings are ignored, so a city can end up with an empty
                    // EnumSet.
                    val arrPayment = cityJSon.getJSONArray("paymentTypes")
                    val paymentFlags = EnumSet.noneOf(PaymentType::class.java)
                    for (j in 0 until arrPayment.length()) {
                        val paymentString = arrPayment.getString(j)
                        when (paymentString) {
                            "CARD" -> paymentFlags.add(PaymentType.CARD)
                            "CASH" -> paymentFlags.add(PaymentType.CASH)
                            "ACCOUNT" -> paymentFlags.add(PaymentType.ACCOUNT)
                        }
                    }
                    // There are two distinct fallbacks here. A city with no currency key gets RUR.
                    // A city whose currency string is not a constant of the Currency enum makes
                    // valueOf throw, which is caught locally and becomes UNKNOWN instead of
                    // failing the response.
                    val cityCurrency = if (cityJSon.has("currency")) {
                        try { Currency.valueOf( cityJSon.getString("currency") ) } catch (ex: Exception) { Currency.UNKNOWN }
                    } else {
                        Currency.RUR
                    }
                    // default_city falls back to an empty name both when the key is absent and
                    // when reading it throws.
                    val cityDefaultName = if (cityJSon.has("default_city")) try {cityJSon.getString("default_city") } catch (ex: Exception) { "" } else ""
                    // Numeric city settings arrive as strings and are converted with toFloat. A
                    // missing key gives 0, but a present non-numeric value throws
                    // NumberFormatException and aborts the whole catalogue through the outer
                    // catch.
                    val cityWelcomeBonus = if (cityJSon.has("welcome_bonuses")) cityJSon.getString("welcome_bonuses").toFloat() else 0f
                    val cityPartnerBonus = if (cityJSon.has("partner_bonuses")) cityJSon.getString("partner_bonuses").toFloat() else 0f
                    // The flag is on only when the value reads back as exactly "1". getString
                    // turns a JSON number 1 into "1", so both forms work, while "true" or "yes"
                    // leave it off.
                    val allowArbitraryAddresses = if (cityJSon.has("allow_arbitrary_addresses")) (cityJSon.getString("allow_arbitrary_addresses") == "1") else false
                    val cityMaxDeltaPrice = if (cityJSon.has("max_delta_price")) cityJSon.getString("max_delta_price").toFloat() else 0f
                    val cityMinDeltaPrice = if (cityJSon.has("min_delta_price")) cityJSon.getString("min_delta_price").toFloat() else 0f
                    val cityMaxDeltaPercent = if (cityJSon.has("max_delta_percent")) cityJSon.getString("max_delta_percent").toFloat() else 0f
                    val cityMinDeltaPercent = if (cityJSon.has("min_delta_percent")) cityJSon.getString("min_delta_percent").toFloat() else 0f
                    val cityMinDeltaIncrement = if (cityJSon.has("delta_increment")) cityJSon.getString("delta_increment").toFloat() else 0f
                    // Map defaults: missing coordinates become 0.0 and a missing zoom becomes 16.
                    // The strings must parse as numbers, otherwise the catalogue load fails.
                    val cityDefaultLon: Double = if (cityJSon.has("default_lon")) cityJSon.getString("default_lon").toDouble() else 0.0
                    val cityDefaultLat: Double = if (cityJSon.has("default_lat")) cityJSon.getString("default_lat").toDouble() else 0.0
                    val cityDefaultZoom: Int = if (cityJSon.has("default_zoom")) cityJSon.getString("default_zoom").toInt() else 16
                    // car_options is required for every city. A city without it throws
                    // JSONException and the caller receives (null, null).
                    val carOptionsJSON = cityJSon.get("car_options").toString()
                    val carOptionsJSONArray = JSONArray(carOptionsJSON)
                    var carOptions = ArrayList<CarOption>()
                    for (j in 0 until carOptionsJSONArray.length()) {
                        val carOptionJSon = carOptionsJSONArray.getJSONObject(j)
                        // Optional option attributes each get a default: is_payment is false
                        // unless "1", short_title is empty, and payment_icon becomes CASH. When
                        // present, payment_icon is parsed as an Int and mapped through
                        // PaymentIcon.fromInt.
                        val is_payment = if (carOptionJSon.has("is_payment")) (carOptionJSon.getString("is_payment") == "1") else false
                        val short_title = if (carOptionJSon.has("short_title")) carOptionJSon.getString("short_title") else ""
                        val payment_icon = if (carOptionJSon.has("payment_icon")) PaymentIcon.fromInt(carOptionJSon.getString("payment_icon").toInt()) else PaymentIcon.CASH
                        // Option id, title, price_fix and price_percent are required. Prices are
                        // parsed from strings to Float, and a missing or non-numeric value fails
                        // the whole catalogue.
                        carOptions.add(
                            CarOption(
                                carOptionJSon.getString("").toLong(),
                                carOptionJSon.getString("title"),
                                short_title,
                                carOptionJSon.getString("price_fix").toFloat(),
                                carOptionJSon.getString("price_percent").toFloat(),
                                is_payment,
                                payment_icon
                            )
                        )
                    }
                    // The custom menu is optional. Cities without a menu key get an empty list,
                    // which downstream code receives unchanged.
                    var menuItems = ArrayList<CustomMenuItem>()
                    if (cityJSon.has("menu")) {
                        val menuJSON = cityJSon.get("menu").toString()
                        val menuJSONArray = JSONArray(menuJSON)
                        for (j in 0 until menuJSONArray.length()) {
                            val menuItemJSON = menuJSONArray.getJSONObject(j)
                            // optInt yields 0 when page_id is missing or not numeric. Such items
                            // keep a null title and are dropped. An item with a valid id but no
                            // title key is kept with an empty title, because optString returns "".
                            val id = menuItemJSON.optInt("page_id")
                            val title = if (id != 0) menuItemJSON.optString("title") else null
                            if (title != null) {
                                val priority = menuItemJSON.optInt("prioritet")
                                // Only the exact icon string IC_MENU_DRIVER selects the driver
                                // drawable. Every other or missing value uses the default menu
                                // icon.
                                val icon = if (menuItemJSON.optString("icon") == "IC_MENU_DRIVER") R.drawable.ic_menu_driver else R.drawable.ic_menu_default
                                menuItems.add(CustomMenuItem(id, title, priority, icon))
                            }
                        }
                        // Items are sorted ascending by priority. sortBy is stable, so entries
                        // with equal priority stay in server order. The size check only skips
                        // sorting lists that cannot change.
                        if (menuItems.size > 1) {
                            menuItems.sortBy { it.priority }
                        }
                    }
                    // Id, title, taxi_title, short_taxi_title and phone are read strictly, so any
                    // of them missing throws. The id must parse with toInt.
                    cityInfos.add(
                        CityInfo(
                            cityJSon.getString("").toInt(),
                            cityJSon.getString("title"),
                            cityJSon.getString("taxi_title"),
                            cityJSon.getString("short_taxi_title"),
                            cityJSon.getString("phone"),
                            cityDefaultLon,
                            cityDefaultLat,
                            cityDefaultZoom,
                            cityCurrency,
                            cityDefaultName,
                            allowArbitraryAddresses,
                            cityWelcomeBonus,
                            cityPartnerBonus,
                            paymentFlags,
                            cityMaxDeltaPrice, cityMinDeltaPrice,
                            cityMaxDeltaPercent, cityMinDeltaPercent, cityMinDeltaIncrement,
                            carOptions,
                            menuItems)
                    )
                }
                // The callback fires once, after every city has parsed successfully. A partial
                // catalogue is never delivered.
                callback.invoke(
                    TaxiInfo(
                        shareMsg,
                        progTitle,
                        cityInfos, driverFails,
                        0
                    ), timeDiff
                )
            } catch (ex: NumberFormatException) {
                // A malformed number is reported exactly like a malformed structure, so the caller
                // cannot tell which part of the response was bad.
                ex.printStackTrace()
                callback.invoke(null, null)
            } catch (ex: JSONException) {
                // A missing or wrongly typed JSON field ends here with the same (null, null)
                // result as the number-format branch.
                ex.printStackTrace()
                callback.invoke(null, null)
            }
        }

        override fun onStringResult(result: String) {

        }

        override fun onImage(bitmap: Bitmap) {

        }

        override fun onCheck(available: Boolean) {
        }

        // A transport failure is logged at debug level and then reported as (null, null), the same
        // shape as a parse failure.
        override fun onError(message: String) {
            android.util.Log.d("", "get_cities error: " + message)
            callback.invoke(null, null)
        }

    }).start()
}

/**
 * Reverse-geocodes a point into an AddressInfo. pos is sent to the server and echoed back
 * unchanged in every callback, so a caller with several outstanding requests can tell which slot
 * each reply belongs to. The second callback argument is the server's city id, or -1 on transport
 * failure.
 */
fun getAddressByLocation(pos: Int, cityId: Int, lon: Double, lat: Double, lang: String, callback: ((Int, Int, AddressInfo) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    // pos is sent as its decimal string. The local pos value, not anything read from the response,
    // is what the callbacks report.
    fields.add(HttpRequest.KeyValuePair("", pos.toString()))
    fields.add(HttpRequest.KeyValuePair("lon", String.format("", lon).replace(',', '.') ))
    fields.add(HttpRequest.KeyValuePair("lat", String.format("", lat).replace(',', '.') ))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("json", "1"))
    HttpRequest(
        host + "/ajax/get_address_by_lonlat.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // All ten keys must be present before anything is read. When any of them is
                // missing, this handler returns without invoking the callback.
                if (result.has("relation") && result.has("boundary") && result.has("city") && result.has("street") && result.has("city_id") &&
                    result.has("house_number") && result.has("name") &&
                    result.has("lat") && result.has("lon") && result.has("out_of_service")) {
                    val relation = result.getString("relation")
                    val boundary = result.getString("boundary")
                    val city = result.getString("city")
                    val street = result.getString("street")
                    val houseNumber = result.getString("house_number")
                    val name = result.getString("name")
                    // These lat, lon and cityId values come from the server response and shadow
                    // the request parameters of the same names. They are the ones passed to the
                    // callbacks in this branch.
                    val lat = result.getDouble("lat")
                    val lon = result.getDouble("lon")
                    val cityId = result.getInt("city_id")
                    // Only the integer 1 marks the point as outside the service area. Any other
                    // number counts as served.
                    val outOfService = (result.getInt("out_of_service") == 1)
                    // With no boundary, street or name, the point has no usable address. The
                    // caller gets empty text fields, the server's coordinates and precision
                    // COORDINATES, or OUT_OF_SERVICE when flagged. return stops the normal path
                    // from also firing.
                    if (boundary.isEmpty() && street.isEmpty() && name.isEmpty()) {
                        val precision = if (outOfService) CheckAddressResultCode.OUT_OF_SERVICE else CheckAddressResultCode.COORDINATES
                        callback.invoke(pos, cityId, AddressInfo("", "", "", "", "", "", lon, lat, precision, 0, ""))
                        return
                    }
                    val title = StringBuilder(boundary)
                    if (street != null && !street.isNullOrBlank()) {
                        if (title.isNotEmpty())
                            title.append(", ")
                        title.append(street)
                    }
                    if (houseNumber != null && !houseNumber.isNullOrBlank()) {
                        if (title.isNotEmpty())
                            title.append(", ")
                        title.append(houseNumber)
                    }
                    // A resolved address is OK unless the server marked it out of service. The
                    // relation string goes into the last AddressInfo argument and the sixth,
                    // address, argument stays empty.
                    val precision = if (outOfService) CheckAddressResultCode.OUT_OF_SERVICE else CheckAddressResultCode.OK
                    callback.invoke(pos, cityId, AddressInfo(boundary, city, street, houseNumber, name, "", lon, lat, precision, 0, relation))
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {
            }

            // On transport failure the caller still gets an AddressInfo built from the original
            // request coordinates, with precision COORDINATES and city id -1. The point can then
            // be kept as a bare location.
            override fun onError(message: String) {
                android.util.Log.d("", "get address by location error: " + message)
                callback.invoke(pos, -1, AddressInfo("", "", "", "", "", "", lon, lat, CheckAddressResultCode.COORDINATES, 0, ""))
            }

        }).start()
}

/**
 * Asks which city contains a point. The reply is a plain-text body: an empty body reports null,
 * otherwise the body is parsed as the city id.
 */
fun getCityIdByLocation(lon: Double, lat: Double, callback: ((Int?) -> Unit)) {

    val fields = ArrayList<HttpRequest.KeyValuePair>(2)
    // Double.toString always produces a dot as the decimal separator, independent of the device
    // locale.
    fields.add(HttpRequest.KeyValuePair("lon", lon.toString()))
    fields.add(HttpRequest.KeyValuePair("lat", lat.toString()))

    HttpRequest(
        host + "/ajax/get_city_by_lonlat.php", "GET", fields, HttpRequest.RequestType.String, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
            }

            override fun onStringResult(result: String) {
                // A non-empty body must be a bare integer. toInt throws on anything else,
                // including surrounding whitespace.
                if (result.length > 0) {
                    callback.invoke(result.toInt())
                }
                else
                    callback.invoke(null);
            }

            override fun onImage(bitmap: Bitmap) {
            }


            override fun onCheck(available: Boolean) {
            }

            // Transport errors are logged and reported as null, the same value as an empty body.
            override fun onError(message: String) {
                android.util.Log.d("", "getCityIdByLocation error: " + message)
                callback.invoke(null)
            }

        }).start()
}


/**
 * First login step: opens or resumes a login session for a phone number. The reply is mapped into
 * LoginSessionInfo, and null is reported only on transport failure.
 */
fun getLoginSession(phoneNumber: String, callback: ((LoginSessionInfo?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(1)
    fields.add(HttpRequest.KeyValuePair("phone", phoneNumber))
    HttpRequest(
        host + "/ajax/get_login_session.php", "GET", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // Only "existing" and "new" map to real states, and any other result string
                // becomes ERROR. The result key itself is required, because getString throws
                // without it.
                val status = when (result.getString("result")) {
                    "existing"  -> LoginSessionState.EXISTING
                    "new"       -> LoginSessionState.NEW
                    else        -> LoginSessionState.ERROR
                }
                // A missing session_id becomes an empty string, which later calls such as
                // requestLoginCode would send as-is.
                val sessionId = if (result.has("session_id")) result.getString("session_id") else ""
                // resend_timeout is read only for EXISTING sessions and is mandatory then. NEW and
                // ERROR always carry 0.
                val timeout = if (status == LoginSessionState.EXISTING) result.getInt("resend_timeout") else 0
                // The delivery mode is null when the server does not state it. Any value other
                // than "voice" means SMS.
                val mode = if (result.has("send_mode")) {
                    if (result.getString("send_mode") == "voice")
                        LoginCodeMode.VOICE
                    else
                        LoginCodeMode.SMS
                } else {
                    null
                }
                // The code defaults to 0 when absent. The captcha flag is set only when the server
                // sends the integer 1.
                val code = if (result.has("code")) result.getInt("code") else 0
                val ask_captcha = result.has("captcha") && (result.getInt("captcha") == 1)
                callback.invoke(LoginSessionInfo(status, sessionId, timeout, ask_captcha, code, mode))
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                android.util.Log.d("", "getLoginSession error: " + message)
                callback.invoke(null)
            }

        }).start()
}

/**
 * Downloads the captcha image for a login session as an Image request. The callback gets the
 * decoded bitmap, or null after a transport error.
 */
fun getLoginCaptcha(sessionId: String, callback: ((Bitmap?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(1)
    fields.add(HttpRequest.KeyValuePair("session_id", sessionId))
    HttpRequest(
        host + "/ajax/login_captcha.php", "GET", fields, HttpRequest.RequestType.Image, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {
                callback.invoke(bitmap)
            }

            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                android.util.Log.d("", "getLoginCaptcha error: " + message)
                callback.invoke(null)
            }

        }).start()
}


// return code, restart, askCaptcha, timeout, mode
fun requestLoginCode(sessionId: String, phone: String, captcha: String, cityId: Int, callback: ((Int, Boolean, Boolean, Int, LoginCodeMode?) -> Unit)) {
    // Requests a login code. The callback arguments follow the comment above: result code,
    // restart, askCaptcha, resend timeout and delivery mode. Code 0 is produced only by the
    // success branch, and a missing result or a transport failure both report code 1.
    val fields = ArrayList<HttpRequest.KeyValuePair>(4)
    fields.add(HttpRequest.KeyValuePair("session_id", sessionId))
    fields.add(HttpRequest.KeyValuePair("phone", phone))
    fields.add(HttpRequest.KeyValuePair("captcha", captcha))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    HttpRequest(
        host + "/ajax/login_request_code.php", "GET", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // Without a result key the reply is treated as a generic failure: code 1, no
                // restart, no captcha, no timeout and no mode.
                if (!result.has("result")) {
                    callback.invoke(1, false, false, 0, null)
                    return
                }
                val operationResult = result.getString("result")
                if (operationResult == "") {
                    // On success the resend timeout defaults to 0 when the server omits it.
                    val timeout : Int = if (result.has("resend_timeout")) result.getInt("resend_timeout") else 0
                    // Unlike getLoginSession, a missing mode here defaults to SMS instead of null,
                    // so the success callback always carries a mode.
                    val mode : LoginCodeMode = if (result.has("mode")) {
                        if (result.getString("mode") == "voice") LoginCodeMode.VOICE else LoginCodeMode.SMS
                    } else {
                        LoginCodeMode.SMS
                    }
                    callback.invoke(0, false, false, timeout, mode)
                }
                else {
                    // Failure branch: the code defaults to 1. restart and change_captcha are true
                    // only for the integer 1, and the timeout and mode are cleared.
                    val code : Int = if (result.has("code")) result.getInt("code") else 1
                    val restart = result.has("restart") && result.getInt("restart") == 1
                    val ask_captcha = result.has("change_captcha") && result.getInt("change_captcha") == 1
                    callback.invoke(code, restart, ask_captcha, 0, null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            // Transport errors reuse the generic failure tuple, with code 1 and nothing else set.
            override fun onError(message: String) {
                android.util.Log.d("", "requestLoginCode error: " + message)
                callback.invoke(1, false, false, 0, null)
            }

        }).start()
}

// return error code, restart, code_tries_left, phone, key, added_bonuses, bonuses, referrer
fun checkLoginCode(sessionId: String, devId: String, code: String, cityId: Int, referrer: String, callback: ((Int, Boolean, Int, String?, String?, Float?, Float?, String?) -> Unit)) {
    // Verifies the login code and, on success, returns the credentials later calls need. The
    // callback follows the comment above: error code, restart, tries left, phone, key, added
    // bonuses, bonuses and referrer. All five optional values are null unless the code is 0.
    val fields = ArrayList<HttpRequest.KeyValuePair>(5)
    fields.add(HttpRequest.KeyValuePair("session_id", sessionId))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("code", code))
    fields.add(HttpRequest.KeyValuePair("referrer", referrer))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    HttpRequest(
        host + "/ajax/login_check_code.php", "GET", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // A reply without result is reported as code 1 with every optional value null.
                if (!result.has("result")) {
                    callback.invoke(1, false, 0, null, null, null, null, null)
                    return
                }
                val operationResult = result.getString("result")
                if (operationResult == "") {
                    // Success needs all five payload keys. Missing any one downgrades the reply to
                    // the generic code 1 failure, so the caller never receives partial
                    // credentials.
                    if (!result.has("phone") || !result.has("key") || !result.has("added_bonuses") || !result.has("bonuses") || !result.has("referrer")) {
                        callback.invoke(1, false, 0, null, null, null, null, null)
                        return
                    }
                    val phone = result.getString("phone")
                    val key = result.getString("key")
                    // Bonus amounts arrive as strings and are converted to Float. A non-numeric
                    // value throws, because nothing in this handler catches NumberFormatException.
                    val addedBonuses = result.getString("added_bonuses").toFloat()
                    val bonuses = result.getString("bonuses").toFloat()
                    val refferer = result.getString("referrer")
                    callback.invoke(0, false, 0, phone, key, addedBonuses, bonuses, refferer)
                }
                else {
                    // On failure the code defaults to 1. restart is set only by the integer 1, and
                    // tries left defaults to 0 when the server omits it.
                    val code : Int = if (result.has("code")) result.getInt("code") else 1
                    val restart = result.has("restart") && result.getInt("restart") == 1
                    val codeTriesLeft = if (result.has("code_tries_left")) result.getInt("code_tries_left") else 0
                    callback.invoke(code, restart, codeTriesLeft, null, null, null, null, null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                android.util.Log.d("", "requestLoginCode error: " + message)
                // Transport failures report the same generic code 1 tuple as a reply without
                // result.
                callback.invoke(1, false, 0, null, null, null, null, null)
            }

        }).start()
}


// error, balance, bonuses, reference code, cards, cashless, error code
fun updateAccountInfo(
    lang: String,
    cityId: Int,
    phone: String,
    devId: String,
    authKey: String,
    firebaseToken: String,
    callback: ((String?, Float?, Float?, String?, ArrayList<CardInfo>?, ArrayList<CashlessInfo>?, Int?) -> Unit)) {

    // Loads the account state: balance, bonuses, referral code, saved cards and cashless accounts.
    // The callback's first argument is an error text and the last is an error code. On success
    // both are null and the data arguments are filled. The Firebase token is sent along with the
    // credentials.
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("firebase_token", firebaseToken))

    HttpRequest(
        host + "/ajax/get_accounting.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // The error key is checked before any data. When present, only the error text and
                // the optional numeric error_code are delivered, and everything else is null.
                if (result.has("error")) {
                    val errorCode: Int? = if (result.has("error_code")) {
                        // error_code is read as a string and converted with toInt. The server must
                        // send a numeric value.
                        result.getString("error_code").toInt()
                    } else {
                        null
                    }
                    callback.invoke(result.getString("error"), null, null, null, null, null, errorCode)
                    return
                }
                try {
                    // balance and bonuses are mandatory. A missing key throws JSONException, and
                    // the catch turns it into an error string instead of data.
                    val balance = result.getString("balance").toFloat()
                    val bonuses = result.getString("bonuses").toFloat()
                    val refCode = if (result.has("referal_code")) result.getString("referal_code") else ""

                    var cards = ArrayList<CardInfo>()
                    if (result.has("cards")) {
                        val arrCards = result.getJSONArray("cards")
                        for (i in 0 until arrCards.length()) {
                            val cardJSON = arrCards.getJSONObject(i)
                            // Card entries without binding_id are skipped, so cards without an id
                            // never reach the list.
                            if (!cardJSON.has("binding_id"))
                                continue
                            val id = cardJSON.getString("binding_id")
                            val numberFormatted = cardJSON.getString("")
                            // The card type is chosen from the digits before the first '*' of the
                            // masked number. For example, "411111******1111" gives "411111". A
                            // number without any '*' makes indexOf return -1, and substring then
                            // throws.
                            val numberHeader = numberFormatted.substring(0, numberFormatted.indexOf('*'))
                            val type = CardType.fromString(numberHeader)
                            val expire = cardJSON.getString("expire")
                            // expire is read as four year digits followed by the month. For a
                            // value shaped YYYYMM, the first four characters become the year and
                            // the remaining characters the month.
                            val expiry_year = expire.substring(0, 4).toInt()
                            val expiry_month = expire.substring(4).toInt()
                            var holderName = cardJSON.getString("cardholder")

                            val currentDate = Calendar.getInstance()
                            // Calendar.MONTH counts from 0, so 1 is added to compare against the
                            // 1-based expiry month.
                            val currentMonth = currentDate.get(Calendar.MONTH) + 1
                            val currentYear = currentDate.get(Calendar.YEAR)

                            // A card counts as expired only after its expiry month has ended.
                            // Within the same year, an expiry month of 5 is still valid while the
                            // current month is 5 and expired once it is 6.
                            val expired = currentYear > expiry_year || (currentYear == expiry_year && currentMonth > expiry_month)

                            cards.add(
                                CardInfo(
                                    id,
                                    numberFormatted,
                                    type,
                                    holderName,
                                    expiry_year,
                                    expiry_month,
                                    expired
                                )
                            )
                        }
                    }

                    var cashless = ArrayList<CashlessInfo>()
                    if (result.has("cashless")) {
                        val arrCashless = result.getJSONArray("cashless")
                        for (i in 0 until arrCashless.length()) {
                            val cashlessJSON = arrCashless.getJSONObject(i)
                            // Both cashless fields are required. Note that CashlessInfo takes the
                            // name first and the id second, the reverse of reading order.
                            val id = cashlessJSON.getString("")
                            val name = cashlessJSON.getString("name")
                            cashless.add(CashlessInfo(name, id))
                        }
                    }
                    callback.invoke(null, balance, bonuses, refCode, cards, cashless, null)
                }
                catch (ex: JSONException) {
                    // JSON structure errors are delivered as the exception text in the error slot,
                    // with a null error code.
                    callback.invoke(ex.toString(), null, null, null, null, null, null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                // The transport error message goes into the same error slot, so the caller handles
                // network and server errors through one path.
                callback.invoke(message, null, null, null, null, null, null)
            }

        }).start()
}


/**
 * Activates a promo code. The first callback argument is the server result code. On code 1 the
 * second and third arguments are the added and new bonus amounts as raw strings. The client itself
 * produces -4 when the reply lacks result or the bonus fields, and 0 when the request fails in
 * transport.
 */
fun activatePromoCode(lang: String, phone: String, devId: String, authKey: String, code: String, callback: ((Int, String?, String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(5)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("code", code))

    HttpRequest(
        host + "/ajax/activate_promo.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                try {
                    // result is read as a string and parsed to Int, so both "1" and 1 are
                    // accepted.
                    val resultCode = result.getString("result").toInt()
                    if (resultCode == 1) {
                        val bonusesAdded = result.getString("bonuses_added")
                        val newBonuses = result.getString("bonuses")

                        // Bonus values are passed on as unparsed strings, so formatting them is
                        // left to the caller.
                        callback.invoke(resultCode, bonusesAdded, newBonuses)
                    }
                    else {
                        callback.invoke(resultCode, null, null)
                    }
                }
                catch (ex: JSONException) {
                    // A reply missing any required key is reported with code -4.
                    callback.invoke(-4, null, null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                // A transport failure is reported as code 0, distinct from every code returned by
                // the parse branches.
                callback.invoke(0, null, null)
            }

        }).start()
}

/**
 * Address autocomplete for a query. The reply is a plain-text list of records. Credentials are
 * optional and sent only when non-null, so anonymous users can search too. The callback gets (0,
 * "", list) when the body parses and (1, message, null) on transport failure.
 */
fun getAddressesAutocomplete(lang: String, query: String, cityId: Int, raceIndex: Int, phone: String?, devId: String?, authKey: String?,
                             callback: ((Int, String?, ArrayList<AddressInfo>?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    // Each credential is added independently. A caller passing only some of them sends only those
    // fields.
    if (phone != null)
        fields.add(HttpRequest.KeyValuePair("login", phone))
    if (devId != null)
        fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    if (authKey != null)
        fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("", query))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("", raceIndex.toString()))

    HttpRequest(
        host + "/ajax/get_adres_new.php", "POST", fields, HttpRequest.RequestType.String, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {

            }

            override fun onStringResult(result: String) {
                var addresses = ArrayList<AddressInfo>()
                // The body is split into records and blank records are skipped. An empty body
                // therefore yields an empty list, not an error.
                result.split(*charArrayOf()).forEach { str ->
                    if (str.trim(*charArrayOf()) == "")
                        return@forEach
                    val params = str.split(*charArrayOf())
                    // Only records with exactly 11 fields are used, and records of any other
                    // length are dropped silently. Fields map by position: boundary, city, street,
                    // house, title, address, lon, lat, precision code, relevance and relation.
                    if (params.size == 11) {
                        val boundary = params[0]
                        val city = params[1]
                        val street = params[2]
                        val house = params[3]
                        val title = params[4]
                        val address = params[5]
                        // Numeric fields in an accepted record must parse. A bad lon, lat,
                        // precision or relevance throws out of this handler, and the callback is
                        // not reached.
                        val lon = params[6].toDouble()
                        val lat = params[7].toDouble()
                        // The precision code is an integer looked up through
                        // CheckAddressResultCode.valueOf(Int), not the enum's by-name valueOf.
                        val precision = CheckAddressResultCode.valueOf( params[8].toInt() )
                        val relevance = params[9].toInt()
                        val relation = params[10]
                        addresses.add(AddressInfo(boundary, city, street, house, title, address, lon, lat, precision, relevance, relation))
                    }
                }
                callback.invoke(0, "", addresses)
            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(1, message, null)
            }

        }).start()
}


/**
 * Lists the user's saved and suggested addresses relative to a pickup point. The record format and
 * the 11-field rule match getAddressesAutocomplete. Here the first callback argument is an error
 * flag: false with the list on success, true with the message on failure.
 */
fun getUserAddresses(lang: String, cityId: Int, pickupAddress: String, pickupLon: Double, pickupLat: Double, phone: String?, devId: String?, authKey: String?,
                     callback: ((Boolean, String?, ArrayList<AddressInfo>?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    if (phone != null) {
        fields.add(HttpRequest.KeyValuePair("login", phone))
    }
    if (devId != null) {
        fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    }
    if (authKey != null) {
        fields.add(HttpRequest.KeyValuePair("key", authKey))
    }
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("pickup_address", pickupAddress))
    // Pickup coordinates are sent with Double.toString, which always uses a dot decimal separator.
    fields.add(HttpRequest.KeyValuePair("pickup_lon", pickupLon.toString()))
    fields.add(HttpRequest.KeyValuePair("pickup_lat", pickupLat.toString()))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))

    HttpRequest(
        host + "/ajax/get_user_addresses.php", "POST", fields, HttpRequest.RequestType.String, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {

            }

            override fun onStringResult(result: String) {
                var addresses = ArrayList<AddressInfo>()
                result.split(*charArrayOf()).forEach { str ->
                    if (str.trim(*charArrayOf()) == "")
                        return@forEach
                    val params = str.split(*charArrayOf())
                    if (params.size == 11) {
                        // The boundary field is trimmed of leading and trailing spaces and commas.
                        // For example, ", Centre ," becomes "Centre". Autocomplete does not apply
                        // this trim.
                        val boundary = params[0].trim(' ', ',')
                        val city = params[1]
                        val street = params[2]
                        val house = params[3]
                        val title = params[4]
                        val address = params[5]
                        val lon = params[6].toDouble()
                        val lat = params[7].toDouble()
                        val precision = CheckAddressResultCode.valueOf( params[8].toInt() )
                        val relevance = params[9].toInt()
                        val relation = params[10]
                        addresses.add(AddressInfo(boundary, city, street, house, title, address, lon, lat, precision, relevance, relation))
                    }
                }
                // Success is reported even when no record matched the 11-field rule, in which case
                // the list is empty.
                callback.invoke(false, "", addresses)
            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(true, message, null)
            }

        }).start()
}

/**
 * Geocodes a typed address through the JSON variant of the check endpoint. The callback gets an
 * AddressInfo with no error, or null with null after a malformed reply, or null with the transport
 * message after a network error. A null address with a null message therefore means a bad reply.
 */
fun checkAddress(lang: String, query: String, cityId: Int, raceIndex: Int, phone: String?, devId: String?, authKey: String?,
                 callback: ((AddressInfo?, String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    if (phone != null)
        fields.add(HttpRequest.KeyValuePair("login", phone))
    if (devId != null)
        fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    if (authKey != null)
        fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("", query))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("", raceIndex.toString()))
    fields.add(HttpRequest.KeyValuePair("json", "1"))

    HttpRequest(
        host + "/ajax/check_adres_new.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                try {
                    // The numeric result code becomes the precision through the Int lookup. lon
                    // and lat arrive as strings and must parse as doubles.
                    val precision = CheckAddressResultCode.valueOf(result.getString("result").toInt())
                    val lon = result.getString("lon").toDouble()
                    val lat = result.getString("lat").toDouble()
                    val boundary = result.getString("boundary")
                    val locality = result.getString("city")
                    val street = result.getString("street")
                    val house = result.getString("house")
                    val title = result.getString("title")
                    val address = result.getString("address")

                    // The server's address string goes into the last AddressInfo argument, the
                    // same slot getAddressByLocation fills with relation. The sixth argument stays
                    // empty.
                    val ret = AddressInfo(boundary, locality, street, house, title, "", lon, lat, precision, 0, address)
                    callback.invoke(ret, null)
                }
                catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                    callback.invoke(null, null)
                }
                catch (ex: JSONException) {
                    ex.printStackTrace()
                    callback.invoke(null, null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(null, message)
            }

        }).start()
}

/**
 * Fetches a driving route through the given points. The callback gets the polyline points and a
 * bounding rectangle. With fewer than two addresses no request is made, and the caller gets an
 * empty list with a null rectangle.
 */
fun getRoute(addresses: ArrayList<AddressInfo>, callback: ((ArrayList<GeoPoint>, RectCoordinates?) -> Unit)) {
    if (addresses.size < 2) {
        callback.invoke(ArrayList<GeoPoint>(), null)
        return
    }
    // The waypoints are encoded as "lon,lat" pairs joined with semicolons, with no trailing
    // separator. For example, points (37.6, 55.7) and (37.7, 55.8) give "37.6,55.7;37.7,55.8".
    val sb = StringBuilder()
    for (i in 0 until addresses.size) {
        sb.append(addresses[i].lon)
        sb.append(',')
        sb.append(addresses[i].lat)
        if (i < addresses.size - 1)
            sb.append(';')
    }
    val fields = ArrayList<HttpRequest.KeyValuePair>(1)
    fields.add(HttpRequest.KeyValuePair("coords", sb.toString()))
    HttpRequest(
        host + "/ajax/get_route.php", "GET", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val ret = ArrayList<GeoPoint>()
                var rect : RectCoordinates? = null
                try {
                    // Only the first entry of routes is used, and alternative routes are ignored.
                    val routes = JSONArray(result.get("routes").toString())
                    if (routes.length() > 0) {
                        val mainRoute = routes.getJSONObject(0)
                        // geometry is cast to JSONObject, and its coordinates array supplies the
                        // polyline.
                        if (mainRoute.has("geometry") && (mainRoute.get("geometry") as JSONObject).has("coordinates")) {
                            val coordinates = JSONArray((mainRoute.get("geometry") as JSONObject).get("coordinates").toString())
                            // The rectangle is created only when the geometry has points. An empty
                            // coordinate list therefore produces a null rectangle with an empty
                            // point list.
                            if (coordinates.length() > 0) {
                                rect = RectCoordinates(-90.0, -180.0, 90.0, 180.0)
                            }
                            for (i in 0 until coordinates.length()) {
                                val coord = coordinates.getJSONArray(i)
                                // Each coordinate is a [lon, lat] pair and is swapped into
                                // GeoPoint(lat, lon). Entries with fewer than two numbers are
                                // skipped.
                                if (coord.length() > 1) {
                                    val lat = coord.get(1).toString().toDouble()
                                    val lon = coord.get(0).toString().toDouble()
                                    val pt = GeoPoint(lat, lon)
                                    ret.add(pt)
                                    // Each point pushes an edge of the rectangle outward when it
                                    // lies beyond that edge, so the result encloses every accepted
                                    // point.
                                    rect?.let { rectVal ->
                                        if (pt.longitude < rectVal.west)
                                            rectVal.west = pt.longitude
                                        if (pt.longitude > rectVal.east)
                                            rectVal.east = pt.longitude
                                        if (pt.latitude < rectVal.south)
                                            rectVal.south = pt.latitude
                                        if (pt.latitude > rectVal.north)
                                            rectVal.north = pt.latitude
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: JSONException) {
                    // JSON errors are only logged. The points collected before the error are still
                    // delivered along with the rectangle built so far.
                    ex.printStackTrace()
                }
                callback.invoke(ret, rect)
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                // A transport failure gives the same empty result as calling with fewer than two
                // addresses.
                callback.invoke(ArrayList<GeoPoint>(), null)
            }

        }).start()
}

/**
 * Lists drivers near a point in a city. The callback always receives a non-null list, which is
 * empty after a transport error or an unusable reply.
 */
fun getNearbyDrivers(lon: Double, lat: Double, cityId: Int, callback: ((ArrayList<NearestDriverInfo>) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(3)
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("lon", String.format("", lon).replace(',', '.') ))
    fields.add(HttpRequest.KeyValuePair("lat", String.format("", lat).replace(',', '.') ))

    HttpRequest(
        host + "/ajax/get_nearest_drivers.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                var nearestDrivers = ArrayList<NearestDriverInfo>()
                try {
                    if (result.has("nearest_drivers")) {
                        val arr = JSONArray(result.get("nearest_drivers").toString())
                        for (i in 0 until arr.length()) {
                            val driverJSON = arr.getJSONObject(i)
                            // Driver entries missing any of the four required keys are skipped
                            // instead of ending the parse.
                            if (!driverJSON.has("") || !driverJSON.has("lon") || !driverJSON.has("lat") || !driverJSON.has("bearing")) {
                                continue
                            }
                            // Every value is read as a string and converted. The first bad number
                            // ends the loop, keeping the drivers parsed so far.
                            val driverId = driverJSON.getString("").toLong()
                            val driverLon = driverJSON.getString("lon").toDouble()
                            val driverLat = driverJSON.getString("lat").toDouble()
                            val driverBearing = driverJSON.getString("bearing").toFloat()
                            nearestDrivers.add(NearestDriverInfo(driverId, driverLon, driverLat, driverBearing))
                        }
                    }
                }
                catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                // The callback runs after either catch as well, so partial results reach the
                // caller.
                callback.invoke(nearestDrivers)
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }

            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(ArrayList<NearestDriverInfo>())
            }

        }).start()
}

/**
 * Requests a URL for adding a bank card. The callback gets (url, null, 1) on success. A result
 * other than 1 gives (null, error, code). A missing result, or result 1 without a URL, gives
 * (null, error, 0). A transport failure gives (null, message, 0). A third argument of 0 therefore
 * means no usable server code.
 */
fun getAddCardURL(lang: String, cityId: Int, phone: String, devId: String, authKey: String, callback: ((String?, String?, Int?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(5)
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))

    HttpRequest(
        host + "/ajax/add_card.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // result is read as a string and parsed to Int. When the key is absent the code
                // stays null.
                val resultCode = if (result.has("result")) result.getString("result").toInt() else null;
                val url = if (result.has("url")) result.getString("url") else null
                val error = if (result.has("error")) result.getString("error") else null
                if (resultCode != null && resultCode == 1 && url != null)
                    callback.invoke(url, null, resultCode)
                else if (resultCode != null && resultCode != 1)
                    callback.invoke(null, error, resultCode)
                else
                    callback.invoke(null, error, 0)
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }

            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(null, message, 0)
            }

        }).start()
}

/**
 * Deletes a saved card by its binding id. The JSON path reports the result code, or null when the
 * server omits it, together with an empty message. A transport failure reports 0 with the error
 * text.
 */
fun deleteCard(lang: String, cityId: Int, cardId: String, phone: String, devId: String, authKey: String, callback: ((Int?, String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("binding_id", cardId))
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))

    HttpRequest(
        host + "/ajax/delete_card.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val resultCode = if (result.has("result")) result.getString("result").toInt() else null;
                callback.invoke(resultCode, "")
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }

            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(0, message)
            }

        }).start()
}


/**
 * Requests a price quote for an order. It sends the ride time, optional credentials, the selected
 * card and every non-empty address. The reply becomes a GetDistanceInfo plus the optional bonus
 * balance and maximum discount. A transport failure reports all three as null.
 */
fun getPriceInfo(lang: String, cityId: Int, order: Order, phone: String?, devId: String?, authKey: String?, callback: ((GetDistanceInfo?, Double?, Double?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    // An immediate ride is encoded as zeros in every date and time field, not as the current clock
    // time.
    if (order.rideTime.isNow) {
        fields.add(HttpRequest.KeyValuePair("year", "0"))
        fields.add(HttpRequest.KeyValuePair("month", "0"))
        fields.add(HttpRequest.KeyValuePair("day", "0"))
        fields.add(HttpRequest.KeyValuePair("hour", "0"))
        fields.add(HttpRequest.KeyValuePair("minute", "0"))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("year", order.rideTime.year.toString()))
        // The stored month is sent plus one, so a stored 0 goes out as 1. The other fields are
        // sent unchanged.
        fields.add(HttpRequest.KeyValuePair("month", (order.rideTime.month+1).toString()))
        fields.add(HttpRequest.KeyValuePair("day", order.rideTime.day.toString()))
        fields.add(HttpRequest.KeyValuePair("hour", order.rideTime.hour.toString()))
        fields.add(HttpRequest.KeyValuePair("minute", order.rideTime.minute.toString()))
    }
    if (phone != null)
        fields.add(HttpRequest.KeyValuePair("login", phone))
    if (devId != null)
        fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    if (authKey != null)
        fields.add(HttpRequest.KeyValuePair("key", authKey))

    // The card binding is sent only when the payment type is CARD and a card is selected. Other
    // payment types send no card field.
    if (order.paymentInfo.type == PaymentType.CARD && order.paymentInfo.cardInfo != null) {
        fields.add(HttpRequest.KeyValuePair("card_binding_id", order.paymentInfo.cardInfo!!.id))
    }

    // Addresses with EMPTY precision are left out. Each remaining address adds a driver-facing
    // text and a "lon;lat" pair in the same order, so the server can match them by position.
    order.addresses.forEach { address ->
        if (address.precision != CheckAddressResultCode.EMPTY) {
            fields.add(HttpRequest.KeyValuePair("", address.getForDriver()))
            fields.add(HttpRequest.KeyValuePair("lonlat[]", "${String.format("", address.lon)};${String.format("", address.lat)}".replace(',', '.') ))
        }
    }
    // The quote is always requested with no_route set to 1.
    fields.add(HttpRequest.KeyValuePair("no_route", "1"))

    HttpRequest(
        host + "/ajax/get_distance.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val distance = if (result.has("distance")) result.getDouble("distance") else 0.0
                val distanceSuburb = if (result.has("distance_suburb")) result.getDouble("distance_suburb") else 0.0
                var price = if (result.has("min_price")) result.getDouble("min_price") else 0.0
                // rounding is kept as a string and defaults to "2" when the server omits it.
                val price_rounding = if (result.has("rounding")) result.getString("rounding") else "2"
                var prePrice = if (result.has("pre_price")) result.getString("pre_price") else ""
                // The raw pre-price is preferred. Otherwise the display pre_price string is parsed
                // as a double, and when both are missing the value is 0.0. The fixed price is
                // resolved the same way just below.
                var prePriceRaw = if (result.has("pre_price_raw")) result.getDouble("pre_price_raw") else {
                    if (result.has("pre_price")) result.getString("pre_price").toDouble() else 0.0
                }
                var fixPrice = if (result.has("fix_price")) result.getString("fix_price") else ""
                var fixPriceRaw = if (result.has("fix_price_raw")) result.getDouble("fix_price_raw") else {
                    if (result.has("fix_price")) result.getString("fix_price").toDouble() else 0.0
                }
                // A zonal tariff is flagged only by the exact value "1".
                val isZonal = if (result.has("is_zonal")) (result.getString("is_zonal") == "1") else false

                val suburbIdle = if (result.has("idle_speed")) result.getDouble("idle_speed") else 0.0
                val suburbIdleStart = if (result.has("idle_start_after_seconds")) result.getDouble("idle_start_after_seconds") else 0.0

                // Only addresses resolved to OK or COORDINATES precision count toward the
                // fixed-price rule below.
                var addrCount = 0
                order.addresses.forEach { address ->
                    if (address.precision == CheckAddressResultCode.OK || address.precision == CheckAddressResultCode.COORDINATES) {
                        addrCount ++
                    }
                }

                // For zonal tariffs any positive fixed price makes the quote final. Otherwise the
                // quote also needs at least one counted address and both idle values at zero. For
                // example, non-zonal with fix 300 and idle_speed 5 is not final.
                val isFix = if (isZonal) {
                    fixPriceRaw > 0.0
                }
                else {
                    addrCount > 0 && suburbIdle == 0.0 && suburbIdleStart == 0.0 && fixPriceRaw > 0.0
                }
                // The price is chosen in priority order: positive fixed price, then positive
                // pre-price (whose display text replaces fixPrice), then min_price with no display
                // text, then zero. For example, fix 0, pre 250 and min 200 give price 250 with the
                // pre_price text.
                if (fixPriceRaw > 0.0) {
                    price = fixPriceRaw
                }
                else if (prePriceRaw > 0.0) {
                    price = prePriceRaw
                    fixPrice = prePrice
                }
                else if (price > 0.0) {
                    fixPrice = ""
                }
                else {
                    price = 0.0
                    fixPrice = ""
                }
                // A checksum is taken only when a positive fixed or pre-price was quoted and the
                // server supplied one. Otherwise it is empty.
                val checkSum = if (fixPriceRaw > 0.0 && result.has("") ) {
                    result.getString("")
                }
                else if (prePriceRaw > 0.0 && result.has("")) {
                    result.getString("")
                }
                else {
                    ""
                }
                // bonuses and max_discount are null when absent, so the caller can tell "not sent"
                // from zero.
                val bonuses = if (result.has("bonuses")) result.getDouble("bonuses") else null
                val max_discount = if (result.has("max_discount")) result.getDouble("max_discount") else null
                callback.invoke(GetDistanceInfo(distance, distanceSuburb, price, fixPrice, isFix, price_rounding, checkSum), bonuses, max_discount)
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }

            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(null, null, null)
            }

        }).start()
}

/**
 * Fetches either the active orders or one page of completed orders, and returns the started
 * HttpRequest so the caller keeps a handle. The callback echoes the requested page, the parsed
 * orders (null after a transport error) and whether the server reported error_code 1.
 */
fun getOrders(lang: String, page: Int, phone: String, devId: String, authKey: String, callback: ((Int, ArrayList<Order>?, Boolean) -> Unit)): HttpRequest {
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    // ACTIVE_ORDERS_ONLY sends only active=1. Any other page sends complete=1 with the page
    // number.
    if (page == ACTIVE_ORDERS_ONLY) {
        fields.add(HttpRequest.KeyValuePair("active", "1"))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("complete", "1"))
        fields.add(HttpRequest.KeyValuePair("page", page.toString()))
    }

    val request = HttpRequest(
        host + "/ajax/get_current_orders.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(resultJSON: JSONObject) {
                var ret = ArrayList<Order>()
                try {
                    // The whole list is parsed inside one try. A JSON error partway through keeps
                    // the orders already added and still reaches the callback below.
                    val orders = JSONArray(resultJSON.get("orders").toString())
                    for (i in 0 until orders.length()) {
                        val item = orders.getJSONObject(i)
                        val order = Order()
                        order.status = item.getString("status").toInt()
                        val timeStamp = item.getString("timestamp").toLong()
                        // Device seconds minus the server timestamp. It is added to the server's
                        // absolute times to express them on the device clock. For example,
                        // timestamp 1000 with device 1010 gives 10, so a create_time of 900
                        // becomes 910.
                        val timeDiff = System.currentTimeMillis()/1000 - timeStamp
                        order.id = item.getString("").toLong()
                        if (item.has("entrance")) {
                            order.entrance = item.getString("entrance")
                        }
                        // city_id is parsed as a Long before narrowing to Int.
                        order.city_id = item.getString("city_id").toLong().toInt()
                        order.create_time = item.getString("create_time").toLong() + timeDiff
                        order.create_time2 = Order.reformatDateTime( item.getString("create_time2") )
                        order.order_time_str = Order.reformatDateTime( item.getString("order_time_str") )
                        // find_driver_time may be fractional. It is parsed as Float and truncated,
                        // so "12.7" becomes 12. Like boarding_time, it is stored without the clock
                        // shift.
                        order.find_driver_time = item.getString("find_driver_time").toFloat().toLong()
                        order.driver_receive_time = item.getString("driver_receive_time").toLong() + timeDiff
                        order.boarding_time = item.getString("boarding_time").toLong()
                        order.free_waiting = item.getString("free_waiting").toInt()
                        order.boarding_time2 = item.getString("boarding_time2").toLong() + timeDiff
                        order.boarding_time3 = item.getString("boarding_time3").toLong() + timeDiff
                        order.fixPrice = item.getString("fix_price").toFloat()
                        order.total = item.getString("total").toFloat()
                        // Receipts are flagged only when has_receipts is the integer 1.
                        order.hasReceipts = item.has("has_receipts") && item.getInt("has_receipts") == 1
                        order.comment = if (item.has("comment")) item.getString("comment") else ""
                        order.carInfo = CarInfo(item.getString("marka"), item.getString("model"),item.getString("nomer"), item.getString("color"))

                        if (item.has("discount")) {
                            order.discount = item.getString("discount").toFloat()
                        }
                        if (item.has("feedback")) {
                            val feedback = item.getJSONObject("feedback")
                            // Only "negative" and "positive" set the rating, to -1 and 1. Any
                            // other value leaves the order's default rating.
                            if (feedback.has("feedback")) {
                                val strFeedback = feedback.getString("feedback")
                                if (strFeedback == "negative") {
                                    order.feedback.feedback = -1
                                }
                                else if (strFeedback == "positive") {
                                    order.feedback.feedback = 1
                                }
                            }
                            if (feedback.has("text")) {
                                order.feedback.info = feedback.getString("text")
                            }
                            if (feedback.has("bad_options")) {
                                // bad_options is a comma-separated list of ids. Blank pieces are
                                // skipped and pieces that fail toInt are dropped, so "3,,5,x"
                                // yields [3, 5].
                                val fbstr = feedback.getString("bad_options")
                                val fbarr = fbstr.split(",").toTypedArray()
                                val fails = ArrayList<Int>()
                                fbarr.forEach {
                                    if (it.trim().isNotEmpty()) {
                                        try {
                                            fails.add(it.toInt())
                                        }
                                        catch (ex: NumberFormatException) {

                                        }
                                    }
                                }
                                order.feedback.fails = fails
                            }
                            if (feedback.has("ban_driver")) {
                                // The ban flag is true only for the string "1".
                                order.feedback.ban_driver = feedback.getString("ban_driver") == "1"
                            }
                        }

                        val addresses = item.getJSONArray("addresses")
                        for (j in 0 until addresses.length()) {
                            val address = addresses.getJSONObject(j)
                            // The &quot; entity is turned back into a double quote in every text
                            // field. Other HTML entities are left as received.
                            var address_str = address.getString("address").replace("&quot;", "\"")
                            val boundary = address.getString("boundary").replace("&quot;", "\"")
                            val city = address.getString("city").replace("&quot;", "\"")
                            val street = address.getString("street").replace("&quot;", "\"")
                            val house = address.getString("house").replace("&quot;", "\"")
                            val title = address.getString("title").replace("&quot;", "\"")
                            // Coordinates that are missing as numbers fall back to 0.0 instead of
                            // failing the order.
                            val lon = address.getString("lon").toDoubleOrNull() ?: 0.0
                            val lat = address.getString("lat").toDoubleOrNull() ?: 0.0

                            val addressInfo: AddressInfo
                            // An address with any structured part counts as resolved. It is OK
                            // when a house or title is present and INACCURATE otherwise.
                            if (boundary.isNotEmpty() || city.isNotEmpty() || street.isNotEmpty() || house.isNotEmpty() || title.isNotEmpty()) {
                                val precision = if ((house.isNotEmpty()) || (title.isNotEmpty()))
                                    CheckAddressResultCode.OK
                                else
                                    CheckAddressResultCode.INACCURATE
                                // The street, house and title suffix is rebuilt and cut off the
                                // full address to leave the leading part. For example, street
                                // "Main", house "5" and address "Town, Main, 5" leave "Town". With
                                // no street, house or title, indexOf finds the empty suffix at 0
                                // and the result is empty.
                                var streetHouseTitle = (if (street.isNotEmpty()) (street + if (house.isNotEmpty()) ", " else "") else "") + if (house.isNotEmpty()) house else ""
                                if (title.isNotEmpty())
                                    streetHouseTitle += (if (streetHouseTitle.isNotEmpty()) ", " else "") + title

                                val idx = address_str.indexOf(streetHouseTitle)
                                if (idx != -1) {
                                    address_str = address_str.substring(0, idx).trim(' ', ',')
                                }
                                else {
                                    // When the rebuilt suffix does not appear in the full text,
                                    // the leading part is dropped entirely.
                                    address_str = ""
                                }

                                addressInfo = AddressInfo(boundary, city, street, house, title, "", lon, lat, precision, 0, address_str)
                            }
                            else {
                                // Without structured parts, a point at exactly 0.0 and 0.0,
                                // including unparsable coordinates, counts as UNKNOWN. Any other
                                // point counts as COORDINATES, and the raw text is kept in the
                                // street slot.
                                val precision = if (lon == 0.0 && lat == 0.0)
                                    CheckAddressResultCode.UNKNOWN
                                else
                                    CheckAddressResultCode.COORDINATES
                                addressInfo = AddressInfo("", "", address_str, "", "", "", lon, lat, precision, 0, "")
                            }
                            order.addresses.add(addressInfo)
                        }

                        val carOptions = item.getJSONArray("car_options")
                        for (j in 0 until carOptions.length()) {
                            val carOptionJSON = carOptions.getJSONObject(j)
                            // Order car options are rebuilt from their HTML title only. The id and
                            // prices are zero and the payment icon is CASH, so they are for
                            // display, not pricing.
                            order.car_options.add(CarOption(0, HtmlCompat.fromHtml(carOptionJSON.getString("title"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), "", 0.0f, 0.0f, false, PaymentIcon.CASH))
                        }

                        ret.add(order)
                    }
                } catch (ex: JSONException) {

                }
                // Unauthorized is read from the reply even when order parsing failed. getString
                // turns a numeric 1 into "1", so both forms match.
                val isUnauthorized = resultJSON.has("error_code") && resultJSON.getString("error_code") == "1"
                callback.invoke(page, ret, isUnauthorized)
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                // A transport failure delivers a null list and never reports unauthorized.
                callback.invoke(page, null, false)
            }

        })
    // The request is started before it is returned, so the handle refers to a request already in
    // flight.
    request.start()

    return request
}

/**
 * Fetches a single order by id from the same endpoint as getOrders, optionally with the taxi's
 * travelled route. The callback gets the parsed Order, or null when the list is empty, a JSON
 * error occurs or the transport fails. The started request is returned.
 */
fun getOrderInfo(lang: String, orderId: Long, withRoute: Boolean, phone: String, devId: String, authKey: String, callback: ((Order?) -> Unit)): HttpRequest {
    val fields = ArrayList<HttpRequest.KeyValuePair>(6)
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("", orderId.toString()))
    if (withRoute)
        // taxi_route is requested only on demand, so the route array is present only when
        // withRoute is true.
        fields.add(HttpRequest.KeyValuePair("taxi_route", "1"))

    val request = HttpRequest(
        host + "/ajax/get_current_orders.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(resultJSON: JSONObject) {
                try {
                    val orders = JSONArray(resultJSON.get("orders").toString())
                    if (orders.length() == 0) {
                        callback.invoke(null)
                    }
                    else {
                        val item = orders.getJSONObject(0)
                        val order = Order()
                        order.status = item.getString("status").toInt()
                        val timeStamp = item.getString("timestamp").toLong()
                        val timeDiff = System.currentTimeMillis()/1000 - timeStamp
                        order.id = item.getString("").toLong()
                        if (item.has("entrance")) {
                            order.entrance = item.getString("entrance")
                        }
                        order.city_id = item.getString("city_id").toLong().toInt()
                        order.create_time = item.getString("create_time").toLong() + timeDiff
                        order.create_time2 = Order.reformatDateTime( item.getString("create_time2") )
                        order.order_time_str = Order.reformatDateTime( item.getString("order_time_str") )
                        order.find_driver_time = item.getString("find_driver_time").toFloat().toLong()
                        order.driver_receive_time = item.getString("driver_receive_time").toLong() + timeDiff
                        order.boarding_time = item.getString("boarding_time").toLong()
                        order.free_waiting = item.getString("free_waiting").toInt()
                        order.boarding_time2 = item.getString("boarding_time2").toLong() + timeDiff
                        order.boarding_time3 = item.getString("boarding_time3").toLong() + timeDiff
                        order.fixPrice = item.getString("fix_price").toFloat()
                        order.total = item.getString("total").toFloat()
                        order.hasReceipts = item.has("has_receipts") && item.getInt("has_receipts") == 1
                        if (item.has("taxi_route")) {
                            val taxiRouteArr = item.getJSONArray("taxi_route")
                            val taxiRoute = ArrayList<GeoPoint>()
                            for (i in 0 until taxiRouteArr.length()) {
                                val ptArr = taxiRouteArr.getJSONArray(i)
                                // Route points must be exactly [lon, lat]. Other lengths are
                                // skipped, and the values are swapped into GeoPoint(lat, lon).
                                if (ptArr.length() == 2) {
                                    val lat = ptArr.getDouble(1)
                                    val lon = ptArr.getDouble(0)
                                    taxiRoute.add(GeoPoint(lat, lon))
                                }
                            }
                            order.taxiPath = taxiRoute
                        }

                        order.comment = if (item.has("comment")) item.getString("comment") else ""
                        order.carInfo = CarInfo(item.getString("marka"), item.getString("model"),item.getString("nomer"), item.getString("color"))
                        // The last known taxi position is required. A position of exactly 0.0 and
                        // 0.0 means none and leaves taxiLocation unchanged.
                        val lat = item.getString("last_lat").toDouble()
                        val lon = item.getString("last_lon").toDouble()
                        if (lat != 0.0 || lon != 0.0) {
                            order.taxiLocation = GeoPoint(lat, lon)
                        }
                        // The bearing is optional and parsed from a string to Float.
                        if (item.has("last_bearing")) {
                            order.taxiBearing = item.getString("last_bearing").toFloat()
                        }

                        if (item.has("feedback")) {
                            val feedback = item.getJSONObject("feedback")
                            if (feedback.has("feedback")) {
                                val strFeedback = feedback.getString("feedback")
                                if (strFeedback == "negative") {
                                    order.feedback.feedback = -1
                                }
                                else if (strFeedback == "positive") {
                                    order.feedback.feedback = 1
                                }
                            }
                            if (feedback.has("text")) {
                                order.feedback.info = feedback.getString("text")
                            }
                            if (feedback.has("bad_options")) {
                                val fbstr = feedback.getString("bad_options")
                                val fbarr = fbstr.split(",").toTypedArray()
                                val fails = ArrayList<Int>()
                                fbarr.forEach {
                                    // The same comma-separated parsing as in getOrders: blank or
                                    // non-numeric ids are dropped.
                                    if (it.isNotEmpty() && it.trim().isNotEmpty()) {
                                        try {
                                            fails.add(it.toInt())
                                        }
                                        catch (ex: NumberFormatException) {

                                        }
                                    }
                                }
                                order.feedback.fails = fails
                            }
                            if (feedback.has("ban_driver")) {
                                order.feedback.ban_driver = feedback.getString("ban_driver") == "1"
                            }
                        }

                        if (item.has("discount")) {
                            order.discount = item.getString("discount").toFloat()
                        }

                        val addresses = item.getJSONArray("addresses")
                        for (j in 0 until addresses.length()) {
                            val address = addresses.getJSONObject(j)
                            var address_str = address.getString("address").replace("&quot;", "\"")
                            val boundary = address.getString("boundary").replace("&quot;", "\"")
                            val city = address.getString("city").replace("&quot;", "\"")
                            val street = address.getString("street").replace("&quot;", "\"")
                            val house = address.getString("house").replace("&quot;", "\"")
                            val title = address.getString("title").replace("&quot;", "\"")
                            val lon = address.getString("lon").toDoubleOrNull() ?: 0.0
                            val lat = address.getString("lat").toDoubleOrNull() ?: 0.0

                            val addressInfo: AddressInfo
                            if (boundary.isNotEmpty() || city.isNotEmpty() || street.isNotEmpty() || house.isNotEmpty() || title.isNotEmpty()) {
                                var streetHouseTitle = (if (street.isNotEmpty()) (street + if (house.isNotEmpty()) ", " else "") else "") + if (house.isNotEmpty()) house else ""
                                if (title.isNotEmpty())
                                    streetHouseTitle += (if (streetHouseTitle.isNotEmpty()) ", " else "") + title

                                val idx = address_str.indexOf(streetHouseTitle)
                                if (idx != -1) {
                                    address_str = address_str.substring(0, idx).trim(' ', ',')
                                }
                                else {
                                    address_str = ""
                                }

                                // Every address of a single fetched order gets UNKNOWN precision,
                                // whether or not it has structured parts, unlike getOrders.
                                val precision = CheckAddressResultCode.UNKNOWN
                                addressInfo = AddressInfo(boundary, city, street, house, title, "", lon, lat, precision, 0, address_str)
                            }
                            else {
                                val precision = CheckAddressResultCode.UNKNOWN
                                // As in getOrders, an unstructured address keeps its raw text in
                                // the street slot.
                                addressInfo = AddressInfo("", "", address_str, "", "", "", lon, lat, precision, 0, "")
                            }
                            order.addresses.add(addressInfo)
                        }

                        val carOptions = item.getJSONArray("car_options")
                        for (j in 0 until carOptions.length()) {
                            val carOptionJSON = carOptions.getJSONObject(j)
                            order.car_options.add(CarOption(0, HtmlCompat.fromHtml(carOptionJSON.getString("title"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), "", 0.0f, 0.0f, false, PaymentIcon.CASH))
                        }

                        callback.invoke(order)
                    }
                }
                catch (ex: JSONException) {
                    // Any JSON error, including a missing orders key, is reported as null.
                    callback.invoke(null)
                }
            }

            override fun onStringResult(result: String) {

            }

            override fun onImage(bitmap: Bitmap) {

            }


            override fun onCheck(available: Boolean) {

            }

            override fun onError(message: String) {
                callback.invoke(null)
            }

        })
    request.start()
    return request
}


/**
 * Removes a saved user address. Success requires result to be the integer 1. Otherwise the
 * callback gets false with the server's error text, or an empty text when none is given. A
 * transport failure gives false with the message.
 */
fun removeUserAddress(lang: String, cityId: Int, addressId: Int, phone: String, devId: String, authKey: String, callback: ((Boolean, String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("city_id", cityId.toString()))
    fields.add(HttpRequest.KeyValuePair("", addressId.toString()))

    HttpRequest(
        host + "/ajax/remove_user_address.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                if (result.has("result") && result.getInt("result") == 1) {
                    callback.invoke(true, null)
                }
                else {
                    val errStr = if (result.has("error")) result.getString("error") else ""
                    callback.invoke(false, errStr)
                }
            }

            override fun onStringResult(result: String) {}
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(false, message)}

        }).start()
}


/**
 * Fetches the fiscal receipts of an order. Every receipt field is required and the sums must parse
 * as floats. A single bad receipt makes the whole call report null instead of a partial list.
 */
fun getReceiptsForOrder(lang: String, orderId: Long, phone: String, devId: String, authKey: String, callback: ((ArrayList<ReceiptInfo>?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("order_id", orderId.toString()))

    HttpRequest(
        host + "/ajax/get_receipts.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                try {
                    val receiptList = ArrayList<ReceiptInfo>()

                    val receipts = result.getJSONArray("receipts")
                    for (i in 0 until receipts.length()) {
                        // Each array element is cast to JSONObject before its fields are read.
                        val receipt = receipts.get(i) as JSONObject
                        val id = receipt.getInt("");
                        // The cash and cashless sums arrive as strings and are converted to Float.
                        val cashSum = receipt.getString("cash_sum").toFloat()
                        val cashlessSum = receipt.getString("cashless_sum").toFloat()
                        val addressInfo = receipt.getString("");
                        val orgTitle = receipt.getString("org_title")
                        val supplierINN = receipt.getString("supplier_inn")
                        val supplierTitle = receipt.getString("supplier_title")
                        val checkDate = receipt.getString("check_date")
                        val receiptUrl = receipt.getString("");
                        val fnSerial = receipt.getString("fn_serial")
                        val fdSerial = receipt.getString("");
                        val docNum = receipt.getString("doc_n")
                        val fiscalSign = receipt.getString("fiscal_sign")
                        val paymentSubject = receipt.getString("payment_subject")
                        val ofdInfo = receipt.getString("");
                        val ofdTitle = receipt.getString("ofd_title")

                        val rcpt = ReceiptInfo(id, cashSum, cashlessSum, addressInfo, orgTitle, supplierINN, supplierTitle, checkDate, receiptUrl, fnSerial, fdSerial, docNum, fiscalSign, paymentSubject, ofdInfo, ofdTitle)
                        receiptList.add(rcpt)
                    }

                    callback.invoke(receiptList)
                }
                catch (ex: JSONException) {
                    callback.invoke(null)
                }
                catch (ex: NumberFormatException) {
                    // A non-numeric sum is reported the same way as a missing field, with null.
                    callback.invoke(null)
                }
            }

            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(null) }

        }).start()
}


/**
 * Sends a rating for an order. The callback gets the parsed result code, 0 when absent, and the
 * optional server error text. A transport failure gives 0 with the message.
 */
fun sendFeedback(lang: String, orderId: Long, feedback: Int, banDriver: Boolean, feedbackText: String?, fails: List<Int>, phone: String, devId: String, authKey: String, callback: ((Int, String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("order_id", orderId.toString()))
    fields.add(HttpRequest.KeyValuePair("feedback", feedback.toString()))
    // The ban flag is sent as the string "1" or "0".
    fields.add(HttpRequest.KeyValuePair("ban_driver", if (banDriver) "1" else "0"))
    // Free-text feedback is sent only when the caller supplies it.
    if (feedbackText != null)
        fields.add(HttpRequest.KeyValuePair("feedback_text", feedbackText))
    // Failure reasons are sent as repeated fail[] entries, and only for negative ratings. A
    // neutral or positive rating ignores the list.
    if (feedback < 0) { // bad feedback
        fails.forEach {
            fields.add(HttpRequest.KeyValuePair("fail[]", it.toString()))
        }
    }

    HttpRequest(
        host + "/ajax/send_feedback.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                // result is read as a string and parsed to Int.
                val code = if (result.has("result")) result.getString("result").toInt() else 0
                val err = if (result.has("error")) result.getString("error") else null
                callback.invoke(code, err)
            }

            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(0, message) }

        }).start()
}

/**
 * Cancels an order. The callback gets the error text and the numeric error_code, each null when
 * absent. A transport failure gives the message with a null code.
 */
fun cancelOrder(lang: String, orderId: Long, phone: String, devId: String, authKey: String, callback: ((String?, Int?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("", orderId.toString()))

    HttpRequest(
        host + "/ajax/cancel_order.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val err = if (result.has("error")) result.getString("error") else null
                // error_code is read as a string and parsed to Int, so both numeric and string
                // values are accepted.
                val code = if (result.has("error_code")) result.getString("error_code").toInt() else null
                callback.invoke(err, code)
            }

            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(message, null) }

        }).start()

}


// orderId returned
fun addOrder(lang: String, order: Order, pushToken: String, phone: String, devId: String, authKey: String, applicationVersion: String, callback: ((Long?, String?) -> Unit)) {
    // Submits a new order: credentials, addresses, payment, bonuses, price quote, ride time, car
    // options, comment and device details. The callback gets the new order id, parsed from
    // order_id, and the error text, each null when absent. A transport failure gives (null,
    // message).
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("city_id", order.city_id.toString()))
    fields.add(HttpRequest.KeyValuePair("push_token", pushToken))
    fields.add(HttpRequest.KeyValuePair("entrance", order.entrance))
    // Addresses with EMPTY precision are skipped. Each remaining address adds one entry to each of
    // eight parallel arrays. The server can pair them by position only if every address
    // contributes all eight.
    order.addresses.forEach { address ->
        if (address.precision == CheckAddressResultCode.EMPTY)
            return@forEach
        // Coordinate-only addresses send empty text parts, leaving lonlat[] as the sole location
        // data.
        if (address.precision == CheckAddressResultCode.COORDINATES) {
            fields.add(HttpRequest.KeyValuePair("boundary[]", ""))
            fields.add(HttpRequest.KeyValuePair("city[]", ""))
            fields.add(HttpRequest.KeyValuePair("street[]", ""))
            fields.add(HttpRequest.KeyValuePair("house[]", ""))
            fields.add(HttpRequest.KeyValuePair("title[]", ""))
        }
        else {
            fields.add(HttpRequest.KeyValuePair("boundary[]", address.boundary))
            fields.add(HttpRequest.KeyValuePair("city[]", address.city))
            fields.add(HttpRequest.KeyValuePair("street[]", address.street))
            fields.add(HttpRequest.KeyValuePair("house[]", address.house))
            fields.add(HttpRequest.KeyValuePair("title[]", address.title))
        }
        // The numeric precision code is sent for each address so the server knows how it was
        // resolved.
        fields.add(HttpRequest.KeyValuePair("precision[]", address.precision.rawValue.toString()))
        fields.add(HttpRequest.KeyValuePair("", address.getForDriver()))
        // Coordinates are joined with Double.toString, giving dot decimals. For example, 37.6 and
        // 55.7 produce "37.6;55.7".
        fields.add(HttpRequest.KeyValuePair("lonlat[]", address.lon.toString() + ";" + address.lat))
    }
    // Account payments also send the identifier of the chosen cashless account.
    if (order.paymentInfo.type == PaymentType.ACCOUNT) {
        fields.add(HttpRequest.KeyValuePair("payment_type", order.paymentInfo.type.toString()))
        fields.add(HttpRequest.KeyValuePair("cashless_account_id", order.paymentInfo.cashlessInfo?.id.toString()))
    }
    // Payment by car option is sent as CASH. The option itself goes into car_option[] further
    // down.
    if (order.paymentInfo.type != PaymentType.OPTION) { // not car option - just add payment type
        fields.add(HttpRequest.KeyValuePair("payment_type", order.paymentInfo.type.toString()))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("payment_type", PaymentType.CASH.toString()))
    }
    // The card binding field is always present and holds an empty string when no card is selected.
    fields.add(HttpRequest.KeyValuePair("card_binding_id", order.paymentInfo.cardInfo?.id ?: ""))
    fields.add(HttpRequest.KeyValuePair("bonuses", String.format(Locale.getDefault(), "", order.useBonuses)))
    fields.add(HttpRequest.KeyValuePair("delta_price", String.format(Locale.getDefault(), "", order.deltaPrice)))
    // The quoted price is sent only when positive. isFinalPrice selects fix_price or pre_price,
    // and the quote's checksum is sent whenever a quote exists.
    order.distanceInfo?.let { distanceInfo ->
        if (distanceInfo.price > 0.0) {
            val price_key = if (distanceInfo.isFinalPrice) "fix_price" else "pre_price"
            fields.add(HttpRequest.KeyValuePair(price_key, distanceInfo.fixPriceStr))
        }
        val check_key = if (distanceInfo.isFinalPrice) "" else ""
        fields.add(HttpRequest.KeyValuePair(check_key, distanceInfo.checkSum))
    }
    // The ride time uses the same encoding as getPriceInfo: zeros for now, otherwise the month
    // plus one.
    if (order.rideTime.isNow) {
        fields.add(HttpRequest.KeyValuePair("year", "0"))
        fields.add(HttpRequest.KeyValuePair("month", "0"))
        fields.add(HttpRequest.KeyValuePair("day", "0"))
        fields.add(HttpRequest.KeyValuePair("hour", "0"))
        fields.add(HttpRequest.KeyValuePair("minute", "0"))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("year", order.rideTime.year.toString()))
        fields.add(HttpRequest.KeyValuePair("month", (order.rideTime.month+1).toString()))
        fields.add(HttpRequest.KeyValuePair("day", order.rideTime.day.toString()))
        fields.add(HttpRequest.KeyValuePair("hour", order.rideTime.hour.toString()))
        fields.add(HttpRequest.KeyValuePair("minute", order.rideTime.minute.toString()))
    }
    // Every selected car option is sent by extern_id, followed by the payment option when that
    // payment type is used.
    order.car_options.forEach {
        fields.add(HttpRequest.KeyValuePair("car_option[]", it.extern_id.toString()))
    }
    if (order.paymentInfo.type == PaymentType.OPTION) {
        fields.add(HttpRequest.KeyValuePair("car_option[]", order.paymentInfo.optionId.toString()))
    }
    fields.add(HttpRequest.KeyValuePair("comment", order.comment))
    fields.add(HttpRequest.KeyValuePair("client_version", applicationVersion))
    // Client and device details go with every order: platform, SDK level, release, manufacturer
    // and model.
    fields.add(HttpRequest.KeyValuePair("client_type", "android"))
    fields.add(HttpRequest.KeyValuePair("sdk_int", Build.VERSION.SDK_INT.toString()))
    fields.add(HttpRequest.KeyValuePair("sdk", Build.VERSION.RELEASE))
    fields.add(HttpRequest.KeyValuePair("manufacturer", Build.MANUFACTURER))
    fields.add(HttpRequest.KeyValuePair("model", Build.MODEL))

    HttpRequest(
        host + "/ajax/add_order.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val err = if (result.has("error")) result.getString("error") else null
                // order_id is read as a string and parsed to Long.
                val id = if (result.has("order_id")) result.getString("order_id").toLong() else null
                callback.invoke(id, err)
            }

            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(null, message) }

        }).start()

}


/**
 * Updates an existing order identified by order.id. Compared with addOrder, it keeps EMPTY
 * addresses, sends no precision[] array, uses the deltaPrice key, sends only fix_price for a
 * positive quote and omits the comment and device fields. The callback gets the error text, or
 * null when the reply has none.
 */
fun editOrder(lang: String, order: Order, pushToken: String, phone: String, devId: String, authKey: String, callback: ((String?) -> Unit)) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("city_id", order.city_id.toString()))
    fields.add(HttpRequest.KeyValuePair("push_token", pushToken))
    fields.add(HttpRequest.KeyValuePair("order_id", order.id.toString()))
    fields.add(HttpRequest.KeyValuePair("entrance", order.entrance))
    // Every address is sent here, including EMPTY ones. Each adds seven parallel entries in a
    // fixed order.
    order.addresses.forEach { address ->
        if (address.precision == CheckAddressResultCode.COORDINATES) {
            fields.add(HttpRequest.KeyValuePair("boundary[]", ""))
            fields.add(HttpRequest.KeyValuePair("city[]", ""))
            fields.add(HttpRequest.KeyValuePair("street[]", ""))
            fields.add(HttpRequest.KeyValuePair("house[]", ""))
            fields.add(HttpRequest.KeyValuePair("title[]", ""))
        }
        else {
            fields.add(HttpRequest.KeyValuePair("boundary[]", address.boundary))
            fields.add(HttpRequest.KeyValuePair("city[]", address.city))
            fields.add(HttpRequest.KeyValuePair("street[]", address.street))
            fields.add(HttpRequest.KeyValuePair("house[]", address.house))
            fields.add(HttpRequest.KeyValuePair("title[]", address.title))
        }
        fields.add(HttpRequest.KeyValuePair("", address.getForDriver()))
        fields.add(HttpRequest.KeyValuePair("lonlat[]", address.lon.toString() + ";" + address.lat))
    }
    if (order.paymentInfo.type == PaymentType.ACCOUNT) {
        fields.add(HttpRequest.KeyValuePair("payment_type", order.paymentInfo.type.toString()))
        fields.add(HttpRequest.KeyValuePair("cashless_account_id", order.paymentInfo.cashlessInfo?.id.toString()))
    }
    if (order.paymentInfo.type != PaymentType.OPTION) { // not car option - just add payment type
        fields.add(HttpRequest.KeyValuePair("payment_type", order.paymentInfo.type.toString()))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("payment_type", PaymentType.CASH.toString()))
    }
    fields.add(HttpRequest.KeyValuePair("card_binding_id", order.paymentInfo.cardInfo?.id ?: ""))
    fields.add(HttpRequest.KeyValuePair("bonuses", String.format(Locale.getDefault(), "", order.useBonuses)))
    fields.add(HttpRequest.KeyValuePair("deltaPrice", String.format(Locale.getDefault(), "", order.deltaPrice)))
    // A positive quoted price always goes under fix_price here, whatever isFinalPrice says. The
    // checksum is sent whenever a quote exists.
    order.distanceInfo?.let { distanceInfo ->
        if (distanceInfo.price > 0.0) {
            fields.add(HttpRequest.KeyValuePair("fix_price", distanceInfo.fixPriceStr))
        }
        fields.add(HttpRequest.KeyValuePair("", distanceInfo.checkSum))
    }
    // The ride time uses the same encoding as addOrder and getPriceInfo.
    if (order.rideTime.isNow) {
        fields.add(HttpRequest.KeyValuePair("year", "0"))
        fields.add(HttpRequest.KeyValuePair("month", "0"))
        fields.add(HttpRequest.KeyValuePair("day", "0"))
        fields.add(HttpRequest.KeyValuePair("hour", "0"))
        fields.add(HttpRequest.KeyValuePair("minute", "0"))
    }
    else {
        fields.add(HttpRequest.KeyValuePair("year", order.rideTime.year.toString()))
        fields.add(HttpRequest.KeyValuePair("month", (order.rideTime.month+1).toString()))
        fields.add(HttpRequest.KeyValuePair("day", order.rideTime.day.toString()))
        fields.add(HttpRequest.KeyValuePair("hour", order.rideTime.hour.toString()))
        fields.add(HttpRequest.KeyValuePair("minute", order.rideTime.minute.toString()))
    }
    order.car_options.forEach {
        fields.add(HttpRequest.KeyValuePair("car_option[]", it.extern_id.toString()))
    }
    // A car-option payment is appended to the option list, mirroring addOrder.
    if (order.paymentInfo.type == PaymentType.OPTION) {
        fields.add(HttpRequest.KeyValuePair("car_option[]", order.paymentInfo.optionId.toString()))
    }

    HttpRequest(
        host + "/ajax/edit_order.php", "POST", fields, HttpRequest.RequestType.Json, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) {
                val err = if (result.has("error")) result.getString("error") else null
                callback.invoke(err)
            }

            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { callback.invoke(message) }

        }).start()

}

/**
 * Reports a notification status for an order as a fire-and-forget request. Every callback is
 * empty, so neither the reply nor any error reaches the caller. The response is requested as a
 * plain string.
 */
fun updatePushStatus(lang: String, orderId: String, notificationType: String, phone: String, devId: String, authKey: String) {
    val fields = ArrayList<HttpRequest.KeyValuePair>(8)
    fields.add(HttpRequest.KeyValuePair("login", phone))
    fields.add(HttpRequest.KeyValuePair("dev_id", devId))
    fields.add(HttpRequest.KeyValuePair("key", authKey))
    fields.add(HttpRequest.KeyValuePair("lang", lang))
    fields.add(HttpRequest.KeyValuePair("order_id", orderId))
    fields.add(HttpRequest.KeyValuePair("type", notificationType))

    HttpRequest(
        host + "/ajax/push_status.php", "POST", fields, HttpRequest.RequestType.String, object : HttpRequest.Callbacks {
            override fun onJSONResult(result: JSONObject) { }
            override fun onStringResult(result: String) { }
            override fun onImage(bitmap: Bitmap) {}
            override fun onCheck(available: Boolean) { }
            override fun onError(message: String) { }
        }).start()
}
