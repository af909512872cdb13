package com.intellij.ml.llm.nextEdits.agents.backend.deployments

/** `src/Calc.kt` of the suggestion tests: its last function is being typed, caret at the end of line 4 (4:20). */
internal const val CALC = "class Calc {\n  fun add(a: Int, b: Int): Int = a + b\n  fun sub(a: Int, b: Int): Int = a - b\n  fun add(a: Int, b\n}\n"

/** How a proposal for [CALC] ends when the stand-in server answers: line 4 completed like line 2. */
internal const val CALC_COMPLETED = "+++ after\nclass Calc {\n  fun add(a: Int, b: Int): Int = a + b\n  fun sub(a: Int, b: Int): Int = a - b\n" +
  "  fun add(a: Int, b: Int): Int = a + b\n}"
