// Stand-in for the Android support library's ContextCompat (support-v4 is not served): a small working replacement.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Always calls context.getColor, an API 23 method; the support library also handles older
     * releases.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
