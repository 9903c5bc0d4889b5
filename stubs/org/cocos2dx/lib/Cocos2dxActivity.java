/*
 * Stand-in for the cocos2d-x engine's activity, which is not built here. It gives the app's
 * activity the members it calls: the context, init() run from onCreate, the surface and the
 * action bar. The engine's scenes and their drawing are not part of it.
 */
package org.cocos2dx.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        init();
    }

    /** Builds the screen; the app's activity gives its own. */
    public void init() {
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    protected static boolean isAndroidEmulator() {
        return Build.PRODUCT.contains("sdk") || Build.FINGERPRINT.startsWith("generic");
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
