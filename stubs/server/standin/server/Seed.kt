/*
 * Stand-in for the taxi service's server, for local runs and tests: the seed data it starts from
 * (cities with tariffs, car options, payment types and menu pages; streets, houses and places with
 * coordinates; drivers and their cars; promo codes; information pages).
 */
package standin.server

import kotlin.math.cos
import kotlin.math.sqrt

class Pt(val lon: Double, val lat: Double)

/** Metres between two points (flat-earth approximation, good enough inside a town). */
fun metres(a: Pt, b: Pt): Double {
    val dx = (a.lon - b.lon) * 111_320.0 * cos(Math.toRadians((a.lat + b.lat) / 2))
    val dy = (a.lat - b.lat) * 110_540.0
    return sqrt(dx * dx + dy * dy)
}

class Tariff(
    val boarding: Double, val perKm: Double, val minPrice: Double, val nightPercent: Double,
    val freeWaiting: Int, val waitPerMin: Double, val maxBonusPercent: Double, val rounding: String
)

class CarOptionSeed(
    val id: Long, val title: String, val short: String, val priceFix: Double, val pricePercent: Double,
    val isPayment: Boolean = false, val paymentIcon: Int = 0
)

class MenuPage(val id: Int, val title: String, val priority: Int, val icon: String, val body: String)

/** A seed address: a house on a street, a whole street, or a named place at a house. */
class Place(
    val cityId: Int, val boundary: String, val city: String, val street: String, val house: String,
    val title: String, val type: String, val pt: Pt
) {
    val precision get() = if (house.isEmpty() && title.isEmpty()) 2 else 1
    val text get() = listOf(street, house, title).filter { it.isNotEmpty() }.joinToString(", ")
}

class Car(val marka: String, val model: String, val nomer: String, val color: String)

/** A free driver circling around his spot; his position is a function of time. */
class Driver(val id: Long, val cityId: Int, val spot: Pt, val radiusM: Double, val periodSec: Int, val car: Car)

class Promo(val code: String, val bonuses: Double, val cityId: Int, val from: String, val to: String, val newOnly: Boolean)

class City(
    val id: Int, val title: String, val taxiTitle: String, val shortTaxiTitle: String, val phone: String,
    val boundary: String, val centre: Pt, val zoom: Int, val currency: String,
    val welcome: Double, val partner: Double, val payments: List<String>, val allowArbitrary: Boolean,
    val tariff: Tariff, val options: List<CarOptionSeed>, val menu: List<MenuPage>,
    streets: List<Triple<String, Int, DoubleArray>>, pois: List<Array<String>>
) {
    /** km east/north of the centre to a point */
    fun at(eastKm: Double, northKm: Double) =
        Pt(centre.lon + eastKm / (111.32 * cos(Math.toRadians(centre.lat))), centre.lat + northKm / 110.54)

    val places = ArrayList<Place>()

    init {
        // houses 1..n are spread evenly from the street's first end to the other
        for ((name, n, km) in streets) {
            val a = at(km[0], km[1]); val b = at(km[2], km[3])
            places += Place(id, boundary, title, name, "", "", "street", Pt((a.lon + b.lon) / 2, (a.lat + b.lat) / 2))
            for (h in 1..n) {
                val f = (h - 0.5) / n
                places += Place(id, boundary, title, name, h.toString(), "", "house",
                    Pt(a.lon + (b.lon - a.lon) * f, a.lat + (b.lat - a.lat) * f))
            }
        }
        for ((poi, type, street, house) in pois) {
            val at = places.first { it.street == street && it.house == house }
            places += Place(id, boundary, title, street, house, poi, type, at.pt)
        }
    }
}

object Seed {
    val driverFails = listOf(1 to "Опоздал", 2 to "Грязный салон", 3 to "Грубил", 4 to "Не знал дорогу", 5 to "Курил в машине")

    private val rules = "<h3>Правила</h3><p>Заказ можно отменить до начала поездки. Бесплатное ожидание указано в тарифе, " +
        "далее ожидание платное. Бонусы списываются не больше чем на часть стоимости поездки.</p>"
    private val privacy = "<h3>Конфиденциальность</h3><p>Мы храним номер телефона, адреса и историю поездок только для " +
        "выполнения заказов и не передаём их третьим лицам.</p>"

