/*
 * Loads and shows an IronSource demand-only banner or rectangle through the mediation framework.
 * initWorker gives each worker a new id and reads app_key and instance_id from l(). It initializes
 * IronSource for the rewarded, interstitial and banner units, then forwards consent, age and
 * gender. The layout, the instance id it was loaded with and the id of the worker that created it
 * live in the companion object, so every worker of this class sees the same layout. preload
 * destroys any earlier shared layout before creating and loading a new one. The listener reports
 * only events whose instance id matches this worker's, and play, isPrepared and getNativeAdView
 * read the shared layout.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener
import java.lang.ref.WeakReference

/**
 * IronSource（デマンドオンリー）バナー用のworkerクラス
 */
open class BannerWorker_6110(): BannerWorker() {
    /**
     * Read in initWorker; a null or blank value makes the listener ignore every event.
     */
    private var instanceId: String? = null
    /**
     * Stays 0 if initWorker never gets an activity and app key, and 0 is also the starting value
     * of bannerWorkerId.
     */
    private var workerId: Long = 0
    /**
     * Set only by a matching onBannerAdLoaded, and play and isPrepared require it together with a
     * live layout.
     */
    private var loaded: Boolean = false

    companion object {
        /**
         * Each init takes a new id. The worker that last preloaded owns the shared layout, and only
         * it may destroy it.
         */
        private var workerIdCounter: Long = 0
        /**
         * Compared with workerId in destroy; it is overwritten by each preload and not reset by
         * destroy.
         */
        private var bannerWorkerId: Long = 0
        /**
         * Holds the instance id the current layout was loaded with, so a later preload from any
         * worker destroys it under that id.
         */
        private var bannerInstanceId: String? = null
        /**
         * Held weakly, so get() can return null once nothing else holds the layout. The worker
         * then counts as unprepared.
         */
        private var bannerLayoutRef: WeakReference<ISDemandOnlyBannerLayout?> = WeakReference(null)
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${this.d()}: init")
        // Without a current activity, nothing is initialized and no failure is logged.
        AdfurikunSdk.currentActivity?.let { activity ->
            l()?.getString("app_key")?.also { appKey ->
                workerIdCounter++
                workerId = workerIdCounter

                this.instanceId = this.l()?.getString("instance_id")

                IronSource.initISDemandOnly(
                    activity.applicationContext,
                    appKey,
                    IronSource.AD_UNIT.REWARDED_VIDEO,
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.BANNER)

                IronSource.onResume(activity)

                val options = AdfurikunMovieOptions
                options.hasUserConsent?.let { consent ->
                    IronSource.setConsent(consent)
                }

                var segment: IronSourceSegment? = null
                // A positive age sets the segment age and the child-directed metadata. For
                // example, 12 sends "true", 13 sends "false", and 0 or less sends neither.
                if (options.commonUserAge > 0) {
                    segment = IronSourceSegment()
                    segment.setAge(options.commonUserAge)
                    IronSource.setMetaData("is_child_directed", (options.commonUserAge < 13).toString())
                }

                // Any gender other than OTHER creates the segment if the age did not. MALE sets
                // "Male", and every other value sets "female".
                if (options.commonUserGender != AdfurikunSdk.Gender.OTHER) {
                    segment = segment ?: IronSourceSegment()
                    if(options.commonUserGender == AdfurikunSdk.Gender.MALE) {
                        segment.setGender("Male")
                    }
                    else {
                        segment.setGender("female")
                    }
                }

                // The segment is sent only when age or gender filled it.
                segment?.let {
                    IronSource.setSegment(it)
                }
            } ?: "${this.d()}: init is failed. app_key is empty".run {
                LogUtil.debug_e("adfurikun", this)
                this@BannerWorker_6110.h(this)
            }
        }
    }

