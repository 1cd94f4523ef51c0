/*
 * Stand-in for the taxi service's server, for local runs and tests: the map side of its state
 * (cities, address search and reverse geocoding over the seed places, routes, free drivers around
 * the user, ride prices from the route and the city's tariff) and the information pages.
 */
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Calendar
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class State(val stepMillis: Long, val log: (String) -> Unit) {
    val login = Login(this)
    val orders = Orders(this)

    fun now() = System.currentTimeMillis()
    fun city(id: Int?) = Seed.cities.firstOrNull { it.id == id }


    fun cities(r: Req): Reply {
        val cities = Seed.cities.map { c ->
            json(
                "" to c.id.toString(), "title" to c.title, "taxi_title" to c.taxiTitle,
                "short_taxi_title" to c.shortTaxiTitle, "phone" to c.phone, "paymentTypes" to plain(c.payments),
                "currency" to c.currency, "default_city" to c.title,
                "welcome_bonuses" to num(c.welcome), "partner_bonuses" to num(c.partner),
                "max_delta_price" to "100", "min_delta_price" to "-50", "max_delta_percent" to "30",
                "min_delta_percent" to "-20", "delta_increment" to "10",
                "allow_arbitrary_addresses" to if (c.allowArbitrary) "1" else "0",
                "default_lon" to num(c.centre.lon), "default_lat" to num(c.centre.lat), "default_zoom" to c.zoom.toString(),
                "car_options" to plain(c.options.map {
                    json("" to it.id.toString(), "title" to it.title, "short_title" to it.short,
                        "price_fix" to num(it.priceFix), "price_percent" to num(it.pricePercent),
                        "is_payment" to if (it.isPayment) "1" else "0", "payment_icon" to it.paymentIcon.toString())
                }),
                "menu" to plain(c.menu.map { json("page_id" to it.id, "title" to it.title, "prioritet" to it.priority, "icon" to it.icon) })
            )
        }
        return Reply.Json(json(
            "current_time" to now() / 1000,
            "prog_title" to "Такси Ромашка",
            "share_msg" to "Езжу с такси Ромашка — по ссылке бонусы на первую поездку!",
            "driver_fails" to plain(Seed.driverFails.map { (id, title) -> json("" to id, "title" to title) }),
            "cities" to plain(cities)
        ))
    }

    /** The city whose centre is nearest, within 30 km; an empty body when none is. */
    fun cityByLonLat(r: Req): Reply {
        val lon = r.double("lon"); val lat = r.double("lat")
        if (lon == null || lat == null) return Reply.Text("")
        val c = Seed.cities.minByOrNull { metres(it.centre, Pt(lon, lat)) }!!
        return Reply.Text(if (metres(c.centre, Pt(lon, lat)) < 30_000) c.id.toString() else "")
    }


    fun nearestPlace(p: Pt, cityId: Int?): Place? =
        Seed.cities.filter { cityId == null || it.id == cityId }.flatMap { it.places }
            .filter { it.type != "street" }.minByOrNull { metres(it.pt, p) }

    /**
     * Reverse geocoding: the seed place nearest to lon/lat. The client sends them formatted with
     * an empty pattern, so they may arrive empty; then a 400, on which the client keeps the
     * pin's own coordinates as a coordinates-only address.
     */
    fun addressByLonLat(r: Req): Reply {
        val lon = r.double("lon"); val lat = r.double("lat")
        if (lon == null || lat == null) return Reply.Json(json("error" to "lon/lat missing"), 400)
        val p = nearestPlace(Pt(lon, lat), null)?.takeIf { metres(it.pt, Pt(lon, lat)) < 1500 }
        return Reply.Json(json("relation" to "", "boundary" to (p?.boundary ?: ""), "city" to (p?.city ?: ""),
            "street" to (p?.street ?: ""), "house_number" to (p?.house ?: ""), "name" to (p?.title ?: ""),
            "lat" to (p?.pt?.lat ?: lat), "lon" to (p?.pt?.lon ?: lon), "city_id" to (p?.cityId ?: -1),
            "out_of_service" to if (p == null) 1 else 0))
    }

    /** Whether the place's street, house or name hold every word of the query. */
    private fun words(query: String) = query.lowercase().split(Regex("[\\s,.]+")).filter { it.isNotEmpty() }

    fun matches(p: Place, query: String): Boolean {
        val words = words(query)
        val hay = listOf(p.street, p.title, p.type).joinToString(" ").lowercase()
        return words.isNotEmpty() && words.all { w -> hay.contains(w) || p.house == w }
    }

    fun search(query: String, cityId: Int?): List<Place> =
        Seed.cities.filter { cityId == null || it.id == cityId }.flatMap { it.places }.filter { matches(it, query) }
            .sortedWith(compareBy({ p -> p.house.isEmpty() || p.house !in words(query) },
                { it.type != "street" }, { it.title.isNotEmpty() }, { it.street }, { it.house.toIntOrNull() ?: 0 }))

    /**
     * One address a line, its 11 fields tab-separated: boundary, city, street, house, title,
     * type, lon, lat, precision, saved-address id (0 for seed places), text for the driver.
     */
    fun record(p: Place, savedId: Int = 0) = listOf(p.boundary, p.city, p.street, p.house, p.title, p.type,
        num(p.pt.lon), num(p.pt.lat), p.precision.toString(), savedId.toString(), "").joinToString("\t")

    /** Autocomplete: the query is the first value under "" (the second is the stop's index). */
    fun autocomplete(r: Req): Reply {
        val query = r.unnamed(0) ?: ""
        val user = login.user(r)
        val saved = user?.saved?.filter { (_, p) -> p.cityId == r.int("city_id") && matches(p, query) }.orEmpty()
        val found = search(query, r.int("city_id")).filter { p -> saved.none { it.second.text == p.text } }.take(10)
        return Reply.Text((saved.map { record(it.second, it.first) } + found.map { record(it) }).joinToString("\n"))
    }

    /** "Choose" with typed text: the best match for the query, or precision 0 when none. */
    fun checkAddress(r: Req): Reply {
        val query = r.unnamed(0) ?: ""
        val p = search(query, r.int("city_id")).firstOrNull()
            ?: return Reply.Json(json("result" to "0", "lon" to "0", "lat" to "0", "boundary" to "", "city" to "",
                "street" to query, "house" to "", "title" to "", "address" to ""))
        return Reply.Json(json("result" to p.precision.toString(), "lon" to num(p.pt.lon), "lat" to num(p.pt.lat),
            "boundary" to p.boundary, "city" to p.city, "street" to p.street, "house" to p.house, "title" to p.title, "address" to ""))
    }

    /** The user's saved addresses (stops of his past orders) in the city, the pickup left out. */
    fun userAddresses(r: Req): Reply {
        val user = login.user(r) ?: return Reply.Text("")
        val pickup = Pt(r.double("pickup_lon") ?: 0.0, r.double("pickup_lat") ?: 0.0)
        return Reply.Text(user.saved.filter { (_, p) -> p.cityId == r.int("city_id") && metres(p.pt, pickup) > 50 }
            .joinToString("\n") { (id, p) -> record(p, id) })
    }

    /** The address id comes under the empty key. */
    fun removeUserAddress(r: Req): Reply {
        val user = login.user(r) ?: return Reply.Json(json("result" to 0, "error" to "Войдите снова"))
        val id = r.unnamed(0)?.toIntOrNull()
        if (user.saved.none { it.first == id }) return Reply.Json(json("result" to 0, "error" to "Адрес не найден"))
        user.saved.removeAll { it.first == id }
        return Reply.Json(json("result" to 1))
    }

    /** The place the text sent for the driver names (street and house, or a place's name). */
    fun placeByText(text: String, cityId: Int?): Place? {
        if (text.isBlank()) return null
        val t = text.lowercase()
        return Seed.cities.filter { cityId == null || it.id == cityId }.flatMap { it.places }
            .filter { p -> (p.title.isNotEmpty() && t.contains(p.title.lowercase())) ||
                (p.house.isNotEmpty() && Regex("(^|, )" + Regex.escape(p.street.lowercase() + ", " + p.house) + "($|,)").containsMatchIn(t)) }
            .maxByOrNull { it.title.length }
    }


    /** A street-like path through the stops: each leg goes along one axis, then the other. */
    fun path(stops: List<Pt>) = stops.flatMapIndexed { i, p -> if (i == 0) listOf(p) else listOf(Pt(p.lon, stops[i - 1].lat), p) }

    fun length(path: List<Pt>) = path.zipWithNext().sumOf { (a, b) -> metres(a, b) }

    fun route(r: Req): Reply {
        val stops = (r["coords"] ?: "").split(';').mapNotNull { pt(it, ',') }
        val pts = path(stops)
        val coords = JsonArray().apply { pts.forEach { p -> add(JsonArray().apply { add(p.lon); add(p.lat) }) } }
        return Reply.Json(json("routes" to JsonArray().apply {
            if (stops.size >= 2) add(json("geometry" to json("type" to "LineString", "coordinates" to coords), "distance" to length(pts)))
        }))
    }

    /** "lon<sep>lat", or null when either part is missing */
    fun pt(s: String, sep: Char): Pt? {
        val xy = s.split(sep)
        return Pt(xy[0].toDoubleOrNull() ?: return null, xy.getOrNull(1)?.toDoubleOrNull() ?: return null)
    }

    fun bearing(a: Pt, b: Pt) =
        ((Math.toDegrees(atan2((b.lon - a.lon) * cos(Math.toRadians(a.lat)), b.lat - a.lat)) + 360) % 360)

    /** A free driver's place now and his heading: he drives round a circle about his spot. */
    fun driverAt(d: Driver, at: Long = now()): Pair<Pt, Double> {
        fun pos(t: Long): Pt {
            val a = 2 * Math.PI * ((t / 1000.0) % d.periodSec) / d.periodSec
            val k = d.radiusM / 111_320.0
            return Pt(d.spot.lon + k * cos(a) / cos(Math.toRadians(d.spot.lat)), d.spot.lat + k * sin(a))
        }
        val p = pos(at)
        return p to bearing(p, pos(at + 5000))
    }

    /**
     * Free drivers of the city, nearest first. lon/lat arrive empty from the client (empty format
     * pattern), so then the whole city's free drivers are sent.
     */
    fun nearestDrivers(r: Req): Reply {
        val busy = orders.busyDrivers()
        val lon = r.double("lon"); val lat = r.double("lat")
        val free = Seed.drivers.filter { it.cityId == r.int("city_id") && it.id !in busy }.map { it to driverAt(it) }
        val near = if (lon == null || lat == null) free
            else free.filter { metres(it.second.first, Pt(lon, lat)) < 5000 }.sortedBy { metres(it.second.first, Pt(lon, lat)) }
        return Reply.Json(json("nearest_drivers" to plain(near.map { (d, at) ->
            json("" to d.id.toString(), "lon" to num(at.first.lon), "lat" to num(at.first.lat), "bearing" to num(Math.rint(at.second)))
        })))
    }

    /** The ride's time: "now" when year is 0, else the local time sent (month 1-based). */
    fun rideTime(r: Req): Long? {
        if ((r.int("year") ?: 0) == 0) return null
        return Calendar.getInstance().apply {
            set(r.int("year")!!, (r.int("month") ?: 1) - 1, r.int("day") ?: 1, r.int("hour") ?: 0, r.int("minute") ?: 0, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** Base price (no car options) of a route: boarding plus km, not below the minimum, night extra. */
    fun price(c: City, metres: Double, at: Long): Double {
        val t = c.tariff
        val hour = Calendar.getInstance().apply { timeInMillis = at }.get(Calendar.HOUR_OF_DAY)
        val night = if (hour >= 23 || hour < 6) 1 + t.nightPercent / 100 else 1.0
        return Math.rint(maxOf(t.minPrice, t.boarding + t.perKm * metres / 1000) * night)
    }

    fun sign(cityId: Int, price: String) = MessageDigest.getInstance("SHA-256")
        .digest("standin:$cityId:$price".toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /**
     * Each stop: its text for the driver under "", then lonlat[], which arrives as ";" (empty
     * format pattern); so a stop is placed by its coordinates if sent, else by the seed place its
     * text names. All placed: a fixed price; else the minimum fare as a "from" price. The value
     * under "" signs the price; add_order/edit_order send it back.
     */
    fun distance(r: Req): Reply {
        val c = city(r.int("city_id")) ?: return Reply.Json(json("error" to "Город не найден"))
        val texts = r.all(""); val lonlats = r.all("lonlat[]")
        val stops = lonlats.mapIndexed { i, ll -> pt(ll, ';') ?: placeByText(texts.getOrNull(i) ?: "", c.id)?.pt }
        val reply = json("rounding" to c.tariff.rounding, "is_zonal" to "0", "idle_speed" to 0, "idle_start_after_seconds" to 0,
            "min_price" to c.tariff.minPrice, "distance_suburb" to 0, "bonuses" to login.user(r)?.bonuses)
        val placed = stops.filterNotNull()
        if (stops.isNotEmpty()) {
            val fixed = placed.size >= 2 && placed.size == stops.size
            val m = if (fixed) length(path(placed)) else 0.0
            val p = num(price(c, m, rideTime(r) ?: now()))
            val k = if (fixed) "fix_price" else "pre_price"
            reply.put("distance", Math.rint(m / 100) / 10); reply.put(k, p); reply.put(k + "_raw", p.toDouble()); reply.put("", sign(c.id, p))
            reply.put("max_discount", Math.floor(p.toDouble() * c.tariff.maxBonusPercent / 100))
        }
        return Reply.Json(reply)
    }


    /** `/?ajax&lang=..&id=N` gives {"body": html}. */
    fun page(r: Req): Reply {
        val body = r.int("id")?.let { Seed.page(it) } ?: return Reply.Json(json("error" to "Страница не найдена"))
        return Reply.Json(json("body" to body))
    }
}
