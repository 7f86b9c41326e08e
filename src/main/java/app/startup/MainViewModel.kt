package app.startup

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.push.PushTracker
import app.repository.TokenRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.cynovex.app.App

class MainViewModel : ViewModel() {
    // The same instance that FirebaseService updates, so a token it receives is seen on resume.
    val repository: TokenRepository = App.container!!.tokenRepository.get()

    val errorMessage = MutableStateFlow<String?>(null)

    /** The URL to restore, fed from the repository's urlState. */
    val savedUrl = MutableStateFlow<String?>(null)

    /** Each value asks MainActivity to load the shown page again. */
    val reloadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var fileChooserParams: WebChromeClient.FileChooserParams? = null
    var cameraPhotoUri: Uri? = null

    val pushTracker = PushTracker()

    init {
        viewModelScope.launch { UiStateCollector(this@MainViewModel).emit() }
    }

    fun tokenRepository(): TokenRepository = repository

    /** Drops the URL to restore, so the start URL that the retry loads next is not replaced. */
    fun reloadStartUrl() {
        repository.urlState.value = null
        savedUrl.value = null
    }

    /** A user swipe loads the shown page again; its progress at 100 stops the refresh spinner. */
    fun onSwipeRefresh() {
        reloadRequests.tryEmit(Unit)
    }
}
