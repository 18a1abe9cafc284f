package com.ak.addmedia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs audio generation on the IO dispatcher and resets
 * [isGeneratingAudios] when it's done.
 */
suspend fun runGenerateAudios(mediaUtils: MediaUtils, isGeneratingAudios: MutableState<Boolean>) {
    // Runs once withContext returns, back on the caller's dispatcher, so the flag resets after
    // generation.
    withContext(Dispatchers.IO) {
        generateAudioFiles(mediaUtils)
    }

    isGeneratingAudios.value = false
}
