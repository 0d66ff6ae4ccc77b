/*
 * Wraps up to two full-screen ads, one landscape and one portrait, and presents them to callers as
 * one ad. The configuration's format set decides which of the two exist. loadAd starts every ad
 * that exists, while show plays only the one matching the configured slot type. Each inner ad
 * reports to a FormatListener, which relays its events to the single outer listener with this
 * wrapper as the source. The combined state, a once-only load notice, an error counter and one
 * held error code are shared by both relays, so a pair of formats yields one load or one error for
 * the caller.
 */
package com.elvovia.ad;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * FASDKインタースティシャル
 */
public class FiveAdInterstitial implements FiveAdInterface {

    private static final String logTag = FiveAdInterstitial.class.toString();

    // 縦向きフォーマットの広告 (なければnull)
    @Nullable
    private final FormatAd portraitAd;
    // 横向きフォーマットの広告 (なければnull)
    @Nullable private final FormatAd landscapeAd;

    // リスナー
    private AtomicReference<FiveAdListener> listener = new AtomicReference<>(null);

    // 広告スロットID
    private final String slotId;

    // 広告タイプ
    private final AdType adType;

    // loadNotifiedがtrueの場合、上位レイヤーに広告ロードの通知が出されたことを表す。
    private boolean loadNotified = false;

    // エラー通知の数を数える
    // portraitAdとlandscapeAdがおのおのエラーを通知してくることがあるので、
    // カウントアップするとともに、偶数回目、または他方がエラーでないときに上位レイヤーに通知する。
    private int errorCount = 0;

    // 他方のロード完了まで保留したエラー
    @Nullable private ErrorCode heldErrorCode = null;

    @Override
    public String getSlotId() { return this.slotId; }

    /**
     * With both formats present, the parameter comes from whichever ad is showing or has closed,
     * checking landscape first, and is null if neither has been shown. With one format it returns
     * that ad's parameter whatever its state, and null when no format exists.
     */
    @Override
    public String getAdParameter() {
        if (this.portraitAd != null && this.landscapeAd != null) {
            FiveAdState lState = landscapeAd.getState();
            FiveAdState pState = portraitAd.getState();
            if (lState == FiveAdState.SHOWING || lState == FiveAdState.CLOSED) {
                return landscapeAd.getAdParameter();
            } else if (pState == FiveAdState.SHOWING || pState == FiveAdState.CLOSED) {
                return portraitAd.getAdParameter();
            } else {
                return null;
            }
        } else if (this.landscapeAd != null) {
            return landscapeAd.getAdParameter();
        } else if (this.portraitAd != null) {
            return portraitAd.getAdParameter();
        } else {
            return null;
        }
    }

    @Override
    public FiveAdState getState() {
        // 横向きと縦向きの広告を独立して出しているので、両者の状態を合わせて広告全体の状態とする。
        FiveAdState lState = null;
        // Returns null when neither format was created. The checks run in the order NOT_LOADED,
        // LOADING, SHOWING, CLOSED, ERROR. For example, landscape LOADED with portrait LOADING
        // gives LOADING, and landscape ERROR with portrait CLOSED gives CLOSED.
        FiveAdState pState = null;
        if (this.landscapeAd != null) { lState = this.landscapeAd.getState(); }
        if (this.portraitAd != null) { pState = this.portraitAd.getState(); }

        if (lState == null) {
            return pState;
        } else if (pState == null) {
            return lState;
        } else {
            // 広告全体の状態は、各広告フォーマットの状態より、優先度の高い状態とする。
            // どれかの広告が未ロードなら、未ロードとする。
            if (lState == FiveAdState.NOT_LOADED || pState == FiveAdState.NOT_LOADED) { return FiveAdState.NOT_LOADED; }
            // どれかの広告がロード中なら、ロード中とする。
            else if (lState == FiveAdState.LOADING || pState == FiveAdState.LOADING) { return FiveAdState.LOADING; }
            // どれかが再生中なら再生中とする。
            else if (lState == FiveAdState.SHOWING || pState == FiveAdState.SHOWING) { return FiveAdState.SHOWING; }
            // どれかが再生終了なら再生終了とする。
            else if (lState == FiveAdState.CLOSED || pState == FiveAdState.CLOSED) { return FiveAdState.CLOSED; }
            // どれかがエラー（未ロード、ロード中、再生中でも再生終了していない状態）なら、エラーとする。
            else if (lState == FiveAdState.ERROR || pState == FiveAdState.ERROR) { return FiveAdState.ERROR; }
            // ここまで来たということは両方ともロード済みだけど再生中でも終了していない状態なので、ロード済みです。
            else { return FiveAdState.LOADED; }
        }
    }

