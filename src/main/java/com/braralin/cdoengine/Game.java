/*
 * Singleton that forwards game calls to native code. Each call except flush takes a native game
 * handle, such as the one Renderer.getGame returns once its surface exists. setRoot pairs a scene
 * handle with that game, and start, pause, resume and finish pass the handle through unchanged.
 */
package com.braralin.cdoengine;

public class Game
{
    private final static Game sharedInstance;

    static {
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");

        sharedInstance = new Game();
    }

    public static Game getInstance() {
        return sharedInstance;
    }

    private Game() {
    }

    public void setRoot(long game, long scene)
    {
        SetRoot(game, scene);
    }

    public void start(long game)
    {
        Start(game);
    }

    public void pause(long game)
    {
        Pause(game);
    }

    public void resume(long game)
    {
        Resume(game);
    }

    public void finish(long game)
    {
        Finish(game);
    }

    public void flush()
    {
        Flush();
    }

    public native void SetRoot(long game, long scene);

    public native void Start(long game);

    public native void Pause(long game);

    public native void Resume(long game);

    public native void Finish(long game);

    public native void Flush();
}
