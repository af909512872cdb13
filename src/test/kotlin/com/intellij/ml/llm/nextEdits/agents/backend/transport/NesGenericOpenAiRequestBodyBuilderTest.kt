/*
 * Pins the exact JSON body built for each endpoint type, how the parser reads each type's response
 * and names each failure, and how a base URL becomes each endpoint's request URI.
 */
package com.intellij.ml.llm.nextEdits.agents.backend.transport

import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType.COMPLETIONS
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType.EDIT_COMPLETIONS
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiEndpointType.FIM_COMPLETIONS
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiResponseParser.FailureReason
import com.intellij.ml.llm.nextEdits.agents.backend.transport.NesGenericOpenAiResponseParser.ParseResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NesGenericOpenAiRequestBodyBuilderTest {
  private fun body(type: NesGenericOpenAiEndpointType, suffix: String?, stop: List<String>) = NesGenericOpenAiRequestBodyBuilder.build(
    NesGenericOpenAiRequestSpec(type, prompt = "p", suffix = suffix, model = "m", maxTokens = 8, stopTokens = stop, temperature = 0.2, topP = null)
  )

  @Test
  fun `each endpoint gets its own body shape`() {
    // For plain completions, an empty suffix is still sent and stop strings are kept. Key order is
    // part of the expected string.
    assertEquals("""{"model":"m","prompt":"p","suffix":"","stream":false,"max_tokens":8,"temperature":0.2,"stop":["x"]}""",
                 body(COMPLETIONS, "", listOf("x")))
    // A null suffix and an empty stop list leave both keys out.
    assertEquals("""{"model":"m","prompt":"p","stream":false,"max_tokens":8,"temperature":0.2}""", body(COMPLETIONS, null, emptyList()))
    // FIM drops an empty suffix and never sends stop strings.
    assertEquals("""{"model":"m","prompt":"p","max_tokens":8,"temperature":0.2,"stream":false}""", body(FIM_COMPLETIONS, "", listOf("x")))
    // The edit endpoint wraps the prompt in one user message and leaves out suffix, stop, stream
    // and temperature, even when a suffix and stops are given.
    assertEquals("""{"model":"m","messages":[{"role":"user","content":"p"}],"max_tokens":8}""", body(EDIT_COMPLETIONS, "s", listOf("x")))
  }

  @Test
  fun `responses are read by endpoint shape and failures are told apart`() {
    fun parse(body: String, type: NesGenericOpenAiEndpointType) = NesGenericOpenAiResponseParser.parseDetailed(body, type)
    assertEquals(ParseResult.Success("a"), parse("""{"choices":[{"text":"a"}]}""", COMPLETIONS))
    assertEquals(ParseResult.Success("b"), parse("""{"choices":[{"message":{"content":"b"}}]}""", EDIT_COMPLETIONS))
    assertEquals(ParseResult.Success("c"), parse("""{"choices":[{"text":"c"}]}""", FIM_COMPLETIONS))
    // The edit type reads only message.content, so a text-only choice counts as missing fields
    // rather than as an empty completion.
    assertEquals(ParseResult.Failure(FailureReason.MISSING_COMPLETION_FIELDS), parse("""{"choices":[{"text":"c"}]}""", EDIT_COMPLETIONS))
    assertEquals(ParseResult.Failure(FailureReason.EMPTY_COMPLETION), parse("""{"choices":[{"text":""}]}""", COMPLETIONS))
    assertEquals(ParseResult.Failure(FailureReason.EMPTY_COMPLETION), parse("""{"choices":[{"message":{"content":null}}]}""", EDIT_COMPLETIONS))
    // No choices at all is an empty completion. A top-level array is the wrong shape, and an
    // SSE-style "data:" prefix is not JSON at all.
    assertEquals(ParseResult.Failure(FailureReason.EMPTY_COMPLETION), parse("""{"choices":[]}""", COMPLETIONS))
    assertEquals(ParseResult.Failure(FailureReason.INVALID_RESPONSE_SHAPE), parse("""[1]""", COMPLETIONS))
    assertEquals(ParseResult.Failure(FailureReason.MALFORMED_JSON), parse("""data: {}""", COMPLETIONS))
  }

  @Test
  fun `request URLs are normalized per endpoint`() {
    assertEquals("http://127.0.0.1:9000/v1/fim/completions", FIM_COMPLETIONS.requestUri("http://0.0.0.0:9000/v1/fim/completions/").toString())
    assertEquals("http://127.0.0.1:9000/v1/edit/completions", EDIT_COMPLETIONS.requestUri("http://127.0.0.1:9000/v1").toString())
    assertEquals("http://127.0.0.1:9000/v1/completions", COMPLETIONS.requestUri(" http://127.0.0.1:9000/v1 ").toString())
  }
}
