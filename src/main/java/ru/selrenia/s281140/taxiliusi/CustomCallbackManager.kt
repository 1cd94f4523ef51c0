/*
 * Stores callbacks by string id under one lock. Adding under an id already present replaces the
 * old callback. getList returns a copy, so later adds or removes don't change a list already
 * handed out.
 */
package ru.selrenia.s281140.taxiliusi

class CustomCallbackManager<T> {
    private val syncObject = Any()
    private var callbacks = HashMap<String, T>()

    public fun addCallback(id: String, callback: T) {
        synchronized(syncObject) {
            callbacks.put(id, callback)
        }
    }

    public fun removeCallback(id: String) {
        synchronized(syncObject) {
            if(callbacks.containsKey(id))
                callbacks.remove(id)
        }
    }

    public fun getList(): List<T> = synchronized(syncObject) { ArrayList(callbacks.values) }
}
