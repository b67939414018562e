/*
 * Stand-in for android.support.v7.content.res.AppCompatResources (appcompat-v7, not served): the
 * member the app calls, on the platform API (Context.getDrawable).
 */
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
