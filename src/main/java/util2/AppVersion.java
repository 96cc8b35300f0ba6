/*
 * Looks up the installed versionName of a package through the PackageManager of the app-wide
 * context kept in AppHelper. It returns an empty string when no context is set or the lookup
 * fails, and it logs the failure first.
 */
package util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.account.SecurityUtilsKt;
import util.AppHelper;

public class AppVersion
{
    public static String getVersionName(String packageName) {
        Context context = AppHelper.appContext;
        if(context == null) return "";
        String versionName = "";
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(packageName,0);
            versionName = packageinfo.versionName;
            // PackageInfo.versionName can itself be null, and that null is returned as is.
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SecurityUtilsKt.logError("h","getVersion NameNotFoundException : "+e.getMessage());
        } catch (Exception e){
            SecurityUtilsKt.logError("h","getVersion: "+e.getMessage());
        } catch (Throwable t){
            SecurityUtilsKt.logError("h","throwable");
        }
        return versionName;
    }
}
