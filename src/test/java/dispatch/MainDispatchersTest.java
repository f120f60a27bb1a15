/*
 * Checks the main-thread coroutine dispatchers from MainDispatchers under Robolectric. A block
 * dispatched from another thread is queued until the main looper is idled. The immediate form
 * needs no dispatch on the main thread but still needs one from any other thread.
 */
package dispatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainDispatchersTest {

    @Test
    public void runsBlockOnMainLooper() throws Exception {
        HandlerDispatcherBase main = MainDispatchers.INSTANCE.getMain();
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        Thread worker = new Thread(() -> main.dispatch(EmptyCoroutineContext.INSTANCE,
                () -> ranOn.set(Looper.myLooper())));
        worker.start();
        worker.join();
        // The worker has finished, yet the block has not run: it waits on the main looper until
        // idle() drains it.
        assertNull(ranOn.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), ranOn.get());
    }

    @Test
    public void immediateRunsInlineOnlyOnMainLooper() throws Exception {
        HandlerDispatcherBase main = MainDispatchers.INSTANCE.getMain();
        HandlerDispatcherBase immediate = (HandlerDispatcherBase) main.getImmediate();
        assertTrue(main.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        // The test thread is the main looper's thread, so immediate may run inline here while main
        // always dispatches.
        assertFalse(immediate.isDispatchNeeded(EmptyCoroutineContext.INSTANCE));
        assertSame(immediate, immediate.getImmediate());
        // main and its immediate form must compare equal.
        assertEquals(main, immediate);
        AtomicBoolean needed = new AtomicBoolean();
        // From a worker thread, even the immediate form must report that a dispatch is needed.
        Thread worker = new Thread(() -> needed.set(immediate.isDispatchNeeded(EmptyCoroutineContext.INSTANCE)));
        worker.start();
        worker.join();
        assertTrue(needed.get());
    }
}
