/*
 * Stand-in for android.support.v4.content.ContextCompat (support-v4 r7 has no such class; the later
 * support libraries are not served): the member the app calls, on the platform API.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Build;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
