/*
 * Holds a single Engine, created once the native libraries are loaded. Its init and deinit hand
 * the given resource strings to native code and end it, passing straight through to the native
 * methods.
 */
package com.braralin.cdoengine;

public class Engine {
    private final static Engine sharedInstance;

    static {
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");

        sharedInstance = new Engine();
    }

    public static Engine getInstance() {
        return sharedInstance;
    }

    private Engine() {
    }

    public void init(String[] resources)
    {
        Init(resources);
    }

    public  void deinit()
    {
        Deinit();
    }

    public native void Init(String[] resources);

    public native void Deinit();
}
