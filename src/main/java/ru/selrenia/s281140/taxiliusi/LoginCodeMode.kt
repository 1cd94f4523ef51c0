package ru.selrenia.s281140.taxiliusi

//Способ отправки кода подтверждения
enum class LoginCodeMode(val rawValue: Int) {
    SMS(0),  //СМС
    VOICE(1);

    companion object {
        //Переводим число в соответствующий способ отправки
        fun valueOf(code: Int): LoginCodeMode {
            // Any code other than 1 falls back to SMS, so 0, 2 or -1 all give SMS.
            return if (code == 1) {
                VOICE
            } else {
                SMS
            }
        }
    }
}
