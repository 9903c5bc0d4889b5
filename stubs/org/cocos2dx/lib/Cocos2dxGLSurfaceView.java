/*
 * Stand-in for the cocos2d-x engine's surface. It takes focus as the engine's surface does and
 * takes the renderer; it starts no GL thread and draws nothing.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
    }
}
