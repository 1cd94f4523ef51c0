/*
 * Stand-in for the taxi service's server, for local runs and tests: orders. A placed order moves
 * on one status a step (stepMillis): 0 searching, 1 driver assigned and driving to the pickup,
 * 2 waiting there, 3 riding, 4 complete (bonuses and account charged, a receipt, the stops saved
 * as the user's addresses); a scheduled one is 7 until a step before its time. Also edit, cancel,
 * feedback, receipts and the push report.
 */
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil

class Stop(val boundary: String, val city: String, val street: String, val house: String, val title: String,
           val forDriver: String, val pt: Pt) {
    val text get() = forDriver.ifEmpty { listOf(street, house, title).filter { it.isNotEmpty() }.joinToString(", ") }
}

class Receipt(val id: Int, val cash: Double, val cashless: Double, val at: Long)

class Order(val id: Long, val phone: String, val cityId: Int, val created: Long) {
    var stops = listOf<Stop>(); var options = listOf<CarOptionSeed>()
    var payment = "CASH"; var comment = ""; var entrance = ""
    var scheduled: Long? = null; var cancelled: Long? = null
    var price = 0.0; var bonuses = 0.0          // price with car options and markup
    var driver: Driver? = null; var driverFrom = Pt(0.0, 0.0); var etaMin = 1
    var settled = false; var receipt: Receipt? = null; var feedback: JsonObject? = null
}

class Orders(val state: State) {
    val all = ArrayList<Order>()
    private var nextId = 1001L
    private var nextReceipt = 1
    private val step get() = state.stepMillis.coerceAtLeast(1)

    /** When the search for a driver starts: at once, or one step before the scheduled time. */
    private fun begin(o: Order) = o.scheduled?.let { maxOf(o.created, it - step) } ?: o.created

    private fun stage(o: Order): Int {
        if (o.cancelled != null) return 5
        val s = begin(o)
        if (state.now() < s) return 7
        return ((state.now() - s) / step).toInt().coerceIn(0, 4)
    }

    /** Where the order stands now; the first look past a step does that step's work. */
    fun status(o: Order): Int {
        val n = stage(o)
        if (n in 1..4 && o.driver == null) assign(o, begin(o) + step)
        if (n == 4 && !o.settled) settle(o, begin(o))
        return n
    }

    /** The city's nearest free driver takes the order; his ETA at 30 km/h. */
    private fun assign(o: Order, at: Long) {
        val busy = all.filter { it !== o && stage(it) in 1..3 }.mapNotNull { it.driver?.id }
        val pickup = o.stops.first().pt
        val cands = Seed.drivers.filter { it.cityId == o.cityId }
        val d = cands.filter { it.id !in busy }.ifEmpty { cands }.minBy { metres(state.driverAt(it, at).first, pickup) }
        o.driver = d
        o.driverFrom = state.driverAt(d, at).first
        o.etaMin = maxOf(1, ceil(state.length(state.path(listOf(o.driverFrom, pickup))) / 500).toInt())
    }

    /** On completion: pay with bonuses and the account, write a receipt, save the stops. */
    private fun settle(o: Order, s: Long) {
        o.settled = true
        val u = state.login.users[o.phone] ?: return
        val waitedMin = step / 60_000.0
        val c = state.city(o.cityId)!!
        val paidWait = maxOf(0.0, waitedMin - c.tariff.freeWaiting) * c.tariff.waitPerMin
        o.price = Math.rint(o.price + paidWait)
        o.bonuses = minOf(o.bonuses, u.bonuses, o.price)
        u.bonuses -= o.bonuses
        val total = o.price - o.bonuses
        if (o.payment == "ACCOUNT") u.balance -= total
        val cashless = o.payment == "CARD" || o.payment == "ACCOUNT"
        o.receipt = Receipt(nextReceipt++, if (cashless) 0.0 else total, if (cashless) total else 0.0, s + 4 * step)
        for (st in o.stops) {
            if (st.street.isEmpty() && st.title.isEmpty()) continue
            if (u.saved.any { (_, p) -> p.street == st.street && p.house == st.house && p.title == st.title }) continue
            val id = (u.saved.maxOfOrNull { it.first } ?: 0) + 1
            u.saved += id to Place(o.cityId, st.boundary, st.city, st.street, st.house, st.title, "house", st.pt)
        }
    }

