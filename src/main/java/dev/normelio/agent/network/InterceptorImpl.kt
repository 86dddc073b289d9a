/*
 * Records each OkHttp call as a NetworkLogEntry and returns the response unchanged. Headers are
 * masked, small request bodies and the start of the response body are sampled, and the entry goes
 * to NormeLioNetworkInterceptor.addEntry once the response arrives. A failed preview only nulls
 * that preview.
 */
package dev.normelio.agent.network

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * OkHttp interceptor that records each call into NormeLioNetworkInterceptor.
 */
internal object InterceptorImpl : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Taken before header masking and body sampling, so durationMs also covers that work.
        val startTime = System.currentTimeMillis()

        // names() holds each name once and header() returns the last value, so a repeated header
        // keeps only one value.
        val requestHeaders = request.headers.names().associateWith {
            NormeLioNetworkInterceptor.maskHeader(it, request.header(it) ?: "")
        }

        val requestBodyPreview = try {
            request.body?.let { body ->
                val contentLength = body.contentLength()
                // Writing a body out consumes a streamed (unknown length, -1), one-shot or duplex
                // one, so only small bodies that can be written again are peeked.
                if (contentLength in 0 until 2048 && !body.isOneShot() && !body.isDuplex()) {
                    // A 1500-byte ASCII body passes the size check and is cut to its first 1024
                    // characters; a streamed body is shown as "(-1 bytes)".
                    val buffer = Buffer()
                    body.writeTo(buffer)
                    val bodyStr = buffer.readByteString().utf8()
                    bodyStr.take(NormeLioNetworkInterceptor.REQUEST_BODY_LIMIT)
                } else {
                    "(${contentLength} bytes)"
                }
            }
        } catch (_: Exception) {
            null
        }

        // If proceed throws, the exception propagates and no entry is recorded.
        val response = chain.proceed(request)
        val durationMs = System.currentTimeMillis() - startTime

        val responseHeaders = response.headers.names().associateWith {
            NormeLioNetworkInterceptor.maskHeader(it, response.header(it) ?: "")
        }

        val responseBodyPreview = try {
            // peekBody copies at most 4096 bytes without consuming the original, so the caller can
            // still read the full body.
            val peekedBody = response.peekBody(NormeLioNetworkInterceptor.RESPONSE_BODY_LIMIT.toLong())
            peekedBody.string().take(NormeLioNetworkInterceptor.RESPONSE_BODY_LIMIT)
        } catch (_: Exception) {
            null
        }

        val entry = NetworkLogEntry(
            timestamp = startTime,
            method = request.method,
            url = request.url.toString(),
            statusCode = response.code,
            durationMs = durationMs,
            requestContentType = request.body?.contentType()?.toString(),
            requestHeaders = requestHeaders,
            requestBodyPreview = requestBodyPreview,
            responseContentType = response.body?.contentType()?.toString(),
            responseHeaders = responseHeaders,
            responseBodyPreview = responseBodyPreview,
        )

        NormeLioNetworkInterceptor.addEntry(entry)
        return response
    }
}
