package ru.selrenia.s281140.taxiliusi

///<summary>
///Методы, необходимые к реализации приёмником обновлений информации об аккаунте
///</summary>
interface  AccountInfoUpdates {
    /** Обновить информацию о аккаунте
     * info - информация о пользователе
     */
    fun onAccountInfoUpdate(info : UserInfo?)
}
