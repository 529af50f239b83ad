// Stand-in for Expo Modules Core, the app host that loads the module: only what the module calls,
// plus what a host uses of it (the name, calls by name with their arguments, the destroy hook).
package expo.modules.kotlin.modules

abstract class Module {
    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private var onDestroy: () -> Unit = {}

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, R> Function(name: String, body: (P0) -> R) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    /** Calls a function by its name, as JS does. */
    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

    /** Runs the destroy hook, as the host does when it drops the module. */
    fun destroy() = onDestroy()
}
