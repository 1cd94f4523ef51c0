package ru.selrenia.s281140.taxiliusi

//В каком месте программы пользователь выбрал авторизоваться
enum class LoginOrigins {
    /**
     * Reordering these constants changes their ordinal values.
     */
    MAIN_MENU, PAYMENT, ADD_CARD, ORDER_TAXI, HISTORY, WELCOME
}
