package com.intellij.openapi.components

/** Stand-in for the host's persistent-state declaration: the state's name and its storage files. */
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

/** A storage file of a [State], e.g. `Storage("settings.xml")`. */
annotation class Storage(val value: String = "")
