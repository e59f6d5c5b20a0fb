// Stand-in for Fabric (not served here): keeps the kits it was last started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static List<Kit> kits = new ArrayList<>();

    public static void with(Context context, Kit... kitList) {
        kits = new ArrayList<>(Arrays.asList(kitList));
    }

    public static List<Kit> getKits() {
        return kits;
    }

    public static void reset() {
        kits = new ArrayList<>();
    }
}
