/*
 * Stand-in for the device's GPU and its GL thread: Robolectric gives GpuProbe's GLSurfaceView no
 * surface and there is no GPU, so this finds that view in the activity's content and reports a
 * created surface to its renderer, with this stand-in's GPU strings, on the calling thread.
 */
package io.rallavik.stubs;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

public final class GpuStandIn {
  public static final String RENDERER = "Stand-in Renderer";
  public static final String VENDOR = "Stand-in Vendor";
  public static final String VERSION = "OpenGL ES 3.2 stand-in";
  private static final Map<Integer, String> STRINGS =
      Map.of(GL10.GL_RENDERER, RENDERER, GL10.GL_VENDOR, VENDOR, GL10.GL_VERSION, VERSION);

  private GpuStandIn() {}

  /** Returns the GLSurfaceView that GpuProbe added to the activity's content, or null. */
  public static GLSurfaceView findProbeView(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = content.getChildCount() - 1; i >= 0; i--) {
      if (content.getChildAt(i) instanceof GLSurfaceView) {
        return (GLSurfaceView) content.getChildAt(i);
      }
    }
    return null;
  }

  /** Calls onSurfaceCreated on the probe view's renderer, as the GL thread would. */
  public static void report(Activity activity) {
    GLSurfaceView view = findProbeView(activity);
    if (view == null) {
      throw new IllegalStateException("No GLSurfaceView in the activity's content");
    }
    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
        new Class<?>[] {GL10.class}, (proxy, method, args) -> STRINGS.get(args[0]));
    // Passes a null EGLConfig, where GLSurfaceView's GL thread passes the config it chose.
    renderer.onSurfaceCreated(gl, null);
  }
}
