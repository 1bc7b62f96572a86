/*
 * Holds a presentation on the Cast display whose surface view is turned into an EGL window surface
 * on the first frame that can be drawn. renderFrame is called from Unity's render thread after
 * setTextureId. It saves Unity's current EGL state, switches to a context that shares Unity's,
 * draws the texture over the whole surface, then restores Unity's state. The context, surface and
 * program are created lazily and kept across frames. onDismissPresentation releases them along
 * with the presentation, so they are built again only once a new presentation supplies a surface.
 */
package com.google.cast.unityplugin;

import android.app.Presentation;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.jalrinor.remotedisplay.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shows the Unity texture on the Cast device's display: a presentation holding a surface view,
 * onto which each frame the texture is drawn with a context that shares Unity's.
 */
public class CastRemoteDisplayUnityService extends CastRemoteDisplayLocalService {
  private static final String TAG = "Unity";

  /**
   * Passes each quad position through unchanged and hands the texture coordinate on to the
   * fragment shader.
   */
  private static final String VERTEX_SHADER =
      "attribute vec4 aPosition;\n"
          + "attribute vec2 aTexCoord;\n"
          + "varying vec2 vTexCoord;\n"
          + "void main() {\n"
          + "  gl_Position = aPosition;\n"
          + "  vTexCoord = aTexCoord;\n"
          + "}\n";
  /**
   * Samples whichever texture unit uTexture names; renderFrame sets it to unit 0.
   */
  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n"
          + "uniform sampler2D uTexture;\n"
          + "varying vec2 vTexCoord;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
          + "}\n";
  // A full-screen quad as a triangle strip: x, y, then u, v (Unity's textures are bottom-up).
  private static final float[] QUAD = {
      -1f, -1f, 0f, 0f,
      1f, -1f, 1f, 0f,
      -1f, 1f, 0f, 1f,
      1f, 1f, 1f, 1f,
  };

  private Presentation mPresentation;
  /**
   * Surface of the presentation's surface view, on which the EGL window surface is created; null
   * means no presentation is shown.
   */
  private Surface mSurface;
  /**
   * Set by Unity. While it is 0, renderFrame draws nothing.
   */
  private int mTextureId;

  /**
   * The handles start at their none values, which renderFrame and releaseEgl test to know what
   * exists.
   */
  private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
  private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
  private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
  // The program belongs to mEglContext; 0 until it is built there.
  private int mProgram;
  /**
   * A direct, native-order buffer of 16 floats at 4 bytes each, as glVertexAttribPointer needs.
   * put leaves the position at the end, so renderFrame sets the position before each use.
   */
  private final FloatBuffer mQuadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
      .put(QUAD);

  @Override
  public void onCreatePresentation(Display display) {
    mPresentation = new Presentation(this, display);
    mPresentation.setContentView(R.layout.remote_display_layout);
    SurfaceView surfaceView = mPresentation.findViewById(R.id.remote_surface_view);
    // The surface may not be valid until the view is laid out, so renderFrame checks isValid on
    // every frame instead of waiting here.
    mSurface = surfaceView.getHolder().getSurface();
    mPresentation.show();
  }

  @Override
  public void onDismissPresentation() {
    // EGL objects are released before the surface they draw to goes away.
    releaseEgl();
    mSurface = null;
    if (mPresentation != null) {
      mPresentation.dismiss();
      mPresentation = null;
    }
  }

  public void setTextureId(int textureId) {
    mTextureId = textureId;
  }

