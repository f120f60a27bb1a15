package dispatch

import coroutines.MainDispatcher

/**
 * Sealed, so subclasses must sit in this package and module, as AndroidDispatcher does.
 */
sealed class HandlerDispatcherBase : MainDispatcher()