    fun busyDrivers(): Set<Long> = all.filter { status(it) in 1..3 }.mapNotNull { it.driver?.id }.toSet()

    /** A point a fraction f along a path, and the heading there. */
    private fun along(path: List<Pt>, f: Double): Pair<Pt, Double> {
        if (path.size < 2) return (path.firstOrNull() ?: Pt(0.0, 0.0)) to 0.0
        var left = state.length(path) * f.coerceIn(0.0, 1.0)
        for ((a, b) in path.zipWithNext()) {
            val m = metres(a, b)
            if (left <= m && m > 0) {
                val k = left / m
                return Pt(a.lon + (b.lon - a.lon) * k, a.lat + (b.lat - a.lat) * k) to state.bearing(a, b)
            }
            left -= m
        }
        return path.last() to state.bearing(path[path.size - 2], path.last())
    }

    /** The car's place now: driving to the pickup (1), there (2), along the route (3), at the end (4). */
    private fun taxiAt(o: Order, st: Int): Pair<Pt, Double>? {
        val s = begin(o)
        val f = ((state.now() - s) % step).toDouble() / step
        return when (st) {
            1 -> along(state.path(listOf(o.driverFrom, o.stops.first().pt)), f)
            2 -> o.stops.first().pt to 0.0
            3 -> along(state.path(o.stops.map { it.pt }), f)
            4 -> o.stops.last().pt to 0.0
            else -> null
        }
    }

    /**
     * add_order / edit_order. Each stop comes as boundary[] city[] street[] house[] title[]
     * (precision[]), then its text for the driver under "", then lonlat[] ("lon;lat"). A further
     * value under "" is the check value from get_distance: a price it signs is kept; otherwise the
     * price is made from the route. bonuses/delta_price arrive empty (empty format pattern) and
     * count as 0.
     */
    fun add(r: Req, edit: Boolean): Reply {
        val u = state.login.user(r, true) ?: return Reply.Json(json("error" to "Войдите снова"))
        val c = state.city(r.int("city_id")) ?: return Reply.Json(json("error" to "Город не обслуживается"))
        val o = if (edit) {
            val id = r["order_id"]?.toLongOrNull()
            val o = all.firstOrNull { it.id == id && it.phone == u.phone } ?: return Reply.Json(json("error" to "Заказ не найден"))
            if (status(o) !in listOf(0, 7)) return Reply.Json(json("error" to "Заказ уже нельзя изменить"))
            o
        } else Order(nextId, u.phone, c.id, state.now())
        val lonlats = r.all("lonlat[]")
        val unnamed = r.all("")
        val stops = lonlats.mapIndexedNotNull { i, ll ->
            val pt = state.pt(ll, ';') ?: return@mapIndexedNotNull null
            val part = { k: String -> r.all(k).getOrNull(i).orEmpty() }
            if (part("street[]").isEmpty() && part("title[]").isEmpty() && part("boundary[]").isEmpty()) {
                // coordinates only: named after the nearest seed place
                val p = state.nearestPlace(pt, c.id)?.takeIf { metres(it.pt, pt) < 300 }
                Stop(p?.boundary ?: "", p?.city ?: "", p?.street ?: "", p?.house ?: "", "", unnamed.getOrNull(i).orEmpty(), pt)
            } else Stop(part("boundary[]"), part("city[]"), part("street[]"), part("house[]"), part("title[]"), unnamed.getOrNull(i).orEmpty(), pt)
        }
        if (stops.isEmpty()) return Reply.Json(json("error" to "Укажите адрес подачи"))
        val payment = r.all("payment_type").lastOrNull() ?: "CASH"
        if (payment !in c.payments) return Reply.Json(json("error" to "Этот способ оплаты в городе недоступен"))
        if (payment == "CARD" && u.cards.none { it.id == r["card_binding_id"] }) return Reply.Json(json("error" to "Выберите карту"))
        if (payment == "ACCOUNT" && r["cashless_account_id"] != u.phone.drop(1)) return Reply.Json(json("error" to "Счёт не найден"))
        val scheduled = state.rideTime(r)

        val options = r.all("car_option[]").mapNotNull { id -> c.options.firstOrNull { it.id.toString() == id } }
        val sent = r["fix_price"] ?: r["pre_price"]
        val checked = unnamed.getOrNull(lonlats.size)
        val base = if (sent != null && checked != null && checked == state.sign(c.id, sent)) sent.toDouble()
            else state.price(c, state.length(state.path(stops.map { it.pt })), scheduled ?: state.now())
        val withOptions = base + options.sumOf { it.priceFix + base * it.pricePercent / 100 }
        val delta = (r["delta_price"] ?: r["deltaPrice"])?.toDoubleOrNull() ?: 0.0

        o.stops = stops; o.options = options; o.payment = payment
        o.entrance = r["entrance"].orEmpty(); if (!edit) o.comment = r["comment"].orEmpty()
        o.scheduled = scheduled
        o.price = round(withOptions, c.tariff.rounding) + delta
        o.bonuses = minOf(r["bonuses"]?.toDoubleOrNull() ?: 0.0, Math.floor(o.price * c.tariff.maxBonusPercent / 100))
        if (!edit) { all += o; nextId++ }
        state.log("order ${o.id} ${if (edit) "edited" else "placed"}: ${stops.joinToString(" -> ") { it.text.ifEmpty { "${it.pt.lon},${it.pt.lat}" } }}, ${num(o.price)}")
        return Reply.Json(if (edit) json() else json("order_id" to o.id.toString()))
    }

