package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import java.awt.Component
import javax.swing.JComponent

/**
 * Stand-in for the host's data manager: a component's data context asks the data providers
 * registered on it and on its ancestors, nearest first.
 */
class DataManager private constructor() {
  fun getDataContext(component: Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }
      .mapNotNull { (it as? JComponent)?.getClientProperty(DataProvider::class.java) as? DataProvider }
      .firstNotNullOfOrNull { it.getData(dataId) }
  }

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance

    @JvmStatic
    fun registerDataProvider(component: JComponent, provider: DataProvider) {
      component.putClientProperty(DataProvider::class.java, provider)
    }
  }
}
