package interceptors

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the calling client on every request, so the platform can tell the app's calls apart.
 */
class ClientInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Client", "android")
                .header("X-Client-OS", Build.VERSION.SDK_INT.toString())
                .build()
        )
}
