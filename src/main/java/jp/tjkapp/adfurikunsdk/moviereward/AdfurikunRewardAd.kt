/*
 * Runs a full-screen Activity that shows one prepared ad: either a series of image or GIF files
 * shown in turn, or a video file played by MediaPlayer onto a TextureView. Progress is reported to
 * the shared worker held in the companion object. onCreate reads the worker's prepared file list,
 * reports failedPlaying and closes when nothing usable is found, and otherwise builds the close
 * button, privacy icon, countdown and elapsed-time reporting; video ads also get sound, end card
 * and skip controls. Every timer is a Runnable posted on one main-looper Handler: onResume posts
 * them again and onPause removes them, saving how much image-rotation time was left. Video goes
 * surface available, prepare, seek to zero, start, then completion, which swaps in the end card
 * and close button; image ads reach the same closable state when the countdown hits zero.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The Activity registers itself with MediaPlayer for prepared, seek-complete, completion and error
 * callbacks, so all player events arrive through the overrides below on the main thread.
 */
class AdfurikunRewardAd : Activity(),
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {
    /**
     * Created only after onCreate finds a usable ad. Every timer posts through it with a safe
     * call, so the posts do nothing before it exists and after destroy sets it to null.
     */
    private var mHandler: Handler? = null
    private var mTextureView: TextureView? = null
    /**
     * Set by the TextureView listener once the view's surface exists. startPlay wraps it in a new
     * Surface each time it runs.
     */
    private var mSurfaceTexture: SurfaceTexture? = null
    private var mSurface: Surface? = null
    private var mMediaPlayer: MediaPlayer? = null
    private var mFlMainContent: RelativeLayout? = null
    private var mFlCountdown: RelativeLayout? = null
    private var mTvCountdown: TextView? = null
    private var mFlCloseButton: RelativeLayout? = null
    private var mIvSoundIcon: ImageView? = null
    private var mIvCloseButton: ImageView? = null
    private var mIvPrivacyPolicyIcon: ImageView? = null
    private var mIvSkipIcon: ImageView? = null
    /**
     * Stored so that stopCountdown can remove it from the handler and startCountdown can post it
     * again.
     */
    private var mCountdownTask: Runnable? = null
    /**
     * Only created when the worker's played-event interval is positive. Otherwise it stays null
     * and the elapsed-time start and stop calls do nothing.
     */
    private var mPlayedElapsedTimeTask: Runnable? = null
    /**
     * Stays null when fewer than two image files are prepared, which also turns rescheduleAdChange
     * into a no-op.
     */
    private var mAdChangeTask: Runnable? = null
    private var mIvEndCard: ImageView? = null
    private var mAdfurikunRewardAdView: AdfurikunRewardAdView? = null
    /**
     * Seconds left before the close button appears. It starts at the worker's closeSec, or 5
     * without a worker, and drops by one on each countdown tick.
     */
    private var mCountdownSec = 0
    /**
     * Wall-clock millis taken when reporting starts. Elapsed seconds sent to the worker are
     * measured from this value.
     */
    private var mStartPlayTime: Long = 0
    /**
     * Wall-clock millis of the latest elapsed-time report. startPlayedEvent uses it to work out
     * how much of the current interval has already passed.
     */
    private var mCurrentPlayTime: Long = 0
    private var mPlayedEventInterval = 0
    /**
     * Milliseconds each image stays on screen, taken from closeSec spread over the number of
     * prepared files.
     */
    private var mAdChangeInterval: Long = 0
    /**
     * Index of the image currently shown. It only counts up, so once it reaches the list size,
     * rotation stops for good.
     */
    private var mAdChangeCount = 0
    /**
     * Absolute wall-clock deadline of the next image change. onPause turns it back into a
     * remaining delay.
     */
    private var mAdChangeTime: Long = 0
    /**
     * Milliseconds until the next image change. onPause saves it and rescheduleAdChange uses it
     * when posting the task again.
     */
    private var mAdChangeDelay: Long = 0
    /**
     * Path of the first prepared file, read by startPlay every time the player is set up again.
     */
    private var mVideoPath = ""

    // 再生完了済フラグ
    private var mIsPlayComplete = false

    // 表示用広告パス
    private var mPrepareAdList =
        ArrayList<File>()
    /**
     * Holds a static drawable, either a non-GIF image or a GIF that decodes to a single frame.
     * Only one of this and the animated drawable is set at a time.
     */
    private var mGifDrawable: Drawable? = null
    private var mAnimatedImageDrawable: AnimatedImageDrawable? = null
    private var mInputStream: InputStream? = null
    /**
     * Scaled bitmaps for the sound icon's on and off states. Built in initSoundIcon and swapped by
     * changeSoundStatus.
     */
    private var mOnBitmap: Bitmap? = null
    private var mOffBitmap: Bitmap? = null
    /**
     * Current sound state. It starts on unless the SDK's sound option is disabled, and it is
     * applied to each newly prepared player.
     */
    private var mSoundFlg = true

    /**
     * 画像コンテンツかどうか
     */
    private var mIsImageContents = true

    /**
     * Prepares the ad for the content type. The video player itself is not started here: it starts
     * from onResume or from the surface listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.adfurikun_reward_ad)

        // UI要素を初期化
        mFlMainContent = findViewById<RelativeLayout>(R.id.fl_main_content)
        mIvEndCard = findViewById<ImageView>(R.id.iv_end_card)
        mIvSoundIcon = findViewById<ImageView>(R.id.iv_sound_icon)
        mFlCountdown = findViewById<RelativeLayout>(R.id.fl_countdown)
        mTvCountdown = findViewById<TextView>(R.id.tv_countdown)
        mFlCloseButton = findViewById<RelativeLayout>(R.id.fl_close_button)
        mIvCloseButton = findViewById<ImageView>(R.id.iv_close_button)
        mIvPrivacyPolicyIcon =
            findViewById<ImageView>(R.id.iv_privacy_policy_icon)
        mIvSkipIcon = findViewById<ImageView>(R.id.iv_skip_icon)
        // Any value other than 1, including a missing worker, selects the video path.
        mIsImageContents = sAdNetworkWorker?.isImageContents == 1

        // ユーザーによるミュート設定状況の確認
        if (AdfurikunSdk.Sound.DISABLE == AdfurikunMovieOptions.getSoundStatus()) {
            mSoundFlg = false
        }

        // 事前準備された広告情報を取得（コンテンツ種別に応じて準備方法を変える）
        var ret = true
        if (mIsImageContents) {
            ret = loadPreparedAds()
        } else {
            val preparedAdList = sAdNetworkWorker?.preparedAdList()
            if (preparedAdList != null && preparedAdList.isNotEmpty()) {
                // For video ads, index 0 is the movie and index 1 is used by initEndCard as the
                // end-card image. This list is read here and is not cleared.
                mVideoPath = preparedAdList[0].toString()
                // Adds the TextureView to the main content. Playback waits until the view reports
                // that its surface texture is available.
                setupTextureView()
            } else {
                ret = false
            }
        }

        // 事前準備された広告が取得できなかった場合
        if (!ret) {
            // フェイルを送信
            sAdNetworkWorker?.failedPlaying()

            // この広告を終了
            closeAd()
            // Returning before the handler is created leaves every timer inactive, since all of
            // them post through a handler that is still null.
            return
        }
        // The handler must exist before startAdChange below, which posts the first image change
        // through it right away.
        mHandler = Handler(Looper.getMainLooper())

        // 広告の基本UIを初期化
        initCloseButton()
        initPrivacyPolicyIcon()
        initCountdown()
        initPlayedEvent()

        // コンテンツ種別に応じて追加のUI初期化と再生/切り替え開始を行う
        if (mIsImageContents) {
            // Image ads report the start of play here. Video ads report it only after the first
            // seek completes in onSeekComplete.
            startAdChange()
            sAdNetworkWorker?.startPlaying()
        } else {
            // Only video ads get the sound, end-card and skip controls. The skip icon stays hidden
            // until the countdown shows it.
            initSoundIcon()
            initEndCard()
            initSkipIcon()
        }
    }

    /**
     * Connects the TextureView's surface lifecycle to playback: a new surface starts the player,
     * and a destroyed one releases it.
     */
    private val mSurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Kept so that onResume and later startPlay calls can build a Surface again
                // without waiting for a new callback.
                mSurfaceTexture = surface
                startPlay()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Runs when the TextureView goes away, for example when the Activity is torn down. The
            // player is released so that it stops drawing into the surface.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // このタイミングでSurfaceTextureは破棄されるのでMediaPlayer.releaseを呼ぶ
                releaseMediaPlayer()
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

    /**
     * Reached after prepareAsync in startPlay. The seek to zero leads to onSeekComplete, which
     * reports the start of play, while playback begins right away.
     */
    override fun onPrepared(mp: MediaPlayer) {
        // Rewind to beginning of the video.
        mMediaPlayer?.seekTo(0)
        startMediaPlayer()
    }

    /**
     * Fires for every completed seek. In this class the only seek is the one in onPrepared, so
     * each player setup reports the start of play once.
     */
    override fun onSeekComplete(mp: MediaPlayer) {
        sAdNetworkWorker?.startPlaying()
    }

    /**
     * Moves the video ad into its finished state: timers stop, playback controls hide, and the end
     * card and close button appear.
     */
    override fun onCompletion(mp: MediaPlayer) {
        // Passing false leaves the saved rotation delay alone. Video ads never use it anyway.
        pauseProcessing(false)

        // 再生完了状態に更新
        mIsPlayComplete = true

        // ミュート状態アイコンを非表示
        mIvSoundIcon?.visibility = View.GONE
        mFlCountdown?.visibility = View.GONE
        mFlCloseButton?.visibility = View.VISIBLE
        mIvEndCard?.visibility = View.VISIBLE
        mIvSkipIcon?.visibility = View.GONE

        // releaseプレイヤー
        releaseMediaPlayer()
        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()

        // finishPlayingイベントを送信
        sAdNetworkWorker?.finishPlaying()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and the end-card path never runs after an error.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying()
        closeAd()
        return true
    }

    /**
     * Returning false for the back key before the superclass call bypasses the Activity's default
     * back-key handling, so the ad cannot be dismissed with back.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * onResume also runs right after onCreate, so this is where the timers and video first start.
     * The mIsPlayComplete guard keeps a finished ad from restarting anything.
     */
    override fun onResume() {
        super.onResume()
        if (!mIsPlayComplete) {
            // Removes any callbacks still queued before posting them again, so none of the tasks
            // is ever queued twice.
            pauseProcessing(false)
            startCountdown()
            startPlayedEvent()
            // On first launch this posts the image change again with the interval plus 500 ms,
            // replacing the post that startAdChange made and that pauseProcessing just removed.
            rescheduleAdChange()
            if (mMediaPlayer != null) {
                startMediaPlayer()
                sAdNetworkWorker?.sendApplicationStateEvent(true)
            } else {
                // With no player yet, for example on first launch or after the surface was
                // destroyed, this builds one. startPlay returns early for image ads and when the
                // surface is not ready.
                startPlay()
                sAdNetworkWorker?.sendApplicationStateEvent(true)
            }
        }
    }

    /**
     * Only unfinished ads need pausing. Once complete, the timers are already stopped and the
     * player has been released.
     */
    override fun onPause() {
        super.onPause()
        if (!mIsPlayComplete) {
            // タイマーを停止
            pauseProcessing(true)
            if (mMediaPlayer != null) {
                if (mMediaPlayer!!.isPlaying) {
                    mMediaPlayer!!.pause()
                }
            }
            sAdNetworkWorker?.sendApplicationStateEvent(false)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sets the margins again for the new orientation. This does nothing while no image view
        // exists, which is always the case for video ads.
        drawGifAd(newConfig.orientation)
    }

    /**
     * 広告を破棄
     */
    @Suppress("VIRTUAL_MEMBER_HIDDEN") // android-all also holds Context's hidden destroy()
    fun destroy() {
        // Called from the close and skip clicks before closeAd. Any exception during teardown is
        // swallowed so that the close still goes ahead.
        try {
            // Timers are removed while the handler still exists. After the handler is set to null
            // below, they could no longer be removed through it.
            pauseProcessing(false)
            mHandler = null
            mCountdownTask = null
            mPlayedElapsedTimeTask = null
            mAdChangeTask = null
            mGifDrawable = null
            if (mAnimatedImageDrawable != null) {
                // Stops the GIF animation before the reference is dropped.
                mAnimatedImageDrawable!!.stop()
            }
            mAnimatedImageDrawable = null
            mInputStream = null
            // Lets the current ad view release its own resources. This does nothing when no image
            // ad view was ever created.
            mAdfurikunRewardAdView?.destroy()
            if (mTextureView != null) {
                mTextureView!!.destroyDrawingCache()
            }
            // Also releases the Surface, so nothing is left drawing into the texture.
            releaseMediaPlayer()
            mSurfaceTexture = null
            mOnBitmap = null
            mOffBitmap = null
        } catch (e: Exception) {
        }
    }

    /**
     * 事前準備された広告情報の読み込みと画面へのセット
     *
     * @return boolean true:セット処理成功 false:セット処理失敗
     */
    private fun loadPreparedAds(): Boolean {
        // Copies the worker's prepared files into this Activity's own list and then clears the
        // worker's list, so later preparedAdList calls see it empty.
        mPrepareAdList.addAll(sAdNetworkWorker?.preparedAdList() ?: ArrayList())
        sAdNetworkWorker?.preparedAdList()?.clear()
        return if (mPrepareAdList.isNotEmpty()) {
            // Only the first file is shown now. startAdChange shows the rest later by index.
            showAd(mPrepareAdList[0])
        } else {
            false
        }
    }

    /**
     * 広告をビューへセットする
     *
     * @return boolean true:セット処理成功 false:セット処理失敗
     */
    private fun showAd(file: File): Boolean {
        // Used for the first image and for each rotation. It replaces the main content with a new
        // ad view and reports whether a drawable was set.
        var ret = false
        try {
            // アニメーションgif広告を停止
            if (mAnimatedImageDrawable != null) {
                // Stops and drops the previous ad's animation and view before the next file is
                // decoded, so two GIFs never animate at once.
                mAnimatedImageDrawable!!.stop()
            }
            mAnimatedImageDrawable = null
            mAdfurikunRewardAdView?.destroy()
            mInputStream = null
            mGifDrawable = null
            // Selects the decoder by file extension. Only files with the gif suffix go through
            // ImageDecoder.
            val type = AdfurikunAdDownloadManager.getFileExtensionSuffix(file.name)
            // GIF files are decoded into an AnimatedImageDrawable so they animate; a single-frame
            // GIF decodes to a plain drawable and, like other files, shows as a static drawable.
            if ("gif" == type) {
                val source =
                    ImageDecoder.createSource(file)
                val drawable = ImageDecoder.decodeDrawable(source)
                mAnimatedImageDrawable = drawable as? AnimatedImageDrawable
                // The cast is null for a single-frame GIF, so the result is kept as a static
                // drawable instead.
                if (mAnimatedImageDrawable == null) mGifDrawable = drawable
            } else {
                // createFromPath returns null when the file cannot be decoded. Both drawables then
                // stay null and ret remains false.
                mGifDrawable = Drawable.createFromPath(file.absolutePath)
            }
            // Without the main content container nothing is shown, and false is returned.
            if (mFlMainContent != null) {
                // Clears the previous ad view so that only the newest file is visible.
                mFlMainContent!!.removeAllViews()
                val adfurikunRewardAdView =
                    AdfurikunRewardAdView(this)
                // The static drawable is checked first. Exactly one of the two drawables can be
                // set, so the order only matters when neither decoded.
                if (mGifDrawable != null) {
                    adfurikunRewardAdView.setImageDrawable(mGifDrawable)
                    ret = true
                } else if (mAnimatedImageDrawable != null) {
                    adfurikunRewardAdView.setImageDrawable(mAnimatedImageDrawable)
                    mAnimatedImageDrawable?.start()
                    ret = true
                } else if (mInputStream != null) {
                    adfurikunRewardAdView.playGifImage(mInputStream!!)
                    ret = true
                }
                // A new listener is attached to each rotated view. It reads the worker on every
                // click, so changes made to the worker later still take effect.
                adfurikunRewardAdView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // クリック有効タイミングが再生完了後で、再生完了していない場合はReturn
                        if (AdNetworkWorker_9998.ClickValidTiming.FINISH == sAdNetworkWorker?.clickValidTiming && !mIsPlayComplete) {
                            // With the finish-timed click setting, taps are ignored until the
                            // countdown has completed.
                            return
                        }
                        // A null link makes the tap do nothing. An empty link skips the close step
                        // but is still passed to the browser helper.
                        val link: String? = sAdNetworkWorker?.lpUrl
                        if (link != null) {
                            // 遷移前に広告を閉じる設定の場合
                            if (sAdNetworkWorker?.adCloseBeforeTransition == 1 && link.isNotEmpty()) {
                                // With close-before-transition set to 1 and a non-empty link, the
                                // ad reports finishPlaying and closes before the browser opens.
                                sAdNetworkWorker?.finishPlaying()
                                closeAd()
                            }
                            // The click is reported only when the helper says the browser was
                            // opened.
                            if (Util.openExternalBrowser(link)) {
                                sAdNetworkWorker?.onClick()
                            }
                        }
                    }
                })
                // The view is added and stored before drawGifAd, because drawGifAd sets the layout
                // on the stored view.
                mFlMainContent!!.addView(adfurikunRewardAdView)
                mAdfurikunRewardAdView = adfurikunRewardAdView
                // Falls back to portrait when no orientation is available.
                drawGifAd(this.resources.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT)
            }
        } catch (e: Exception) {
        }
        return ret
    }

    /**
     * GIF広告のレイアウトを調整
     */
    private fun drawGifAd(orientation: Int) {
        // Fills the parent, centered, with a 48 dp margin along the long axis: left and right in
        // landscape, top and bottom otherwise.
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        val defaultMargin: Int = Util.convertDpToPx(this, 48)
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.setMargins(defaultMargin, 0, defaultMargin, 0)
        } else {
            layoutParams.setMargins(0, defaultMargin, 0, defaultMargin)
        }
        // Does nothing when no image ad view exists yet.
        mAdfurikunRewardAdView?.layoutParams = layoutParams
    }

    /**
     * 中断していた広告の差し替えを再開
     */
    private fun rescheduleAdChange() {
        // Posts the next image change again after a pause, using the remaining time saved by
        // onPause.
        val size = mPrepareAdList.size
        if (size <= 1) {
            // 差し替え対象が存在しない
            return
        }
        // Once the index reaches the list size, every image has been shown and there is nothing
        // left to schedule.
        if (size <= mAdChangeCount) {
            // 差し替え対象まで時間を経過済
            return
        }
        val adChangeTask = mAdChangeTask
        if (adChangeTask == null) {
            // 差し替えタスクが無い（そもそも差し替えが存在しない）
            return
        }
        // 差し替え残り時間を更新する
        if (mAdChangeDelay < 0) {
            // A deadline that passed while paused gives a negative delay. It is clamped to 0 so
            // the change fires soon after resuming.
            mAdChangeDelay = 0
        }
        // Adds a 500 ms grace period. For example, 1200 ms saved at pause is posted as 1700 ms,
        // and a clamped 0 becomes 500 ms.
        mAdChangeDelay += 500
        // Updates the deadline so that a later onPause measures the remaining time against the
        // delay actually posted.
        mAdChangeTime = System.currentTimeMillis() + mAdChangeDelay
        mHandler?.postDelayed(adChangeTask, mAdChangeDelay)
    }

    /**
     * GIF広告の差し替えを開始
     */
    private fun startAdChange() {
        // Spreads closeSec evenly across the prepared files and posts the first change. A single
        // file stays on screen without any timer.
        val size = mPrepareAdList.size
        if (size <= 1) { // 差し替え対象が2つ以上ない場合は時間変化せず表示のみ
            return
        }
        // For example, closeSec 15 with 3 files gives 15 × 1000 / 3 = 5000 ms per image. Without a
        // worker, 5 s is used.
        mAdChangeInterval = (sAdNetworkWorker?.closeSec ?: 5) * 1000L / size
        val adChangeTask = object : Runnable {
            override fun run() {
                // The index is raised before the bounds check, so after the last image the count
                // equals the size and both this task and rescheduleAdChange stop.
                mAdChangeCount++
                if (mPrepareAdList.size <= mAdChangeCount) {
                    return
                }
                // Replaces the view with the next file. The result is ignored, so a file that
                // fails to decode still uses up its time slot.
                showAd(mPrepareAdList[mAdChangeCount])
                val task = mAdChangeTask
                if (task != null) {
                    // Resets the saved delay to a full interval so that a pause partway through
                    // the next slot saves the correct remaining time.
                    mAdChangeDelay = mAdChangeInterval
                    mAdChangeTime = System.currentTimeMillis() + mAdChangeDelay
                    mHandler?.postDelayed(task, mAdChangeInterval)
                }
            }
        }
        // Stored so that stopAdChange can remove the task and rescheduleAdChange can post it
        // again.
        mAdChangeTask = adChangeTask
        mAdChangeDelay = mAdChangeInterval
        mAdChangeTime = System.currentTimeMillis() + mAdChangeDelay
        mHandler?.postDelayed(adChangeTask, mAdChangeInterval)
    }

    /**
     * 一定時間経過後に広告を閉じるボタンを初期化
     */
    private fun initCloseButton() {
        // 背景設定
        setRoundBackground(mFlCloseButton)

        // アイコン設定
        val bitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC")
        // Scales the embedded icon to 24 dp square. If decoding returns null, the view keeps
        // whatever image the layout gives it.
        if (bitmap != null) {
            // x, y: 24dp
            val size = GlossomAdsUtils.convertDpToPixel(this, 24).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
            mIvCloseButton?.setImageBitmap(scaledBitmap)
        }

        // クリック設定
        mFlCloseButton?.setOnClickListener(object : View.OnClickListener {
            // Image ads send finishPlaying here, since no completion callback does it for them.
            // Video ads have already sent it in onCompletion.
            override fun onClick(view: View) {
                destroy()
                if (mIsImageContents) { // GIF広告は閉じるボタンでfinishPlaying
                    sAdNetworkWorker?.finishPlaying()
                }
                closeAd()
            }
        })
    }

    /**
     * プライバシーポリシーアイコンを初期化
     */
    private fun initPrivacyPolicyIcon() {
        // Without the icon view there is nothing to set up, which keeps the later non-null
        // assertions valid.
        if (mIvPrivacyPolicyIcon == null) {
            return
        }

        // プライバシーポリシーアイコンの画像（base64）
        val bitmap =
            GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ76xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")
        // Scales the embedded icon to 20 dp square.
        if (bitmap != null) {
            val width = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, width, true)
            mIvPrivacyPolicyIcon!!.setImageBitmap(scaledBitmap)
        }

        // プライバシーポリシーのClickListener
        mIvPrivacyPolicyIcon!!.setOnClickListener(mPrivacyPolicyClickListener)
    }

    /**
     * 閉じるボタン表示までの秒数カウントダウンのタイマーを初期化
     */
    private fun initCountdown() {
        // 背景設定
        setRoundBackground(mFlCountdown)
        // Seeds the countdown with the close delay and shows it at once. The first tick is posted
        // by onResume through startCountdown.
        mCountdownSec = sAdNetworkWorker?.closeSec ?: 5
        mTvCountdown?.text = mCountdownSec.toString()
        mFlCountdown?.visibility = View.VISIBLE
        // Each tick lowers the count by one second. At zero, image ads show the close button here;
        // video ads wait for onCompletion.
        mCountdownTask = object : Runnable {
            override fun run() {
                mCountdownSec--
                if (mCountdownSec > 0) {
                    mTvCountdown?.text = mCountdownSec.toString()
                    // Posts the next tick. startCountdown stops reposting once the ad is complete.
                    startCountdown()

                    val skipSec: Int = sAdNetworkWorker?.skipSec ?: 0
                    if (skipSec > 0) {
                        // skipSecを加味したskipIconを表示するかどうかを判断
                        if ((sAdNetworkWorker?.closeSec ?: 5) - skipSec >= mCountdownSec &&
                            !mIsPlayComplete
                        ) {
                            mIvSkipIcon?.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // 画像広告の場合（動画広告はonCompletionで制御している）
                    if (mIsImageContents) {
                        // Stops all timers, including image rotation, because the ad is now
                        // closable.
                        pauseProcessing(false)
                        mFlCountdown?.visibility = View.GONE
                        mFlCloseButton?.visibility = View.VISIBLE
                        // 再生完了状態に更新
                        mIsPlayComplete = true
                        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
                    }
                }
            }
        }
    }

    /**
     * 経過時間カウントダウンのタイマーを開始
     */
    private fun startCountdown() {
        // Once the ad is complete, no further countdown ticks are posted.
        if (mIsPlayComplete) {
            return
        }
        if (mCountdownTask != null) {
            // Each post schedules a single tick one second later, and each tick posts the next
            // one.
            mHandler?.postDelayed(mCountdownTask!!, 1000)
        }
    }

    /**
     * Opens the fixed policy URL from the URL constants in an external browser.
     */
    private val mPrivacyPolicyClickListener =
        View.OnClickListener { Util.openExternalBrowser(Urls.BASIC_ADFURIKUN_POLICY_URL) }

    /**
     * スキップアイコンを初期化
     */
    private fun initSkipIcon() {
        // Returns early when the view is missing, so the assertions below hold.
        if (mIvSkipIcon == null) {
            return
        }
        val bitmap =
            GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdu2bfvZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg==")
        if (bitmap != null) {
            // WIDTH:48
            val width = GlossomAdsUtils.convertDpToPixel(this, 48).toInt()
            // HEIGHT:20
            val height = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
            val skipBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            mIvSkipIcon!!.setImageBitmap(skipBitmap)
        }

        // クリックリスナー
        mIvSkipIcon!!.setOnClickListener(object : View.OnClickListener {
            // A skip is reported as failedPlaying, not finishPlaying, before the ad closes.
            override fun onClick(view: View) {
                destroy()
                sAdNetworkWorker?.failedPlaying()
                closeAd()
            }
        })
    }

    /**
     * サウンドアイコンを初期化
     */
    private fun initSoundIcon() {
        // Builds both 28 dp icon states ahead of time, so a toggle only swaps a cached bitmap.
        val defaultIconSizeDp = 28
        val targetIconSizePx: Int = GlossomAdsUtils.convertDpToPixel(this, defaultIconSizeDp).toInt()

        // サウンドオンのbitmap
        var bitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KScPzYMQi2tsjMzJSeVBaVokJh7NGhtSEyIgqxsepZJIxpHBYW/mbDurV8Jn37Fk14iV30Hm/cuIHKc9Vobkj9vj4+dJt3oBBspafUvCbT79y+HSR8duLEiXqMPiwiIsrB28sb40cP186cNhWzpk9D9w5tJIGVpQUeP37Mtyu1RUpDSwsL3Lp1CzwtqU/r7+eP8PBIK4Ix/hFDQuoG+AcWmhw5ir7dO2unTBiPGVOnEJMlCadT6xaYPkVqY/bMGfz9STLToybw9wu4J4piTYKxCxcuVCMYHXRvd3ePj/v37cPAPj21Qwf0048ZOdw4bdJETCUmjR+LsSOHUznOOKhPTz2XHTxwgN6k+2tvpXdXQnLxDyNzdYK5uLj0VjorC2ysrLFo/nwMGdDP0Ld7lwpC16d7Z13fHl0raCIDz2mFoIDSRXlPqVR2JWQHr3DkjiNHjtRxdnS2s7UVXvK/yt7de7Bty1Zs27oVe/fsgamJKd208NzJwcl6xYoVNQl57N9Cefscc3PzBvYK+3miINpSqAQbIVBhq7ARRcfZpqam9QhGyGMq+R8L0w4eH/I0uAAAAABJRU5ErkJggg==")
        if (bitmap != null) {
            mOnBitmap = Bitmap.createScaledBitmap(
                bitmap, targetIconSizePx, targetIconSizePx, true
            )
        }

        // サウンドオフのbitmap
        bitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGsOSXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDB4/CuTt37kZ4enjygiaTSWiTif4sqNVq+eLnz5/DYDBAp9MhOzsbkyZOwKjhQ8zBQcG4efNOGHf9+k13H29ftrlm/GpC68xu3riBY0ePghk7wDGjR/HtJyUlsQ+ZNWoNrl274cpdvHh1ukqpxrDBA23Pnz2zszFJT0/Hly9ffm6f37MtmzfR7DmhXqXSaNu8CdauXg2aWXvfHl1toaFhOH/+8lQuMjKyOr38f8miRexL1sZ1avCtraHkqKgoYb9ovHh/v57dMXXSREylVocM6MfXrKFRCguLKDpz5kw1ji5ceHikm0wqw+D+vY1jR43EOGqnTdNGvMCe3btB80UFYahVmuPFRg0bgtHDh2LCmNEYNmiAUSaVgzRcCI5jFxcXl4qBgUFZbFg7tm5uHD5kEMaMHMHgRRnNG9TB0IEDiP5g8eGDB6F9iyZGh50iUG2GVCqtQHBshaUITiwWt/f3E+u2bNqMrh3aGnt26WQd0Le3feSwoWDQHmNQv74YSL6eXTtZWc6WzZtBI1cskUjaErwWu7AVliY4d3ffdl5e3hkH9h/AtCmTQaK2jq1bWAhzh9bNzR3btLAw3/QpU8ByvL2807y8vNoSggZ7YAiOOXPmVPDw8HA6eOBgvoNIhI3rN2DVypU8GzdsgIPIASzm7u7puHz58vKEUPu7oNA+Y/fu3VXIN9HR0eWg4wHHYIaTk9MB+jsmkL/y32oY/wEd2P+2okFpaQAAAABJRU5ErkJggg==")
        if (bitmap != null) {
            mOffBitmap = Bitmap.createScaledBitmap(
                bitmap, targetIconSizePx, targetIconSizePx, true
            )
        }
        // The icon's image is not set here. changeSoundStatus sets it when startPlay first runs.
        if (mIvSoundIcon != null) {
            mIvSoundIcon!!.visibility = View.VISIBLE

            // ClickListener
            mIvSoundIcon!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Flips the current state. The new value is applied to both the icon and the
                    // player.
                    changeSoundStatus(!mSoundFlg)
                }
            })
        }
    }

    /**
     * サウンドアイコンと音量を切り替える
     */
    private fun changeSoundStatus(isSoundOn: Boolean) {
        // On sets both channels to half volume and off sets them to zero. When no player exists
        // yet, only the icon changes; startPlay calls this again after creating the player.
        if (isSoundOn) {
            mIvSoundIcon?.setImageBitmap(mOnBitmap)
            mMediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            mIvSoundIcon?.setImageBitmap(mOffBitmap)
            mMediaPlayer?.setVolume(0.0f, 0.0f)
        }
        // Saved so that a player created later inherits the same setting.
        mSoundFlg = isSoundOn
    }

    /**
     * エンドカードの初期化
     */
    private fun initEndCard() {
        // Returns early when the view is missing, so the assertion on the click listener holds.
        if (mIvEndCard == null) {
            return
        }

        // エンドカード背景画像を設定
        try {
            // Reads the worker's list a second time. For video ads the list was not cleared in
            // onCreate, so index 1 is still there.
            val preparedAdList = sAdNetworkWorker?.preparedAdList()
            if (preparedAdList != null && preparedAdList.size > 1) {
                val file = preparedAdList[1].toString()
                val drawable =
                    Drawable.createFromPath(file)
                // createFromPath returns null for an unreadable file, which leaves the end card
                // with no image. Exceptions are swallowed so that the click setup still runs.
                mIvEndCard?.setImageDrawable(drawable)
            }
        } catch (e: Exception) {
        }

        // EndCardクリックリスナー
        mIvEndCard!!.setOnClickListener(object : View.OnClickListener {
            // Unlike the image ad's listener, this does not check the click-timing setting and
            // does not send finishPlaying before closing. onCompletion has already sent it.
            override fun onClick(view: View) {
                val link: String? = sAdNetworkWorker?.lpUrl
                if (link != null) {
                    if (sAdNetworkWorker?.adCloseBeforeTransition == 1 && link.isNotEmpty()) {
                        closeAd()
                    }
                    if (Util.openExternalBrowser(link)) {
                        sAdNetworkWorker?.onClick()
                    }
                }
            }
        })
    }

    /**
     * 動画再生経過秒数カウントのタイマーを初期化
     */
    private fun initPlayedEvent() {
        // An interval of zero or less, or no worker, turns off elapsed-time reporting entirely.
        mPlayedEventInterval = sAdNetworkWorker?.playedEventInterval ?: 0
        if (mPlayedEventInterval > 0) {
            // Both times are set to now, so the first timed report is due one full interval after
            // launch.
            mStartPlayTime = System.currentTimeMillis()
            mCurrentPlayTime = System.currentTimeMillis()
            mPlayedElapsedTimeTask = object : Runnable {
                override fun run() {
                    mCurrentPlayTime = System.currentTimeMillis()
                    // Reports whole seconds since the start, with integer division. For example,
                    // 10,900 ms elapsed is sent as 10.
                    val elapseTimeSec = ((mCurrentPlayTime - mStartPlayTime) / 1000).toInt()
                    sAdNetworkWorker?.sendPlayedIntervalEvent(elapseTimeSec)
                    val task = mPlayedElapsedTimeTask
                    if (task != null) {
                        // Posts the next report one full interval later. Pauses are handled in
                        // startPlayedEvent, not here.
                        mHandler?.postDelayed(
                            task, mPlayedEventInterval * 1000L
                        )
                    }
                }
            }
            // The zero-second report goes out immediately. The first timed report is posted by
            // onResume through startPlayedEvent.
            sAdNetworkWorker?.sendPlayedIntervalEvent(0)
        }
    }

    /**
     * 経過時間カウントのタイマーを開始
     */
    private fun startPlayedEvent() {
        // Posts the next report using only what is left of the current interval, so pausing does
        // not reset the timing.
        val task = mPlayedElapsedTimeTask
        // mCurrentPlayTime is set in initPlayedEvent and at each report, so a zero value means the
        // timer was never set up.
        if (mPlayedEventInterval <= 0 || mCurrentPlayTime <= 0 || task == null) {
            return
        }
        val elapseTime: Long = System.currentTimeMillis() - mCurrentPlayTime
        val interval = mPlayedEventInterval * 1000L
        // For example, with a 10 s interval and 4 s since the last report, the task is posted in
        // 6000 ms. An overdue report is posted with no delay.
        mHandler?.postDelayed(task,
            if (elapseTime >= interval) 0L else (interval - elapseTime)
        )
    }

    /**
     * Builds the full-size TextureView for video ads and adds it to the main content. Playback is
     * triggered later by the surface listener.
     */
    private fun setupTextureView() {
        mTextureView = TextureView(this)
        mTextureView!!.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        )
        mTextureView!!.surfaceTextureListener = mSurfaceTextureListener
        mFlMainContent?.addView(mTextureView)
    }

    /**
     * A very large corner radius with a white fill gives the view fully rounded ends.
     */
    private fun setRoundBackground(view: View?) {
        if (view == null) {
            return
        }
        val shape = GradientDrawable()
        shape.cornerRadius = 1000f
        shape.setColor(Color.parseColor("#FFFFFF"))
        view.background = shape
    }

    /**
     * Safe to call repeatedly. It returns when the texture is not ready, and otherwise points a
     * new or reset player at the video file and starts async preparation.
     */
    private fun startPlay() {
        // Image ads have no TextureView, and video ads may not have a surface yet. In both cases
        // the surface callback or a later resume calls this again.
        if (mTextureView == null || !mTextureView!!.isAvailable) {
            return
        }
        mTextureView!!.visibility = View.VISIBLE
        var fis: FileInputStream? = null
        try {
            // Releases any Surface left from a previous run before wrapping the texture in a new
            // one.
            mSurface?.release()
            val surface = Surface(mSurfaceTexture)
            mSurface = surface

            // Create the player if needed, otherwise just reset it.
            if (mMediaPlayer == null) {
                // A new player gets this Activity as its listener and keeps the screen on while
                // playing.
                mMediaPlayer = MediaPlayer()
                mMediaPlayer!!.setOnPreparedListener(this)
                mMediaPlayer!!.setOnCompletionListener(this)
                mMediaPlayer!!.setOnSeekCompleteListener(this)
                mMediaPlayer!!.setOnErrorListener(this)
                mMediaPlayer!!.setScreenOnWhilePlaying(true)
            } else {
                // reset returns an existing player to the idle state so that a new data source can
                // be set.
                mMediaPlayer!!.reset()
            }
            // Applies the saved sound state to the player before it is prepared.
            changeSoundStatus(mSoundFlg)
            val player = mMediaPlayer ?: return
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            fis = FileInputStream(mVideoPath)
            // The source is set through the file's descriptor rather than its path.
            player.setDataSource(fis.fd)
            player.setSurface(surface)
            // Preparation runs in the background and ends in onPrepared, or in onError if it
            // fails.
            player.prepareAsync()
        } catch (e: Exception) {
            // Any setup failure is reported as a failed play and the ad closes.
            sAdNetworkWorker?.failedPlaying()
            closeAd()
        } finally {
            if (fis != null) {
                try {
                    fis.close()
                } catch (ignore: Exception) {
                }
            }
        }
    }

    /**
     * start is skipped when the player is already playing, so repeated resumes do not restart it.
     */
    private fun startMediaPlayer() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.start()
            }
        }
    }

    /**
     * Safe to call more than once. It is used from surface destruction, completion and destroy,
     * and a later startPlay builds a new player.
     */
    private fun releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.reset()
            mMediaPlayer!!.release()
        }
        mMediaPlayer = null
        mSurface?.release()
        mSurface = null
    }

    /**
     * 各タイマー処理を停止
     *
     * @param store true:差し替え残り時間を保存 false:保存しない
     */
    private fun pauseProcessing(store: Boolean) {
        // Stops all three timers together. store only affects whether the remaining image-change
        // time is saved.
        stopCountdown()
        stopPlayedEvent()
        stopAdChange(store)
    }

    /**
     * カウントダウン処理を停止
     */
    private fun stopCountdown() {
        if (mCountdownTask != null) {
            mHandler?.removeCallbacks(mCountdownTask!!)
        }
    }

    /**
     * イベント送信用タイマーを停止
     */
    private fun stopPlayedEvent() {
        if (mPlayedElapsedTimeTask != null) {
            mHandler?.removeCallbacks(mPlayedElapsedTimeTask!!)
        }
    }

    /**
     * 差し替え処理を停止
     *
     * @param store true:差し替え残り時間を保存 false:保存しない
     */
    private fun stopAdChange(store: Boolean) {
        // Remaining milliseconds until the deadline. This becomes negative when the deadline has
        // passed, and rescheduleAdChange clamps it to zero.
        if (store) {
            // 差し替え用時間の保存
            mAdChangeDelay = mAdChangeTime - System.currentTimeMillis()
        }
        if (mAdChangeTask != null) {
            mHandler?.removeCallbacks(mAdChangeTask!!)
        }
    }

    /**
     * Every exit goes through here: the worker is told the ad closed, the SDK's playing state is
     * released, and the Activity finishes.
     */
    private fun closeAd() {
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        finish()
    }

    companion object {
        /**
         * Shared worker that supplies the prepared files and settings and receives all events.
         * Every use goes through a safe call, so without a worker the ad uses defaults and reports
         * nothing.
         */
        internal var sAdNetworkWorker: AdNetworkWorker_9998? = null
    }
}
