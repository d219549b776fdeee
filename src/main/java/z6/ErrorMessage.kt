package z6

import com.galmenia.cloudacademyapp.util.JsonUtils
import retrofit2.HttpException

/**
 * A failure as the screens show it. An HTTP error shows the server's "message" (or "detail")
 * when its body carries one.
 */
sealed class ErrorMessage(val throwable: Throwable) {
    abstract val message: String

    class Http(exception: HttpException) : ErrorMessage(exception) {
        override val message: String = exception.response()?.errorBody()?.string()
            ?.let { JsonUtils.fromJson(it, Map::class.java) }
            ?.let { (it["message"] ?: it["detail"]) as? String }
            ?: exception.message()
    }

    class Generic(throwable: Throwable) : ErrorMessage(throwable) {
        override val message: String = throwable.message ?: throwable.toString()
    }
}
