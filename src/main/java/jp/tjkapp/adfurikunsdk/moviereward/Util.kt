package jp.tjkapp.adfurikunsdk.moviereward

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object Util {
    /**
     * Truncates toward zero: 10 dp at density 1.75 is 17.5 pixels, which gives 17.
     */
    fun convertDpToPx(context: Context, dp: Int): Int = GlossomAdsUtils.convertDpToPixel(context, dp).toInt()

    /** Opens the url in a browser from the SDK's context; false when none took it. */
    fun openExternalBrowser(url: String): Boolean {
        val context = AdfurikunSdk.appContext ?: return false
        return try {
            // NEW_TASK is needed because this context is the application's, not an activity's.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
