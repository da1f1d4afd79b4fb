package com.lannoren.appmakerstorenative.di

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.network.RealmUserDeserializer
import com.lannoren.appmakerstorenative.data.realm.RealmLong
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.squareup.okhttp.OkHttpClient
import io.realm.RealmObject
import retrofit.RestAdapter
import retrofit.client.OkClient
import retrofit.converter.Converter
import retrofit.converter.GsonConverter
import java.util.concurrent.TimeUnit

/**
 * Builds what the network layer shares: Gson fitted to the Realm models, the HTTP client and the
 * RestAdapter. The backend's address is the system property [ENDPOINT_PROPERTY], by default
 * [LannorenApi.BASE_URL]; a logged-in user's token goes with every request in [TOKEN_HEADER].
 */
class ApiComponent {

    /**
     * Every call through this client gets 30-second connect and read timeouts.
     */
    private val okHttpClient = OkHttpClient().apply {
        setConnectTimeout(30, TimeUnit.SECONDS)
        setReadTimeout(30, TimeUnit.SECONDS)
    }

    /**
     * Built on first use, so the endpoint property is read then; changing it later does not affect
     * this instance.
     */
    private val lannorenApi: LannorenApi by lazy { getRestAdapterBuilder().build().create(LannorenApi::class.java) }

    fun getConverter(): Converter = GsonConverter(GSON)

    fun getOkHttpClient(): OkHttpClient = okHttpClient

    /**
     * Each call makes a new builder and reads the endpoint property anew. The token is read per
     * request, so a login or logout applies to the next call; with no token, the header is left
     * off.
     */
    fun getRestAdapterBuilder(): RestAdapter.Builder = RestAdapter.Builder()
            .setEndpoint(System.getProperty(ENDPOINT_PROPERTY, LannorenApi.BASE_URL))
            .setConverter(getConverter())
            .setClient(OkClient(okHttpClient))
            .setRequestInterceptor { request ->
                UserToken.getStaticToken()?.let { request.addHeader(TOKEN_HEADER, it) }
            }

    fun getApi(): LannorenApi = lannorenApi

    companion object {
        const val ENDPOINT_PROPERTY = "lannoren.api.endpoint"
        const val TOKEN_HEADER = "X-User-Token"

        /**
         * The models' Gson: Realm's own bookkeeping is left out of their JSON, and the wrapped
         * values of Realm lists read from bare JSON values.
         */
        @JvmField
        val GSON: Gson = GsonBuilder()
                .setExclusionStrategies(object : ExclusionStrategy {
                    // Skips only the fields declared on RealmObject itself; the subclasses' own
                    // fields are still serialized.
                    override fun shouldSkipField(f: FieldAttributes) = f.declaringClass == RealmObject::class.java

                    override fun shouldSkipClass(clazz: Class<*>) = false
                })
                .registerTypeAdapter(RealmLong::class.java, JsonDeserializer { json, _, _ -> RealmLong(json.asLong) })
                .registerTypeAdapter(RealmString::class.java, JsonDeserializer { json, _, _ -> RealmString(json.asString) })
                .registerTypeAdapter(RealmUser::class.java, RealmUserDeserializer())
                // Calls answering Void read no body (Gson may not construct Void reflectively).
                .registerTypeAdapter(Void::class.java, JsonDeserializer<Void?> { _, _, _ -> null })
                .create()
    }
}
