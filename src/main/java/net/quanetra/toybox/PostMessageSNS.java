package net.quanetra.toybox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a service's share page in the browser with the message, followed by the given suffix.
 */
public class PostMessageSNS {
    public static void message2Twitter(String message, String suffix, Activity activity) {
        open("https://twitter.com/intent/tweet?text=", message + suffix, activity);
    }

    public static void message2LINE(String message, String suffix, Activity activity) {
        open("https://line.me/R/msg/text/?", message + suffix, activity);
    }

    private static void open(String page, String text, Activity activity) {
        // The whole text is encoded, so spaces, "&" and "#" in the message stay inside the text
        // parameter instead of ending it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page + Uri.encode(text))));
    }
}