    override fun preload() {
        // A preload that arrives while another is running is dropped, not queued.
        if (getMIsLoading()) {
            LogUtil.debug("adfurikun", "${this.d()}: preload - already loading... skip")
            return
        }

        // Without a current activity, preload does nothing and the loading flag stays unset.
        AdfurikunSdk.currentActivity?.let { activity ->
            super.preload()
            setMIsLoading(true)

            // The previous shared banner, which may belong to another worker, is destroyed with
            // its owner's instance id before a new one is created. IronSource allows only one
            // demand-only banner per instance id.
            bannerLayoutRef.get()?.let { bannerLayout ->
                bannerLayout.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(bannerInstanceId)
            }
            // The reference is cleared even if the old layout was already collected. loaded is
            // reset so play fails until the new load reports back.
            bannerLayoutRef = WeakReference(null)
            loaded = false

            // When r() is true, a rectangle layout and rectangle ad info are used; otherwise a
            // banner layout and banner info are used.
            val bannerLayout = IronSource.createBannerForDemandOnly(
                activity,
                if(r()) ISBannerSize.RECTANGLE else ISBannerSize.BANNER)

            bannerLayout.setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
                override fun onBannerAdClicked(instanceId: String?) {
                    // Each callback ignores a null id and compares it with this worker's instance
                    // id, so events for any other instance id are dropped.
                    instanceId?.let { id ->
                        this@BannerWorker_6110.instanceId?.takeIf{ it.isNotBlank()}?.let {
                            if (id == it) {
                                LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: ISDemandOnlyBannerListener.onBannerAdClicked instanceId: $instanceId")
                                this@BannerWorker_6110.notifyClick()
                            }
                        }
                    }
                }

                override fun onBannerAdLeftApplication(instanceId: String?) {
                    instanceId?.let { id ->
                        this@BannerWorker_6110.instanceId?.takeIf{ it.isNotBlank()}?.let {
                            if (id == it) {
                                LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: $instanceId")
                            }
                        }
                    }
                }

                override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                    instanceId?.let { id ->
                        this@BannerWorker_6110.instanceId?.takeIf{ it.isNotBlank()}?.let {
                            if (id == it) {
                                LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                                // A missing error is passed to a(...) with code 0 and an empty
                                // message, and then reported as a load failure with the same
                                // values.
                                this@BannerWorker_6110.a(this@BannerWorker_6110.getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "")
                                this@BannerWorker_6110.notifyLoadFail(AdNetworkError(this@BannerWorker_6110.getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                            }
                        }
                    }
                }

                override fun onBannerAdLoaded(instanceId: String?) {
                    instanceId?.let { id ->
                        this@BannerWorker_6110.instanceId?.takeIf{ it.isNotBlank()}?.let {
                            if (id == it) {
                                LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: $instanceId")
                                (if(this@BannerWorker_6110.r())
                                    AdfurikunRectangleAdInfo(this@BannerWorker_6110, this@BannerWorker_6110.getAdNetworkKey(), id)
                                else
                                    AdfurikunBannerAdInfo(this@BannerWorker_6110, this@BannerWorker_6110.getAdNetworkKey(), id)).run {
                                    // The ad info is built with the id from the callback, which
                                    // matched this worker's instanceId.
                                    this@BannerWorker_6110.notifyLoadSuccess(this)
                                }
                                // loaded is reset by each preload, and readiness also relies on
                                // the layout reference being non-null.
                                this@BannerWorker_6110.loaded = true
                            }
                        }
                    }
                }

                override fun onBannerAdShown(instanceId: String?) {
                    instanceId?.let { id ->
                        this@BannerWorker_6110.instanceId?.takeIf{ it.isNotBlank()}?.let {
                            if (id == it) {
                                LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: ISDemandOnlyBannerListener.onBannerAdShown instanceId: $instanceId")
                            }
                        }
                    }
                }
            })

            // The shared fields are set before loading starts, so this worker is recorded as the
            // owner even if the load later fails.
            bannerLayoutRef = WeakReference(bannerLayout)
            bannerWorkerId = workerId
            bannerInstanceId = this.instanceId
            // The layout is read back through the weak reference, and the local bannerLayout keeps
            // it reachable for this call.
            IronSource.loadISDemandOnlyBanner(activity, bannerLayoutRef.get(), this.instanceId)
        }
    }

    override fun destroy() {
        super.destroy()
        // Only the worker that created the shared layout tears it down; destroying another worker
        // leaves it in place.
        if (bannerWorkerId == workerId) {
            bannerLayoutRef.get()?.let { bannerLayout ->
                bannerLayout.removeBannerListener()
                // This destroys under this worker's current instanceId rather than under the
                // stored bannerInstanceId.
                IronSource.destroyISDemandOnlyBanner(this.instanceId)
            }

            // Only the reference is cleared; bannerWorkerId and bannerInstanceId keep their
            // values.
            bannerLayoutRef = WeakReference(null)
        }
    }

    override fun getAdNetworkKey(): String {
        return "6110"
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun isCheckParams(instanceParam: Bundle?): Boolean {
        // Any exception while reading the bundle counts as invalid parameters.
        return try {
            instanceParam != null &&
                    this.isAdNetworkParamsValid(instanceParam.getString("app_key")) &&
                    this.isAdNetworkParamsValid(instanceParam.getString("instance_id"))
        }
        catch (e: Exception){
            false
        }
    }

    override fun play() {
        // Both the shared layout and this worker's loaded flag are required; otherwise play
        // reports PLAYER_ITEM_PLAY_FAILURE.
        if(bannerLayoutRef.get() != null && loaded) {
            if(!this.k()) {
                this.a(true)
                // No render call is made here: when k() is false, play only sets a(true) and
                // starts the viewable check.
                this.createViewableChecker()
            }
        }
        else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun isPrepared(): Boolean {
       // The shared layout can be one created by another worker's preload, while loaded belongs to
       // this worker.
       return (bannerLayoutRef.get() != null && loaded).apply {
            LogUtil.debug("adfurikun", "${this@BannerWorker_6110.d()}: try isPrepared: $this")
        }
    }

    override fun getNativeAdView(): View? {
        // Returns the shared layout, which the last preloading worker created, or null once it is
        // collected or destroyed.
        return bannerLayoutRef.get()
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
