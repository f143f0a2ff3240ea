package com.prirero.android.appscripts.core

import com.prirero.android.appscripts.rhino.RhinoJsObject
import com.prirero.android.appscripts.rhino.context.RhinoAsEvent
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.mozilla.javascript.ConsString
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * The app script engine: Rhino in interpreted mode, on one thread of its own. Every script runs in
 * a fresh scope over one shared scope, and sees "event" (RhinoAsEvent) and "params".
 */
class JsEngine private constructor() {

    private var executor: ExecutorService? = null

    @Volatile
    private var jsThread: Thread? = null

    private var sharedScope: ScriptableObject? = null

    val asExecutor = AsExecutor(this)

    @Synchronized
    private fun executor(): ExecutorService =
        executor ?: Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "JsEngine").also { jsThread = it }
        }.also { executor = it }

    /**
     * Stops the engine's thread; running and queued scripts are dropped. The next script starts a
     * new thread and a new shared scope.
     */
    @Synchronized
    fun killExecutor() {
        executor?.shutdownNow()
        executor = null
        sharedScope = null
    }

    fun <T> submit(task: (Context, Scriptable) -> T): Future<T> =
        executor().submit(Callable { inContext(task) })

    /**
     * Runs the task on the engine's thread and waits for it; on that thread it runs at once.
     */
    fun <T> runSynchronously(task: (Context, Scriptable) -> T): T =
        if (Thread.currentThread() === jsThread) inContext(task) else submit(task).get()

    private fun <T> inContext(task: (Context, Scriptable) -> T): T {
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            return task(cx, sharedScope(cx))
        } finally {
            Context.exit()
        }
    }

    private fun sharedScope(cx: Context): ScriptableObject =
        sharedScope ?: cx.initStandardObjects().also {
            ScriptableObject.defineClass(it, RhinoAsEvent::class.java)
            sharedScope = it
        }

    /**
     * Evaluates the code with "event" and "params" in scope.
     *
     * @return the completion value, turned into Java values
     * @throws ErrorResultException when the script throws a value
     */
    fun evaluate(cx: Context, shared: Scriptable, code: String, args: Map<String, Any?>?, jsPath: String?): Any? {
        val scope = cx.newObject(shared)
        scope.prototype = shared
        scope.parentScope = null
        ScriptableObject.putProperty(scope, "event", cx.newObject(shared, RhinoAsEvent::class.java.simpleName))
        ScriptableObject.putProperty(scope, "params", toJs(cx, scope, args ?: emptyMap<String, Any?>()))
        try {
            return toJava(cx.evaluateString(scope, code, jsPath ?: "<script>", 1, null))
        } catch (e: JavaScriptException) {
            throw ErrorResultException.fromScriptValue(toJava(e.value)).apply { initCause(e) }
        }
    }

    /**
     * Wraps a context object for the running script.
     */
    fun <T : Any> adapt(adaptee: T): JsObjectAdapter<T> =
        RhinoJsObject(sharedScope ?: throw IllegalStateException("No script is running"), adaptee)

    /**
     * Calls a script function on the engine's thread, with Java arguments.
     */
    fun call(function: Function, vararg args: Any?) {
        submit { cx, _ ->
            val scope = ScriptableObject.getTopLevelScope(function)
            function.call(cx, scope, scope, args.map { toJs(cx, scope, it) }.toTypedArray())
        }
    }

    companion object {
        private val INSTANCE = JsEngine()

        @JvmStatic
        fun getInstance() = INSTANCE

        /**
         * Java maps and lists become JS objects and arrays; other values are wrapped by Rhino.
         */
        @JvmStatic
        fun toJs(cx: Context, scope: Scriptable, value: Any?): Any? = when (value) {
            null -> null
            is Scriptable -> value
            is Map<*, *> -> cx.newObject(scope).also { obj ->
                value.forEach { (k, v) -> ScriptableObject.putProperty(obj, k.toString(), toJs(cx, scope, v)) }
            }
            is List<*> -> cx.newArray(scope, value.map { toJs(cx, scope, it) }.toTypedArray())
            is String, is Number, is Boolean -> value
            else -> Context.javaToJS(value, scope)
        }

        /**
         * JS objects and arrays become maps and lists; undefined becomes null.
         */
        @JvmStatic
        fun toJava(value: Any?): Any? = when (value) {
            null, is Undefined -> null
            is ConsString -> value.toString()
            is NativeJavaObject -> value.unwrap()
            is NativeArray -> value.map { toJava(it) }
            is NativeObject -> LinkedHashMap<String, Any?>().also { map ->
                value.ids.forEach { id -> map[id.toString()] = toJava(value.get(id.toString(), value)) }
            }
            else -> value
        }
    }
}
