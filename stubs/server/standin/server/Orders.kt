/*
 * Stand-in for the taxi service's server, for local runs and tests: orders.
 */
package standin.server

class Orders(val state: State) {
    fun busyDrivers(): Set<Long> = emptySet()
}