    val cities = listOf(
        City(1, "Заречный", "Такси Ромашка Заречный", "Ромашка", "+7 (343) 200-10-10", "Свердловская обл.",
            Pt(61.3200, 56.8100), 14, "RUR", 100.0, 50.0, listOf("CASH", "CARD", "ACCOUNT"), true,
            Tariff(59.0, 22.0, 100.0, 20.0, 5, 8.0, 30.0, "0"),
            listOf(
                CarOptionSeed(1, "Детское кресло", "Кресло", 50.0, 0.0),
                CarOptionSeed(2, "Универсал", "Унив.", 0.0, 10.0),
                CarOptionSeed(3, "Перевозка животных", "Животные", 100.0, 0.0),
                CarOptionSeed(4, "Оплата переводом водителю", "Перевод", 0.0, 0.0, true, 2)
            ),
            listOf(
                MenuPage(10, "Водителям", 2, "IC_MENU_DRIVER", "<h3>Работа в такси</h3><p>Свой автомобиль, гибкий график. Звоните: +7 (343) 200-10-11.</p>"),
                MenuPage(11, "Акции", 1, "", "<h3>Акции</h3><p>Промокод <b>ZARECH50</b> даёт 50 бонусов на поездки по Заречному.</p>")
            ),
            listOf(
                Triple("ул. Ленина", 40, doubleArrayOf(-2.0, 0.0, 2.0, 0.0)),
                Triple("ул. Мира", 30, doubleArrayOf(-1.5, 0.8, 1.5, 0.8)),
                Triple("ул. Курчатова", 36, doubleArrayOf(0.0, -1.8, 0.0, 1.8)),
                Triple("ул. Кл. Цеткин", 24, doubleArrayOf(-1.0, -1.5, -1.0, 1.0)),
                Triple("ул. Алещенкова", 20, doubleArrayOf(1.2, -1.2, 1.2, 1.2)),
                Triple("ул. Островского", 16, doubleArrayOf(-1.5, -1.0, 1.5, -1.0)),
                Triple("ул. Комсомольская", 18, doubleArrayOf(-2.0, 1.6, 1.0, 1.6)),
                Triple("ул. Таховская", 22, doubleArrayOf(2.0, -1.0, 2.6, 2.0))
            ),
            listOf(
                arrayOf("Вокзал", "railway", "ул. Ленина", "40"),
                arrayOf("ТЦ Галерея", "shop", "ул. Мира", "15"),
                arrayOf("Кафе Уют", "cafe", "ул. Курчатова", "12"),
                arrayOf("Центральная больница", "hospital", "ул. Алещенкова", "3"),
                arrayOf("Школа №1", "school", "ул. Кл. Цеткин", "8"),
                arrayOf("Кинотеатр Октябрь", "cinema", "ул. Ленина", "22"),
                arrayOf("Почта", "post_office", "ул. Островского", "5")
            )),
        City(2, "Озёрск", "Такси Ромашка Озёрск", "Ромашка", "+7 (351) 300-20-20", "Челябинская обл.",
            Pt(60.7100, 55.7600), 14, "RUR", 150.0, 70.0, listOf("CASH", "CARD"), false,
            Tariff(69.0, 25.0, 120.0, 25.0, 3, 10.0, 20.0, "-1"),
            listOf(
                CarOptionSeed(1, "Детское кресло", "Кресло", 60.0, 0.0),
                CarOptionSeed(5, "Большой багажник", "Багаж", 40.0, 0.0),
                CarOptionSeed(6, "Некурящий водитель", "Некур.", 0.0, 0.0)
            ),
            listOf(MenuPage(12, "Водителям", 1, "IC_MENU_DRIVER", "<h3>Работа в такси</h3><p>Приглашаем водителей в Озёрске: +7 (351) 300-20-21.</p>")),
            listOf(
                Triple("пр. Победы", 34, doubleArrayOf(-1.8, 0.0, 1.8, 0.0)),
                Triple("ул. Октябрьская", 28, doubleArrayOf(-1.2, 0.9, 1.6, 0.9)),
                Triple("ул. Космонавтов", 26, doubleArrayOf(0.3, -1.6, 0.3, 1.6)),
                Triple("ул. Набережная", 20, doubleArrayOf(-2.0, -1.2, 1.0, -1.2)),
                Triple("ул. Блюхера", 18, doubleArrayOf(-0.9, -1.0, -0.9, 1.4)),
                Triple("ул. Дзержинского", 22, doubleArrayOf(1.4, -1.0, 1.4, 1.5))
            ),
            listOf(
                arrayOf("Автовокзал", "bus_station", "пр. Победы", "1"),
                arrayOf("Кафе Берёзка", "cafe", "ул. Октябрьская", "10"),
                arrayOf("Аптека Здоровье", "pharmacy", "ул. Космонавтов", "7"),
                arrayOf("Сбербанк", "bank", "ул. Блюхера", "4"),
                arrayOf("Детский сад №5", "kindergarten", "ул. Набережная", "12")
            ))
    )

