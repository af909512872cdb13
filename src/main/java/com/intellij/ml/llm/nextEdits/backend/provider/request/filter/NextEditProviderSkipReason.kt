package com.intellij.ml.llm.nextEdits.backend.provider.request.filter

import org.jetbrains.annotations.ApiStatus

/** Why a provider declined a request. */
@ApiStatus.Internal
enum class NextEditProviderSkipReason {
  /** The caret position does not suit the provider's prompt, e.g. FIM in the middle of a line. */
  UNSUPPORTED_REQUEST_POINT,
}
