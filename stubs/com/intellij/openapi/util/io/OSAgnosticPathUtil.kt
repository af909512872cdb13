package com.intellij.openapi.util.io

/** Stand-in for the host's path utilities that treat Unix and Windows path forms alike. */
object OSAgnosticPathUtil {
  /** True for `/x`, `C:\x`, `C:/x` and UNC `\\server\x` (or `//server/x`) paths. */
  @JvmStatic
  fun isAbsolute(path: String): Boolean =
    path.startsWith('/') || path.startsWith("\\\\") ||
    (path.length >= 3 && path[0].isLetter() && path[1] == ':' && (path[2] == '/' || path[2] == '\\'))
}
