package helpers

import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.clients.GalmeNiaClient
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Trades the stored refresh token for a new access token at the API's base URL. It uses a client
 * of its own, without the authenticator, so a refused refresh ends instead of looping. The new
 * refresh token, when one comes back, replaces the stored one.
 */
object TokenRefresher {

    private fun client(): GalmeNiaClient {
        val service = NetworkService.instance
        val httpClient = OkHttpClient.Builder()
            .addInterceptor { chain -> chain.proceed(service.addHeaders(chain.request())) }
            .build()
        return Retrofit.Builder().baseUrl(service.baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(JacksonConverterFactory.create(JsonFileStore.objectMapper()))
            .client(httpClient)
            .build()
            .create(GalmeNiaClient::class.java)
    }

    @JvmStatic
    fun refreshToken(): Observable<NewLoginResponse> {
        return Observable.fromCallable { PreferencesHelper.refreshToken ?: throw IllegalStateException("no refresh token") }
            .flatMap { client().refreshToken(mapOf("refreshToken" to it)) }
            .doOnNext { response -> response.refreshToken?.let { PreferencesHelper.refreshToken = it } }
            .subscribeOn(Schedulers.io())
    }
}
