// Stand-in for Expo Modules Core, the app host: what the module calls, and the host's calls.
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
        // Arguments pass through here unconverted and unchecked, unlike Expo, which converts each
        // JavaScript argument to the declared parameter type.
        functions[name] = { args -> body(args[0] as P0) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

    fun destroy() = onDestroy()
}
