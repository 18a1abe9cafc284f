package com.ak.addmedia

/**
 * Generates the audio files.
 */
suspend fun generateAudioFiles(mediaUtils: MediaUtils){
    // No dispatcher switch here; runGenerateAudios calls this inside Dispatchers.IO.
    mediaUtils.generateAudios()
}