    /** The city's rounding code, as the client applies it to the price it shows. */
    private fun round(p: Double, code: String) = when (code) {
        "0" -> Math.rint(p); "1" -> Math.rint(p * 10) / 10; "-1" -> Math.rint(p / 10) * 10; "-2" -> Math.rint(p / 100) * 100
        "-0.50" -> Math.rint(p / 5) * 5; "-0.60" -> Math.ceil(p / 5) * 5; else -> Math.rint(p * 100) / 100
    }

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    private fun toJson(o: Order, withRoute: Boolean): JsonObject {
        val st = status(o)
        val s = begin(o)
        val sec = { t: Long -> if (t <= 0) "0" else (t / 1000).toString() }
        val car = if (st in 1..4 || (st == 5 && o.driver != null)) o.driver?.car else null
        val taxi = taxiAt(o, st)
        return json(
            "" to o.id.toString(), "status" to st.toString(), "timestamp" to sec(state.now()), "city_id" to o.cityId.toString(),
            "create_time" to sec(o.created), "create_time2" to stamp.format(Date(o.created)),
            "order_time_str" to stamp.format(Date(o.scheduled ?: o.created)),
            "find_driver_time" to if (o.driver != null) num(step / 1000.0) else "0",
            "driver_receive_time" to if (st >= 1 && o.driver != null) sec(s + step) else "0",
            "boarding_time" to o.etaMin.toString(), "free_waiting" to state.city(o.cityId)!!.tariff.freeWaiting.toString(),
            "boarding_time2" to if (st in 2..4) sec(s + 2 * step) else "0",
            "boarding_time3" to if (st in 3..4) sec(s + 3 * step) else "0",
            "fix_price" to num(o.price), "total" to num(if (st == 4) o.price - o.bonuses else 0.0), "discount" to num(o.bonuses),
            "has_receipts" to if (o.receipt != null) 1 else 0, "comment" to o.comment, "entrance" to o.entrance,
            "marka" to (car?.marka ?: ""), "model" to (car?.model ?: ""), "nomer" to (car?.nomer ?: ""), "color" to (car?.color ?: ""),
            "last_lon" to num(taxi?.first?.lon ?: 0.0), "last_lat" to num(taxi?.first?.lat ?: 0.0), "last_bearing" to num(Math.rint(taxi?.second ?: 0.0)),
            "taxi_route" to if (withRoute && st == 1 && taxi != null)
                JsonArray().apply { state.path(listOf(taxi.first, o.stops.first().pt)).forEach { add(JsonArray().apply { add(it.lon); add(it.lat) }) } } else null,
            "feedback" to o.feedback,
            "addresses" to plain(o.stops.map {
                json("address" to it.text, "boundary" to it.boundary, "city" to it.city, "street" to it.street, "house" to it.house,
                    "title" to it.title, "lon" to num(it.pt.lon), "lat" to num(it.pt.lat))
            }),
            "car_options" to plain(o.options.map { json("title" to it.title) })
        )
    }

