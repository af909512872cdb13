package ai.grazie.code.features.common.completion.context.strategy

/**
 * Stand-in for the full-line RAG strategy settings: how many context chunks to retrieve and how many
 * lines each chunk spans on either side of its anchor.
 */
class FullLineRagStrategyConfiguration(
  val maxChunksToRetrieve: Int = 10,
  val chunkSize: Int = 20,
)
