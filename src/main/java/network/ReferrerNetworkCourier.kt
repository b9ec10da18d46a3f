/*
 * Builds one OkHttp client with RequestSigner as its interceptor and two Retrofit services on it,
 * both converting through MetrixMoshi, so Time fields travel as milliseconds. MetrixApi posts
 * parcels and reads attribution and server settings; TrackerApi reads tracker responses without
 * following redirects. ReferrerNetworkHolder keeps the shared courier, and ServerConfig.refresh
 * does nothing while it is null.
 */
package network

import app.parcel.Envelope
import app.signing.SignatureVerifier
import app.signing.UserIdManager
import ir.metrix.AttributionData
import ir.metrix.internal.MetrixMoshi
import ir.metrix.internal.ServerConfig
import ir.metrix.network.ResponseModel
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The SDK's calls to the analytics server, signed by [RequestSigner].
 */
class ReferrerNetworkCourier(
    val userIdProvider: UserIdManager,
    signatureVerifier: SignatureVerifier,
    moshi: MetrixMoshi,
) {
    /**
     * newBuilder below keeps this client's interceptor, so tracker calls are signed as well.
     */
    private val client = OkHttpClient.Builder().addInterceptor(RequestSigner(signatureVerifier)).build()

    /**
     * serverAddress is read when the courier is built, so changing it later does not move existing
     * services; Retrofit requires it to end with a slash.
     */
    val api: MetrixApi = retrofit(client, moshi).create(MetrixApi::class.java)

    /** Redirects are not followed, so a tracker's location header can be read. */
    val trackerApi: TrackerApi =
        retrofit(client.newBuilder().followRedirects(false).build(), moshi).create(TrackerApi::class.java)

    private fun retrofit(client: OkHttpClient, moshi: MetrixMoshi) = Retrofit.Builder()
        .baseUrl(serverAddress)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi.moshi))
        .build()

    companion object {
        /** The server's address; the example and the tests point it at a local server. */
        @JvmStatic
        var serverAddress = "https://analytics.metrix.ir/"
    }
}

interface MetrixApi {
    @POST("parcels")
    fun sendParcel(@Body parcel: Envelope): Call<ResponseModel>

    @GET("apps/{appId}/users/{userId}/attribution")
    fun getAttributionData(@Path("appId") appId: String, @Path("userId") userId: String): Call<AttributionData>

    @GET("apps/{appId}/config")
    fun getConfig(@Path("appId") appId: String): Call<ServerConfig.Model>
}

interface TrackerApi {
    @GET("tracker/{token}")
    fun getTracker(@Path("token") token: String): Call<Void>
}

object ReferrerNetworkHolder {
    var instance: ReferrerNetworkCourier? = null
}
