/*
 * Stand-in for the taxi service's server, for local runs and tests: sign-in and accounts. A plain
 * sign-in stand-in: the 4-digit code an SMS would carry is printed to the server's log; a phone
 * that asked for codes 3 times within the hour gets a captcha (a generated PNG). Also the
 * account (bonuses, balance, cards, cashless account), promo codes and the stand-in's own card page.
 */
package standin.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.LocalDate
import javax.imageio.ImageIO

class Card(val id: String, val masked: String, val expire: String, val holder: String)

class User(val phone: String, val refCode: String) {
    var bonuses = 0.0
    var balance = 0.0
    var cityId = 0
    val keys = HashMap<String, String>()          // dev_id -> key
    val cards = ArrayList<Card>()
    val usedPromos = HashSet<String>()
    var wrongPromos = 0
    val saved = ArrayList<Pair<Int, Place>>()      // saved-address id -> place
    val bannedDrivers = HashSet<Long>()
}

class Session(val id: String) {
    var phone = ""
    var code: String? = null
    var sentAt = 0L
    var triesLeft = 3
    var captcha: String? = null                     // the text to type, when one is asked
}

class Login(val state: State) {
    private val rnd = SecureRandom()
    val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val requests = ArrayList<Pair<String, Long>>()   // phone, time of each code sent
    private val cardTokens = HashMap<String, String>()      // card page token -> phone

    private fun hex(n: Int) = (1..n).joinToString("") { "%02x".format(rnd.nextInt(256)) }
    fun norm(phone: String?) = phone.orEmpty().filter { it.isDigit() }.let { if (it.isEmpty()) "" else "+$it" }

    /** The signed-in user: login, dev_id and key must match a key handed out at sign-in. */
    fun user(r: Req, touch: Boolean = false): User? {
        val u = users[norm(r["login"])] ?: return null
        if (u.keys[r["dev_id"] ?: ""] != r["key"] || r["key"].isNullOrEmpty()) return null
        if (touch) r.int("city_id")?.takeIf { it > 0 }?.let { u.cityId = it }
        return u
    }

    private fun recent(phone: String) = requests.count { it.first == phone && state.now() - it.second < 3_600_000 }

    fun session(r: Req): Reply {
        val phone = norm(r["phone"])
        val open = sessions.values.lastOrNull { phone.isNotEmpty() && it.phone == phone && it.code != null && state.now() - it.sentAt < 600_000 }
        if (open != null) {
            val left = ((open.sentAt + 60_000 - state.now()) / 1000).toInt()
            return Reply.Json(json("result" to "existing", "session_id" to open.id, "resend_timeout" to maxOf(left, 0),
                "send_mode" to "sms", "captcha" to if (open.captcha != null) 1 else 0))
        }
        val s = Session(hex(16)).also { sessions[it.id] = it }
        if (phone.isNotEmpty() && recent(phone) >= 3) s.captcha = newCaptcha()
        return Reply.Json(json("result" to "new", "session_id" to s.id, "captcha" to if (s.captcha != null) 1 else 0))
    }

    private fun newCaptcha() = (1..4).joinToString("") { rnd.nextInt(10).toString() }

    /** The session's captcha text drawn as seven-segment digits on a noisy background. */
    fun captcha(r: Req): Reply {
        val s = sessions[r["session_id"]] ?: return Reply.Json(json("error" to "no session"), 404)
        val text = s.captcha ?: newCaptcha().also { s.captcha = it }
        val img = BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 48) img.setRGB(x, y, 0xF0F0F0 - rnd.nextInt(0x202020))
        // segments a..g as (x, y, w, h) in a 16x28 cell
        val seg = arrayOf(intArrayOf(2, 0, 12, 3), intArrayOf(13, 2, 3, 12), intArrayOf(13, 14, 3, 12), intArrayOf(2, 25, 12, 3),
            intArrayOf(0, 14, 3, 12), intArrayOf(0, 2, 3, 12), intArrayOf(2, 12, 12, 3))
        val on = arrayOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")
        text.forEachIndexed { i, ch ->
            val ox = 12 + i * 26; val oy = 10 + rnd.nextInt(6)
            on[ch - '0'].forEach { c ->
                val (x, y, w, h) = seg[c - 'a'].toList()
                for (dx in 0 until w) for (dy in 0 until h) img.setRGB(ox + x + dx, oy + y + dy, 0x203080)
            }
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply.Png(out.toByteArray())
    }

