/*
 * Checks a permission in two stages: the platform check for a pid and uid, then, if the permission
 * maps to an app operation, that operation's mode for a package. checkSelfPermission applies this
 * to the calling process and its own package.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionChecker {

    public static int checkPermissionAndOp(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED)
            return PackageManager.PERMISSION_DENIED;

       String appOp = AppOpsManagerCompat.permissionToOp(permission);
        if (appOp == null) {
            // Нет оставшихся appop ограничений.
            return PackageManager.PERMISSION_GRANTED;
        }
        // With no package given, the first package registered for the uid is used, and a uid with
        // no packages is denied.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0)
                return PackageManager.PERMISSION_DENIED;
            packageName = packageNames[0];
        }
        // Any mode other than 0 yields -2, a value distinct from both granted and denied.
        int mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, appOp, packageName);
        // 0 — операция разрешена.
        if (mode != 0)
            return -2;
        return PackageManager.PERMISSION_GRANTED;
    }

    public static int checkSelfPermission(Context context, String permission) {
        return checkPermissionAndOp(context, permission, android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
    }
}
