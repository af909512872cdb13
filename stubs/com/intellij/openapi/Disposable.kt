package com.intellij.openapi

/** Stand-in for the host's disposable: something released when its parent goes away. */
interface Disposable {
  fun dispose()
}
