package z6

/** The state of a request a screen waits on. */
sealed class Resource<out T> {
    class Success<T>(val response: T) : Resource<T>()
    class Error(val error: ErrorMessage) : Resource<Nothing>()
    object Loading : Resource<Nothing>()
}
