package main

import z6.y1_2

/**
 * Sealed, so all its subclasses must be declared in this module.
 */
internal sealed class MainDispatcherBase : y1_2()
