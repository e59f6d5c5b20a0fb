/*
 * Hosts a native game. On creation, a background task copies the bundled "Data" assets into the
 * app's files folder while a progress bar fills. When the copy succeeds, it initializes the engine
 * and swaps the start layout for a GL surface view; when it fails, a dialog offers to retry or to
 * open settings. Once the view exists, lifecycle, back, result and permission callbacks are
 * forwarded to AndroidWrapper. Game work that must run on the GL thread is either queued and
 * waited on, or pushed onto pre/post-draw queues that the renderer drains each frame under a
 * shared lock. The system sound stream is muted while the activity is resumed and unmuted on
 * pause.
 */
package com.braralin.memoryleak;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.braralin.cdoengine.Engine;
import com.braralin.cdoengine.Game;
import com.braralin.cdoengine.Locale;
import com.braralin.cdoengine.Renderer;
import com.braralin.cdoengine.SurfaceView;
import com.braralin.hack.AndroidWrapper;
import com.braralin.hack.DeepLinkManager;
import com.braralin.hack.NavigationStack;
import com.braralin.hack.SettingsActivity;
import com.braralin.hack.StartScreen;
import com.braralin.hack.StoryScreenController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MemoryLeakActivity extends Activity implements Renderer.Listener, AndroidWrapper.Handler
{
    /**
     * Null until init() runs after a successful asset copy, so most lifecycle callbacks use it as
     * the sign that the engine is set up and return early while it is null.
     */
    private GLSurfaceView mGLView;

    // Game handle returned by the renderer, 0 while no game is running.
    long game = 0;
    // Whether a back press is waiting to be handled on the next pre-draw frame.
    boolean backPressed = false;
    // Whether the audio was muted by this activity.
    boolean muted = false;
    // Whether the error dialog has to be shown again on resume.
    boolean notEnoughMemory = false;

    /**
     * Guards both frame task queues, which are filled from the UI thread and drained on the
     * renderer's thread.
     */
    Semaphore tasksSemaphore = new Semaphore();
    /**
     * Filled with push and drained with pop at the same end, so pending tasks run newest first.
     */
    Deque<Runnable> preDrawFramesTasks = new ArrayDeque<>();
    Deque<Runnable> postDrawFramesTasks = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);

        // Before everything, we have to copy the assets from the APK to the files folder.
        start();
    }

    /**
     * The non-short-circuit & makes sure delete() is still attempted on this path even when a
     * child failed, and the false result is kept.
     */
    private static boolean deleteRecursive(File p_path)
    {
        boolean result = true;

        if (p_path.isDirectory())
        {
            for (File path : p_path.listFiles())
                result &= deleteRecursive(path);
        }
        return result & p_path.delete();
    }

    /**
     * Counts only asset names containing a dot as files and treats every other name as a folder to
     * descend into; the count is the denominator for the copy progress.
     */
    private static int getAssetsFileCount(AssetManager manager, String p_path)
    {
        int result = 0;
        try
        {
            String[] files = manager.list(p_path);

            for (String file : files)
            {
                if (file.contains("."))
                    result++;
                else
                    result += getAssetsFileCount(manager, p_path + "/" + file);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // -1 tells doInBackground to give up before copying anything.
            return -1;
        }
        return result;
    }

    /**
     * Walks the asset tree with the same dot rule as getAssetsFileCount, so each counted file
     * produces exactly one incrementProgress call; any failed file or folder turns the overall
     * result false while the rest are still copied.
     */
    private static boolean copyAssetsFolder(AssetManager manager, String fromAssetPath, String toPath, CopyAssets caller)
    {
        boolean result = true;
        try
        {
            String[] files = manager.list(fromAssetPath);

            File dir = new File(toPath);
            if (!dir.exists())
                dir.mkdirs();

            for (String file : files)
            {
                if (file.contains("."))
                {
                    result &= copyAsset(manager, fromAssetPath + "/" + file, toPath + "/" + file);
                    caller.incrementProgress();
                }
                else
                    result &= copyAssetsFolder(manager, fromAssetPath + "/" + file, toPath + "/" + file, caller);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * A file already on disk is left as is and counted as success, so files are only rewritten
     * after doInBackground has wiped the folder.
     */
    private static boolean copyAsset(AssetManager manager, String fromAssetPath, String toPath)
    {
        File file = new File(toPath);
        if (file.exists())
            return true;

        Log.d("MemoryLeak", "Copying " + fromAssetPath + " to " + toPath);
        try
        {
            file.createNewFile();
            try (InputStream in = manager.open(fromAssetPath);
                 OutputStream out = new FileOutputStream(toPath))
            {
                copyFile(in, out);
                out.flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes only the bytes actually read, so a final partial chunk smaller than 1024 is not
     * padded.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Before Lollipop the older device-default light theme constant is used instead of the alert
     * dialog style.
     */
    protected void notEnoughMemory() {
        int theme = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, theme);

        // Not cancelable, so the user must either retry the copy or go to settings.
        alertDialogBuilder.setTitle(getString(R.string.not_enough_memory_title))
                .setMessage(getString(R.string.not_enough_memory_message))
                .setPositiveButton(getString(R.string.not_enough_memory_restart), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        start();
                    }
                }).setNegativeButton(getString(R.string.not_enough_memory_contact), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // Makes onResume show this dialog again when the user comes back from
                        // settings.
                        notEnoughMemory = true;
                        MemoryLeakActivity.this.startActivity(new Intent(MemoryLeakActivity.this, SettingsActivity.class));
                    }
                }).setCancelable(false).show();
    }

    /**
     * The files folder root is passed to the engine later, while assets go into its Data
     * subfolder.
     */
    protected void start()
    {
        String path = getFilesDir().getAbsolutePath();
        new CopyAssets(this, path, path + "/Data").execute();
    }

    /**
     * Runs the asset copy off the UI thread and reports a fraction from 0 to 1 as progress.
     */
    static class CopyAssets extends AsyncTask<Void, Float, Boolean>
    {
        MemoryLeakActivity activity;
        String directory, toPath;
        /**
         * Total file count from getAssetsFileCount, set in doInBackground before any progress is
         * reported.
         */
        int count;
        int progress;

        CopyAssets(MemoryLeakActivity activity, String directory, String toPath)
        {
            this.activity = activity;
            this.directory = directory;
            this.toPath = toPath;
        }

        /**
         * Called on the background thread once per copied file; for example 50 of 200 files
         * publishes 0.25, which shows as 25 on the bar.
         */
        public void incrementProgress()
        {
            this.progress++;
            publishProgress(this.progress / (float) this.count);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            SharedPreferences preferences = activity.getSharedPreferences("memoryleak", MODE_PRIVATE);
            // When the stored assets version differs from 43, the old Data folder is deleted so
            // every file is copied again; a failed delete is only logged.
            if (preferences.getInt("AssetsVersion", 0) != 43)
            {
                File path = new File(toPath);
                if (path.exists() && !deleteRecursive(path))
                    Log.d("MemoryLeak", "Not able to delete " + toPath);
            }

            // Resets the bar to 0 before counting, which may take a while on large trees.
            publishProgress(0.f);
            count = getAssetsFileCount(activity.getAssets(), "Data");
            if (count == -1)
                return false;
            boolean result = copyAssetsFolder(activity.getAssets(), "Data", toPath, this);
            if (result)
                preferences.edit().putInt("AssetsVersion", 43).apply();
            return result;
        }

        /**
         * Runs on the UI thread and scales the fraction to a whole percentage.
         */
        @Override
        protected void onProgressUpdate(Float... values)
        {
            ((ProgressBar) activity.findViewById(R.id.progressBar)).setProgress(Math.round(values[0] * 100));
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Both a failed count and any failed file copy end here, reported to the user as a
            // memory problem.
            if (!result)
                activity.notEnoughMemory();
            else
            {
                // The engine must be initialized with its data, documents and cache paths before
                // the GL view is created in init().
                Engine.getInstance().init(new String[]{directory + "/memoryleak", directory + "/documents", activity.getCacheDir() + "/com.braralin.memoryleak"});
                StoryScreenController.registerAnimationValues();
                activity.init();
            }
        }
    }

    /**
     * The null check makes a second call harmless and keeps one view and one AndroidWrapper
     * registration.
     */
    protected void init()
    {
        if (mGLView != null)
            return;
        mGLView = new SurfaceView(this, this);
        setContentView(mGLView);
        AndroidWrapper.setHandler(this);
        AndroidWrapper.setHackActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mGLView != null)
        {
            // AndroidWrapper is only cleared when it was registered in init(), but the engine is
            // deinitialized in every case.
            AndroidWrapper.onActivityDestroy(this);
            AndroidWrapper.setHackActivity(null);
            AndroidWrapper.setHandler(null);
        }
        Engine.getInstance().deinit();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (mGLView == null)
            return;
        AndroidWrapper.onNewIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (mGLView == null)
            return;
        AndroidWrapper.onActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mGLView == null)
            return;
        AndroidWrapper.onActivityStop(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mGLView == null)
            return;
        AndroidWrapper.onActivityPause(this);

        // A game handle exists only after the first onSurfaceChanged, so there is nothing to pause
        // before that.
        if (game != 0)
        {
            // We have to wait for the game to be paused, as
            // mGLView.onPause() will terminate the GL thread, so
            // we can't rely on the regular pre/postDrawFrame tasks.
            FutureTask task = new FutureTask(new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    Game.getInstance().pause(game);
                    return true;
                }
            });
            mGLView.queueEvent(task);
            try
            {
                // Blocks the UI thread until the GL thread has run the pause; any failure is only
                // printed.
                task.get();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }

        // Restore the audio muted in onResume().
        if (muted)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                }
                catch (Exception ignored)
                {
                }
            }
            else
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
            muted = false;
        }

        // Called last so that the queued pause task has already run on the GL thread before it
        // stops.
        mGLView.onPause();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Set when the user left the error dialog for settings; the dialog is shown again and
        // nothing else is resumed, since the view was never created.
        if (this.notEnoughMemory)
        {
            this.notEnoughMemory = false;
            notEnoughMemory();
            return;
        }
        if (mGLView == null)
            return;
        AndroidWrapper.onActivityResume(this);
        mGLView.onResume();
        // Set before trying, and cleared only if the Marshmallow call throws, so onPause knows
        // whether to unmute.
        muted = true;

        // Try to mute the audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
            }
            catch (Exception ignored)
            {
                muted = false;
            }
        }
        else
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);

        // Resuming is deferred to the next frame because the GL thread has only just been
        // restarted by mGLView.onResume().
        if (game != 0)
        {
            postOnPreDrawFrame(new Runnable()
            {
                @Override
                public void run()
                {
                    Game.getInstance().resume(game);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Before the engine is up, back behaves like a normal activity.
        if (mGLView == null)
        {
            super.onBackPressed();
            return;
        }
        if (AndroidWrapper.onActivityBackPressed(this))
            return;

        // Drops further presses until the queued navigation task has run, so one press maps to at
        // most one navigation step.
        if (backPressed)
            return;

        // Let the game try to handle the back button.
        if (!NavigationStack.getInstance().isEmpty())
        {
            backPressed = true;
            postOnPreDrawFrame(new Runnable()
            {
                @Override
                public void run()
                {
                    NavigationStack.getInstance().onBackPressed();
                    // Cleared on the GL thread once the game has handled the press, re-enabling
                    // the back button.
                    backPressed = false;
                }
            });
            return;
        }

        // We have to wait for the game to be finished on the GL thread
        // before leaving the activity.
        if (game != 0)
        {
            FutureTask task = new FutureTask(new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    // Teardown order is screen, locale, then game finish and flush, with the
                    // handle cleared before the process exits.
                    StartScreen.getInstance().clean();
                    Locale.getInstance().deinit();
                    Game.getInstance().finish(game);
                    Game.getInstance().flush();
                    game = 0;
                    finish();
                    System.exit(0);
                    return true;
                }
            });

            mGLView.queueEvent(task);
            try
            {
                task.get();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Low-profile mode dims the system bars on Jelly Bean and later, and the action bar is
        // hidden again on every focus change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            View decorView = getWindow().getDecorView();
            if (decorView != null)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null)
            actionBar.hide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGLView == null)
            return;
        AndroidWrapper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mGLView == null)
            return;
        AndroidWrapper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public View getRootView()
    {
        // Returns null until init() has created the view.
        return mGLView;
    }

    @Override
    public void post(Runnable action)
    {
        // Without a view there is no UI queue to post to, so the action runs at once on the
        // caller's thread.
        if (mGLView != null)
            mGLView.post(action);
        else
            action.run();
    }

    /**
     * The task runs on the renderer thread at the start of the next frame; the lock keeps the
     * deque consistent with onPreDrawFrame.
     */
    @Override
    public void postOnPreDrawFrame(Runnable action)
    {
        tasksSemaphore.halt();
        preDrawFramesTasks.push(action);
        tasksSemaphore.post();
    }

    @Override
    public void postOnPostDrawFrame(Runnable action)
    {
        tasksSemaphore.halt();
        postDrawFramesTasks.push(action);
        tasksSemaphore.post();
    }

    @Override
    public void onSurfaceChanged(Renderer renderer, int width, int height)
    {
        // Only the first surface change sets up locale and starts the game; later size changes
        // keep the same handle.
        if (game == 0)
        {
            Locale.getInstance().init(new String[]{"en", "fr"});
            Locale.getInstance().setCountryCode(java.util.Locale.getDefault().getCountry());
            Locale.getInstance().setCurrentLanguage(java.util.Locale.getDefault().getLanguage());

            // The handle comes from the renderer, so the game cannot start before the surface
            // exists.
            game = renderer.getGame();
            StartScreen.getInstance().setupGameRoot(game);

            Game.getInstance().start(game);
            DeepLinkManager.getInstance().initPushNotifications();
        }
    }

    @Override
    public void onPreDrawFrame(Renderer renderer)
    {
        // Tasks run while the lock is held, so any poster waits until the whole queue has been
        // drained.
        tasksSemaphore.halt();
        while (preDrawFramesTasks.size() > 0)
            preDrawFramesTasks.pop().run();
        tasksSemaphore.post();
    }

    @Override
    public void onPostDrawFrame(Renderer renderer)
    {
        tasksSemaphore.halt();
        while (postDrawFramesTasks.size() > 0)
            postDrawFramesTasks.pop().run();
        tasksSemaphore.post();
    }

    @Override
    public void onSurfaceCreated(Renderer renderer)
    {

    }

    /**
    * Simple lock guarding the frame task queues.
    */
    final static class Semaphore
    {
        /**
         * True while some thread holds the lock.
         */
        private boolean waiting = false;
                                  
        public synchronized void halt()
        {
            // The loop re-checks the flag after every wakeup, so an interrupt or a spurious wakeup
            // cannot let two holders in.
            while (waiting)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            waiting = true;
        }
                                  
        public synchronized void post()
        {
            waiting = false;
            // Waking a single thread is enough because only one can take the lock at a time.
            notify();
        }
    }
}
