package dispatch

import android.os.Handler
import android.os.Looper
import execution.DispatchContext

class AndroidDispatcher(
    private val handler: Handler,
    private val name: String?,
    private val immediate: Boolean
) : HandlerDispatcherBase() {
    @Volatile
    private var _immediate: AndroidDispatcher? = if (immediate) this else null

    /**
     * An immediate instance returns itself. Otherwise one immediate twin over the same handler is
     * built once and cached.
     */
    val immediateDispatcher: AndroidDispatcher = _immediate ?: AndroidDispatcher(handler, name, true)
        .also { _immediate = it }

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    override fun dispatch(context: DispatchContext, runnable: Runnable) {
        handler.post(runnable)
    }

    override fun isDispatchNeeded(context: DispatchContext): Boolean {
        // Immediate mode runs inline when already on the handler's looper. Non-immediate mode
        // always posts.
        return !immediate || Looper.myLooper() != handler.looper
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hash go by handler identity, so both views of one handler compare equal.
        return other is AndroidDispatcher && other.handler === handler
    }

    override fun hashCode(): Int {
        return System.identityHashCode(handler)
    }

    override fun getImmediate(): AndroidDispatcher {
        return immediateDispatcher
    }

    override fun toString(): String {
        return toStringInternal() ?: (name ?: handler.toString()) + (if (immediate) ".immediate" else "")
    }
}
