/*
 * Turns raw touch events on a view into game gestures for a single OnGesturesListener: taps,
 * double taps, one-step pinch zooms, and drags that end with a fling velocity. Each event first
 * goes to a scale detector, a tap detector and a velocity tracker, then through its own down,
 * move, up or cancel handling. The shared mode field decides whether moves become drag callbacks,
 * and startTime, set on each press, gates both drags and pinches. The listener must be set before
 * touches arrive, because callbacks are invoked without null checks.
 */
package com.syvavex.mahjong.game;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.sebbia.utils.DIPConvertor;

public class PinchZoomListener implements View.OnTouchListener {
	private enum Mode {UNDEFINED, PAN};
	
	private Mode mode = Mode.UNDEFINED;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;
	private OnGesturesListener listener;
	private VelocityTracker mVelocityTracker;
	/**
	 * The computed fling velocity is capped at the platform's scaled maximum.
	 */
	private final int mScaledMaximumFlingVelocity;
	
	// Параметры драг'н'дропа
	private float mX;
	private float mY;
	private long startTime;
	
	public PinchZoomListener(Context context) {
	    mScaledMaximumFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			// Latches that let each pinch fire one zoom-in, and one zoom-out only after the pinch
			// reverses, instead of firing on every scale event.
			private boolean zoomedOut;
			private boolean zoomedIn;
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				zoomedIn = zoomedOut = false;
				
				// A pinch is accepted only within 1000 ms of the last press. It cancels any active
				// drag, and mode becomes UNDEFINED, so moves no longer pan. Later pinches are
				// declined.
				if (System.currentTimeMillis() - startTime < 1000) {
					// Мы только начали таскать, 
					if (mode == Mode.PAN) {
						listener.onDragCancelled();
					}
					mode = Mode.UNDEFINED;
					return true;
				}
				return false;
			}
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Because onScale returns false, the detector keeps measuring from the pinch
				// start, so the factor is cumulative: spreading to 1.5× the starting span zooms in
				// once, and closing below 0.66× zooms out once.
				if (!zoomedIn && detector.getScaleFactor() > 1.5f) {
					zoomedIn = true;
					zoomedOut = false;
					listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
				}
				if (!zoomedOut && detector.getScaleFactor() < 0.66f) {
					zoomedOut = true;
					zoomedIn = false;
					listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
				}
				return false;
			}
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		});

		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap ends any drag and leaves mode UNDEFINED, so later moves in this press do
				// not pan.
				if (mode == Mode.PAN) {
					listener.onDragCancelled();
				}
				mode = Mode.UNDEFINED;
				listener.onClick(e.getX(), e.getY());
				return super.onSingleTapUp(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				listener.onDoubleClick(e.getX(), e.getY());
				return true;
			}
		});
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
	    final int actionCode = action & MotionEvent.ACTION_MASK;
	    
	    final float x = event.getX();
	    final float y = event.getY();

		// The detectors run first, so a pinch or tap can reset mode before this event's own move
		// handling.
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		
		if (mVelocityTracker == null) {
		    mVelocityTracker = VelocityTracker.obtain();
		}
	    mVelocityTracker.addMovement(event);
	    
	    switch (actionCode) {
	    case MotionEvent.ACTION_DOWN: {
            startTime = System.currentTimeMillis();
            mX = x;
            mY = y;
            // Null means undecided; only this state can be promoted to PAN, so once mode is
            // UNDEFINED, dragging stays off until the next press.
            mode = null;
	        break;
	    }
	    case MotionEvent.ACTION_MOVE: {
            long dt = System.currentTimeMillis() - startTime;
            float dx = x - mX;
            float dy = y - mY;
            
            // A drag begins after 100 ms or 20 dp of travel; for example, 25 dp within 50 ms
            // starts it. Because mX and mY are updated after each report, onDragMoved receives
            // deltas since the last report, not since the press.
            if ((dt > 100) || (Math.abs(dx) > DIPConvertor.dptopx(20)) || (Math.abs(dy) > DIPConvertor.dptopx(20))) {
                if (mode == null) {
                    mode = Mode.PAN;
                    listener.onDragStarted(x, y);
                }
                
                if (mode == Mode.PAN) {
                    listener.onDragMoved(dx, dy);
                }
                mX = x;
                mY = y;
            }
	        break;
        }
	    case MotionEvent.ACTION_UP: {
	        if (mode == Mode.PAN) {
	            // Velocity is in pixels per second, capped, and halved before being passed as the
	            // fling speed.
	            mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
	            listener.onDragStopped(x, y, mVelocityTracker.getXVelocity() * 0.5f, mVelocityTracker.getYVelocity() * 0.5f);
	        }
            // The tracker is recycled at the end of each gesture; the next event obtains a new
            // one.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
	        break;
	    }
	    case MotionEvent.ACTION_CANCEL: {
	        if (mode == Mode.PAN) {
	            listener.onDragCancelled();
	        }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
	        break;
	    }
	    }
		return true;
	}


	public OnGesturesListener getListener() {
		return listener;
	}


	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}



	public static interface OnGesturesListener {
		public void onClick(float x, float y);
		public void onDoubleClick(float x, float y);

		public void onZoomIn(float x, float y);
		public void onZoomOut(float x, float y);

		public void onDragStarted(float x, float y);
		public void onDragMoved(float dx, float dy);
		public void onDragStopped(float x, float y, float dx, float dy);
		public void onDragCancelled();
	}
}
