// Stands in for the linphone library (mediastreamer2's Java API): the surfaces of remote video and
// camera preview. Media is a plain stand-in: nothing is drawn on them.
package org.linphone.mediastream.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** The listener hears when each surface is ready or gone, as with the library. */
public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView renderingView;
	private final SurfaceView previewView;
	private VideoWindowListener listener;
	private final SurfaceHolder.Callback renderingCallback;
	private final SurfaceHolder.Callback previewCallback;

	public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface, VideoWindowListener listener) {
		this.renderingView = renderingSurface;
		this.previewView = previewSurface;
		this.listener = listener;
		renderingCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (AndroidVideoWindowImpl.this.listener != null) {
					AndroidVideoWindowImpl.this.listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingView);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (AndroidVideoWindowImpl.this.listener != null) {
					AndroidVideoWindowImpl.this.listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
				}
			}
		};
		previewCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (AndroidVideoWindowImpl.this.listener != null) {
					AndroidVideoWindowImpl.this.listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewView);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (AndroidVideoWindowImpl.this.listener != null) {
					AndroidVideoWindowImpl.this.listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
				}
			}
		};
		if (renderingView instanceof GLSurfaceView) {
			// As with the library, a GL rendering surface gets its renderer here (callers then
			// pause and resume it); with no video decoder it only clears the surface.
			GLSurfaceView glView = (GLSurfaceView) renderingView;
			glView.setEGLContextClientVersion(2);
			glView.setRenderer(new GLSurfaceView.Renderer() {
				@Override
				public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
				}

				@Override
				public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
					GLES20.glViewport(0, 0, width, height);
				}

				@Override
				public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
					GLES20.glClearColor(0f, 0f, 0f, 1f);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				}
			});
			glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		if (renderingView != null) {
			renderingView.getHolder().addCallback(renderingCallback);
		}
		if (previewView != null) {
			previewView.getHolder().addCallback(previewCallback);
		}
	}

	/** Stops listening to the surfaces. */
	public void release() {
		listener = null;
		if (renderingView != null) {
			renderingView.getHolder().removeCallback(renderingCallback);
		}
		if (previewView != null) {
			previewView.getHolder().removeCallback(previewCallback);
		}
	}
}
