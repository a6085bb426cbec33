/*
 * Runs a live wallpaper whose engine drives an OpenGL ES 1.x renderer from a single-thread
 * executor. Surface callbacks queue tasks that set up the EGL display, context and surface, pass
 * the new size, and tear them down again. Every GL task holds one static lock that is shared by
 * all engines. The draw command queues itself again after each frame while the wallpaper is
 * visible, so frames and lifecycle tasks run on one thread in the order they were submitted. A
 * null glRenderer marks a failed setup or a destroyed engine, and the queued tasks check for it
 * before touching GL.
 */
package com.hu1.wallpaper.aurora2WXGATAB;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hu1.wallpaper.aurora2WXGATAB.gles10renderer.GLES10Renderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class Wallpaper extends WallpaperService {
	
	/**
	 * Has no members; its single static instance serves only as a monitor.
	 */
	static class DummySynchronized {
	}

	/**
	 * Static, so a preview engine and a home-screen engine of this service serialize their GL work
	 * with each other.
	 */
	private static DummySynchronized syncThread = new DummySynchronized();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each engine gets its own renderer and executor; only the lock is shared between engines.
		return new MyEngine(Wallpaper.this);
	}

	/**
	 * Wallpaperエンジンクラス
	 */	
	private class MyEngine extends Engine {
		
		private String ver = "Aurora2_WXGA_TAB_KF27";
		/**
		 * Set and read only by drawCommand to time each frame.
		 */
		long startTime = 0;
		long curTime = 0;
		
		private Context mContext;
		
		MyEngine(Context context) {
			mContext = context;
		}
		
		/*********************
		 * Surface ***********
		 *********************/
		// エンジン作成時（一回）
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);

			// The renderer is built before any GL context exists; its GL setup waits for the task
			// queued in onSurfaceCreated.
			glRenderer = new GLES10Renderer(isPreview(), mContext);
			
			// シングルスレッドエグゼキュターを準備
			executor = Executors.newSingleThreadExecutor();
			
			// タッチイベントを受け付ける
			setTouchEventsEnabled(true);

			super.onCreate(surfaceHolder);
			
			Log.i("LiveWallpaper", ver);
			
		}

		// サーフェス作成後（消える毎に作り直し）
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// GLスレッド
			Runnable r = new Runnable() {
		        public void run() {
		        	synchronized (syncThread) {
		    			// EGL is set up on the executor thread, so the context becomes current on
		    			// the same thread that later draws.
		    			egl = (EGL10) EGLContext.getEGL();
		    			glDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		    	        int[] curGLVersion = new int[2];
		    	        egl.eglInitialize(glDisplay, curGLVersion);

		             	int[] configSpec = new int[] {
		        	        EGL10.EGL_RED_SIZE, 8,
		        	        EGL10.EGL_GREEN_SIZE, 8,
		        	        EGL10.EGL_BLUE_SIZE, 8,
		        	        EGL10.EGL_ALPHA_SIZE, 8,
		        	        EGL10.EGL_NONE
		             	};
		             	
		             	// Only one config is requested, so EGL's first-ranked match for 8-bit RGBA
		             	// is the one used.
		             	EGLConfig eglConfigs[] = new EGLConfig[1];
		             	int configsNum[] = new int[1];
		             	egl.eglChooseConfig(glDisplay, configSpec, eglConfigs, 1, configsNum);

		             	EGLConfig eglConfig = eglConfigs[0];

		             	try {
		    				glc = egl.eglCreateContext(glDisplay, eglConfig,
		    						EGL10.EGL_NO_CONTEXT, null); 
		    				glSurface = egl.eglCreateWindowSurface(glDisplay,
		    						eglConfig, holder, null);
							// Every later GL task runs on this same single thread, so the context
							// stays current for all of them.
							egl.eglMakeCurrent(glDisplay, glSurface, glSurface, glc);
						}
						// 失敗したら
		    			catch (Exception e) {
		    				e.printStackTrace();
		    				// Resetting the handles and nulling the renderer makes later queued
		    				// tasks skip GL work, and the teardown task then shuts down the
		    				// executor.
		    				glSurface = EGL10.EGL_NO_SURFACE;
		    				glc = EGL10.EGL_NO_CONTEXT;
		    				glRenderer = null;
		    			}
		    			if (glRenderer == null)
		    				return;

		    			gl = (GL10) glc.getGL();

		    			// 初期化
		    			glRenderer.onSurfaceCreated(gl, eglConfig);
		        	}
		        	// 少し待機（タイミング調整）
		            try {
		                // The lock is already released here, so the sleep delays only tasks queued
		                // on this executor, such as the size change.
		                Thread.sleep(1000);
		            } catch (InterruptedException e) {
		            	e.printStackTrace();
		            }
		        }
		     };
		     // After a failed setup the destroy task stopped the executor, so a new surface gets a new one.
		     if (null == executor)
		    	 executor = Executors.newSingleThreadExecutor();
		     executor.execute(r);

			super.onSurfaceCreated(holder);
		}
		
		// サーフェス変更時
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
			// GLスレッド
			Runnable r = new Runnable() {
		        public void run() {
		        	synchronized (syncThread) {
			        	if (null != glRenderer) {
			        		glRenderer.onSurfaceChanged(gl, width, height);
			        	}
		        	}
		        }
		     };
		     // Queued behind the creation task, so on the single thread it always runs after the
		     // context exists.
		     executor.execute(r);
		     
			super.onSurfaceChanged(holder, format, width, height);		
		}
		
		// サーフェス終了（消える度に毎回）
		//注意：直後にonSurfaceCreated()が呼びだされることもあるので、
		//変数か何かへの格納を継続する場合でもnull実体を入れないこと
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// データストップ
			if (null != glRenderer) {
				// Called directly on the caller's thread, before the teardown task is queued.
				glRenderer.setCancel();
			}
			// GLスレッド
			Runnable r = new Runnable() {		
		        public void run() {
		        	synchronized (syncThread) {
		    			// Unbinds the context first, so the surface and context are no longer
		    			// current when they are destroyed.
		    			egl.eglMakeCurrent(glDisplay, EGL10.EGL_NO_SURFACE,
		    					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		    			egl.eglDestroySurface(glDisplay, glSurface);
		    			egl.eglDestroyContext(glDisplay, glc);
		    			// The display is terminated as well; the next onSurfaceCreated initializes
		    			// it again.
		    			egl.eglTerminate(glDisplay);
		        	}
		        	
		        	// The executor is stopped here only once the renderer is null, that is after
		        	// onDestroy or a failed setup. Otherwise it is kept, because onSurfaceCreated
		        	// may follow at once, and onDestroy stops it.
		        	if (null == glRenderer) {
		                	// 終わったらエグゼキュターも停止させる
		        		executor.shutdownNow();
			    		executor = null;
		        	}
		        }
			};
	        executor.execute(r);
			
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			// Taking the lock keeps this from running in the middle of a frame or lifecycle task.
			synchronized (syncThread) {
				// エンジンが終わる度に毎回アンロードする。
				if (null != glRenderer) {
					glRenderer.GLDestroy(gl);
					// Stops the executor once its queued tasks have run, for when the destroy task
					// ran first and kept it.
					executor.shutdown();
					// With the renderer null, queued draw, size and offset tasks skip their GL
					// work.
					glRenderer = null;
				}
			}

			super.onDestroy();
		}		
		// スリープ復帰、ウィンドウの表示・非表示
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Only becoming visible starts a frame chain; becoming hidden ends it through the
			// isVisible check in drawCommand.
			if (visible) {
				// GLスレッド
				synchronized (syncThread) {
					executor.execute(drawCommand);
				}
			}

			super.onVisibilityChanged(visible);
		}		

		// ロール
		@Override
		public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep,
				final float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// GLスレッド
			Runnable r1 = new Runnable() {
		        public void run() {
		        	synchronized (syncThread) {
			    		// A zero step skips the update. Otherwise the offset is centred: xOffset
			    		// 0.5 gives 0, and xOffset 0 gives -0.5.
			    		if (xOffsetStep != 0) {
			    			if (glRenderer != null)
			    				glRenderer.setParallax(xOffset-0.5f, yOffset-0.5f);
			    		}
		        	}
		        }
		     };
		     executor.execute(r1);
		     
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		/*********************
		 * Touch *************
		 *********************/
		/**
		 * ライブ壁紙のCommand実行
		 */
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
		    // Only tap commands are handled; null means no result bundle is returned.
		    if (action.equals(WallpaperManager.COMMAND_TAP)) {
		        if ((null != glRenderer) && (null != gl)) {
		        	// タップでオーロラのテーマを切り替え
		        	glRenderer.changeAuroraTheme();
		        }
		    }

		    return null;
		}

		/**
		 * タッチイベント処理
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
	        // Touches are ignored until the GL context exists and while the renderer is null.
	        if (null != glRenderer && null != gl) {
	        	glRenderer.onTouchEvent(event);
	        }	        
			super.onTouchEvent(event);
		}	
		
		/*********************
		 * OpenGL ES *********
		 *********************/
		private EGL10 egl;
		private EGLDisplay glDisplay;
		private EGLContext glc;
		private EGLSurface glSurface;
		private GL10 gl;
		private GLES10Renderer glRenderer;

		private ExecutorService executor;
		/**
		 * Self-rescheduling frame loop: each run draws one frame, swaps the buffers, paces itself
		 * and then queues itself again.
		 */
		private Runnable drawCommand = new Runnable() {
	        public void run() {
	        	synchronized (syncThread) {
		        	if ((null != glRenderer) && (null != gl)) {
		        		startTime = System.currentTimeMillis();
						// 描画
		        		glRenderer.onDrawFrame(gl);
						// 転送
						egl.eglSwapBuffers(glDisplay, glSurface);

						curTime = System.currentTimeMillis()-startTime;
		        		try {
		        			// Frame budget of 66 ms: a frame that took 20 ms sleeps 46 ms, and one
		        			// that took 60 ms is clamped to 10 ms, which caps the rate at about 15
		        			// frames per second.
		        			long sleep_time = 66L - curTime;
		        			
		        			if (sleep_time < 10L) sleep_time = 10L; 

		        		    Thread.sleep(sleep_time);
		        		} catch (InterruptedException e) {
		        		    e.printStackTrace();
		        		}
		        		try {
			        		// スレッドの無限ループ有効チェック
							if (!isVisible() || egl.eglGetError()==EGL11.EGL_CONTEXT_LOST) return;
			        		// 自分自身を呼び出し
							executor.execute(this);
						} catch (Exception e) {
							e.printStackTrace();
						}		        		
		        	}
	        	}
	        }
	     };
	}	
}
