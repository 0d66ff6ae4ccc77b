package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * The SDK's shared state: the application context that it opens pages from, and whether one of
 * its ads is playing.
 */
object AdfurikunSdk {
    enum class Sound { ENABLE, DISABLE }

    /**
     * While this is null, Util.openExternalBrowser opens nothing and returns false.
     */
    var appContext: Context? = null
    var isAdPlaying = false

    fun releaseAdPlaying() {
        isAdPlaying = false
    }
}
