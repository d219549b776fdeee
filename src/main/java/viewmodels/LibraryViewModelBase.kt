package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CategoryTreeItem
import com.galmenia.cloudacademyapp.networking.response.v3.ChildrenItem
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

/**
 * The library's lists: at the root (no slug) the category tree, on a platform (a category or
 * product slug) its products, on a product page (a [product] too) the product's; the stripes of
 * either. Null products tell that the screen's own list (the tree or the products) could not be
 * loaded.
 */
class LibraryViewModelBase : ViewModel() {
    private val products = MutableLiveData<List<ChildrenItem>?>()
    private val categories = MutableLiveData<List<CategoryTreeItem>?>()
    private val stripes = MutableLiveData<List<StripesItem>?>()
    private val disposables = CompositeDisposable()

    fun getProducts(): LiveData<List<ChildrenItem>?> = products
    fun getCategories(): LiveData<List<CategoryTreeItem>?> = categories
    fun getStripes(): LiveData<List<StripesItem>?> = stripes

    fun loadPlatform(slug: String?, product: String? = null) {
        val service = NetworkService.instance
        val failed = { error: Throwable -> Timber.e(error); products.value = null }
        disposables.add(
            if (slug == null) service.categoryTree().compose(service.applySchedulersOnBackgroundThread())
                .subscribe({ categories.value = it }, failed)
            else service.getProducts(null, null, null, product ?: slug).compose(service.applySchedulersOnBackgroundThread())
                .subscribe({ products.value = it.products }, failed)
        )
        disposables.add(service.curation(category = slug, product = product).subscribe({ stripes.value = it.stripes }, { Timber.e(it) }))
    }

    override fun onCleared() = disposables.dispose()
}
