/*
 * Builds one lazily created Retrofit service for NetworkApi whose OkHttp client adds auth and
 * device headers to every request and decodes bodies with the shared Moshi.
 */
package com.evnezo.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {
    val service: NetworkApi by lazy {
        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        val request = chain.request().newBuilder()
                        // TokenHolder is read on each request, so a later token change takes
                        // effect without rebuilding the client; when it is null, both auth headers
                        // are left off.
                        TokenHolder.token?.let {
                            request.header("Authorization", "Bearer $it")
                            request.header("X-Session-Token", it)
                        }
                        request.header("X-Device-UUID", DeviceIdentity.uuid(AppContextHolder.context))
                        chain.proceed(request.build())
                    }
                    .build()
            )
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(NetworkApi::class.java)
    }
}