    /** Success is the empty "result" the client compares with; the code goes to the log. */
    fun requestCode(r: Req): Reply {
        val s = sessions[r["session_id"]] ?: return Reply.Json(json("result" to "error", "code" to 2, "restart" to 1))
        val phone = norm(r["phone"])
        if (phone.length !in 11..16) return Reply.Json(json("result" to "error", "code" to 3))
        if (s.captcha == null && recent(phone) >= 3) {
            s.captcha = newCaptcha()
            return Reply.Json(json("result" to "error", "code" to 4, "change_captcha" to 1))
        }
        if (s.captcha != null && r["captcha"]?.trim() != s.captcha) {
            s.captcha = newCaptcha()
            return Reply.Json(json("result" to "error", "code" to 4, "change_captcha" to 1))
        }
        if (recent(phone) >= 10) return Reply.Json(json("result" to "error", "code" to 8, "restart" to 1))
        if (s.phone == phone && state.now() - s.sentAt < 60_000) return Reply.Json(json("result" to "error", "code" to 5))
        s.phone = phone
        s.code = (1000 + rnd.nextInt(9000)).toString()
        s.sentAt = state.now()
        s.triesLeft = 3
        requests += phone to s.sentAt
        state.log("SMS to $phone: login code ${s.code}")
        return Reply.Json(json("result" to "", "resend_timeout" to 60, "mode" to "sms"))
    }

    fun checkCode(r: Req): Reply {
        val s = sessions[r["session_id"]]
        val code = s?.code
        if (s == null || code == null || state.now() - s.sentAt > 600_000)
            return Reply.Json(json("result" to "error", "code" to 2, "restart" to 1))
        if (r["code"]?.trim() != code) {
            s.triesLeft--
            if (s.triesLeft <= 0) {
                sessions.remove(s.id)
                return Reply.Json(json("result" to "error", "code" to 13, "restart" to 1))
            }
            return Reply.Json(json("result" to "error", "code" to 12, "code_tries_left" to s.triesLeft))
        }
        sessions.remove(s.id)
        val city = state.city(r.int("city_id"))
        var added = 0.0
        val user = users.getOrPut(s.phone) {
            // a new client: the city's welcome bonus, and the partner bonus to whoever invited him
            added = city?.welcome ?: 0.0
            users.values.firstOrNull { it.refCode == r["referrer"] }?.let { it.bonuses += city?.partner ?: 0.0 }
            User(s.phone, hex(3).uppercase()).also { it.bonuses = added }
        }
        city?.let { user.cityId = it.id }
        val key = hex(16)
        user.keys[r["dev_id"] ?: ""] = key
        return Reply.Json(json("result" to "", "phone" to user.phone, "key" to key, "added_bonuses" to num(added),
            "bonuses" to num(user.bonuses), "referrer" to user.refCode))
    }

    private fun loggedOut() = Reply.Json(json("error" to "Войдите снова", "error_code" to "1"))

    /** Cards under "" hold the masked number: the brand, then '*', then the last four digits. */
    fun accounting(r: Req): Reply {
        val u = user(r, true) ?: return loggedOut()
        return Reply.Json(json("balance" to num(u.balance), "bonuses" to num(u.bonuses), "referal_code" to u.refCode,
            "cards" to plain(u.cards.map { json("binding_id" to it.id, "" to it.masked, "expire" to it.expire, "cardholder" to it.holder) }),
            "cashless" to plain(listOf(json("" to u.phone.drop(1), "name" to "Личный счёт")))))
    }