    @Override
    public FiveAdListener getListener() {
        return listener.get();
    }

    /**
     * The new listener takes effect for the next relayed event. Events that arrive while it is
     * null are dropped, errors included, so they are neither counted nor held.
     */
    @Override
    public void setListener(FiveAdListener listener) {
        this.listener.set(listener);
    }

    @Override
    public void enableSound(boolean enabled) {
        // ミュート状態の変更をlandscapeAd, portraitAdに伝播する。
        if (landscapeAd != null) { landscapeAd.enableSound(enabled); }
        if (portraitAd != null) { portraitAd.enableSound(enabled); }
    }

    @Override
    public boolean isSoundEnabled() {
        // The landscape ad's setting wins when that ad exists; enableSound keeps both ads in step.
        // With no format, this reports false.
        if (landscapeAd != null) { return landscapeAd.isSoundEnabled(); }
        if (portraitAd != null) { return portraitAd.isSoundEnabled(); }
        return false;
    }

    /**
     * Uses the shared default configuration from the AdConfigProvider singleton.
     */
    public FiveAdInterstitial(final Activity activity, final String slotId) {
        this(activity, slotId, AdConfigProvider.getInstance().defaultConfig);
    }

    private FiveAdInterstitial(final Activity activity, final String slotId, final AdConfig adConfig) {
        this.slotId = slotId;
        this.adType = adConfig.adType;

        // If the format set holds neither interstitial format, both ads stay null: loadAd then
        // does nothing, show returns false and getState returns null.
        FormatSettings f = adConfig.formatSettings;
        Set<FiveAdFormat> formats = f.formats;

        final FiveAdFormat landscapeFormat = FiveAdFormat.INTERSTITIAL_LANDSCAPE;
        final FiveAdFormat portraitFormat = FiveAdFormat.INTERSTITIAL_PORTRAIT;

        if (formats.contains(landscapeFormat)) {
            this.landscapeAd = new FormatAd(landscapeFormat, activity, slotId, adConfig);
            // Each inner ad gets its own relay tagged with its format, which onFiveAdError uses to
            // tell which side failed.
            landscapeAd.setListener(new FormatListener(landscapeFormat));
        } else {
            this.landscapeAd = null;
        }

        if (formats.contains(portraitFormat)) {
            this.portraitAd = new FormatAd(portraitFormat, activity, slotId, adConfig);
            portraitAd.setListener(new FormatListener(portraitFormat));
        } else {
            this.portraitAd = null;
        }
    }

    /**
     * Both formats load at the same time. The caller hears of success only once the combined state
     * is LOADED, through onFiveAdLoad.
     */
    @Override
    public void loadAd() {
        if (landscapeAd != null) { landscapeAd.loadAd(); }
        if (portraitAd != null) { portraitAd.loadAd(); }
    }

    /**
     * Plays only the format matching the configured slot type. Returns false when that format was
     * not created, when its own show returns false, or for any other slot type.
     */
    public boolean show() {
        switch (adType.getSlotType()) {
            case SlotType.PORTRAIT:
                return portraitAd != null && portraitAd.show();
            case SlotType.LANDSCAPE:
                return landscapeAd != null && landscapeAd.show();
        }
        return false;
    }

