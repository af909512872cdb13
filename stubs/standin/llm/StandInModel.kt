package standin.llm

/**
 * Stand-in for the next-edit model behind the providers' servers. It tells the prompt format from
 * the prompt's markers, finds the cursor, and proposes one edit: the cursor line completed by
 * copying the rest of the nearest earlier line that begins with what the cursor line holds before
 * the cursor. Rewrite formats get the whole editable region back with that edit (unchanged when
 * there is none); fill-in-the-middle formats get the inserted text only. The answer is what a model
 * would write after the prompt, end marker included, so the server's stop strings cut it where a
 * real one would.
 */
internal object StandInModel {
  private const val MARKER_1 = "<|marker_1|>"
  private val markerTag = Regex("<\\|marker_\\d+\\|>")

  /** Suffix, prefix and middle markers of the suffix-prefix-middle prompts, by model family. */
  private val spmMarkers = listOf(
    Triple("<|fim_suffix|>", "<|fim_prefix|>", "<|fim_middle|>"), // Qwen, CodeGemma
    Triple("<｜fim▁end｜>", "<｜fim▁begin｜>", "<｜fim▁hole｜>"), // DeepSeek
    Triple("<fim_suffix>", "<fim_prefix>", "<fim_middle>"), // StarCoder, also after a `<filename>` line
    Triple("<|code_suffix|>", "<|code_prefix|>", "<|code_middle|>"), // CodeGeeX
  )

  /** Answers [prompt]; [suffix] is the text after the cursor when it comes as its own request field. */
  fun answer(prompt: String, suffix: String?): String = when {
    // Mercury edit: the region on the lines between the code_to_edit tags, cursor marked `<|cursor|>`.
    "<|cursor|>" in prompt && "<|code_to_edit|>" in prompt ->
      rewrite(prompt, "<|cursor|>", "<|code_to_edit|>", "<|/code_to_edit|>").removeSurrounding("\n").ifEmpty { "\n" }
    // Zeta: the region on the lines between the editable region markers, which the model closes.
    "<|user_cursor_is_here|>" in prompt ->
      rewrite(prompt, "<|user_cursor_is_here|>", "<|editable_region_start|>", "<|editable_region_end|>")
        .removeSurrounding("\n").ifEmpty { "\n" } + "<|editable_region_end|>"
    // Zeta 2: the region between `<<<<<<< CURRENT` and `=======`, closed by `>>>>>>> UPDATED`.
    "<|user_cursor|>" in prompt && prompt.endsWith("=======\n<[fim-middle]>") ->
      rewrite(prompt, "<|user_cursor|>", "<<<<<<< CURRENT", "=======").removePrefix("\n") + ">>>>>>> UPDATED"
    // Zeta 2.1: every marker block of the region, tags kept, then the end-of-sentence token.
    "<|user_cursor|>" in prompt && MARKER_1 in prompt ->
      MARKER_1 + rewrite(prompt, "<|user_cursor|>", MARKER_1, "<[fim-middle]>") + "<[end▁of▁sentence]>"
    // Sweep: the prompt ends inside the updated section, after the prefill.
    prompt.lastIndexOf("<|file_sep|>updated/").let { it >= 0 && prompt.indexOf("<|file_sep|>", it + 1) < 0 } ->
      sweep(prompt)
    else -> fill(prompt, suffix)
  }

  /**
   * The text between [start] and [end] around [cursorMarker], with the marker removed and the cursor
   * line completed.
   */
  private fun rewrite(prompt: String, cursorMarker: String, start: String, end: String): String {
    val cursor = prompt.indexOf(cursorMarker)
    val regionStart = prompt.lastIndexOf(start, cursor) + start.length
    val region = prompt.substring(regionStart, prompt.indexOf(end, cursor)).replaceFirst(cursorMarker, "")
    // Zeta 2.1 block tags start lines; they are not part of the code the lines are compared by.
    val before = prompt.substring(0, cursor).replace(markerTag, "")
    return complete(before, region, cursor - regionStart)
  }