    fun activatePromo(r: Req): Reply {
        val u = user(r) ?: return Reply.Json(json("result" to "-1"))
        if (u.wrongPromos >= 5) return Reply.Json(json("result" to "-10"))
        val code = r["code"].orEmpty().trim().uppercase()
        if (code == u.refCode) return Reply.Json(json("result" to "-8"))
        val p = Seed.promos.firstOrNull { it.code == code }
        if (p == null) { u.wrongPromos++; return Reply.Json(json("result" to "-2")) }
        val today = LocalDate.now().toString()
        val result = when {
            code in u.usedPromos -> -3
            today > p.to -> -5
            today < p.from -> -6
            p.cityId != 0 && p.cityId != u.cityId -> -7
            p.newOnly && state.orders.all.any { it.phone == u.phone } -> -9
            else -> 1
        }
        if (result != 1) return Reply.Json(json("result" to result.toString()))
        u.usedPromos += code
        u.bonuses += p.bonuses
        return Reply.Json(json("result" to "1", "bonuses_added" to num(p.bonuses), "bonuses" to num(u.bonuses)))
    }

    /** The card is entered on the stand-in's own page, which ends on finish.html (the app then closes it). */
    fun addCard(r: Req): Reply {
        val u = user(r) ?: return Reply.Json(json("result" to "-1", "error" to "Войдите снова"))
        val token = hex(12)
        cardTokens[token] = u.phone
        return Reply.Json(json("result" to "1", "url" to "${r.base}/card?token=$token"))
    }

    fun deleteCard(r: Req): Reply {
        val u = user(r) ?: return Reply.Json(json("result" to "-1"))
        return Reply.Json(json("result" to if (u.cards.removeIf { it.id == r["binding_id"] }) "1" else "0"))
    }

    private fun luhn(d: String) = d.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { x -> if (x > 9) x - 9 else x } else it } }.sum() % 10 == 0

    fun cardPage(path: String, method: String, r: Req): Reply {
        if (path == "/finish.html") return Reply.Text(page("<p>Карта привязана. Вернитесь в приложение.</p>"), "text/html")
        val token = r["token"].orEmpty()
        val phone = cardTokens[token] ?: return Reply.Text(page("<p>Ссылка устарела, начните заново.</p>"), "text/html")
        var error = ""
        if (method == "POST") {
            val digits = r["number"].orEmpty().filter { it.isDigit() }
            val exp = Regex("^(\\d{2})/(\\d{2})$").find(r["expire"].orEmpty().trim())?.groupValues
            val month = exp?.get(1)?.toInt() ?: 0
            error = when {
                digits.length !in 13..19 || !luhn(digits) -> "Неверный номер карты"
                exp == null || month !in 1..12 -> "Срок действия в виде ММ/ГГ"
                r["holder"].isNullOrBlank() -> "Укажите владельца карты"
                else -> ""
            }
            if (error.isEmpty()) {
                val brand = when {
                    digits.startsWith("4") -> "VISA"
                    digits.take(4).toInt() in 2200..2204 -> "МИР"
                    digits.take(2).toInt() in 51..55 || digits.take(4).toInt() in 2221..2720 -> "MC"
                    else -> "CARD"
                }
                users[phone]?.cards?.add(Card(hex(8), "$brand****${digits.takeLast(4)}", "20${exp!![2]}${exp[1]}", r["holder"]!!.trim().uppercase()))
                cardTokens.remove(token)
                return Reply.Redirect("/finish.html")
            }
        }
        return Reply.Text(page(
            "<form method='post' action='/card'><input type='hidden' name='token' value='$token'>" +
                (if (error.isNotEmpty()) "<p style='color:red'>$error</p>" else "") +
                "<p>Номер карты<br><input name='number' inputmode='numeric' size='22'></p>" +
                "<p>Срок (ММ/ГГ)<br><input name='expire' size='6'></p>" +
                "<p>Владелец<br><input name='holder' size='22'></p><p><button type='submit'>Привязать</button></p></form>"), "text/html")
    }

    private fun page(body: String) = "<html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>" +
        "<title>Привязка карты</title></head><body><h3>Привязка карты</h3>$body</body></html>"
}
