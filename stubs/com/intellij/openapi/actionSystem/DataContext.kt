package com.intellij.openapi.actionSystem

/** Stand-in for the host's data context: answers data by id for the place it was taken from. */
fun interface DataContext {
  fun getData(dataId: String): Any?
}

/** Stand-in for the host's data provider, which a component registers through DataManager. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

/** Stand-in for the host's typed data id. */
class DataKey<T> private constructor(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}
