/*
 * Builds the main-thread coroutine dispatcher on an asynchronous Handler for the main looper, and
 * leaves main null if creation throws.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainDispatchers {
    val main: HandlerDispatcherBase? = try {
        AndroidDispatcher(createHandler(Looper.getMainLooper(), async = true))
    } catch (e: Throwable) {
        null
    }

    /**
     * Messages on asynchronous handlers are not held back by the looper's sync barriers. From API
     * 28, createAsync is called by reflection, and a failure there reaches main's catch. Older
     * versions try the hidden three-argument constructor with async true. Without that
     * constructor, or when async is false, a plain Handler is returned.
     */
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                return Handler::class.java
                    .getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            }

            val constructor: Constructor<*>? = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                // fall back to a plain handler if missing
                null
            }

            if (constructor != null) {
                return constructor.newInstance(looper, null, true) as Handler
            }
        }

        return Handler(looper)
    }


    @Volatile
    private var choreographer: Choreographer? = null
}
