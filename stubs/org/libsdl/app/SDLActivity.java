/*
 * Stand-in for SDL2's Java activity, so that the app builds and runs without the SDL2 engine.
 * It keeps only what OutRunActivity calls: the library list and an onCreate that loads it.
 * The native SDL2 and game libraries are not built here, so a missing one is logged and skipped.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A library that fails to load is only logged here, unlike SDL2's SDLActivity, which marks
        // the libraries as broken and shows an error dialog instead of starting; this stub also
        // sets up no SDL surface.
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "Native library " + lib + " not loaded: " + e.getMessage());
            }
        }
    }
}
