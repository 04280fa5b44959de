/*
 * Sealed base for main-thread coroutine dispatchers within this module.
 */
package main

import kotlinx.coroutines.MainCoroutineDispatcher

internal sealed class MainDispatcherBase : MainCoroutineDispatcher()
