/*
 * Adapts the IronSource demand-only SDK to the AdNetworkWorker contract for one placement
 * instance, serving either interstitial or rewarded video depending on isInterstitial().
 * initWorker reads app_key and instance_id from the params, initializes the SDK and pushes consent
 * and age/gender targeting. preload and play each register a lazily built listener, then ask
 * IronSource to load or show mInstanceId. Listener callbacks are filtered by instance id and
 * turned into the base class's notify/send events. mInstanceId is the shared state all of this
 * hangs on, so initWorker must run before preload, isPrepared or play can address a real instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

/**
 * adNetworkKey is returned as the network key and also tags every load error this worker reports.
 */
open class AdNetworkWorker_IronSource(private val adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Null until initWorker finds an app_key; it is both the id passed to every load/show/ready
     * call and the filter every listener callback compares against.
     */
    private var mInstanceId: String? = null
    /**
     * Backing fields for the two lazily built listeners below; each is created at most once per
     * worker and then reused on every registration.
     */
    private var mInterstitialListener: ISDemandOnlyInterstitialListener? = null
    private var mRewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null

    override fun getAdNetworkKey() = adNetworkKey
    override fun getAdNetworkName() = "IronSource"
    /**
     * IronSource gets no test-mode support from this worker.
     */
    override fun isProvideTestMode() = false

    /**
     * Built on first access and cached in mInterstitialListener. Every callback runs only when
     * mInstanceId is non-blank and equals the callback's instanceId, so events for other instances
     * are dropped. If init never set an id, all events are ignored.
     */
    private val interstitialListener: ISDemandOnlyInterstitialListener
        get() {
            if (mInterstitialListener == null) {
                mInterstitialListener = object : ISDemandOnlyInterstitialListener {

                    override fun onInterstitialAdReady(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $instanceId")

                            // 読み込み成功
                            notifyPrepareSuccess()
                        }
                    }

                    // A null error is reported as code 0 with an empty message. The error is first
                    // sent through sendLoadError with the final flag true, then passed to
                    // notifyLoadFail.
                    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $instanceId, " +
                                    "errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")

                            // 読み込み失敗
                            sendLoadError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                        }
                    }

                    override fun onInterstitialAdOpened(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $instanceId")

                            // 再生開始
                            notifyPlayStart()
                        }
                    }

                    // On close the steps run in a fixed order: sendCloseEvent, then
                    // notifyPlayFinish, then notifyAdClose.
                    override fun onInterstitialAdClosed(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $instanceId")

                            sendCloseEvent()

                            // 再生終了
                            notifyPlayFinish()
                            notifyAdClose()
                        }
                    }

                    // Show failure reports only notifyPlayFail, with the same code-0 /
                    // empty-message fallback as load failure; no close or finish events follow.
                    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $instanceId, " +
                                    "errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")

                            // 再生失敗
                            notifyPlayFail(error?.errorCode ?: 0, error?.errorMessage ?: "")
                        }
                    }

                    // Clicks are only logged; no click event is forwarded.
                    override fun onInterstitialAdClicked(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $instanceId")
                        }
                    }
                }
            }
            return mInterstitialListener!!
        }

    /**
     * Same lazy, cached construction and instance-id filter as interstitialListener, but for the
     * rewarded video callbacks.
     */
    private val rewardedVideoListener: ISDemandOnlyRewardedVideoListener
        get() {
            if (mRewardedVideoListener == null) {
                mRewardedVideoListener = object : ISDemandOnlyRewardedVideoListener {

                    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $instanceId, " +
                                    "errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")

                            // 再生失敗
                            notifyPlayFail(error?.errorCode ?: 0, error?.errorMessage ?: "")
                        }
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $instanceId")

                            // 再生開始
                            notifyPlayStart()
                        }
                    }

                    override fun onRewardedVideoAdRewarded(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $instanceId")
                        }
                    }

                    // Same close sequence as the interstitial listener: close event, then play
                    // finish, then ad close.
                    override fun onRewardedVideoAdClosed(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $instanceId")

                            sendCloseEvent()

                            // 再生終了
                            notifyPlayFinish()
                            notifyAdClose()
                        }
                    }

                    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $instanceId")
                        }
                    }

                    // Mirrors the interstitial load failure: a null error becomes code 0 and an
                    // empty message, sent to sendLoadError and then to notifyLoadFail.
                    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $instanceId, " +
                                    "errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")

                            // 読み込み失敗
                            sendLoadError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                            notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                        }
                    }

                    override fun onRewardedVideoAdClicked(instanceId: String?) {
                        if (!this@AdNetworkWorker_IronSource.mInstanceId.isNullOrBlank() && this@AdNetworkWorker_IronSource.mInstanceId == instanceId) {
                            LogUtil.debug("adfurikun", "${logPrefix()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $instanceId")
                        }
                    }
                }
            }
            return mRewardedVideoListener!!
        }

    /**
     * Needs a current activity. Without one the method returns silently and neither initializes
     * nor calls notifyInitFail.
     */
    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            val appKey = getParams()?.getString("app_key")
            if (appKey != null) {
                // instance_id is read only after app_key is known to be present, so a missing
                // app_key leaves mInstanceId null.
                mInstanceId = getParams()?.getString("instance_id")

                // Initializes demand-only mode with the application context for rewarded video,
                // interstitial and banner. onResume is then called with the current activity.
                IronSource.initISDemandOnly(activity.getApplicationContext(), appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.BANNER)
                IronSource.onResume(activity)

                // Consent is forwarded only when it has been set; a null hasUserConsent leaves the
                // SDK default untouched.
                AdfurikunMovieOptions.hasUserConsent?.let {
                    IronSource.setConsent(it)
                }

                // segment stays null unless age or gender is known, so setSegment is called only
                // when at least one was set.
                var segment: IronSourceSegment? = null
                with(AdfurikunMovieOptions) {
                    // Age 0 or less means unset: no segment is made and is_child_directed is not
                    // sent. For example, age 10 gives "true" and age 30 gives "false".
                    commonUserAge.takeIf { it > 0 }?.run {
                        segment = IronSourceSegment().apply {
                            setAge(commonUserAge)
                        }

                        // 0: 年齢未設定, 1-12: COPPA
                        IronSource.setMetaData("is_child_directed", if (commonUserAge < 13) "true" else "false")
                    }

                    // Gender OTHER adds nothing. MALE maps to "Male" and any other value maps to
                    // "female". The gender is added to the segment built for age, or a new segment
                    // is built when age was unset. For example, age 0 with a female gender yields
                    // a segment carrying gender only.
                    commonUserGender.takeIf { it != AdfurikunSdk.Gender.OTHER }?.let {
                        segment?.let {
                            it.setGender(if (commonUserGender == AdfurikunSdk.Gender.MALE)
                                "Male"
                            else "female" )
                        } ?: also {
                            segment = IronSourceSegment().apply {
                                setGender(if (commonUserGender == AdfurikunSdk.Gender.MALE)
                                    "Male"
                                else "female" )
                            }
                        }
                    }
                }
                segment?.let {IronSource.setSegment(it) }
            } else {
                // A missing app_key is reported through notifyInitFail with this message and also
                // logged as an error.
                val d_msg = "${logPrefix()}: init is failed. app_key is empty"
                LogUtil.debug_e("adfurikun", d_msg)
                notifyInitFail(d_msg)
            }
        }
    }

    /**
     * Both app_key and instance_id must pass isAdNetworkParamsValid. A null bundle or any
     * exception thrown while reading it gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        return try {
            options?.let {
                isAdNetworkParamsValid(it.getString("app_key")) && isAdNetworkParamsValid(it.getString("instance_id"))
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Readiness is asked of the SDK for mInstanceId, with interstitial or rewarded video chosen by
     * isInterstitial(). The result is logged and returned unchanged.
     */
    override fun isPrepared(): Boolean {
        @Suppress("CascadeIf")
        return when {
            (isInterstitial()) -> { // インタースティシャル広告
                IronSource.isISDemandOnlyInterstitialReady(mInstanceId)
            }
            else -> { // 動画リワード広告
                IronSource.isISDemandOnlyRewardedVideoAvailable(mInstanceId)
            }
        }.also {
            LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $it")
        }
    }

    /**
     * super.play() runs first. The listener is re-registered before the show call so that
     * callbacks for this show reach this worker's filter.
     */
    override fun play() {
        super.play()

        if (isInterstitial()) { // インタースティシャル広告
            IronSource.setISDemandOnlyInterstitialListener(interstitialListener)
            IronSource.showISDemandOnlyInterstitial(mInstanceId)

        } else { // 動画リワード広告
            IronSource.setISDemandOnlyRewardedVideoListener(rewardedVideoListener)
            IronSource.showISDemandOnlyRewardedVideo(mInstanceId)
        }
        // mIsPlaying is set right after the show request, whether or not the show later fails
        // through onShowFailed.
        mIsPlaying = true
    }

    /**
     * Returns early while a load is already in flight, so repeated calls do not issue duplicate
     * load requests.
     */
    override fun preload() {
        @Suppress("CascadeIf")
        when {
            (mIsLoading) -> { // すでに読み込み中
                LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
                return
            }
        }

        // Without a current activity nothing happens, and super.preload() is not called either.
        AdfurikunSdk.getCurrentActivity()?.let { activity ->
            super.preload()
            // The listener is registered before the load so that the ready or failed callback for
            // mInstanceId is delivered here.
            if (isInterstitial()) { // インタースティシャル広告
                IronSource.setISDemandOnlyInterstitialListener(interstitialListener)
                IronSource.loadISDemandOnlyInterstitial(activity, mInstanceId)

            } else { // 動画リワード広告
                IronSource.setISDemandOnlyRewardedVideoListener(rewardedVideoListener)
                IronSource.loadISDemandOnlyRewardedVideo(activity, mInstanceId)

            }
        }
    }

    companion object
}
