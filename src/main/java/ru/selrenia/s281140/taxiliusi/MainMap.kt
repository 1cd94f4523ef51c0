package ru.selrenia.s281140.taxiliusi

private const val ROUTE_ANIMATION_PERIOD = 2000
private const val RADAR_ANIMATION_PERIOD = 4000
private const val NEARBY_CAR_UPDATE_PERIOD = 5000L
private const val NEARBY_CARS_MINIMUM_ZOOM = 14.0
