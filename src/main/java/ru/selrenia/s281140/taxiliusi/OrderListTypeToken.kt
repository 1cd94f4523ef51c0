/*
 * Captures the ArrayList<Order> type so Gson can rebuild the saved active-order list.
 */
package ru.selrenia.s281140.taxiliusi

import com.google.gson.reflect.TypeToken

internal class OrderListTypeToken : TypeToken<ArrayList<Order>>()
