/*
 * Reads the GL renderer, vendor and version strings once a GL context exists and passes them to
 * the callback. It draws nothing.
 */
package app.fingerprint;

import android.opengl.GLSurfaceView;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderer implements GLSurfaceView.Renderer {
  public final ProbeCallback callback;

  public GlRenderer(ProbeCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("renderer", gl.glGetString(GL10.GL_RENDERER));
    map.put("vendor", gl.glGetString(GL10.GL_VENDOR));
    map.put("version", gl.glGetString(GL10.GL_VERSION));
    // Runs on the GL rendering thread, not the UI thread, and runs again if the surface and
    // context are recreated.
    callback.onResult(map);
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height) {}

  @Override
  public void onDrawFrame(GL10 unused) {}
}
