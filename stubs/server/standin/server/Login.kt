/*
 * Stand-in for the taxi service's server, for local runs and tests: sign-in and accounts.
 */
package standin.server

class User(val phone: String) {
    var bonuses = 0.0
    val saved = ArrayList<Pair<Int, Place>>()
}

class Login(val state: State) {
    val users = HashMap<String, User>()
    fun user(r: Req, touch: Boolean): User? = null
}
