package com.galmenia.cloudacademyapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.work.workDataOf
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompleteAggregateResponse
import com.galmenia.cloudacademyapp.networking.response.v3.SkillItems
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.networking.response.v4.SkillsResult
import com.galmenia.cloudacademyapp.synchronizer.workers.SkillNavigationWorker
import com.galmenia.cloudacademyapp.synchronizer.workers.UserSkillWorker
import com.qa.application.R
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

/**
 * The profile of user [userId]: completion counts, a skill's score chart (UserSkillWorker) and,
 * for the overall score, the user's skills (SkillNavigationWorker), else the content that improves
 * the score. [slug] is the skill fetchData loads unless told another. Values are posted, as the
 * workers answer on background threads.
 */
class ProfileViewModel(app: Application, private val userId: Int, private val slug: String) : AndroidViewModel(app) {
    val aggregate = MutableLiveData<CompleteAggregateResponse>()
    val skillsResult = MutableLiveData<SkillsResult>()
    val skills = MutableLiveData<List<SkillItems>>()
    val improveScore = MutableLiveData<StripesItem>()
    private val disposables = CompositeDisposable()

    fun fetchData(slug: String = this.slug) {
        val service = NetworkService.instance
        disposables.add(service.getCompleteAggregate(userId).subscribe({ aggregate.postValue(it) }, Timber::e))
        disposables.add(service.fromCacheOrStartWorker("userSkills-$slug-$userId", SkillsResult::class.java,
            UserSkillWorker::class.java, workDataOf("slug" to slug, "user_id" to userId))
            .subscribe({ skillsResult.postValue(it) }, Timber::e))
        if (slug == OVERALL) {
            disposables.add(service.fromCacheOrStartListWorker("userSubskills-$slug-$userId", UserSkillStripeEntry::class.java,
                SkillNavigationWorker::class.java, workDataOf("slug" to slug, "node_types" to "skill", "user_id" to userId))
                    .subscribe({ skills.postValue(listOf(SkillItems(it, getApplication<Application>().getString(R.string.your_skills)))) }, Timber::e))
        } else {
            disposables.add(service.curationMobileResultQuiz()
                .subscribe({ curation -> curation.stripes?.firstOrNull()?.let { improveScore.postValue(it) } }, Timber::e))
        }
    }

    override fun onCleared() {
        disposables.clear()
    }

    companion object {
        /** The overall score, the profile's first page. */
        const val OVERALL = "aggregation-overall"
    }
}