    /**
     * Relays one inner ad's events to the outer listener, passing the wrapper instead of the inner
     * ad so callers see a single ad.
     */
    private final class FormatListener implements FiveAdListener {
        private final FiveAdFormat format;
        FormatListener(FiveAdFormat format) { this.format = format; }
        @Override
        public final void onFiveAdStart(FiveAdInterface ad) {
            // Reads the listener once into a local, so a concurrent setListener cannot make the
            // null check and the call see different values.
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdStart(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdReplay(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdReplay(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdViewThrough(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdViewThrough(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdClick(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdClick(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdClose(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdClose(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdPause(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdPause(FiveAdInterstitial.this); }
        }
        @Override
        public final void onFiveAdResume(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) { l.onFiveAdResume(FiveAdInterstitial.this); }
        }

        @Override
        public final void onFiveAdError(FiveAdInterface ad, ErrorCode code) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) {
                boolean notify = false;
                // 両方有効で、まだロード通知を出していないとき
                final FiveAdFormat receivedEventFormat = format;
                // Errors are paired only while both formats exist and no load has been reported.
                // After a load, or with a single format, every error is forwarded at once.
                if (landscapeAd != null && portraitAd != null && !loadNotified) {
                    // 一方からエラーを受け取っても、他方が未ロードまたはロード中なら通知しない。
                    FiveAdState lState = landscapeAd.getState();
                    FiveAdState pState = portraitAd.getState();
                    // Every error is counted, including one that is held back.
                    errorCount++;
                    // Example: landscape fails while portrait is LOADING, so its code is held and
                    // errorCount is 1. If portrait later loads, onFiveAdLoad forwards the held
                    // code. If portrait fails instead, errorCount becomes 2 and that second error
                    // is forwarded.
                    if ((receivedEventFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE && (pState == FiveAdState.NOT_LOADED || pState == FiveAdState.LOADING)) ||
                        (receivedEventFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT && (lState == FiveAdState.NOT_LOADED || lState == FiveAdState.LOADING))) {
                        notify = false;
                        // Only the latest held code is kept; a later hold overwrites it.
                        heldErrorCode = code;
                    } else {
                        // 偶数回目、または他方がエラーでないときのエラー通知をユーザーに転送する。
                        // With two formats, the first error raises errorCount to 1 and is held or
                        // dropped; the second raises it to 2 and is forwarded, so the caller sees
                        // one error for the pair. When the other format has loaded, no second
                        // error comes and the combined state is ERROR, so this one is forwarded.
                        FiveAdState otherState = receivedEventFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE ? pState : lState;
                        if (errorCount % 2 == 0 || otherState != FiveAdState.ERROR) {
                            notify = true;
                        }
                    }
                } else {
                    notify = true;
                }
                if (notify) {
                    l.onFiveAdError(FiveAdInterstitial.this, code);
                }
            }
        }
        @Override
        public final void onFiveAdLoad(FiveAdInterface ad) {
            final FiveAdListener l = FiveAdInterstitial.this.listener.get();
            if (l != null) {
                // When the other format failed first, its held-back error settles the pair now,
                // because the combined state is ERROR and no load will be reported.
                if (FiveAdInterstitial.this.getState() == FiveAdState.ERROR && heldErrorCode != null) {
                    // The held code is forwarded at most once, since it is cleared right after. It
                    // waits until the combined state is ERROR, that is, until neither side is
                    // NOT_LOADED, LOADING, SHOWING or CLOSED.
                    l.onFiveAdError(FiveAdInterstitial.this, heldErrorCode);
                    heldErrorCode = null;
                }
                // The combined state is read again after any error relay. With two formats, this
                // returns until the second one has also loaded.
                if (FiveAdInterstitial.this.getState() != FiveAdState.LOADED) { return; }
                // loadNotified lets the load notice go out only once. Once it is set,
                // onFiveAdError also forwards every error directly.
                if (FiveAdInterstitial.this.loadNotified) { return; }
                FiveAdInterstitial.this.loadNotified = true;
                l.onFiveAdLoad(FiveAdInterstitial.this);
            }
        }
    }
}
