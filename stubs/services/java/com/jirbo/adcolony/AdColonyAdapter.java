// Stand-in for the AdColony mediation adapter (not served here): only used as a network extras key.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