  /** Draws the Unity texture onto the remote surface; called by Unity on its render thread. */
  public void renderFrame() {
    // Returning early leaves Unity's EGL state untouched when there is nothing to draw or no
    // usable surface.
    if (mTextureId == 0 || mSurface == null || !mSurface.isValid()) {
      return;
    }

    // Unity's display, context and both surfaces are saved so they can be made current again after
    // drawing.
    EGLDisplay unityDisplay = EGL14.eglGetCurrentDisplay();
    EGLContext unityContext = EGL14.eglGetCurrentContext();
    EGLSurface unityDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
    EGLSurface unityReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
    // EGL is set up on the first frame that has a valid surface. If setup fails the frame is
    // skipped, and the next frame tries again.
    if (mEglSurface == EGL14.EGL_NO_SURFACE && !initEgl(unityDisplay, unityContext)) {
      return;
    }

    EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
    // Built once, when the new context is first current; releaseEgl resets it to 0 together with
    // the context.
    if (mProgram == 0) {
      mProgram = GLES20.glCreateProgram();
      GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
      GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
      GLES20.glLinkProgram(mProgram);
    }
    // The viewport follows the surface's current size, which is read on every frame.
    int[] size = new int[2];
    EGL14.eglQuerySurface(mEglDisplay, mEglSurface, EGL14.EGL_WIDTH, size, 0);
    EGL14.eglQuerySurface(mEglDisplay, mEglSurface, EGL14.EGL_HEIGHT, size, 1);
    GLES20.glViewport(0, 0, size[0], size[1]);
    GLES20.glClearColor(0f, 0f, 0f, 1f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glUseProgram(mProgram);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
    // The sampler points at unit 0, where the texture was just bound.
    GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);

    int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
    int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
    // Each vertex is 16 bytes, or four floats: positions start at float 0 and texture coordinates
    // at float 2 of the same buffer.
    mQuadBuffer.position(0);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuadBuffer);
    GLES20.glEnableVertexAttribArray(position);
    mQuadBuffer.position(2);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuadBuffer);
    GLES20.glEnableVertexAttribArray(texCoord);
    // Four vertices drawn as a strip make the quad's two triangles.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(position);
    GLES20.glDisableVertexAttribArray(texCoord);

    EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    // With Unity's saved context and surfaces current again, Unity's own rendering carries on as
    // before.
    EGL14.eglMakeCurrent(unityDisplay, unityDrawSurface, unityReadSurface, unityContext);
  }

  /**
   * Uses Unity's display and shares Unity's context, so Unity's texture names are valid in the new
   * context. It returns false, with nothing left half made, when no config, context or surface can
   * be obtained.
   */
  private boolean initEgl(EGLDisplay unityDisplay, EGLContext unityContext) {
    mEglDisplay = unityDisplay;
    int[] configAttributes = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] configCount = new int[1];
    // Asks for at most one config with 8-bit RGB, ES 2 rendering and window support; a count of
    // zero means none matched.
    if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, configCount, 0)
        || configCount[0] == 0) {
      Log.e(TAG, "No EGL config for the remote display.");
      return false;
    }
    // An OpenGL ES 2 context, matching the GLSL used by the shaders.
    int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    // Sharing Unity's context makes its texture usable here.
    mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], unityContext, contextAttributes, 0);
    mEglSurface = EGL14.eglCreateWindowSurface(
        mEglDisplay, configs[0], mSurface, new int[] {EGL14.EGL_NONE}, 0);
    // On either failure, whatever did get created is freed.
    if (mEglContext == EGL14.EGL_NO_CONTEXT || mEglSurface == EGL14.EGL_NO_SURFACE) {
      Log.e(TAG, "Could not create the EGL context or surface: " + EGL14.eglGetError());
      releaseEgl();
      return false;
    }
    return true;
  }

  /**
   * Creates and compiles one shader of the given type in the current context and returns its name.
   */
  private static int compileShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }

  /**
   * Each handle is destroyed only if it exists and is then reset, so a second call does nothing;
   * the program is forgotten along with its context.
   */
  private void releaseEgl() {
    if (mEglSurface != EGL14.EGL_NO_SURFACE) {
      EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
      mEglSurface = EGL14.EGL_NO_SURFACE;
    }
    if (mEglContext != EGL14.EGL_NO_CONTEXT) {
      EGL14.eglDestroyContext(mEglDisplay, mEglContext);
      mEglContext = EGL14.EGL_NO_CONTEXT;
      mProgram = 0;
    }
  }
}
