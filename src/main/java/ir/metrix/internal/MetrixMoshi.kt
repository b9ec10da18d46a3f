/*
 * Builds one Moshi from MoshiConfigurator's setup, a Time adapter and reflective Kotlin support;
 * MetrixStorage and the Retrofit converter both use it.
 */
package ir.metrix.internal

import app.signing.MoshiConfigurator
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.metrix.internal.utils.common.Time
import java.util.concurrent.TimeUnit

/**
 * The SDK's one Moshi: its own adapters, Time as milliseconds, then Kotlin classes.
 */
class MetrixMoshi {
    /**
     * Moshi tries adapters in the order they were added, so MoshiConfigurator's and TimeAdapter
     * take precedence over the reflective factory.
     */
    val moshi: Moshi = Moshi.Builder()
        .also(MoshiConfigurator)
        .add(TimeAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()

    fun <T> adapter(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)

    object TimeAdapter {
        @ToJson
        fun toJson(time: Time) = time.toMillis()

        // Time is read back from a JSON number of milliseconds, so it always returns in
        // MILLISECONDS, whatever unit it was written with.
        @FromJson
        fun fromJson(millis: Long) = Time(millis, TimeUnit.MILLISECONDS)
    }
}
