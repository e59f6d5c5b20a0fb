// Stand-in for the Vungle mediation extras builder (not served here): build() gives a Bundle with the placements and sound setting.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    private final Bundle extras = new Bundle();

    public VungleExtrasBuilder(String[] placements) {
        extras.putStringArray("allPlacements", placements);
    }

    public VungleExtrasBuilder setSoundEnabled(boolean enabled) {
        extras.putBoolean("soundEnabled", enabled);
        return this;
    }

    public Bundle build() {
        return new Bundle(extras);
    }
}
