/*
 * Loads and shows a Vungle banner or MREC for the mediation framework. initWorker reads
 * application_id and placement_reference_id from the bundle returned by l() and passes the age and
 * consent options to Vungle. It starts Vungle initialization only if Vungle is not already
 * initialized, and records the network state around that step. preload then retries every 3
 * seconds until Vungle is initialized and no load is running. It loads a banner for the stored
 * placement and, on success, builds the view and reports an ad info object. play renders that
 * view, and isPrepared and getNativeAdView both depend on bannerView being set.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

internal open class BannerWorker_6006(): BannerWorker() {
    /**
     * The value is stored before the blank check in initWorker, so it can hold a blank id;
     * postPreload loads only when it is non-null.
     */
    private var placementReferenceId: String? = null
    /**
     * Assigned only in the load success callback. Its non-null value is what isPrepared reports
     * and what play and destroy act on.
     */
    internal var bannerView: VungleBanner? = null
    /**
     * Assigned only when this worker's own Vungle init succeeds, so it stays null when Vungle was
     * already initialized.
     */
    internal var adConfig: AdConfig? = null

    companion object

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${this.d()}: init")
        // Returns silently without an app context; unlike the empty-id cases below, no failure
        // message is logged.
        val context = AdfurikunSdk.appContext ?: return

        this.l()?.getString("application_id")?.let { applicationId ->
            val placementId = this.l()?.getString("placement_reference_id")
            this.placementReferenceId = placementId
            if(placementId != null && placementId.isNotBlank()) {
                // SDKのバージョンによってはメソッドが存在しないため
                try {
                    // Only a positive age is passed on. For example, age 12 sends true, age 13
                    // sends false, and 0 or less leaves the COPPA status untouched.
                    AdfurikunMovieOptions.commonUserAge.takeIf { it > 0}?.let{ age ->
                        Vungle.updateUserCoppaStatus(age < 13)
                    }
                    // A null consent leaves Vungle's consent status unchanged.
                    AdfurikunMovieOptions.hasUserConsent?.let{ consent ->
                        Vungle.updateConsentStatus(if(consent)Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "3.15.1")
                    }
                }
                catch (_: NoSuchMethodError) {
                }
                // A worker created after Vungle is initialized skips init and all of these
                // callbacks.
                if (!Vungle.isInitialized()) {
                    // The state is set to INITIALIZING first and set back to NOTHING in each of
                    // the three callbacks, whether init succeeds or fails.
                    FileUtil.saveAdnwState(h(), this.getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                    Vungle.init(applicationId, context, object : InitCallback {
                        override fun onSuccess() {
                            FileUtil.saveAdnwState(h(), this@BannerWorker_6006.getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: InitCallback.onSuccess")
                            adConfig = AdConfig().apply {
                                this.setBackButtonImmediatelyEnabled(false)
                                this.setImmersiveMode(true)
                            }
                        }

                        override fun onError(throwable: VungleException?) {
                            FileUtil.saveAdnwState(h(), this@BannerWorker_6006.getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.debug_e("adfurikun", "${this@BannerWorker_6006.d()}: InitCallback.onError, reason: ${throwable?.localizedMessage}")
                        }

                        override fun onAutoCacheAdAvailable(placementReferenceId: String?) {
                            FileUtil.saveAdnwState(h(), this@BannerWorker_6006.getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: InitCallback.onAutoCacheAdAvailable")
                        }

                    })
                }
            }
            else {
                "${this.d()}: init is failed. placement_id is empty".run{
                    LogUtil.debug("adfurikun",this)
                    this@BannerWorker_6006.h(this)
                }
            }
        } ?: "${this.d()}: init is failed. application_id is empty".run{
            LogUtil.debug("adfurikun",this)
            this@BannerWorker_6006.h(this)
        }
    }

    override fun preload() {
        // b(0) here and b(m() + 1) in postPreload supply the value that the retry limit below
        // compares.
        this.b(0)
        this.postPreload()
    }

    private fun postPreload() {
        // Waits while Vungle is uninitialized or a load is still marked as running.
        if ((!Vungle.isInitialized()) || this.getMIsLoading()) {
            // With f() = 10, checks at m() = 0 to 3 retry (9000 < 10000) and m() = 4 stops (12000
            // >= 10000). The timeout is only logged, and nothing is reported to the framework.
            if (3000L * this.m() >= this.f() * 1000L) {
                LogUtil.debug("adfurikun", "${this.d()}: Retry Time Out")
                return
            }
            this.b(this.m() + 1)
            // The retry clears the loading flag first, so after 3 s a load still in flight no
            // longer blocks the next attempt.
            AdfurikunSdk.runOnMainThread(Runnable {
                setMIsLoading(false)
                this@BannerWorker_6006.postPreload()
            }, 3000L)
            LogUtil.debug("adfurikun", "${this.d()}: !isInitialized() Retry")
            return
        }
        // With a null placement id, the method ends without loading or reporting anything.
        placementReferenceId?.let { placementId ->
            super.preload()
            this.setMIsLoading(true)

            // When r() is true, the MREC size and later the rectangle ad info are used; otherwise
            // the banner size and banner info are used.
            val bannerAdConfig = BannerAdConfig(if(this.r()) AdConfig.AdSize.VUNGLE_MREC else AdConfig.AdSize.BANNER)

            val loadAdCallback = object : LoadAdCallback {
                override fun onAdLoad(placementReferenceId: String?) {
                    // The flag is cleared before the view is fetched, so a later preload can start
                    // a new load.
                    setMIsLoading(false)

                    // The view is fetched only after the load succeeds, and it uses the same size
                    // config as the loadBanner call.
                    bannerView = Banners.getBanner(placementId, bannerAdConfig, object : PlayAdCallback {
                        override fun onAdStart(placementReferenceId: String?) {
                        }

                        override fun onAdEnd(placementReferenceId: String?) {
                        }

                        override fun onAdEnd(
                            placementReferenceId: String?,
                            completed: Boolean,
                            isCTAClicked: Boolean
                        ) {
                        }

                        override fun creativeId(creativeId: String?) {
                            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: PlayAdCallback.creativeId, creativeId:$creativeId")
                        }

                        override fun onAdClick(id: String?) {
                            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: PlayAdCallback.onAdClick")
                            // Clicks are the only playback event forwarded to the framework;
                            // start, end, error and view events are ignored.
                            this@BannerWorker_6006.notifyClick()
                        }

                        override fun onAdRewarded(id: String?) {
                        }

                        override fun onAdLeftApplication(id: String?) {
                            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: PlayAdCallback.onAdLeftApplication")
                        }

                        override fun onError(placementReferenceId: String?, throwable: VungleException?) {
                        }

                        override fun onAdViewed(id: String?) {
                        }
                    })

                    (if(this@BannerWorker_6006.r()) {
                        AdfurikunRectangleAdInfo(
                            this@BannerWorker_6006,
                            this@BannerWorker_6006.getAdNetworkKey(),
                            placementId
                        )
                     } else {
                        AdfurikunBannerAdInfo(
                            this@BannerWorker_6006,
                            this@BannerWorker_6006.getAdNetworkKey(),
                            placementId
                        )
                    }).apply {
                        // The result is always reported with the Image media type.
                        this.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                        this@BannerWorker_6006.notifyLoadSuccess(this)
                    }
                    LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: LoadAdCallback.onAdLoad placementReferenceId:$placementReferenceId")
                }

                override fun onError(placementReferenceId: String, throwable: VungleException?) {
                    setMIsLoading(false)
                    LogUtil.debug_e("adfurikun", "${this@BannerWorker_6006.d()}: LoadAdCallback.onError placementReferenceId:$placementReferenceId")
                    LogUtil.debug_e("adfurikun", "$throwable")
                    // A missing exception is reported with code 0 and a null message.
                    this@BannerWorker_6006.a(this@BannerWorker_6006.getAdNetworkKey(), throwable?.exceptionCode ?: 0, throwable?.localizedMessage)
                }
            }

            Banners.loadBanner(placementId, bannerAdConfig, loadAdCallback)
        }
    }

    override fun destroy() {
        super.destroy()
        // The Vungle ad is destroyed after the base teardown, and bannerView is not set to null
        // here.
        this.bannerView?.destroyAd()
    }

    override fun getAdNetworkKey(): String {
        return "6006"
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun isCheckParams(instanceParam: Bundle?): Boolean {
        // Any exception while reading the bundle counts as invalid parameters.
        return try {
            instanceParam != null &&
                    this.isAdNetworkParamsValid(instanceParam.getString("application_id")) &&
                    this.isAdNetworkParamsValid(instanceParam.getString("placement_reference_id"))
        }
        catch (e: Exception){
            false
        }
    }

    override fun play() {
        if (bannerView != null) {
            // When k() is already true, play does nothing. Otherwise a(true) is set before
            // renderAd, and the viewable check starts after it.
            if (!this.k()) {
                this.a(true)
                bannerView?.renderAd()
                this.createViewableChecker()
            }
        } else {
            // With no view fetched, play fails with PLAYER_ITEM_PLAY_FAILURE.
            this.notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness is only the presence of bannerView, and the flag is logged before it is
        // returned.
        return (this.bannerView != null).apply {
            LogUtil.debug("adfurikun", "${this@BannerWorker_6006.d()}: try isPrepared: $this")
        }
    }

    override fun getNativeAdView(): View? {
        return this.bannerView
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
