/*
 * Sends SDK events, fetches the remote config and requests user-data deletion over HTTP, turning
 * each non-2xx reply into a typed exception. Every call first switches to the IO dispatcher, then
 * invokes a Retrofit-generated EndpointService with the API key and a freshly built User-Agent
 * header, and finally checks the status code. Status 401 or 403 becomes AuthenticationException;
 * any other failure becomes HttpException carrying the code. All three operations share one
 * Retrofit instance, built once in the constructor from the base URL and an OkHttp client.
 */
package com.evdarex.attribution.internal.network

import com.evdarex.attribution.AuthenticationException
import com.evdarex.attribution.HttpException
import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.RemoteConfig
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The user-agent lambda runs on every request rather than once, so a provider can return a
 * different string later; by default it sends the SDK-only string with app fields set to unknown.
 */
internal class RetrofitClient(
    baseUrl: String,
    private val apiKey: String,
    okHttpClient: OkHttpClient = defaultOkHttpClient(),
    private val userAgentProvider: () -> String = { SdkUserAgent.sdkOnly() }
) : NetworkClient {

    private val service: EndpointService

    // Lets a caller supply only the URL and key, taking the default client with logging and retry
    // and the SDK-only user agent.
    constructor(baseUrl: String, apiKey: String) : this(baseUrl, apiKey, defaultOkHttpClient())

    // Moshi is built with no custom adapters, so RemoteConfig and EventServerLogRequest must be
    // mappable by Moshi's reflective defaults.
    init {
        val moshi = Moshi.Builder().build()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        service = retrofit.create(EndpointService::class.java)
    }

    override suspend fun postEvent(event: EventServerLogRequest) {
        // Success is judged only by the status code; a 2xx reply's body is discarded because the
        // endpoint is declared as returning Unit.
        withContext(Dispatchers.IO) {
            val response = service.postEvent(
                apiKey = apiKey,
                userAgent = userAgentProvider(),
                payload = event
            )
            if (!response.isSuccessful) {
                when (response.code()) {
                    401, 403 -> throw AuthenticationException(response.code())
                    else -> throw HttpException(response.code())
                }
            }
        }
    }

    override suspend fun fetchRemoteConfig(): RemoteConfig {
        return withContext(Dispatchers.IO) {
            val response = service.getConfig(
                apiKey = apiKey,
                userAgent = userAgentProvider()
            )
            if (!response.isSuccessful) {
                when (response.code()) {
                    401, 403 -> throw AuthenticationException(response.code())
                    else -> throw HttpException(response.code())
                }
            }
            // A 2xx reply with no parseable body, such as 204, still fails: it becomes
            // HttpException(204), so callers never receive a null config.
            response.body() ?: throw HttpException(response.code())
        }
    }

    override suspend fun deleteUserData(appstackId: String) {
        withContext(Dispatchers.IO) {
            val response = service.deleteUserData(
                apiKey = apiKey,
                userAgent = userAgentProvider(),
                appstackId = appstackId
            )
            if (!response.isSuccessful) {
                when (response.code()) {
                    401, 403 -> throw AuthenticationException(response.code())
                    else -> throw HttpException(response.code())
                }
            }
        }
    }

    companion object {
        private fun defaultOkHttpClient(): OkHttpClient {
            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
            // Interceptors run in the order they are added, so the logging interceptor wraps the
            // retry interceptor.
            val retry = RetryInterceptor(5, 1000L, 30_000L, 0.25)
            return OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(retry)
                .build()
        }
    }

    // Every method takes the key and agent as per-call parameters, so no header state lives in the
    // client itself.
    private interface EndpointService {
        @POST("v2/events")
        suspend fun postEvent(
            @Header("X-Api-Key") apiKey: String,
            @Header("User-Agent") userAgent: String,
            @Body payload: EventServerLogRequest
        ): Response<Unit>

        @GET("config")
        @Headers("Accept: application/json")
        suspend fun getConfig(
            @Header("X-Api-Key") apiKey: String,
            @Header("User-Agent") userAgent: String
        ): Response<RemoteConfig>

        @DELETE("delete")
        suspend fun deleteUserData(
            @Header("X-Api-Key") apiKey: String,
            @Header("User-Agent") userAgent: String,
            @Query("appstack_id") appstackId: String
        ): Response<Unit>
    }
}
