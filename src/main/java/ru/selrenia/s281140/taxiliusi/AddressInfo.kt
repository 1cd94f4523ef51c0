/*
 * Holds one address (region, locality, street, house, POI title and type, coordinates) and renders
 * it as text in several forms. The init block builds two private summaries once. addressString
 * joins every non-blank part from region to house, and shortAddressString holds only street and
 * house. The display getters and methods then choose between these summaries and the raw fields.
 * precision is the only mutable field: deductPrecision recomputes it from which fields are filled,
 * and getFormatted and toString switch to a coordinates-only text when it is COORDINATES. Equality
 * is derived from hashCode.
 */
package ru.selrenia.s281140.taxiliusi

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

///Все параметры адреса
class AddressInfo(
    boundary: String, city: String, street: String, house: String, title: String, type: String,
    lon: Double, lat: Double, precision: CheckAddressResultCode, userAddressId: Int, driversAddress: String
) {
    val boundary = boundary      //Регион
    val city = city             //Населённый пункт
    val street = street         //Улица с типом
    val house = house           //Дом
    val title = title           //Название POI
    val type = type            //Тип POI
    val lon = lon              //Долгота
    val lat = lat              //Широта
    /**
     * Declared var so that deductPrecision can overwrite the value passed to the constructor.
     */
    var precision =
        precision       //Точность: OK, Coordinates (только координаты), Inaccurate - точные части есть, но какие-то нет, Unknown
    val userAddressId = userAddressId    //Для адресов пользователя: ID записи адреса
    val driversAddress =
        driversAddress  //Адрес для водителя

    //Сводная строка (регион, населённый пункт, улица, дом)
    private var addressString = ""
    //Короткая строка (улица, дом)
    private var shortAddressString = ""

    /**
     * Parts are joined with ", " only when something is already there. For example, boundary "",
     * city "Kazan", street "Baumana" and house "5" give addressString "Kazan, Baumana, 5" and
     * shortAddressString "Baumana, 5". A house without a street still fills shortAddressString,
     * for example "5".
     */
    init {
        if (!boundary.isBlank())
            addressString = boundary
        if (!city.isBlank()) {
            if (addressString.isNotBlank())
                addressString += ", "
            addressString += city
        }
        if (!street.isBlank()) {
            shortAddressString = street
            if (addressString.isNotBlank())
                addressString += ", "
            addressString += street
        }
        if (!house.isBlank()) {
            if (shortAddressString.isNotBlank())
                shortAddressString += ", "
            shortAddressString += house
            if (addressString.isNotBlank())
                addressString += ", "
            addressString += house
        }
    }

    /// Пустой ли дом и POI?
    val canBeClarified: Boolean
        get() = house.isEmpty() && title.isEmpty()

    /**
     * Combines region, street, title, both coordinates and userAddressId. City, house, type,
     * precision and driversAddress are not included, so two addresses that differ only in those
     * fields produce the same value.
     */
    override fun hashCode(): Int {
        var result = boundary.hashCode()
        result = 31 * result + street.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + lat.hashCode()
        result = 31 * result + userAddressId
        return result
    }


    /**
     * The elvis operator binds tighter than ==, so a null or non-AddressInfo argument returns
     * false before any comparison. Otherwise the two objects are equal exactly when their hashCode
     * values match.
     */
    override fun equals(other: Any?): Boolean {
        return hashCode() == (other as? AddressInfo)?.hashCode() ?: return false
    }

    /**
     * Builds two-line display text. The first line is the title when there is one, and the second
     * line holds the location at 80% size in italics. withCity puts the locality in front of the
     * second line, or the region when city is empty.
     */
    fun getFormatted(context: Context, withCity: Boolean) : CharSequence{
        if (precision == CheckAddressResultCode.COORDINATES) {
            return context.getString(R.string.coordinates_address_title)
        } else if (title.length > 0) {
            val str = SpannableStringBuilder(title + "\n")
            val len = str.length
            // The second line is the street and house summary when present, with the locality in
            // front when withCity is true. Otherwise it is the city, and failing that the region.
            // For example, city "", boundary "Tatarstan", shortAddressString "Baumana, 5" and
            // withCity true give "Tatarstan, Baumana, 5".
            val addn = when {
                (shortAddressString.isNotBlank()) -> {
                    if (withCity) {
                        "${if (!city.isEmpty()) city else boundary}, $shortAddressString"
                    } else {
                        shortAddressString
                    }
                }
                (city.isNotBlank()) -> city
                else -> boundary
            }
            str.append(addn)
            // The second line is italic at 80% size, and the trailing space is
            // added after the spans, so it stays unstyled.
            str.setSpan(StyleSpan(Typeface.ITALIC), len,  str.length, 0)
            str.setSpan(RelativeSizeSpan(0.8f), len,  str.length, 0)
            str.append(" ")
            return str
        } else {
            // Without a title the first line is mainPart. withCity adds the locality as a styled
            // second line; otherwise mainPart is returned as a plain string with no spans.
            if(withCity) {
                val str = SpannableStringBuilder(mainPart + "\n")
                val len = str.length
                str.append(if (!city.isEmpty()) city else boundary)
                str.setSpan(StyleSpan(Typeface.ITALIC), len,  str.length, 0)
                str.setSpan(RelativeSizeSpan(0.8f), len,  str.length, 0)
                str.append(" ")
                return str
            }
            return mainPart
        }
    }

    /**
     * For a coordinates-only address with a null context, returns the raw "lon,lat". Otherwise
     * useShortString selects street and house, falling back to city and then region, and
     * with_title appends the POI title after ", ".
     */
    fun toString(context: Context?, useShortString: Boolean, with_title: Boolean) : String {
        if (precision == CheckAddressResultCode.COORDINATES) {
            return context?.getString(R.string.coordinates_address_title) ?: "$lon,$lat"
        } else {
            var result = if (useShortString && !shortAddressString.isBlank())
                shortAddressString
            else {
                if (city.isNotEmpty()) city else boundary
            }
            if (with_title && !title.isBlank()) {
                if (result.isNotBlank())
                    result += ", "
                result += title
            }
            return result
        }
    }

    ///Получить адрес, как для водителя
    fun getForDriver(): String {
        // Starts from driversAddress and appends street, house and title, each preceded by ", "
        // only when something is already written. City and region are not added here.
        val sb = StringBuilder()
        sb.append(driversAddress)
        if (street.length > 0) {
            if (sb.isNotEmpty())
                sb.append(", ")
            sb.append(street)
        }
        if (house.length > 0) {
            if (sb.isNotEmpty())
                sb.append(", ")
            sb.append(house)
        }
        if (title.length > 0) {
            if (sb.isNotEmpty())
                sb.append(", ")
            sb.append(title)
        }
        return sb.toString()
    }

    val boundaryPart: String
        get() =
            when {
                // With no street or house, the region is shown only when a city exists, since the
                // city itself is then mainPart. Otherwise region and city are shown together, for
                // example boundary "Tatarstan" and city "Kazan" give "Tatarstan, Kazan".
                shortAddressString.isBlank() -> when {
                        (city.isNotBlank()) -> boundary
                        else -> ""
                    }
                else -> when {
                        (city.isNotBlank()) -> when {
                            (boundary.isNotBlank()) -> "$boundary, $city"
                            else -> city
                        }
                        else -> boundary
                    }
            }

    val mainPart: String
        get() =
            when {
                // Both branches fall back to city and then region. The result is therefore
                // shortAddressString when it is non-blank, else city, else boundary, whatever the
                // title holds.
                shortAddressString.isNotBlank() || title.isNotBlank() ->
                    when {
                        shortAddressString.isNotBlank() -> shortAddressString
                        (city.isNotBlank()) -> city
                        else -> boundary
                    }
                else -> when {
                    (city.isNotBlank()) -> city
                    else -> boundary
                }
            }

    ///Определить точность адреса
    fun deductPrecision() {
        // Checked in order: zero for both coordinates gives UNKNOWN whatever the text fields hold.
        // Next, a house or title gives OK, then any of region, city or street gives INACCURATE.
        // With none of these filled, COORDINATES remains.
        if (lon == 0.0 && lat == 0.0)
            precision = CheckAddressResultCode.UNKNOWN
        else if (house.length > 0 || title.length > 0)
            precision = CheckAddressResultCode.OK
        else if (!boundary.isEmpty() || !city.isEmpty() || !street.isEmpty())
            precision = CheckAddressResultCode.INACCURATE
        else
            precision = CheckAddressResultCode.COORDINATES
    }
}
