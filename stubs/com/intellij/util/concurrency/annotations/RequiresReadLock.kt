package com.intellij.util.concurrency.annotations

/** Stand-in for the host's marker of functions that must run under the read lock. */
@Target(AnnotationTarget.FUNCTION)
annotation class RequiresReadLock
