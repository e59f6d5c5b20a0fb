// Stand-in for Facebook's Sharer (not served here).
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
