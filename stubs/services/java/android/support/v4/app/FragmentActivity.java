// Stand-in for the support library's FragmentActivity, which play-services-basement only tests activities against
// (the served support-fragment needs android.arch.lifecycle, which is not served). The game's activities are plain
// activities, so nothing extends it.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
