/*
 * Attaches a 1x1 GLSurfaceView so that a GL context gets created. It forwards the renderer's GL
 * strings to the callback, then detaches the view on the UI thread.
 */
package app.fingerprint;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

public abstract class GpuProbe {
  public static void openProbe(Activity context, ProbeCallback callback) {
    final GLSurfaceView view = new GLSurfaceView(context);
    view.setRenderer(new GlRenderer(result -> {
      callback.onResult(result);
      // Remove the GL View immediately
      context.runOnUiThread(() -> ((ViewGroup) view.getParent()).removeView(view));
    }));
    // Rendering, and so the probe, starts only after the view is attached; this call must run on
    // the UI thread.
    context.addContentView(view, new LayoutParams(/* width */ 1, /* height */ 1));
  }
}
