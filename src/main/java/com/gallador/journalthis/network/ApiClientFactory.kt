package com.gallador.journalthis.network

import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the Retrofit service over one OkHttp client that shares the WebView's cookies. The model
 * classes carry their own generated Moshi adapters.
 */
class ApiClientFactory(
    cookieJar: WebViewCookieJar,
    logHttp: Boolean,
) : JournalApiProvider {
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .apply {
            if (logHttp) {
                addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            }
        }
        .build()
    private val converterFactory = MoshiConverterFactory.create(Moshi.Builder().build())

    override fun service(baseUrl: String): JournalApiService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(converterFactory)
            .build()
            .create(JournalApiService::class.java)
    }
}
