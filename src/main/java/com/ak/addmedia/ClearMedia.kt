package com.ak.addmedia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the Clear task on the IO dispatcher and resets
 * [isClearing] when it's done.
 */
suspend fun runClearMedia(mediaUtils: MediaUtils, isClearing: MutableState<Boolean>) {
    withContext(Dispatchers.IO) {
        clearGeneratedMediaFiles(mediaUtils)
    }
    // Reset only after deletion finishes, so the label keeps its spinner meanwhile.
    isClearing.value = false
}
