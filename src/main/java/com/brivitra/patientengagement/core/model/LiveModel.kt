package com.brivitra.patientengagement.core.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** A view model whose data loads in the background, with the state of that load. */
abstract class LiveModel(application: Application) : AndroidViewModel(application) {
    enum class LoadingStatus {
        NOT_LOADED,
        LOADING,
        SUCCESS,
        FAILURE
    }

    var loadingStatus: LoadingStatus = LoadingStatus.NOT_LOADED
        protected set

    /** A view that keeps the live model it made, so its owner can hand the model back later. */
    interface ILiveModelHolder {
        fun getLiveModel(): LiveModel?
    }
}
