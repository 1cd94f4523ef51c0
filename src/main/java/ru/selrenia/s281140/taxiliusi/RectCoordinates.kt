/*
 * Mutable bounds of a rectangle, given by its four compass edges as doubles.
 */
package ru.selrenia.s281140.taxiliusi

data class RectCoordinates(var north: Double, var east: Double, var south: Double, var west: Double)
