/*
 * Shows one in-house native ad inside an inflated layout, either as a sequence of prepared image
 * files or as a single video file played on a TextureView. Construction reads its content from the
 * static worker in the companion object and reports failure back to it, so that worker is set
 * before an instance is created. For images, movieStart posts a Runnable on a main-thread Handler
 * that swaps the shown file at equal intervals and calls finishPlaying after the last one, while
 * pause and resume store and repost the remaining delay. For video, setupMediaPlayer adds a
 * TextureView whose surface callback prepares a MediaPlayer, and completion swaps in the end card
 * and calls finishPlaying. destory stops pending callbacks and releases the player, surface and
 * drawables.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale

/**
 * Implements the four MediaPlayer callbacks itself, so prepareVideo registers this same instance
 * as the prepared, seek, completion and error listener of every player it creates.
 */
class AdfurikunInHouseNativeAd(mContext: Context) : MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

    /**
     * Root of the inflated layout that the host places on screen; assigned in init and not cleared
     * by destory.
     */
    var mainView: View? = null

    private val context: Context = mContext
    private var rewardAdView: AdfurikunRewardAdView? = null

    /**
     * Static drawable for the current image file; cleared at the start of every setMainContent
     * call.
     */
    private var imageDrawable: Drawable? = null
    /**
     * Set only when a GIF decodes to an animated drawable; it is stopped before being replaced and
     * in destory.
     */
    private var animatedDrawable: AnimatedImageDrawable? = null
    private var gifStream: InputStream? = null
    private var textureView: TextureView? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var videoSurface: Surface? = null
    private var mediaPlayer: MediaPlayer? = null
    private var soundOnBitmap: Bitmap? = null
    private var soundOffBitmap: Bitmap? = null
    /**
     * Image files copied from the worker during init; adChangeCount indexes the file currently on
     * screen.
     */
    private var prepareAdList = arrayListOf<File>()

    /**
     * Created on the main looper in init, after content loading, and set to null by destory, after
     * which no change can be posted.
     */
    private var handler: Handler? = null
    private var adChangeTask: Runnable? = null
    /**
     * Milliseconds each image stays on screen, the close time split evenly by the image count.
     */
    private var adChangeInterval: Long = 0
    /**
     * Index of the displayed image: 0 for the first file, raised by one each time the task runs.
     */
    private var adChangeCount = 0
    /**
     * Wall-clock time in milliseconds at which the next change is due; pauseAdChange subtracts the
     * current time from it.
     */
    private var adChangeNextTime: Long = 0
    /**
     * Delay still owed to the pending change; resumeAdChange reposts the task with this value.
     */
    private var adChangeRemaining: Long = 0

    /**
     * Starts on unless the global sound option is DISABLE; toggled by the sound icon and reapplied
     * to each new player in prepareVideo.
     */
    private var soundOn = true
    private var isImageAd = true
    /**
     * For video ads, the first entry of the worker's prepared list; opened again every time
     * prepareVideo runs.
     */
    private var moviePath = ""
    /**
     * Set in onCompletion so that resume does not prepare the video again once it has finished.
     */
    private var isPlayComplete = false

    private var mainContent: FrameLayout? = null
    private var endCardView: ImageView? = null
    private var soundIcon: ImageView? = null
    private var privacyPolicyIcon: ImageView? = null

    companion object {
        /**
         * Read during init and by every click and playback callback, so one assignment serves all
         * instances created afterwards.
         */
        internal var sAdNetworkWorker: NativeAdWorker_9998? = null;
    }

    init {
        mainView = LayoutInflater.from(mContext).inflate(R.layout.adfurikun_native_ad, null)

        mainView?.apply {
            mainContent = findViewById(R.id.fl_main_content)
            endCardView = findViewById(R.id.iv_end_card)
            soundIcon = findViewById(R.id.iv_sound_icon)
            privacyPolicyIcon = findViewById(R.id.iv_privacy_policy_icon)
        }

        // Any value other than 1, including a missing worker, makes this a video ad.
        isImageAd = sAdNetworkWorker?.isImageContents() == 1

        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
            soundOn = false
        }
        var readDataSuccess = true
        if (isImageAd) {
            readDataSuccess = loadPreparedAds()
        } else {
            val list = sAdNetworkWorker?.preparedAdList()
            if(list == null || list.isEmpty()) {
                readDataSuccess = false
            } else {
                moviePath = list[0].toString()
            }
        }

        // On failure the worker is told and resources are released, but construction goes on, so
        // the handler and icons below are still set up afterwards.
        if(!readDataSuccess) {
            sAdNetworkWorker?.failedPlaying()
            destory()
        }

        // Created after loading, so loadPreparedAds only shows the first image; changes are posted
        // later from movieStart.
        handler = Handler(Looper.getMainLooper())
        setupPrivacyPolicyIcon()
        // Only video ads get the end card and the sound toggle; for image ads those views stay as
        // inflated.
        if (!isImageAd) {
            setupEndCard()
            setupSoundIcon()
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            // Kept because prepareVideo builds its Surface from this field, including later calls
            // made from resume.
            surfaceTexture = surface
            prepareVideo()
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
        }

        // Releasing here leaves mediaPlayer null, which resume treats as the signal to prepare
        // again; returning false tells the TextureView not to release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            releaseMediaPlayer()
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }

    /**
     * Removes the pending image-change task. With isRemaining true it first records the time left:
     * next change due at 10000 ms and now 7500 ms gives 2500 ms. The result is negative when the
     * task was overdue, and resumeAdChange clamps that to 0.
     */
    private fun pauseAdChange(isRemaining: Boolean = false) {
        if (isRemaining) {
            adChangeRemaining = adChangeNextTime - System.currentTimeMillis()
        }

        adChangeTask?.let { runnable ->
            handler?.removeCallbacks(runnable)
        }
    }

    /**
     * Resets, then releases the player and its Surface and nulls both, so the next prepareVideo
     * builds fresh ones; with both already null it does nothing.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
        videoSurface?.release()
        videoSurface = null
    }

    // Cycles through the prepared images, splitting the close time evenly between them
    private fun startAdChange() {
        // Example: a close time of 6 s and 3 images give 2000 ms each; the task shows index 1 at
        // 2000 ms, index 2 at 4000 ms, and at 6000 ms the count reaches 3 and finishPlaying is
        // called. With 0 or 1 image nothing is posted here.
        val imageCount = prepareAdList.size
        if (imageCount > 1) {
            // Falls back to 5 seconds when no worker is set.
            val intervalMillis = (sAdNetworkWorker?.getCloseSec() ?: 5) * 1000L
            adChangeInterval = intervalMillis / imageCount
            val task = Runnable {
                // Incremented before the bounds check, so the run after the last image is the one
                // that reports finishing.
                adChangeCount++

                if (prepareAdList.size > adChangeCount) {
                    val file = prepareAdList[adChangeCount]
                    setMainContent(file)
                    // Reposts itself through the adChangeTask field, so once destory nulls that
                    // field the chain stops at the next run.
                    adChangeTask?.let { runnable ->
                        adChangeRemaining = adChangeInterval
                        adChangeNextTime =
                            System.currentTimeMillis() + adChangeRemaining
                        handler?.postDelayed(runnable, adChangeInterval)
                    }
                } else {
                    sAdNetworkWorker?.finishPlaying()
                }
            }
            adChangeTask = task

            adChangeRemaining = adChangeInterval
            adChangeNextTime = System.currentTimeMillis() + adChangeRemaining
            handler?.postDelayed(task, adChangeInterval)
        }
    }

    /**
     * Loads the second prepared file as the end card, which becomes visible only in onCompletion;
     * a decoding exception leaves it empty. A tap opens the landing page and reports a click only
     * when the browser could be opened.
     */
    private fun setupEndCard() {
        endCardView?.let {
            try {
                sAdNetworkWorker?.preparedAdList()?.let { list ->
                    if (list.size > 1) {
                        val file = list[1].toString()
                        endCardView?.setImageDrawable(Drawable.createFromPath(file))
                    }
                }
            } catch (e: Exception) {
            }

            it.setOnClickListener {
                val lpUrl = sAdNetworkWorker?.getLpUrl()
                if (lpUrl != null) {
                    if (Util.openExternalBrowser(lpUrl)) {
                        sAdNetworkWorker?.onClick()
                    }
                }
            }
        }
    }

    /**
     * Copies the worker's files into this instance, then clears the list the worker returns.
     * Returns true only when the first file was actually displayed; an empty list gives false and
     * makes init report failure.
     */
    private fun loadPreparedAds(): Boolean {
        var result = false
        prepareAdList.addAll(sAdNetworkWorker?.preparedAdList() ?: ArrayList())

        sAdNetworkWorker?.preparedAdList()?.clear()

        if (prepareAdList.isNotEmpty()) {
            val file = prepareAdList[0]
            result = setMainContent(file)
        }

        return result
    }

    private fun setupPrivacyPolicyIcon() {
        // Draws the embedded Base64 image scaled to a 15 dp square; when decoding returns null the
        // icon keeps its layout image but still gets the click handler.
        privacyPolicyIcon?.let {
            GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ76xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH7Xb6PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")?.run {
                val iconLength = GlossomAdsUtils.convertDpToPixel(context, 15).toInt()
                it.setImageBitmap(Bitmap.createScaledBitmap(this, iconLength, iconLength, true))
            }

            // With a Japanese default locale, and the ad info marking the default privacy page or
            // not marking the transparency framework page, opens the URL already held by the click
            // listener, if any. Otherwise it stores a newly built developer info URL, passes the
            // click to the listener and applies opt-out. Nothing happens without ad info.
            fun showPolicy() {
                val locale = Locale.getDefault()
                sAdNetworkWorker?.getAdInfo()?.let {
                    val isDefaultPrivacyPage = it.isDefaultPrivacyPage == 1
                    val isTransparencyFrameworkPage = it.isTransparencyFrameworkPage == 1
                    if (locale == Locale.JAPAN && (isDefaultPrivacyPage || !isTransparencyFrameworkPage)) {
                        PrivacyPolicyClickListener.clickURL?.let { clickUrl ->
                            Util.openExternalBrowser(clickUrl)
                        }
                    } else {
                        PrivacyPolicyClickListener.clickURL = AdfurikunSdk.getDevelopAppInfoUrl(
                            BuildConfig.DEVELOP_TJAP_DOMAIN, null, DeviceInfoUtil(
                                this
                            )
                        ).toUrlScheme()
                        // Here it is the ad info returned by getAdInfo, which shadows the icon
                        // view of the outer let.
                        PrivacyPolicyClickListener.onClick(it)
                        GlossomAdsUtils.applyOptOut(context, true)
                    }
                }
            }

            it.setOnClickListener {
                showPolicy()
            }
        }
    }

    /**
     * Decodes the two embedded Base64 icons for sound on and off, both scaled to a 20 dp square,
     * then shows the icon and makes each tap flip the current sound state.
     */
    private fun setupSoundIcon() {
        val soundIconLength = GlossomAdsUtils.convertDpToPixel(context, 20).toInt()
        GlossomAdsUtils.decodeBase64(
            "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KwunjsZgO4XcSaGgOv3DTdqrwcdNT+VmKKfbBrKIM8iDjSzsaG9MaVh0P/H+Lt0Y4zpDxbRCIzqqYIu+jNMwVSSDRtwYAUFzAGyt9CnajkFW+TgN6SjmCZFjGV8hz4X2dF6n2Df8Gk6uDdDodX7ayj3lqvfyBfaV+dMrmI2zn6d+JvCIy8fU4cpgKmrgFLAQaWbF2zXIBXd5tlG6dGY/hA/h6uLpDq/WdRaYFVk9/35tfovJkoxFKVkBbRqU5JuE6M7LgCDjmVi+Tm9sp10S6ad8y3xwMmvjI0xaewsTJ/lvJhQgoSX8eZhWI9H79CP3MlhkRFTKIxeT7dNf4s8WkwiC/7rBUBC1IBdn3Qd3LdQrDGdg8zlZwfrl1vX8tN7AQgaTr4Kn3knt0C67FJGf1m5YxMQFw2SV/Lm5T8yEbBFCpsSdXuJUnKX1rkZFQTkbY38g4aixHe7lpoHj04FH30KTNU7/CKiw8rJXswWBTeT5pXNx+Ka+4eQ2G9+e9rQ9dj+SRE/QklvH9xcTvrIbkcBRFmLk09qb8bjbT2JZO8nwWpG9R/XPNm3Ah5HXFwpjS6R6oVbntJrdE1sK4rHo9MjpzzG4ZDpPs/CgQldLF7ysEDRa4xYpRQPb+1OsmfF4MGXvvVh/bsd9mBO1zV26xQSfwM7oT2sVF/sinSbSVhGLX4V1NSJkS8eQG+vj8raKqI/Rr/uI/l8sMXz1vKFq3sC1MoNOW6+zSDtnGTz+Pt2KN03JwAAAAASUVORK5CYII="
        )?.run {
            soundOnBitmap = Bitmap.createScaledBitmap(
                this,
                soundIconLength,
                soundIconLength,
                true
            )
        }

        GlossomAdsUtils.decodeBase64(
            "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGs+SXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDB4/CuTt37kZ4enjygiaTSWiTif4sqNVq+eLnz5/DYDBAp9MhOzsbkyZOwKjhQ8zBQcG4efNOGHf9+k13H29ftrlm/GpC68xu3riBY0ePghk7wDGjR/HtJyUlsQ+ZNWoNrl274cpdvHh1ukqpxrDBA23Pnz2zszFJT0/Hly9ffm6f37MtmzfR7DmhXqXSaNu8CdauXg2aWXvfHl1toaFhOH/+8lQuMjKyOr38f8miRexL1sZ1avCtraHkqKgoYb9ovHh/v57dMXXSREylVocM6MfXrKFRCguLKDpz5kw1ji5ceHikm0wqw+D+vY1jR43EOGqnTdNGvMCe3btB80UFYahVmuPFRg0bgtHDh2LCmNEYNmiAUSaVgzRcCI5jFxcXl4qBgUFZbFg7tm5uHD5kEMaMHMHgRRnNG9TB0IEDiP5g8eGDB6F9iyZGh50iUG2GVCqtQHBshaUITiwWt/f3E+u2bNqMrh3aGnt26WQd0Le3feSwoWDQHmNQv74YSL6eXTtZWc6WzZtBI1cskUjaErwWu7AVliY4d3ffdl5e3hkH9h/AtCmTQaK2jq1bWAhzh9bNzR3btLAw3/QpU8ByvL2807y8vNoSggZ7YAiOOXPmVPDw8HA6eOBgvoNIhI3rN2DVypU8GzdsgIPIASzm7u7puHz58vKEUPu7oNA+Y/fu3VXIN9HR0eWg4wHHYIaTk9MB+jsmkL/y32oY/wEd2P+2okFpaQAAAABJRU5ErkJggg=="
        )?.run {
            soundOffBitmap = Bitmap.createScaledBitmap(
                this,
                soundIconLength,
                soundIconLength,
                true
            )
        }

        soundIcon?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                setSoundOn(!soundOn)
            }
        }
    }

    /**
     * Also called from init when loading fails. pauseAdChange runs first because it needs the
     * handler to remove the pending task before the handler is set to null; views are left in the
     * layout.
     */
    fun destory() {
        pauseAdChange()
        handler = null
        adChangeTask = null
        imageDrawable = null
        animatedDrawable?.stop()
        animatedDrawable = null
        gifStream = null
        rewardAdView?.destroy()
        textureView?.destroyDrawingCache()
        releaseMediaPlayer()
        surfaceTexture = null
        soundOnBitmap = null
        soundOffBitmap = null
    }

    /**
     * Starts only the image rotation; video playback begins on its own once the surface is
     * available and the player is prepared.
     */
    fun movieStart() {
        if (isImageAd) {
            startAdChange()
        }
    }

    /**
     * Releases the player at the end, then swaps the sound icon for the end card before reporting
     * completion to the worker.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        releaseMediaPlayer()
        isPlayComplete = true
        soundIcon?.visibility = View.GONE
        endCardView?.visibility = View.VISIBLE
        sAdNetworkWorker?.finishPlaying()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and the end card stays hidden.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying()
        return true
    }

    /**
     * Rewinds to the start before playing; the seek-complete callback below takes no action.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer?.seekTo(0)
        resumePlayback()
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
    }

    /**
     * For images, saves the remaining delay and cancels the pending change; for video, pauses only
     * a player that is currently playing.
     */
    fun pause() {
        if (isImageAd) {
            pauseAdChange(true)
        } else {
            mediaPlayer?.apply {
                if (isPlaying) {
                    pause()
                }
            }
        }
    }

    fun resume() {
        if (isImageAd) {
            // Removes any pending post first so that the task is not queued twice, then reposts it
            // with the saved remainder.
            pauseAdChange()
            resumeAdChange()
        } else {
            if (mediaPlayer != null) {
                resumePlayback()
            } else if (!isPlayComplete) {
                // After the surface was destroyed, the player is null, so resuming prepares it
                // again from the file. After playback finished, the end card stays.
                prepareVideo()
            }
        }
    }

    /**
     * Video reaches the screen only after the host calls this: it adds a full-size TextureView
     * once, and that view's availability callback starts preparation. Repeat calls do nothing
     * because textureView is already set.
     */
    fun setupMediaPlayer() {
        if (!isImageAd) {
            if (textureView == null) {
                textureView = TextureView(context)
                textureView?.apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                    surfaceTextureListener = this@AdfurikunInHouseNativeAd.surfaceTextureListener
                    mainContent?.addView(this)
                }

                // Tapping the video area opens the landing page and reports a click only when the
                // browser could be opened.
                mainContent?.setOnClickListener {
                    sAdNetworkWorker?.getLpUrl()?.let { lpUrl ->
                        if (Util.openExternalBrowser(lpUrl)) {
                            sAdNetworkWorker?.onClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the shown content with a new view for the file. Returns true only when a drawable
     * was set; a decoding failure or any exception gives false, which in init counts as a load
     * failure, while the image rotation ignores the result.
     */
    private fun setMainContent(file: File): Boolean {
        var result = false
        try {
            // Previous content is stopped and dropped first, so a failed decode leaves nothing
            // stale behind.
            animatedDrawable?.stop()
            animatedDrawable = null
            rewardAdView?.destroy()
            gifStream = null

            imageDrawable = null

            val fileExtension =
                AdfurikunAdDownloadManager.Companion.getFileExtensionSuffix(file.name)
            // GIF files are decoded through ImageDecoder, which requires API 28, so that they
            // animate. A single-frame GIF and all other types are shown as static drawables.
            if (fileExtension == "gif") {
                val source = ImageDecoder.createSource(file)
                val drawable = ImageDecoder.decodeDrawable(source)
                // A GIF with a single frame does not decode to an AnimatedImageDrawable and is
                // kept as a plain drawable.
                animatedDrawable = drawable as? AnimatedImageDrawable
                if (animatedDrawable == null) imageDrawable = drawable
            } else {
                imageDrawable = Drawable.createFromPath(file.absolutePath)
            }

            mainContent?.apply {
                // Old views are removed so only one content view is ever in the container.
                removeAllViews()

                val adView = AdfurikunRewardAdView(this@AdfurikunInHouseNativeAd.context).apply {
                    val drawable = imageDrawable
                    val animated = animatedDrawable
                    val stream = gifStream
                    // A static drawable takes priority over an animated one, and that over a GIF
                    // stream.
                    if (drawable != null) {
                        setImageDrawable(drawable)
                        result = true
                    } else if (animated != null) {
                        setImageDrawable(animated)
                        animatedDrawable?.start()
                        result = true
                    } else if (stream != null) {
                        playGifImage(stream)
                        result = true
                    }
                    setOnClickListener {
                        sAdNetworkWorker?.getLpUrl()?.let { lpUrl ->
                            if (Util.openExternalBrowser(lpUrl)) {
                                sAdNetworkWorker?.onClick()
                            }
                        }
                    }
                }
                addView(adView)
                rewardAdView = adView
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Acts only when the TextureView exists and its SurfaceTexture is available; otherwise the
     * surface listener calls it later. Any exception while setting up is reported to the worker as
     * a playback failure.
     */
    private fun prepareVideo() {
        if (textureView != null && textureView?.isAvailable == true) {
            textureView?.visibility = View.VISIBLE
            var fos: FileInputStream? = null
            try {
                try {
                    // Releases the Surface from an earlier preparation before a new one is wrapped
                    // around the stored texture.
                    videoSurface?.release()
                    val surface = Surface(surfaceTexture)
                    videoSurface = surface

                    // An existing player is reset and reused; otherwise a new one is created with
                    // this class as its listener.
                    mediaPlayer?.apply {
                        reset()
                    } ?: run {
                        mediaPlayer = MediaPlayer().apply {
                            setOnPreparedListener(this@AdfurikunInHouseNativeAd)
                            setOnCompletionListener(this@AdfurikunInHouseNativeAd)
                            setOnSeekCompleteListener(this@AdfurikunInHouseNativeAd)
                            setOnErrorListener(this@AdfurikunInHouseNativeAd)
                            setScreenOnWhilePlaying(true)
                        }
                    }
                    // Applies the current sound state to the player's volume before playback
                    // begins.
                    setSoundOn(soundOn)

                    mediaPlayer?.apply {
                        setAudioStreamType(AudioManager.STREAM_MUSIC)
                        // The stream is closed in the finally block; Android documents that the
                        // descriptor may be closed once setDataSource returns.
                        fos = FileInputStream(moviePath)
                        setDataSource(fos?.fd)
                        setSurface(surface)
                        // Preparation runs asynchronously and ends in onPrepared, which starts
                        // playback.
                        prepareAsync()
                    }
                } catch (e: Exception) {
                    sAdNetworkWorker?.failedPlaying()
                }
            } finally {
                try {
                    fos?.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Sound on uses a volume of 0.5 on both channels, off uses 0; the state is stored so the next
     * prepared player gets the same volume.
     */
    private fun setSoundOn(isSoundOn: Boolean) {
        if (isSoundOn) {
            soundIcon?.setImageBitmap(soundOnBitmap)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundIcon?.setImageBitmap(soundOffBitmap)
            mediaPlayer?.setVolume(0f, 0f)
        }
        soundOn = isSoundOn
    }

    /**
     * Starts the player only when it is not already playing; does nothing while no player exists.
     */
    private fun resumePlayback() {
        mediaPlayer?.apply {
            if (!isPlaying) {
                start()
            }
        }
    }

    // Reposts the pending image change with the time that was left, plus a short delay
    private fun resumeAdChange() {
        // Example: a saved remainder of -300 ms becomes 0 and then 500 ms; 2500 ms becomes 3000
        // ms. Nothing is posted when there is one image, when the rotation has finished, or when
        // movieStart never created the task.
        if (prepareAdList.size > 1) {
            if (prepareAdList.size > adChangeCount) {
                adChangeTask?.let {
                    if (adChangeRemaining < 0) {
                        adChangeRemaining = 0
                    }
                    adChangeRemaining += 500
                    adChangeNextTime = System.currentTimeMillis() + adChangeRemaining

                    handler?.postDelayed(it, adChangeRemaining)
                }
            }
        }
    }
}
