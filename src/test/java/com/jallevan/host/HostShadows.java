/*
 * Fills gaps of Robolectric's host for these tests. The three tab shadows are empty, so the
 * framework's own tab code runs, and the sandbox shadow always answers that an intent is not a
 * sandbox one. SurfaceViewShadow hands each SurfaceView a Surface holder: the holder is created
 * after layout, drawn into through lockCanvas, and swapped into view with unlockCanvasAndPost.
 * drawSurfaces copies each posted picture into a screen image, and destroySurfaces ends all
 * surfaces of the test through the static LIVE set.
 */
package com.jallevan.host;

import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host gaps of Robolectric, filled for the tests only: its own shadows of TabActivity, TabHost
 * and TabSpec fake the tabs, so these empty shadows take their place and let the framework's
 * tabs run; on SDK 35 starting a tab's activity asks the SDK sandbox, which has no answer here.
 * Robolectric's SurfaceView never gets a surface, so SurfaceViewShadow gives it one.
 */
public class HostShadows {
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * isInAndroidSdk is false because the class is not part of the public SDK, so Robolectric
	 * shadows it without looking for it there.
	 */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so a tab's activity intent takes the normal start path.
			return false;
		}
	}

	/**
	 * A SurfaceView whose surface is created at the view's size once the view is attached, and
	 * lives until the test ends. lockCanvas draws into a bitmap of the view's size; the picture
	 * last posted is drawn by drawSurfaces, under the window, which leaves the view's place clear.
	 */
	@Implements(SurfaceView.class)
	public static class SurfaceViewShadow extends ShadowSurfaceView {
		/**
		 * Static, so it holds the created surfaces of every SurfaceView in the test until
		 * destroySurfaces empties it.
		 */
		private static final Set<Surface> LIVE = ConcurrentHashMap.newKeySet();
		@RealObject
		private SurfaceView view;
		/**
		 * One holder per shadowed view; getHolder always returns this same one, so callbacks added
		 * to it are the ones create and destroySurfaces call.
		 */
		private final Surface surface = new Surface();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return surface;
		}

		@Override
		@Implementation
		protected void onAttachedToWindow() {
			view.post(surface::create); // after the layout, so the view has its size
		}

		@Implementation
		protected void draw(Canvas canvas) {
			// Clearing with colour 0 erases the view's area in the window bitmap, leaving a
			// transparent hole for the picture drawn underneath by drawSurfaces.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		@Implementation
		protected void dispatchDraw(Canvas canvas) {
			// Routing through draw means children of the SurfaceView leave the same cleared area.
			draw(canvas);
		}

		/** Draws the posted picture of each shown SurfaceView under root at its place in the window. */
		public static void drawSurfaces(View root, Canvas canvas) {
			// A SurfaceView is not a ViewGroup here, so only leaves reach the else branch; hidden
			// views are skipped through isShown.
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					drawSurfaces(((ViewGroup) root).getChildAt(i), canvas);
				}
			} else if (root instanceof SurfaceView && root.isShown()) {
				Surface surface = (Surface) ((SurfaceView) root).getHolder();
				int[] place = new int[2];
				root.getLocationInWindow(place);
				// lockCanvas and unlockCanvasAndPost are synchronized on the same Surface, so
				// posted cannot be swapped while it is being copied.
				synchronized (surface) {
					if (surface.posted != null) {
						canvas.drawBitmap(surface.posted, place[0], place[1], null);
					}
				}
			}
		}

		/** Ends the surfaces of a test, as a closed window does, so their render threads stop. */
		public static void destroySurfaces() {
			// Each registered callback hears surfaceDestroyed, which lets whatever draws into the
			// surface stop; the set is emptied so the next test starts with none.
			for (Surface surface : LIVE) {
				for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
					callback.surfaceDestroyed(surface);
				}
			}
			LIVE.clear();
		}

		/**
		 * An inner, not static, class so it reaches the shadow's view for its size.
		 */
		class Surface extends FakeSurfaceHolder {
			/**
			 * Two buffers: drawing is filled between lockCanvas and unlockCanvasAndPost, and
			 * posted is the last finished picture.
			 */
			private Bitmap drawing, posted;

			void create() {
				LIVE.add(this);
				for (SurfaceHolder.Callback callback : getCallbacks()) {
					callback.surfaceCreated(this);
				}
				// Runs after the posted create, when layout has given the view its size, so the
				// reported size matches the view.
				emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}

			@Override
			public synchronized Canvas lockCanvas() {
				// The buffer is reused while the view's size holds; a size change makes a new,
				// blank bitmap.
				int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
				if (drawing == null || drawing.getWidth() != width || drawing.getHeight() != height) {
					drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				return new Canvas(drawing);
			}

			@Override
			public synchronized void unlockCanvasAndPost(Canvas canvas) {
				// The buffers swap rather than copy: after frames A and B, drawing holds A's old
				// pixels, and lockCanvas does not clear them, so a frame must paint its whole
				// area.
				Bitmap shown = posted;
				posted = drawing;
				drawing = shown;
			}
		}
	}
}