    /** active=1: orders not finished; complete=1&page=N: finished ones, 10 a page; else the one whose id is under "". */
    fun list(r: Req): Reply {
        val u = state.login.user(r) ?: return Reply.Json(json("orders" to JsonArray(), "error_code" to "1"))
        val mine = all.filter { it.phone == u.phone }.sortedByDescending { it.created }
        val picked = when {
            r["active"] == "1" -> mine.filter { status(it) !in 4..5 }
            r["complete"] == "1" -> mine.filter { status(it) in 4..5 }.drop(10 * (r.int("page") ?: 0)).take(10)
            else -> mine.filter { it.id.toString() == r.unnamed(0) }
        }
        return Reply.Json(json("orders" to plain(picked.map { toJson(it, r["taxi_route"] == "1") })))
    }

    /** The order id comes under "". A ride under way or over can't be cancelled. */
    fun cancel(r: Req): Reply {
        val u = state.login.user(r) ?: return Reply.Json(json("error" to "Войдите снова", "error_code" to "1"))
        val o = all.firstOrNull { it.phone == u.phone && it.id.toString() == r.unnamed(0) }
            ?: return Reply.Json(json("error" to "Заказ не найден", "error_code" to "2"))
        if (status(o) in 3..5) return Reply.Json(json("error" to "Заказ уже нельзя отменить", "error_code" to "3"))
        o.cancelled = state.now()
        state.log("order ${o.id} cancelled")
        return Reply.Json(json())
    }

    fun feedback(r: Req): Reply {
        val u = state.login.user(r) ?: return Reply.Json(json("result" to "-1", "error" to "Войдите снова"))
        val o = all.firstOrNull { it.phone == u.phone && it.id.toString() == r["order_id"] }
            ?: return Reply.Json(json("result" to "0", "error" to "Заказ не найден"))
        if (status(o) != 4) return Reply.Json(json("result" to "0", "error" to "Поездка ещё не завершена"))
        val good = (r.int("feedback") ?: 0) > 0
        val ban = r["ban_driver"] == "1"
        o.feedback = json("feedback" to if (good) "positive" else "negative", "text" to r["feedback_text"].orEmpty(),
            "bad_options" to if (good) "" else r.all("fail[]").joinToString(","), "ban_driver" to if (ban) "1" else "0")
        return Reply.Json(json("result" to "1"))
    }

    /**
     * The client reads five receipt fields under "" (one getInt, four getString), so the one ""
     * key carries the receipt's number, which all five then show.
     */
    fun receipts(r: Req): Reply {
        val u = state.login.user(r) ?: return Reply.Json(json("error" to "Войдите снова"))
        val o = all.firstOrNull { it.phone == u.phone && it.id.toString() == r["order_id"] }
        val list = listOfNotNull(o?.also { status(it) }?.receipt).map { rc ->
            json("" to rc.id, "cash_sum" to num(rc.cash), "cashless_sum" to num(rc.cashless),
                "org_title" to "ООО «Ромашка»", "supplier_inn" to "6683001234", "supplier_title" to "ИП водитель ${o!!.driver?.car?.nomer ?: ""}",
                "check_date" to SimpleDateFormat("yyyyMMdd'T'HHmm").format(Date(rc.at)),
                "fn_serial" to "92890001000${rc.id}", "doc_n" to rc.id.toString(),
                "fiscal_sign" to ((o.id * 7919 + rc.id * 104729) % 4_000_000_000L).toString(),
                "payment_subject" to "Услуга перевозки пассажира", "ofd_title" to "ОФД стенда")
        }
        return Reply.Json(json("receipts" to plain(list)))
    }

    /** The app's delivery report for a push; there are no pushes here, so it is only logged. */
    fun pushStatus(r: Req): Reply {
        state.log("push report: order ${r["order_id"]} type ${r["type"]}")
        return Reply.Text("ok")
    }
}
