// Stand-in for the Vungle mediation adapter (not served here): only used as a network extras key.
package com.vungle.mediation;

public class VungleAdapter {
}
