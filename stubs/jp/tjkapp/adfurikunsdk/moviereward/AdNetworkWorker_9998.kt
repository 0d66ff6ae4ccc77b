package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Intent
import java.io.File

/**
 * Stand-in for the in-house ad network's worker. The real one fetches its creatives and settings
 * from the ad server and sends the screen's events back to it; this one is handed local files and
 * settings, and keeps the events that the screen reports in [events].
 */
class AdNetworkWorker_9998(private val preparedAds: ArrayList<File>) {
    enum class ClickValidTiming { ALWAYS, FINISH }

    var isImageContents = 1
    var closeSec = 5
    var skipSec = 0
    var playedEventInterval = 0
    var lpUrl: String? = null
    var adCloseBeforeTransition = 0
    var clickValidTiming = ClickValidTiming.ALWAYS
    val events = ArrayList<String>()

    fun preparedAdList(): ArrayList<File> = preparedAds

    /** Hands itself to the ad screen and starts it. */
    fun play(activity: Activity) {
        AdfurikunSdk.appContext = activity.applicationContext
        AdfurikunSdk.isAdPlaying = true
        AdfurikunRewardAd.sAdNetworkWorker = this
        activity.startActivity(Intent(activity, AdfurikunRewardAd::class.java))
    }

    fun startPlaying() { events.add("startPlaying") }

    fun finishPlaying() { events.add("finishPlaying") }

    fun failedPlaying() { events.add("failedPlaying") }

    fun adClose() { events.add("adClose") }

    fun onClick() { events.add("onClick") }

    fun sendDisplayedCloseButtonEvent() { events.add("sendDisplayedCloseButtonEvent") }

    fun sendApplicationStateEvent(isForeground: Boolean) { events.add("sendApplicationStateEvent $isForeground") }

    fun sendPlayedIntervalEvent(elapsedSec: Int) { events.add("sendPlayedIntervalEvent $elapsedSec") }
}
