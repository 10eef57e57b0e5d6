package com.evdarex.attribution.internal.network

import com.evdarex.attribution.internal.core.Logger
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlin.math.pow
import kotlin.random.Random
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * HTTP 요청 실패 시 재시도 로직을 구현하는 인터셉터
 *
 * 다음 상황에서 지수 백오프 전략으로 재시도:
 * - SocketTimeoutException
 * - UnknownHostException
 * - HTTP 500, 502, 503, 504 에러
 * - HTTP 429 (Rate Limiting)
 *
 * 지수 백오프 지연 시간:
 * - 1차: 1초
 * - 2차: 2초
 * - 3차: 4초
 * - 4차: 8초
 * - 5차: 16초
 * - 30초 도달 시 더 이상 증가하지 않음
 */
internal class RetryInterceptor(
    private val maxRetries: Int = 5,
    private val initialDelayMs: Long = 1000L,
    private val maxDelayMs: Long = 30000L,
    private val jitterFactor: Double = 0.25,
) : Interceptor {

    companion object {
        private const val TAG = "RetryInterceptor"
        const val NETWORK_SECURITY_ERROR_MESSAGE =
            "Appstack network request was denied by Android. Verify that android.permission.INTERNET is present in the application's merged manifest."
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var lastResponse: Response? = null

        // /config endpoint는 retry 스킵
        if (request.url.encodedPath.endsWith("/config")) {
            return proceedSafely(chain, request)
        }

        // The range is inclusive: maxRetries = 5 gives 6 attempts. The log shows the retry number
        // against maxRetries.
        for (attempt in 0..maxRetries) {
            // 이전 시도의 응답 정리
            lastResponse?.close()
            lastResponse = null

            try {
                val response = proceedSafely(chain, request)

                // 성공한 응답 (2xx)
                if (response.isSuccessful) {
                    return response
                }

                // 재시도 대상 HTTP 에러인지 확인
                if (!shouldRetryStatusCode(response.code)) {
                    return response
                }

                // 응답을 닫기 전에 필요한 정보 추출
                lastResponse = response

                // Retry-After 헤더 처리
                val retryAfterMs = parseRetryAfterHeader(response)

                // 최대 재시도 횟수 초과 시 응답 반환 (close하지 않음 - 호출자가 처리)
                if (attempt >= maxRetries) {
                    // The last retryable response is returned open so the caller still sees its
                    // status code.
                    return response
                }

                // 재시도 지연 계산
                val delayMs = retryAfterMs ?: calculateBackoffDelay(attempt)

                Logger.d(TAG, "Retrying request (attempt ${attempt + 1}/$maxRetries) " +
                        "after ${delayMs}ms - HTTP ${response.code}")

                // 재시도 전 대기
                Thread.sleep(delayMs)

            } catch (e: IOException) {
                // 재시도 대상 예외인지 확인
                if (!isRetryableException(e)) {
                    throw e
                }

                // 최대 재시도 횟수 초과 시 예외 던짐
                if (attempt >= maxRetries) {
                    throw e
                }

                // 재시도 지연 계산
                val delayMs = calculateBackoffDelay(attempt)

                Logger.d(TAG, "Retrying request (attempt ${attempt + 1}/$maxRetries) " +
                        "after ${delayMs}ms - ${e.javaClass.simpleName}: ${e.message}")

                // 재시도 전 대기
                try {
                    Thread.sleep(delayMs)
                } catch (ie: InterruptedException) {
                    // Restores the interrupt flag. Wrapping the interrupt as an IOException keeps
                    // it on OkHttp's normal failure path.
                    Thread.currentThread().interrupt()
                    throw IOException("Retry interrupted", e)
                }
            }
        }

        // 이 지점에 도달하면 안 됨 (루프가 항상 return 또는 throw)
        throw IllegalStateException("Unreachable: loop always returns or throws")
    }

    private fun proceedSafely(chain: Interceptor.Chain, request: Request): Response {
        return try {
            chain.proceed(request)
        } catch (e: SecurityException) {
            // A missing INTERNET permission surfaces as SecurityException. The message contains
            // neither "timeout" nor "connection", so it is never retried.
            throw IOException(NETWORK_SECURITY_ERROR_MESSAGE, e)
        }
    }

    /**
     * 지수 백오프 지연 계산 (jitter 포함)
     *
     * @param attempt 현재 재시도 시도 (0부터 시작)
     * @return 재시도 전 지연 시간 (밀리초)
     */
    private fun calculateBackoffDelay(attempt: Int): Long {
        // 지수 백오프: initialDelay * 2^attempt
        val exponentialDelay = initialDelayMs * 2.0.pow(attempt.toDouble())

        // 최대 지연 시간으로 제한
        val cappedDelay = minOf(exponentialDelay, maxDelayMs.toDouble())

        // Jitter 추가 (±jitterFactor)
        val jitter = 1.0 + (Random.nextDouble() * 2 - 1) * jitterFactor

        // Example at attempt 2: 1000 * 4 = 4000, times a jitter in [0.75, 1.25), gives 3000..4999
        // ms. From attempt 5 on, 32000 is capped to 30000, and jitter above 1 is clipped back to
        // 30000.
        return (cappedDelay * jitter).toLong().coerceIn(0, maxDelayMs)
    }

    /**
     * 재시도 대상 HTTP 상태 코드인지 확인
     * - 429: Rate Limiting
     * - 500, 502, 503, 504: 서버 에러
     */
    private fun shouldRetryStatusCode(code: Int): Boolean {
        return code == 429 || code == 500 || code == 502 || code == 503 || code == 504
    }

    /**
     * 재시도 대상 예외인지 확인
     * - SocketTimeoutException: 연결/읽기 타임아웃
     * - UnknownHostException: DNS 조회 실패
     * - ConnectException: 연결 거부됨
     * - NoRouteToHostException: 호스트까지 라우팅 불가
     */
    private fun isRetryableException(e: IOException): Boolean {
        // SSLHandshakeException is matched before the message check, so it is never retried even
        // if its message mentions a connection. Any other IOException with a null message is not
        // retried.
        return when (e) {
            is SocketTimeoutException -> true
            is UnknownHostException -> true
            is ConnectException -> true
            is NoRouteToHostException -> true
            is SSLHandshakeException -> false // SSL 에러는 재시도 안 함
            else -> {
                // 메시지 기반 확인 (타임아웃 등)
                e.message?.contains("timeout", ignoreCase = true) == true ||
                e.message?.contains("connection", ignoreCase = true) == true
            }
        }
    }

    /**
     * Retry-After 헤더 파싱 (밀리초 단위로 반환)
     * Retry-After 헤더는 초 단위 형식으로 처리
     *
     * @param response HTTP 응답
     * @return 밀리초 단위 지연 시간, 또는 헤더 미존재/파싱 실패 시 null
     */
    private fun parseRetryAfterHeader(response: Response): Long? {
        val retryAfter = response.header("Retry-After") ?: return null

        // 초 단위 형식 처리
        val seconds = retryAfter.toLongOrNull() ?: return null

        // Only the delta-seconds form is read. An HTTP-date value yields null and falls back to
        // backoff. For example, "120" gives 120000, capped to 30000.
        return (seconds * 1000).coerceAtMost(maxDelayMs)
    }
}
