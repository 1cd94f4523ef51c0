package ru.selrenia.s281140.taxiliusi

import android.location.Location

//Интерфейс для обновления координат
interface LocationUpdates {
    //Метод, который вызывается при изменении координат
    fun onCoordinatesChanged(loc: Location?)
}
