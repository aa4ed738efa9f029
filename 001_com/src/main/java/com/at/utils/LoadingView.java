/*
 * A SurfaceView that, once its surface is created, draws one bitmap in the bottom-right corner of
 * the screen. The holder, paint and bitmap are static, so every instance shares them, and the
 * holder belongs to the most recently constructed view. The bitmap must be set before the surface
 * exists, because nothing redraws it afterwards.
 */
package com.at.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LoadingView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Overwritten by each new LoadingView. surfaceCreated draws through this holder, not through
	 * the holder it is passed.
	 */
	private static SurfaceHolder m_viewholder = null;
	private static Paint m_holderpaint = null;
	/**
	 * Set by setLoadingBitmap. If it is null when the surface is created, nothing is drawn.
	 */
	private static Bitmap m_loadbitmap = null;
	
	public LoadingView(Context context) {
		super(context);
		m_viewholder = getHolder();
		m_viewholder.addCallback(this);
		m_holderpaint = new Paint();
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (m_loadbitmap != null) {
			// The canvas is unlocked and posted right after the single draw. No later frame is
			// drawn.
			Canvas canvas = m_viewholder.lockCanvas();
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			Log.i("MainActivity", "height"+dm.heightPixels);
			Log.i("MainActivity", "width"+dm.widthPixels);
			// draw the bitmap in the bottom-right corner of the screen
			canvas.drawBitmap(m_loadbitmap, dm.widthPixels - m_loadbitmap.getWidth(), dm.heightPixels - m_loadbitmap.getHeight(), null);
			m_viewholder.unlockCanvasAndPost(canvas);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	public static void setLoadingBitmap(Bitmap bitmap) {
		m_loadbitmap = bitmap;
	}
}
