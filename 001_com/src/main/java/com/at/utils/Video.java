/*
 * Plays one clip, from a Uri or an asset file descriptor, on this SurfaceView through a
 * MediaPlayer built in the constructor. The source must be set with setVideo before the surface is
 * created, because surfaceCreated reads it, prepares synchronously and lets onPrepared size the
 * surface, seek and start. Completion, stop and errors all go through dispose and then the finish
 * listener. After dispose mPlayer stays null, so the same instance never plays again.
 */
package com.at.utils;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Plays a video on a surface, scaled to fit the view.
 */
public class Video extends SurfaceView implements
		SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

	/**
	 * Fired after the player has been disposed, whether playback completed, was stopped or failed.
	 */
	public interface OnFinishListener {
		public void onVideoFinish();
	}

	private static final String TAG = "Video";

	private MediaPlayer mPlayer;
	private Activity gameActivity;
	/**
	 * Offset in milliseconds. setVideo sets it, pause and surfaceDestroyed save it, and onPrepared
	 * seeks to it.
	 */
	private int mPosition = 0;
	/**
	 * True from onPrepared until dispose or surfaceDestroyed; pause, resume, stop and
	 * getPlayPosition act only while it is set.
	 */
	private boolean mIsPlay = false;
	private boolean mIsPause = false;

	/**
	 * Closed and cleared by dispose, so a descriptor handed to setVideo belongs to this view.
	 */
	private AssetFileDescriptor fd;
	private Uri resUri;
	private OnFinishListener onFinishListener;
	
	public Video(Activity context) {
		super(context);
		gameActivity = context;
		
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.setOnTouchListener(this);

		mPlayer = new MediaPlayer();
		mPlayer.setScreenOnWhilePlaying(true);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
	}

	/**
	 * Every caller runs it when playback ends; it leaves mIsPlay false, so a later stop does not
	 * notify the listener a second time.
	 */
	private void dispose() {
		mPlayer.release();
		mPlayer = null;
		resUri = null;
		if (fd != null) {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fd = null;
		}

		mIsPause = mIsPlay = false;
	}

	/**
	 * Divides by the larger of the two ratios so the whole frame fits the view with its aspect
	 * kept. For example, a 1920x1080 clip in a 1080x1920 view gives ratios 1.78 and 0.56 and a
	 * size of 1080x608.
	 */
	private void fixWidthHeight() {
		int width = getWidth(), height = getHeight();
		int videoWidth = mPlayer.getVideoWidth(), videoHeight = mPlayer.getVideoHeight();

		float wr = (float) videoWidth / width, hr = (float) videoHeight / height;
		float ar = Math.max(wr, hr);

		videoWidth = (int) Math.ceil((float) videoWidth / ar);
		videoHeight = (int) Math.ceil((float) videoHeight / ar);

		getHolder().setFixedSize(videoWidth, videoHeight);
	}

	public int getPlayPosition() {
		// Returns 0 until prepared; otherwise it also refreshes mPosition.
		if(!mIsPlay) return 0;
		mPosition = mPlayer.getCurrentPosition();
        return mPosition;
    }

	public void onCompletion(MediaPlayer mp) {
		dispose();
		if (onFinishListener != null) {
			onFinishListener.onVideoFinish();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Cleanup is posted to the current thread's looper with a 1 ms delay, so it runs after
		// this callback returns; returning true marks the error as handled.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dispose();
				if (onFinishListener != null) {
					onFinishListener.onVideoFinish();
				}
			}
		}, 1);
		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Consumes every info event without acting on it.
		return true;
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		mIsPlay = true;
		mIsPause = false;

		fixWidthHeight();
		// mPosition is either the start passed to setVideo or the position saved when the surface
		// was destroyed.
		mPlayer.seekTo(mPosition);
		mPlayer.start();
	}

	public void pause() {
		if (mIsPlay && !mIsPause) {
			mPosition = mPlayer.getCurrentPosition();
			mPlayer.pause();
			mIsPause = true;
		}
	}

	public void resume() {
		if (mIsPlay && mIsPause) {
			mIsPause = false;
			// Recomputes the fixed size from the view's current dimensions before restarting.
			fixWidthHeight();
			mPlayer.start();
		}
	}

	public Video setOnFinishListener(OnFinishListener finishListener) {
		onFinishListener = finishListener;
		return this;
	}

	public void setVideo(AssetFileDescriptor afd, int position) {
		fd = afd;
		mPosition = position;
	}

	/**
	 * Checked before the descriptor in surfaceCreated, so when both are set the Uri wins.
	 */
	public void setVideo(Uri uri) {
		resUri = uri;
	}

	public void stop() {
		// Only acts on a prepared player.
		if (mIsPlay) {
			mPlayer.stop();
			dispose();

			if (onFinishListener != null) {
				onFinishListener.onVideoFinish();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A clip that ended or was stopped has no player left to show.
		if (mPlayer == null) return;
		try {
			if (resUri != null) {
				mPlayer.setDataSource(gameActivity, resUri);
			} else if (fd != null) {
				mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			mPlayer.setDisplay(holder);
			mPlayer.prepare(); // onPrepared -> do start
		} catch (Exception e) {
			// Any failure here, including no source set, disposes and notifies on a later message,
			// as onError does.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					dispose();
					if (onFinishListener != null) {
						onFinishListener.onVideoFinish();
					}
				}
			}, 1);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Saves the position and resets the player so a recreated surface can set the source
		// again; until onPrepared, clearing mIsPlay keeps pause and resume off the reset player.
		// The player is null here after dispose.
		if (mPlayer != null) {
			mPosition = mPlayer.getCurrentPosition();
			mPlayer.stop();
			mPlayer.reset();
			mIsPlay = false;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the video view.
		return true;
	}
	
}
