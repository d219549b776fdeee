/*
 * Calls NetworkService.login and turns the outcome into Loading, then Success or Error; an HTTP
 * failure is wrapped as ErrorMessage.Http and any other throwable as ErrorMessage.Generic.
 * Subscriptions live in disposables and are cleared with the view model, so a login still pending
 * then never posts its result.
 */
package n5

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException
import z6.ErrorMessage
import z6.Resource

/**
 * Sign-in by email and password; the result arrives on the main thread through [loginResult].
 */
class LoginViewModel : ViewModel() {
    private val result = MutableLiveData<Resource<NewLoginResponse>>()
    private val disposables = CompositeDisposable()

    fun loginResult(): LiveData<Resource<NewLoginResponse>> = result

    fun login(email: String, password: String) {
        // Loading is set with setValue, which LiveData allows only on the main thread, so login
        // must be called there.
        result.value = Resource.Loading
        disposables.add(
            NetworkService.instance.login(email, password)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result.value = Resource.Success(it) }, {
                    result.value = Resource.Error(if (it is HttpException) ErrorMessage.Http(it) else ErrorMessage.Generic(it))
                })
        )
    }

    override fun onCleared() = disposables.clear()
}
