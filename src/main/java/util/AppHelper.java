/*
 * Static helpers: a once-set shared application context, tagged logging, quiet closing of
 * resources, toolbar title lookup, ARGB colour blending, and turning a JSON array into
 * DownloadCertInfo objects. Only code that reads appContext depends on init having been called.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.DownloadCertInfo;

import checks.NullChecks;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import math.MathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppHelper {

    public static Context appContext;

    /**
     * Only the first non-null context is kept, and it is stored as its application context, so
     * later calls cannot replace it.
     */
    public static void init(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * The title is appended to a fixed prefix to form the log tag, so each title gives its own
     * tag.
     */
    public static void logInfo(String title, String msg) {
        Log.i("SecurityComp10200303: " + title, msg);
    }

    public static void logError(String title, String msg) {
        Log.e("SecurityComp10200303: " + title, msg);
    }

    /**
     * Nulls are skipped and a failing close is swallowed, so the remaining objects are still
     * closed.
     */
    public static void closeQuietly(Closeable... objs){
        for(Closeable object: objs){
            if(object != null){
                try{
                    object.close();
                }catch(Exception e){
                    continue;
                }
            }
        }
    }

    /**
     * Returns the first TextView child whose text equals title, or null; v is reset after each
     * mismatch so a non-matching TextView is never returned.
     */
    public static TextView findToolbarTextView(Toolbar toolbar, CharSequence title){
        TextView v = null;
        for (int i = 0; i < toolbar.getChildCount() ; i ++ ) {
            View child = toolbar.getChildAt(i);
            if(child instanceof TextView){
                v = (TextView)child;
                if(TextUtils.equals(v.getText(), title)){
                    break;
                }
                v = null;
            }
        }
        return v;
    }

    /**
     * Each channel moves from color1 toward color2 by the clamped ratio, and the cast truncates
     * toward zero; for example, alpha 0 to 255 at 0.5 gives 127, while 255 to 0 gives 128.
     */
    public static int blendColors(int color1, int color2, float ratio){
        ratio = MathUtils.clamp(ratio, 0, 1f);
        int a = (int)((Color.alpha(color2) - Color.alpha(color1)) * ratio) + Color.alpha(color1);
        int r = (int)((Color.red(color2) - Color.red(color1)) * ratio) + Color.red(color1);
        int g = (int)((Color.green(color2) - Color.green(color1)) * ratio) + Color.green(color1);
        int b = (int)((Color.blue(color2) - Color.blue(color1)) * ratio) + Color.blue(color1);
        return Color.argb(a, r, g, b);
    }

    public static final List<DownloadCertInfo> parseCertInfoList(JSONArray jsonArray){
        List<DownloadCertInfo> list = new ArrayList<DownloadCertInfo>();
        int count = jsonArray.length();
        if (count <= 0) {
            return list;
        }
        // An element that fails to read or parse is logged and skipped, so the list can be shorter
        // than the array, and an empty array gives an empty list.
        for (int i = 0; i < count; i++) {
            try {
                DownloadCertInfo info = new DownloadCertInfo();
                JSONObject o = jsonArray.getJSONObject(i);
                NullChecks.checkExpression(o, "jsonArray.getJSONObject(i)");
                info.fromJson(o);
                list.add(info);
            } catch (Exception e) {
                Log.i("waitingDownloadCertInfo", e.toString());
            }
        }
        return list;
    }
}