  /**
   * Sweep shows no cursor marker: the cursor ends the word that follows the prefill (the text before
   * the cursor minus its last token); without a prefill it ends the first line that differs from the
   * original section. The answer continues after the prefill up to the next file separator.
   */
  private fun sweep(prompt: String): String {
    val updated = prompt.lastIndexOf("<|file_sep|>updated/")
    val prefill = prompt.substring(prompt.indexOf('\n', updated) + 1)
    val current = prompt.lastIndexOf("<|file_sep|>current/", updated)
    val regionStart = prompt.indexOf('\n', current) + 1
    val region = prompt.substring(regionStart, updated)
    val originalSection = prompt.lastIndexOf("<|file_sep|>original/", current)
    val original = prompt.substring(prompt.indexOf('\n', originalSection) + 1, current)

    val cursor = if (prefill.isNotEmpty() && region.startsWith(prefill)) {
      var i = prefill.length
      if (i < region.length && !region[i].isWordChar() && region[i] != '\n') i++
      while (i < region.length && region[i].isWordChar()) i++
      i
    }
    else {
      val lines = region.lines()
      val originalLines = original.lines()
      lines.indices.firstOrNull { lines[it] != originalLines.getOrNull(it) }
        ?.let { line -> lines.take(line).sumOf { it.length + 1 } + lines[line].trimEnd().length }
    }
    val newRegion = if (cursor == null) region else complete(prompt.substring(0, regionStart + cursor), region, cursor)
    return newRegion.removePrefix(prefill).ifEmpty { "\n" } + "<|file_sep|>"
  }

  /**
   * Fill-in-the-middle: the text to insert at the cursor. The prompt is either suffix-prefix-middle
   * with one family's markers or, without markers, the text before the cursor (the text after it may
   * come as [suffix]). With nothing to copy at the very end of the text, the model ends the line.
   */
  private fun fill(prompt: String, suffix: String?): String {
    val markers = spmMarkers.firstOrNull { (suf, pre, mid) -> prompt.endsWith(mid) && pre in prompt && suf in prompt }
    val before: String
    val after: String
    if (markers != null) {
      val (suf, pre, mid) = markers
      val prefixStart = prompt.lastIndexOf(pre)
      before = prompt.substring(prefixStart + pre.length, prompt.length - mid.length)
      after = prompt.substring(prompt.indexOf(suf) + suf.length, prefixStart)
    }
    else {
      before = prompt
      after = suffix.orEmpty()
    }
    return insertion(before, after).ifEmpty { if (after.isEmpty()) "\n" else "" }
  }

  /** [region] with [insertion] put at [cursor]; [before] is all the text the prompt holds before the cursor. */
  private fun complete(before: String, region: String, cursor: Int): String =
    region.substring(0, cursor) + insertion(before, region.substring(cursor)) + region.substring(cursor)

  /**
   * The rest of the nearest earlier line in [before] that begins with the cursor line's text before
   * the cursor (indentation aside), minus what the cursor line already holds after the cursor
   * ([after]). Empty when the cursor line holds nothing before the cursor or no earlier line matches.
   */
  private fun insertion(before: String, after: String): String {
    val typed = before.substringAfterLast('\n').trimStart()
    if (typed.isEmpty()) return ""
    val source = before.substringBeforeLast('\n', "").lines().asReversed()
      .map { it.trimStart() }
      .firstOrNull { it.length > typed.length && it.startsWith(typed) }
      ?: return ""
    val rest = source.substring(typed.length).trimEnd()
    val lineAfter = after.substringBefore('\n').trim()
    return if (lineAfter.isEmpty()) rest else rest.removeSuffix(lineAfter)
  }

  private fun Char.isWordChar(): Boolean = isLetterOrDigit() || this == '_'
}
