/*
 * Stand-in for the taxi service's server, for local runs: starts it on this machine.
 * System properties: standin.port (default 8281), standin.stepMillis (how long a placed order
 * stays in each status; default 20000 ms).
 */
package standin.server

fun main() {
    val port = System.getProperty("standin.port")?.toIntOrNull() ?: 8281
    val step = System.getProperty("standin.stepMillis")?.toLongOrNull() ?: 20_000L
    StandInServer(port, step).start()
}
