/*
 * Lists the outcomes of an address check with their integer codes, and valueOf maps a raw code
 * back to its entry.
 */
package ru.selrenia.s281140.taxiliusi

enum class CheckAddressResultCode(val rawValue: Int) {
    EMPTY(-2),
    UNKNOWN(-1),
    ERROR(0),
    OK(1),
    INACCURATE(2),
    OUT_OF_SERVICE(3),
    COORDINATES(4)
    ;

    companion object {
        /**
         * Nothing maps to EMPTY: -2, like any unlisted code, gives UNKNOWN.
         */
        fun valueOf(code: Int) = when(code) {
            0 -> ERROR
            1 -> OK
            2 -> INACCURATE
            3 -> OUT_OF_SERVICE
            4 -> COORDINATES
            else -> UNKNOWN
        }
    }
}
