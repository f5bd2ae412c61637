// Stand-in for Fabric, the crash-reporting service's loader, which is not served. It starts no kit
// and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
