// Stand-in for the support library's MultiDex, which is served only as an AAR that Maven cannot put
// on a class path. On a VM with multidex built in (API 21 and up, Robolectric's among them) the
// library's install does nothing, and so does this one.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
