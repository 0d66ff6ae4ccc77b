/*
 * Lets Unity ask for one runtime permission on the current Unity activity with request code 0;
 * when it is already granted no dialog appears and no result callback runs, so no OnPermit message
 * follows.
 */
package net.quanetra.toybox;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    // パーミッション要求
    public static void requestPermission(String a_PermissionName)
    {
        Activity activity = UnityPlayer.currentActivity;

        // パーミッション確認
        if (hasPermission(a_PermissionName) == false)
        {
            // パーミッションが許可されていない為、許可ダイアログを表示。
            activity.requestPermissions(new String[]{a_PermissionName}, 0);
        }
    }

    // パーミッション確認
    public static boolean hasPermission(String permissionName)
    {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getApplicationContext().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }
};