    val cars = listOf(
        Car("Lada", "Vesta", "А123ВС 96", "белый"), Car("Kia", "Rio", "В456ЕК 96", "серый"),
        Car("Hyundai", "Solaris", "Е789КМ 96", "чёрный"), Car("Skoda", "Octavia", "К321МН 74", "синий"),
        Car("Renault", "Logan", "М654ОР 74", "белый"), Car("Volkswagen", "Polo", "Н987РС 74", "красный")
    )

    /** three to four drivers a city, each circling his own spot */
    val drivers: List<Driver> = cities.flatMap { c ->
        listOf(doubleArrayOf(-0.8, 0.3), doubleArrayOf(0.6, -0.5), doubleArrayOf(0.2, 1.0), doubleArrayOf(-0.3, -1.1))
            .mapIndexed { i, km ->
                val id = c.id * 100L + i + 1
                Driver(id, c.id, c.at(km[0], km[1]), 250.0 + 100 * i, 240 + 60 * i, cars[((c.id - 1) * 3 + i) % cars.size])
            }
    }

    val promos = listOf(
        Promo("WELCOME100", 100.0, 0, "2020-01-01", "2099-12-31", true),
        Promo("ZARECH50", 50.0, 1, "2020-01-01", "2099-12-31", false),
        Promo("OZERSK70", 70.0, 2, "2020-01-01", "2099-12-31", false),
        Promo("SUMMER2019", 200.0, 0, "2019-06-01", "2019-08-31", false),
        Promo("NEWYEAR2099", 300.0, 0, "2099-01-01", "2099-01-31", false)
    )

    /** Information pages by id: 2 tariffs (made from the cities' tariffs), 3 rules, 6 privacy, then the menu pages. */
    fun page(id: Int): String? = when (id) {
        2 -> cities.joinToString("") { c ->
            val t = c.tariff
            "<h3>${c.title}</h3><table>" +
                "<tr><td>Посадка</td><td>${t.boarding.toInt()} ₽</td></tr>" +
                "<tr><td>Километр</td><td>${t.perKm.toInt()} ₽</td></tr>" +
                "<tr><td>Минимальная поездка</td><td>${t.minPrice.toInt()} ₽</td></tr>" +
                "<tr><td>Бесплатное ожидание</td><td>${t.freeWaiting} мин</td></tr>" +
                "<tr><td>Платное ожидание</td><td>${t.waitPerMin.toInt()} ₽/мин</td></tr>" +
                "<tr><td>Ночью (23:00–6:00)</td><td>+${t.nightPercent.toInt()} %</td></tr>" +
                c.options.filter { !it.isPayment }.joinToString("") {
                    "<tr><td>${it.title}</td><td>" + (if (it.priceFix > 0) "+${it.priceFix.toInt()} ₽" else "+${it.pricePercent.toInt()} %") + "</td></tr>"
                } + "</table><p>Бонусами можно оплатить до ${t.maxBonusPercent.toInt()} % поездки.</p>"
        }
        3 -> rules
        6 -> privacy
        else -> cities.flatMap { it.menu }.firstOrNull { it.id == id }?.body
    }
}
