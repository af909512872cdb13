/*
 * Splits an editable text into numbered line blocks, renders it with marker tags and a cursor tag,
 * and splices marker-delimited output back into the original text. Both directions share
 * boundaryOffsets, which returns block starts as UTF-8 byte offsets; byteToCharIndex turns these
 * into string indices before any substring. Blocks break at a blank-line gap once minBlockLines
 * have passed, or are forced after maxBlockLines, nudged forward past closing brackets and jump
 * keywords. applyMarkerSpan recomputes boundaries from the old text, so marker numbers only line
 * up when rendering and applying use the same text and codec settings.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.schema.prompts.zeta

import java.util.regex.Pattern
import kotlin.math.min

internal class Zeta21MarkerCodec(
  private val markerPrefix: String = "<|marker_",
  private val markerSuffix: String = "|>",
  private val cursorMarker: String = "<|user_cursor|>",
  private val minBlockLines: Int = 6,
  private val maxBlockLines: Int = 16,
  private val maxNudgeLines: Int = 5,
) {
  /**
   * cursorOffset is a UTF-8 byte offset, converted the same way as the boundaries. N boundaries
   * give N tags numbered from 1 and N-1 blocks between them.
   */
  fun renderEditable(editableText: String, cursorOffset: Int): String {
    val boundariesChar = boundaryOffsets(editableText)
      .map { byteOffset -> byteToCharIndex(editableText, byteOffset) }
    val cursorOffsetChar = byteToCharIndex(editableText, cursorOffset)

    val out = StringBuilder()
    var cursorPlaced = false
    boundariesChar.forEachIndexed { blockIndex, blockStartChar ->
      out.append(markerTag(blockIndex + 1))

      // The last boundary starts no block, so only its closing tag is written.
      val blockEndChar = boundariesChar.getOrNull(blockIndex + 1) ?: return@forEachIndexed
      val blockText = editableText.substring(blockStartChar, blockEndChar)
      // A cursor sitting exactly on a boundary matches both neighbouring blocks; cursorPlaced puts
      // it at the end of the earlier one. With boundaries 0, 10, 20 and cursor 10, the cursor tag
      // lands just before tag 2.
      if (!cursorPlaced && blockStartChar <= cursorOffsetChar && cursorOffsetChar <= blockEndChar) {
        cursorPlaced = true
        val splitInBlock = cursorOffsetChar - blockStartChar
        out.append(blockText.substring(0, splitInBlock))
        out.append(cursorMarker)
        out.append(blockText.substring(splitInBlock))
      }
      else {
        out.append(blockText)
      }
    }
    return out.toString()
  }

  /**
   * The first and last tags in output pick the span of old blocks to replace, and the text between
   * every pair of consecutive tags, with the tags removed, becomes the replacement. For example,
   * "<|marker_2|>A<|marker_3|>B<|marker_4|>" replaces boundary index 1 through index 3 with "AB".
   */
  fun applyMarkerSpan(oldEditable: String, output: String): String {
    val tags = collectMarkerTags(output)
    require(tags.isNotEmpty()) { "No marker tags found in output" }
    require(tags.size > 1) { "Only one marker tag found in output, expected at least two" }

    val startTag = tags.first()
    val endTag = tags.last()
    val startNum = startTag.value
    val endNum = endTag.value
    if (startNum == endNum) {
      return oldEditable
    }

    val offsets = boundaryOffsets(oldEditable)
    val startIdx = startNum - 1
    val endIdx = endNum - 1
    require(startIdx >= 0 && endIdx >= 0) { "Marker numbers are 1-indexed" }
    require(startIdx < offsets.size && endIdx < offsets.size) { "Marker number out of range" }

    val startByte = offsets[startIdx]
    val endByte = offsets[endIdx]
    val startChar = byteToCharIndex(oldEditable, startByte)
    val endChar = byteToCharIndex(oldEditable, endByte)
    require(startChar <= endChar) { "Start marker must come before end marker" }

    // Concatenate the text between consecutive marker tags in the output.
    val newContent = buildString {
      for (i in 0 until tags.lastIndex) {
        val betweenStart = tags[i].tagEnd
        val betweenEnd = tags[i + 1].tagStart
        if (betweenStart <= betweenEnd) {
          append(output.substring(betweenStart, betweenEnd))
        }
      }
    }

    return oldEditable.substring(0, startChar) + newContent + oldEditable.substring(endChar)
  }

  /**
   * One tag match: its number and its start and end char positions in the output.
   */
  private data class MultiPartTag(
    val value: Int,
    val tagStart: Int,
    val tagEnd: Int,
  )

  private data class LineInfo(
    val startByte: Int,
    val isBlank: Boolean,
    val isGoodStart: Boolean,
  )

  private fun collectMarkerTags(text: String): List<MultiPartTag> {
    /**
     * Pattern.quote makes characters such as '|' in the prefix and suffix match literally.
     */
    val regex = Pattern.compile(Pattern.quote(markerPrefix) + "(\\d+)" + Pattern.quote(markerSuffix))
    val matcher = regex.matcher(text)
    val tags = ArrayList<MultiPartTag>()
    while (matcher.find()) {
      tags.add(
        MultiPartTag(
          value = matcher.group(1).toInt(),
          tagStart = matcher.start(),
          tagEnd = matcher.end(),
        )
      )
    }
    return tags
  }

  // Returns block boundaries as UTF-8 byte offsets, always starting at 0 and ending at the text's byte length.
  private fun boundaryOffsets(editableText: String): List<Int> {
    // Empty text yields a single empty block from 0 to 0.
    if (editableText.isEmpty()) return listOf(0, 0)

    val lines = collectLineInfo(editableText)
    val offsets = mutableListOf(0)
    var lastBoundaryLine = 0
    var i = 0

    while (i < lines.size) {
      val distanceFromLastBoundary = i - lastBoundaryLine

      // Soft break: at least minBlockLines since the last boundary, and this line is the first
      // non-blank one after a blank line.
      if (
        distanceFromLastBoundary >= minBlockLines &&
        !lines[i].isBlank &&
        i > 0 &&
        lines[i - 1].isBlank
      ) {
        val snappedLine = if (lines[i].isGoodStart) i else skipToGoodStart(lines, i) ?: i
        // A soft break needs at least minBlockLines left after it, so the final block is not tiny,
        // and offsets must strictly increase, so no block is empty.
        if (
          lines.size - snappedLine >= minBlockLines &&
          lines[snappedLine].startByte > offsets.last()
        ) {
          offsets.add(lines[snappedLine].startByte)
          lastBoundaryLine = snappedLine
          i = snappedLine + 1
          continue
        }
      }

      // Hard break: with the defaults, after 16 lines without a usable blank gap, the boundary
      // goes at the current line or at the first good start among the next four.
      if (distanceFromLastBoundary >= maxBlockLines) {
        val snappedLine = skipToGoodStart(lines, i) ?: i
        if (lines[snappedLine].startByte > offsets.last()) {
          offsets.add(lines[snappedLine].startByte)
          lastBoundaryLine = snappedLine
          i = snappedLine + 1
          continue
        }
      }
      i += 1
    }

    // Ensures the list always ends at the text's byte length.
    val totalSize = editableText.toByteArray(Charsets.UTF_8).size
    if (offsets.last() != totalSize) {
      offsets.add(totalSize)
    }
    return offsets
  }

  private fun collectLineInfo(text: String): MutableList<LineInfo> {
    val raw = ArrayList<LineInfo>()
    var byteOffset = 0
    var start = 0
    while (start <= text.length) {
      val nextNewline = text.indexOf('\n', start)
      val end = if (nextNewline >= 0) nextNewline else text.length
      val line = text.substring(start, end)
      val trimmed = line.trim()
      val isBlank = trimmed.isEmpty()
      raw.add(
        LineInfo(
          startByte = byteOffset,
          isBlank = isBlank,
          isGoodStart = !isBlank && !isStructuralTail(trimmed),
        )
      )

      if (end == text.length) break
      // The added 1 counts the '\n' byte that separates lines.
      byteOffset += line.toByteArray(Charsets.UTF_8).size + 1
      start = end + 1
    }

    // A trailing newline produces an empty final line, which is dropped unless it is the only
    // line.
    if (text.endsWith("\n") && raw.size > 1) {
      raw.removeLast()
    }
    return raw
  }

  private fun skipToGoodStart(lines: List<LineInfo>, startLine: Int): Int? {
    // Checks at most maxNudgeLines lines, from startLine onward, clipped to the end of the list.
    val end = min(lines.size, startLine + maxNudgeLines)
    for (i in startLine until end) {
      if (lines[i].isGoodStart) return i
    }
    return null
  }

  private fun isStructuralTail(trimmedLine: String): Boolean {
    if (trimmedLine.startsWith("}") || trimmedLine.startsWith("]") || trimmedLine.startsWith(")")) {
      return true
    }
    // Only bare keywords count, after removing one trailing semicolon, so a line such as "return
    // x" is still a good start.
    return trimmedLine.removeSuffix(";").trim() in setOf("break", "continue", "return", "throw", "end")
  }

  private fun markerTag(number: Int): String = markerPrefix + number + markerSuffix

  // Converts a UTF-8 byte offset into a UTF-16 char index of the same text.
  private fun byteToCharIndex(text: String, byteOffset: Int): Int {
    require(byteOffset >= 0) { "Byte offset must be non-negative" }
    var currentByte = 0
    var charIndex = 0
    while (charIndex < text.length) {
      if (currentByte == byteOffset) return charIndex

      val ch = text[charIndex]
      // A surrogate pair is one code point taking 4 UTF-8 bytes and 2 chars.
      val bytes = if (ch.isHighSurrogate() && charIndex + 1 < text.length && text[charIndex + 1].isLowSurrogate()) {
        4
      }
      else {
        ch.toString().toByteArray(Charsets.UTF_8).size
      }
      currentByte += bytes
      // An offset that lands inside a character fails; in "é", which takes 2 bytes, offset 1
      // throws.
      require(currentByte <= byteOffset) { "Byte offset falls inside a UTF-8 character" }
      charIndex += if (bytes == 4) 2 else 1
    }
    require(currentByte == byteOffset) { "Byte offset is past the end of text" }
    return text.length
  }
}
