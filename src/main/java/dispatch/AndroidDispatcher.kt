/*
 * Runs coroutine work by posting it to an Android Handler, and pairs each dispatcher with an
 * immediate variant on the same handler.
 */
package dispatch

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi

class AndroidDispatcher(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : HandlerDispatcherBase() {
    @Volatile
    private var _immediate: AndroidDispatcher? = if (invokeImmediately) this else null

    /**
     * An immediate instance points to itself. Otherwise a second dispatcher is built once with
     * invokeImmediately true, and it is its own immediate.
     */
    val immediateDispatcher: AndroidDispatcher = _immediate ?: AndroidDispatcher(handler, name, true)
        .also { _immediate = it }

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    override fun dispatch(context: CoroutineContext, runnable: Runnable) {
        handler.post(runnable)
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        // A non-immediate dispatcher always posts, and the immediate one runs inline only when the
        // current looper is the handler's.
        return !invokeImmediately || Looper.myLooper() != handler.looper
    }

    override fun equals(other: Any?): Boolean {
        // Only handler identity counts, so a dispatcher and its immediate variant compare equal.
        return other is AndroidDispatcher && other.handler === handler
    }

    override fun hashCode(): Int {
        return System.identityHashCode(handler)
    }

    override val immediate: AndroidDispatcher
        get() = immediateDispatcher

    @OptIn(InternalCoroutinesApi::class)
    override fun toString(): String {
        return toStringInternalImpl() ?: (name ?: handler.toString()) + (if (invokeImmediately) ".immediate" else "")
    }
}
