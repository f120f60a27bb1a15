/*
 * A sealed main-dispatcher base, so its subclasses must be declared in this package.
 */
package dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class HandlerDispatcherBase : MainCoroutineDispatcher()
