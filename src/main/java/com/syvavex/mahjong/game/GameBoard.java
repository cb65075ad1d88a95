/*
 * Shows a mahjong board in an OpenGL surface and turns touch gestures into tile selection, pair
 * moves, panning and zooming. The Renderer runs on the GL thread and draws tableTiles through the
 * camera transform. Gesture callbacks, the Camera and TableScroller animations, and the hint,
 * autosolver and watchdog runnables all run on a main-looper Handler. Code that changes tiles,
 * selection or the banner state holds the renderer's drawLock and then calls requestRender.
 * setState must come before onResume, because onResume reads state; tile views exist only once the
 * surface has a size, after which refresh fills them from the model.
 */
package com.syvavex.mahjong.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.Scroller;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.model.TCPClient;
import com.syvavex.mahjong.game.model.GameState;
import com.syvavex.mahjong.game.model.Model;
import com.syvavex.mahjong.game.model.Point3D;
import com.syvavex.mahjong.game.model.Tile;
import com.grebenetz.mahjongsolitaire.R;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Displays the mahjong tile table.
 * Handles clicks of tiles.
 * Makes moves.
 *
 */
public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener,
		GameState.OnPositionChangeListener, GameState.OnStateChangeListener {

	/**
	 * Color of selected tile
	 */
	public static final int COLOR_SELECTED = 0xFF80FF80;
	/**
	 * Color of tile in normal state
	 */
	public static final int COLOR_NORMAL = 0xFFFFFFFF;
	/**
	 * Color used to blink a tile that can't be selected
	 */
	public static final int COLOR_ERROR = 0xFFFF8080;
	/**
	 * Used for hint blinks, and for every free tile that has a free pair when highlightAllPairs is
	 * on.
	 */
	public static final int COLOR_HIGHLIGHTED = 0xFF8080FF;	

	/**
	 * Delay before the advisor blinks a random available pair; makeMove and onPositionChanged
	 * restart this delay.
	 */
	private static final long SHOW_HINT_AFTER = 16 * 1000; // milliseconds
	/**
	 * A void tile that stays on top of its column longer than this makes the watchdog report a
	 * connection error; the watchdog itself polls every fifth of this, which is 3 s.
	 */
	private static final long RECONNECT_AFTER = 15 * 1000; // milliseconds
		
	
	/**
	 * Fired at the end of onSurfaceChanged, after the tile views and the banner frame are set up.
	 */
	public interface OnInitializedListener {
		public void onOpenglFinishedInitialization();
	}
		
	/**
	 * Direction of movement for free-to-move tile
	 *
	 */
	private enum Direction {
		TO_LEFT, TO_RIGHT; 
		
		/**
		 * Moves given position by one tile in direction
		 * @param position - position to move
		 * @return new position
		 */
		public TileView.Position move(TileView.Position position) {
			// WIDTH is subtracted or added to x only, so a removed tile slides one tile width
			// sideways and keeps its y.
			int movement = this == TO_LEFT ? -TileView.WIDTH : TileView.WIDTH;
			return new TileView.Position(position.getX() + movement, position.getY());
		}
	}
		
	/**
	 * The only kind of drag; a null value means no drag is in progress, so move and stop events
	 * are ignored.
	 */
	private enum Dragging {
		TABLE;
	}
		
	/**
	 * All GL calls are made on the GL thread; draw state shared with the UI thread is read under
	 * drawLock.
	 */
	private class Renderer implements GLSurfaceView.Renderer {		
		
		/**
		 * Set in onSurfaceChanged; while it is null the Camera treats itself as locked and ignores
		 * pan and zoom requests.
		 */
		private RectF tableVisibleArea;
		private TilePainter tilePainter;
		
		/**
		 * Size of viewport
		 */
		private int viewWidth, viewHeight;
		
		/**
		 * Fair lock, so the UI thread and the GL thread take turns on tableTiles, selectedTile,
		 * model and the banner flags in the order they asked.
		 */
		private ReentrantLock drawLock = new ReentrantLock(true);
		
		public Renderer() {
			
		}
		
		// XXX: drawDot for debugging
		@SuppressWarnings("unused")
		public void drawDot(GL10 gl, float x, float y, float size) {
			
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			
			gl.glPointSize(size);
			gl.glColor4f(1.0f, 0, 0, 1.0f);
	        
			// The buffer has room for 16 floats, but only one x,y pair is written and drawn.
			FloatBuffer vertex = ByteBuffer.allocateDirect(16 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
			vertex.put(x);
	        vertex.put(y);				        
	        vertex.rewind();
	        
	        // Texturing and the color array are switched off above so the point is drawn in the
	        // plain color; the states are switched back on after drawing, for the tile painter.
	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertex);
	        gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
	        
	        
			gl.glColor4f(1, 1, 1, 1.0f);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);			
			gl.glEnable(GL10.GL_TEXTURE_2D);			
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			
			// There is nothing to draw before setState, and an early return here happens before
			// the lock is taken.
			if (state == null)
				return;
			
			drawLock.lock();

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			
			gl.glPushMatrix();						
			
			// Maps the table point (offsetX, offsetY) to the view centre. Example: width 1000,
			// offsetX 300, zoom 2 gives a translation of 500 - 600 = -100, so table x 350 lands at
			// -100 + 700 = 600.
			gl.glTranslatef(viewWidth/2 - camera.offsetX*camera.zoom, viewHeight/2 - camera.offsetY*camera.zoom, 0);
            gl.glScalef(camera.zoom, camera.zoom, 1);
            
			boolean needForceRedraw = false;
				
			// Layers are walked from z 0 upward, so tiles on higher layers are queued to the
			// painter after the ones beneath them.
			for (int z = 0; z < model.getBoardHeight(); z++){
				for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
					for (int y = 0; y < model.getBoardLength(); y++) {
												
						TileView tileView = tableTiles[z][y][x];

						if (tileView != null) {							
							// The cheat colouring is recomputed every frame; the selected tile and
							// tiles that are animating or removed keep their own colour.
							if (highlightAllPairs) {
								if (!tileView.isAnimating() && !tileView.isRemoved()) {
									if (tileView != selectedTile) {
										if ((model.getTile(x, y, z) != null) && (model.isTileFreeAt(x, y, z)) && (model.tileHasFreePair(x, y, z))) 								
											tileView.setColor(COLOR_HIGHLIGHTED);
										else 
											tileView.setColor(COLOR_NORMAL);
									}
								}
							}
							// A removed tile is still queued once here, on the frame its animation
							// is seen as finished, and is then dropped from the array below.
							tilePainter.addTile(tileView);
							
							if (tileView.isAnimating()) {
								needForceRedraw = true;
							} else if (tileView.isRemoved()) {
								// Clearing the cell here is what finally takes a removed tile off
								// the board; getPosition can no longer find it afterwards.
								tableTiles[z][y][x] = null;
							}							
						}
					}
				}
			}
			
			tilePainter.renderTiles(gl);
			
			gl.glPopMatrix();
			
			if (tryToShuffleViewVisible) {
				tryToShuffleContainer.render(gl);
				
				long tryToShuffleAnimationTimeFromStart = System.currentTimeMillis() - tryToShuffleAnimationStart;
				
				// The banner alpha rises from 0 to 1 over one 800 ms cycle and falls back over the
				// next. Example: 1000 ms after the start, cycle 1 is odd, 200 ms into it gives
				// 0.25, so the alpha is 0.75.
				long timeInCurrentAnimationCycle = tryToShuffleAnimationTimeFromStart % TRY_TO_SHUFFLE_ANIM_CYCLE_MS;
				boolean fadeOut = (tryToShuffleAnimationTimeFromStart / TRY_TO_SHUFFLE_ANIM_CYCLE_MS) % 2 == 1;
				float alpha = (float)timeInCurrentAnimationCycle / TRY_TO_SHUFFLE_ANIM_CYCLE_MS; 
				if (fadeOut) alpha = 1 - alpha;
 				
				tryToShuffleView.setAlpha(alpha);
				tryToShuffleView.render(gl);
			}
						
			drawLock.unlock();
			
			// In RENDERMODE_WHEN_DIRTY no frame follows unless one is requested, so moving tiles
			// and the pulsing banner keep asking for the next frame.
			if (needForceRedraw || tryToShuffleViewVisible) GameBoard.this.requestRender();
		}			

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {			
            gl.glViewport(0, 0, width, height);
                        			
            viewWidth = width; viewHeight = height;
            
            /*
             * Visible area relative to the middle of the viewport
             */
            tableVisibleArea = new RectF(-width / 2, height / 2, width / 2, -height / 2);             
            
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            
            // Pixel-sized orthographic projection with the origin at the bottom-left and y
            // pointing up, which is why touch y values are flipped elsewhere.
            gl.glOrthof(0.0f, width, 0.0f, height, -1.0f, 1.0f);
            
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            
			// Until now viewWidth was 0 and refresh returned early, so this is the first point at
			// which tile views can be built.
			refresh();

			RectF containerFrame = new RectF();
			containerFrame.left = (viewWidth - tryToShuffleContainer.getWidth()) / 2;
			// Centres the banner horizontally, three quarters of the way up the view, with y
			// pointing up. Example: a 1080x1920 view and a 600x200 container give left 240, top
			// 1540, right 840, bottom 1340.
			containerFrame.top = viewHeight * 3 / 4 + tryToShuffleContainer.getHeight() / 2;
			containerFrame.right = containerFrame.left + tryToShuffleContainer.getWidth();
			containerFrame.bottom = containerFrame.top - tryToShuffleContainer.getHeight();

			Log.d("Try to shuffle container: " + containerFrame.left + " " + containerFrame.top + " "
					+ containerFrame.right + " " + containerFrame.bottom);

			tryToShuffleContainer.setFrame(containerFrame);
			tryToShuffleView.setFrame(containerFrame);

			if (onInitializedListener != null) onInitializedListener.onOpenglFinishedInitialization();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Clear colour taken from three byte values scaled to the 0..1 range.
            gl.glClearColor(0x3B / 255.0f, 0x7A / 255.0f, 0x2B / 255.0f, 1);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            // With source factor ONE, colours are expected to be already multiplied by alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);            
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            
            gl.glFrontFace(GL10.GL_CCW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);
    
            // The painter, the sprite and the text view are created here because they need the GL
            // context, which exists only on this thread.
            tilePainter = new TilePainter(gl);
            
    		Bitmap containerImage = BitmapFactory.decodeResource(getResources(), R.drawable.try_to_shuffle_container);
    		tryToShuffleContainer = new Sprite(gl, containerImage, false, false);
    		
    		tryToShuffleView = new GLTextView();
    		TextPaint tryToShufflePaint = tryToShuffleView.getTextPaint();
    		tryToShufflePaint.setColor(getResources().getColor(R.color.red));
    		tryToShufflePaint.setTextSize(DIPConvertor.dptopx(24));
    		tryToShufflePaint.setTypeface(Typeface.DEFAULT_BOLD);
    		tryToShufflePaint.setTextAlign(Paint.Align.CENTER);
    		tryToShuffleView.setText(getContext().getString(R.string.try_to_reshufle));
		}					
	}
	
	/**
	 * Currently it isn't camera, it is just movement and zoom of table.
	 *
	 */
	public class Camera implements Runnable {
		
		private final static float ZOOM_STEP = 0.15f;
		
		/**
		 * Marks a target as absent; any of the three targets being set means an animation is
		 * running.
		 */
		private static final float NOT_SET = Float.MAX_VALUE;
								
		/**
		 * The table point shown at the centre of the view, in table units.
		 */
		private float offsetX, offsetY;
		private float speedX, speedY;				
		
		/**
		 * These bounds are replaced in reset by a range around the restored zoom.
		 */
		private float maxZoom = 1.45f, minZoom = 0.4f;
		private float speedZ = 0.08f;
		private float zoom = 1;
				
		/*
		 * Initial zoom to fit whole table on screen
		 */
		private float zoomToFit = 1;
		
		/**
		 * Targets for run(); moveTo, zoomIn and zoomOut set them, and run() moves toward them and
		 * clears each one as it arrives.
		 */
		private float targetX = NOT_SET, targetY = NOT_SET, targetZoom = NOT_SET;
		
		private boolean recenterAutomatically = false;

		private Camera() {
				 
		}
						
		private void savePreferredZoom(float zoomValue) {					
			// Zoom is stored as a number of steps from zoomToFit, so it carries over to tables of
			// other sizes. Example: fit 0.7 and zoom 1.0 store 2, and a later fit of 0.55 restores
			// 0.85.
			int numSteps = Math.round((zoomValue - zoomToFit) / ZOOM_STEP);					
			
			SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("camera.settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt("zoom", numSteps);
			edit.commit();			
		}
		
		private float restorePreferredZoom() {
			SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("camera.settings", Context.MODE_PRIVATE);
			int numSteps = sp.getInt("zoom", 0);
			// No more steps out than keep the zoom above zero: a fit of 0.4 allows two.
			numSteps = Math.max(numSteps, (int) ((0.01f - zoomToFit) / ZOOM_STEP));
			
			return zoomToFit + numSteps * ZOOM_STEP;
		}
		
		/**
		 * Calculates zoom level that fits the table on screen, restores preferred zoom
		 * and centers the table.
		 */
		private void reset() {
			// The UI strip of UI_HEIGHT pixels is taken off the height that the table must fit
			// into.
			int viewWidth = renderer.viewWidth;
			int viewHeight = renderer.viewHeight - UI_HEIGHT;
									
			RectF boundingRect = getBoundingRect();			
						
			final int tableHeight = (int) (boundingRect.top - boundingRect.bottom);
			
			final int tableCenterY = (int) ((boundingRect.top + boundingRect.bottom) / 2);
			
			// Picks the smaller of the two scale ratios, so both width and height fit, and then
			// clamps it to the current zoom bounds.
			zoomToFit = Math.min(viewWidth / boundingRect.width(), viewHeight / (float)tableHeight);
			zoomToFit = Math.min(maxZoom, zoomToFit);
			zoomToFit = Math.max(minZoom, zoomToFit);
			
			
			
			zoom = restorePreferredZoom();
			// The zoom range is redefined here as four steps either side of the restored zoom,
			// replacing the earlier bounds, with fewer steps below where four would reach zero.
			// Example: zoom 1.0 allows 0.4 to 1.6, zoom 0.4 allows 0.1 to 1.0.
			maxZoom = zoom + ZOOM_STEP*4;
			minZoom = zoom - ZOOM_STEP*Math.min(4, (int) ((zoom - 0.01f) / ZOOM_STEP));
						
			offsetX = boundingRect.centerX();
			// Moves the camera down by half the UI strip in table units, so the table appears
			// centred in the area above the bottom UI_HEIGHT pixels.
			offsetY = tableCenterY - UI_HEIGHT / zoom / 2;
			
			// Cancels any camera animation still in flight from the previous table.
			targetX = NOT_SET;
			targetY = NOT_SET;
			targetZoom = NOT_SET;

			requestRender();			
		}
		
		private boolean isLocked() {
			// True until the renderer has been through onSurfaceChanged, because viewport sizes
			// are needed for every camera move.
			return renderer == null || renderer.tableVisibleArea == null;
		}
		
		private boolean isAnimating() {
			return targetX != NOT_SET || targetY != NOT_SET || targetZoom != NOT_SET;
		}
		
		private boolean isZooming() {
			return targetZoom != NOT_SET;
		}
		
		public boolean isZoomedInMax() {
			// While a zoom animation runs, the target is checked rather than the current value,
			// and 0.01 absorbs float drift from adding steps.
			if (targetZoom != NOT_SET)
				return targetZoom - maxZoom > -0.01f;			
			return zoom - maxZoom > -0.01f;			
		}
		
		public boolean isZoomedOutMax() {
			if (targetZoom != NOT_SET)
				return minZoom - targetZoom > -0.01f;			
			return minZoom - zoom > -0.01f;			
		}
						
		/**
		 * Moves table by offset
		 * @param dx - horizontal movement offset
		 * @param dy - vertical movement offset
		 */
		private void pan(float dx, float dy) {
			setOffset(offsetX + dx, offsetY + dy);
		}
		
		/**
		 * Changes table offset - movement of table relative horizontal and vertical axis. It is not exactly relative, because table can stop moving if it is on it's borders: view must not be empty.		
		 */
		private void setOffset(float newX, float newY) {
			if (isLocked()) return;
			
			// A quarter of the view size, in pixels, that must stay between the camera centre and
			// the table edge.
			int midx = 0, midy = 0;
			
			if (renderer != null) {
				midx = renderer.viewWidth/4; midy = renderer.viewHeight/4;
			}
			
			// Each axis is accepted or rejected on its own, so a move into a corner can still
			// slide along the free axis. Example: width 1000 gives midx 250, so with left 0 and
			// right 2000 a new x is kept only within (250, 1750). Since y points up, top is
			// greater than bottom.
			if ((newX - midx > boundingRect.left) && (newX + midx < boundingRect.right))
				offsetX = newX;
			
			if ((newY - midy > boundingRect.bottom) && (newY + midy < boundingRect.top))
				offsetY = newY;
			
			requestRender();
		}				
		
		/**
		 * Starts animation of moving camera to a point specified
		 * @param x - horizontal coordinate of point
		 * @param y - vertical coordinate of point
		 */
		private void moveTo(float x, float y) {		
			
			// The target is clamped to the table rectangle; unlike setOffset, no quarter-view
			// margin is applied.
			if (x < boundingRect.left) x = boundingRect.left;
			if (x > boundingRect.right) x = boundingRect.right;
			
			if (y < boundingRect.bottom) y = boundingRect.bottom;
			if (y > boundingRect.top) y = boundingRect.top;
			
			final int animTime = 20; // animation duration in updates (frame renderings)
			
			// Speeds are chosen so both axes arrive in about 20 ticks. An axis already within one
			// unit is not animated at all.
			if (Math.abs(x - offsetX) > 1) {
				targetX = x;
				speedX = Math.abs((targetX - offsetX) / animTime);
			} else {
				targetX = NOT_SET;
			}
			
			if (Math.abs(y - offsetY) > 1) {
				targetY = y;
				speedY = Math.abs((targetY - offsetY) / animTime);
			} else {
				targetY = NOT_SET;
			}
								
			// Removing first keeps a single run() chain going, so speeds do not add up when moves
			// are restarted.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 10);			
		}
		
		private void abortMove() {
			targetX = NOT_SET;
			targetY = NOT_SET;
		}
		
		public void zoomIn() {
			zoomIn(offsetX, offsetY);
		}
		
		public void zoomIn(float x, float y) {
			if (isLocked()) return;
				
			if (isZooming()) return;
			
			if (isZoomedInMax()) return;
			
			// A fling still in progress would fight the zoom's centring move, so it is stopped
			// first.
			scroller.forceFinished();
			
			final float animTime = 20; // animation duration in updates (frame renderings)
			
			targetZoom = zoom + ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / animTime);
			moveTo(x, y);
			
			// The target is saved at once, so the preference holds the new step even if the
			// animation is cut off.
			savePreferredZoom(targetZoom);
		}
		
		public void zoomOut() {
			zoomOut(offsetX, offsetY);
		}
		
		public void zoomOut(float x, float y) {
			if (isLocked()) return;
			
			if (isZooming()) return;
			
			if (isZoomedOutMax()) return;
			
			scroller.forceFinished();
						
			final float animTime = 20; // animation duration in updates (frame renderings)
			
			targetZoom = zoom - ZOOM_STEP;
			speedZ = Math.abs((targetZoom - zoom) / animTime);			
			moveTo(x, y);
			
			savePreferredZoom(targetZoom);
		}	    		
		
		@Override
		public void run() {
			
			if (!isAnimating()) return;
			
			if (targetX != NOT_SET) {
				// Each tick moves by speed, or by the remaining distance once it is smaller than
				// that, and the speed is never below 0.01. Example: going from 100 to 140 with
				// speed 2 takes 20 ticks.
				float speed = Math.max(speedX, 0.01f);
				float offset = targetX - offsetX;
				
				float dx = 0;
				
				if (Math.abs(offset) < speed) {
					targetX = NOT_SET;
					dx = offset;
				} else {
					dx = Math.signum(offset) * speed;					
				}			
				offsetX += dx;
			}
			
			if (targetY != NOT_SET) {
				float speed = Math.max(speedY, 0.01f);
				float offset = targetY - offsetY;
										
				float dy = 0;
				if (Math.abs(offset) < speed) {
					targetY = NOT_SET;
					dy = offset;
				} else {
					dy = Math.signum(offset) * speed;
				}			
				offsetY += dy;
			}

			if (targetZoom != NOT_SET) {
				// A zoom step of 0.15 spread over 20 ticks gives 0.0075, so the 0.01 floor applies
				// and a step ends after about 15 ticks.
				float speed = Math.max(speedZ, 0.01f);
				float offset = targetZoom - zoom;
				
				float dz = 0;
				
				if (Math.abs(offset) < speed) {
					targetZoom = NOT_SET;
					dz = offset;
				} else {
					dz = Math.signum(offset) * speed;					
				}			
				zoom += dz;
			}			
			
			requestRender();
			
			// Reposts every 10 ms until all targets are cleared, then runs the end-of-animation
			// check once.
			if (isAnimating()) {
				handler.postDelayed(this, 10);
			} else {
				onAnimationEnded();
			}
		}
		
		private void onAnimationEnded() {
			int viewWidth = renderer.viewWidth;
			int viewHeight = renderer.viewHeight - UI_HEIGHT;
			
			RectF tableBox = getBoundingRect();
						
			final int tableHeight = (int) (tableBox.top - tableBox.bottom);
			
			final int tableCenterY = (int) ((tableBox.top + tableBox.bottom) / 2);
			
			final int distanceX = (int) Math.abs(offsetX - tableBox.centerX());
			final int distanceY = (int) Math.abs(offsetY - (tableCenterY - UI_HEIGHT / zoom / 2));
											
			// When enabled, a table that fits on screen and was left within 64 dp of its centred
			// position, but more than one unit away from it, is animated back to centre.
			if (recenterAutomatically) {
				/*
				 * If the whole table fits on screen and it was left near the center,
				 * move it back to the center.
				 */
				boolean isSmall = (tableBox.width() * zoom < viewWidth + 0.01f) && (tableHeight * zoom < viewHeight + 0.01f);
				boolean isNearOfCenter = distanceX < DIPConvertor.dptopx(64) && distanceY < DIPConvertor.dptopx(64);
				boolean needsCentering = distanceX > 1 || distanceY > 1;
				
				if (isSmall && isNearOfCenter && needsCentering) {
					moveTo(tableBox.centerX(), tableCenterY - UI_HEIGHT / zoom / 2);
				}
			}
		}
	}
	
	private class TableScroller implements Runnable {
		
		private Scroller scroller;
		
		public TableScroller(Context context) {
			scroller = new Scroller(context);
		}
				
		public void start(float vX, float vY) {
			scroller.forceFinished(true);
			
			// X velocity is negated because the camera moves against the finger; bounds are left
			// open here, since setOffset already holds the camera inside the table.
			vX = -vX;
			
			scroller.fling((int)camera.offsetX, (int)camera.offsetY, (int)vX, (int)vY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
			
			handler.post(this);
		}
				
		@Override
		public void run() {
			if (!scroller.isFinished()) {
				scroller.computeScrollOffset();
				// setOffset may reject an axis at the border while the scroller keeps running, so
				// the table stops at its edge until the fling ends.
				camera.setOffset(scroller.getCurrX(), scroller.getCurrY());
												
				handler.postDelayed(this, 10);
			} else {
				// Gives a finished fling the same recentring check as a finished camera animation.
				camera.onAnimationEnded();				
			}
		}
		
		public void pan(float dx, float dy) {
			camera.pan(dx, dy);
		}

		public void forceFinished() {
			if (!scroller.isFinished())
				scroller.forceFinished(true);
		}		
	}
	
	/**
	 * Height in pixels of the bottom area kept free of the table when fitting and centring it.
	 */
	public static final int UI_HEIGHT = DIPConvertor.dptopx(110);
	
	/**
	 * Size of table
	 */
	private RectF boundingRect = new RectF(0, 0, 0, 0);
	
	private GLTextView tryToShuffleView;
	private Sprite tryToShuffleContainer;
	/**
	 * Start time in milliseconds of the banner's fade cycle; both this and the visibility flag are
	 * written under drawLock.
	 */
	private long tryToShuffleAnimationStart;
	private boolean tryToShuffleViewVisible;
	
	private Camera camera = new Camera();
	
	private Renderer renderer;
	private PinchZoomListener listener;
	private TableScroller scroller;	
		
	/**
	 * Tiles on the table, indexed as [z][y][x].
	 */
	private TileView[][][] tableTiles;
	
	/**
	 * Game model
	 */
	private Model model;
	
	/**
	 * Maps board cells to screen positions; it is rebuilt together with tableTiles whenever the
	 * model changes.
	 */
	private Grid grid;
	
	/**
	 * What kind of movement performs camera. 
	 */
	private Dragging dragging;
		
	/**
	 * Main thread handler for animations and timers
	 */
	private Handler handler;
	
	/**
	 * Notified when the OpenGL surface has been initialized.
	 */
	private OnInitializedListener onInitializedListener;
	
	/**
	 * Selected by user tile.
	 */
	private TileView selectedTile;
	
	/**
	 * Time in milliseconds when each void top tile was first seen by the watchdog; cleared when a
	 * position or game changes.
	 */
	private HashMap<Point3D, Long> timemap = new HashMap<Point3D, Long>();
	
	private GameState state;
	
	/**
	 * When true, autosolver moves are scheduled every second while resumed.
	 */
	private boolean autosolverActive;
	
	private boolean highlightAllPairs;
		
	private static final long TRY_TO_SHUFFLE_ANIM_CYCLE_MS = 800;
	
	public GameBoard(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		// In a layout editor preview nothing is set up, so the renderer, scroller and handler stay
		// null.
		if (isInEditMode()) {
			return;
		}
		
		scroller = new TableScroller(context);		
		
        renderer = new Renderer();
        
        if (BaseApplication.getInstance().isLogEnabled()) {
        	setDebugFlags(DEBUG_CHECK_GL_ERROR);
        }
        
        setRenderer(renderer);
        // Frames are drawn only when requested, so every change to the board is followed by
        // requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        listener = new PinchZoomListener(getContext());
        setOnTouchListener(listener);
        listener.setListener(this);
		
		// Camera animations, flings and the timers all run on the main thread, while drawing runs
		// on the GL thread.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (state.isGameInProgress()) {
			if (autosolverActive) handler.post(autosolver);
			handler.postDelayed(advisor, SHOW_HINT_AFTER);
		}
		// The watchdog runs whether or not a game is in progress and checks that state itself on
		// each pass.
		handler.postDelayed(watchdog, RECONNECT_AFTER/5);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(autosolver);
		handler.removeCallbacks(advisor);
		handler.removeCallbacks(watchdog);
		// The banner is hidden on pause and is shown again only by a later onNoMovesAvailable.
		hideTryToShuffleView();
	}	

	public GameState getState() {
		return state;
	}

	public void setState(GameState state) {
		this.state = state;		
		setModel(state.getModel());
	}
	
	private void setModel(Model model) {
		// Model, grid and array are swapped together under the lock, so a frame never sees an
		// array sized for another model.
		renderer.drawLock.lock();
		
		this.model = model;						
		
		grid = new Grid(model.getBoardWidth(), model.getBoardLength(), model.getBoardHeight());
		
		// The new array starts empty; refresh fills it, or onSurfaceChanged does if the surface
		// has no size yet.
		tableTiles = new TileView[model.getBoardHeight()][model.getBoardLength()][model.getBoardWidth()];
		boundingRect = getBoundingRect();
		
		renderer.drawLock.unlock();
		refresh();
	}

	private void showTryToShuffleView() {
		renderer.drawLock.lock();
		tryToShuffleViewVisible = true;
		tryToShuffleAnimationStart = System.currentTimeMillis();
		renderer.drawLock.unlock();
		requestRender();
	}

	private void hideTryToShuffleView() {
		renderer.drawLock.lock();
		tryToShuffleViewVisible = false;
		tryToShuffleAnimationStart = 0;
		renderer.drawLock.unlock();
		requestRender();
	}
	
	/**
	 * Removes all tiles from the board.	 
	 */
	private void clearTable() {
		for (int z = 0; z < model.getBoardHeight(); z++) {
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {						
					tableTiles[z][y][x] = null;
				}				
			}							
		}
	}
	
	/**
	 * Adds all tiles from model to the board.	 
	 */
	private void refresh() {
		
		// Tile positions depend on a sized surface, so before onSurfaceChanged this does nothing,
		// and onSurfaceChanged calls it again.
		if (renderer == null || renderer.viewWidth == 0) {
			/*
			 * Table can be initialized only with initialized renderer
			 */
			return;
		}
		
		renderer.drawLock.lock();
		
		Log.d(getClass().getSimpleName() + " refresh");
		
		// All views are recreated, so blinks, colours and the selection are lost and the selection
		// reference is cleared to match.
		clearTable();
		
		selectedTile = null;
		
		for (int z = 0; z < model.getBoardHeight(); z++) {
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {					
					Tile tile = model.getTile(x, y, z);
					if (tile != null) {
						TileView tileView = new TileView(tile, grid.getPositionOnScreen(x, y, z));
						tableTiles[z][y][x] = tileView;
					}
				}	
			}							
		}
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onPositionChanged() {
		hideTryToShuffleView();
		// Checked before setModel replaces the model: the old one empty and the new one not means
		// a fresh deal, and only then is the camera refitted.
		boolean isNewGame = model.isEmpty() && !state.getModel().isEmpty();
		setModel(state.getModel());
		if (isNewGame) camera.reset();
		timemap.clear();
		handler.removeCallbacks(advisor);
		// Restarts the hint delay so a hint never shows sooner than SHOW_HINT_AFTER after a
		// position change.
		handler.postDelayed(advisor, SHOW_HINT_AFTER);
	}

	/**
	 * Calculates bounding rect of the board with a small margin.
	 * @return bounding rectangle of the board
	 */
	RectF getBoundingRect() {
		RectF boundingBox = new RectF(0, 0, 0, 0);
		// Only the layer-0 corner cells are measured, and each side gets a 4 dp margin.
		TileView.Position topLeft = grid.getPositionOnScreen(0, 0, 0);
		boundingBox.left = topLeft.getBottomLeftCorner().x - DIPConvertor.dptopx(4);
		boundingBox.top = topLeft.getBottomLeftCorner().y + DIPConvertor.dptopx(4);
		
		TileView.Position bottomRight = grid.getPositionOnScreen(model.getBoardWidth() - 1, model.getBoardLength() - 1, 0);
		boundingBox.right = bottomRight.getTopRightCorner().x + DIPConvertor.dptopx(4);
		boundingBox.bottom = bottomRight.getTopRightCorner().y - DIPConvertor.dptopx(4);		
		
		return boundingBox;		
	}

	private PointF screenToTable(PointF point) {
		// Inverse of the transform in onDrawFrame. Example: width 1000, zoom 2 and offsetX 300 map
		// screen x 600 to (600 - 500) / 2 + 300 = 350.
		point.x = (point.x - renderer.viewWidth / 2) / camera.zoom + camera.offsetX;
		point.y = (point.y - renderer.viewHeight / 2) / camera.zoom + camera.offsetY;			
		return point;
	}
	
	/**
	 * Handy method to find out -if the point is in a rectangle
	 * @param r - specified rectangle
	 * @param x - horizontal position of a point to check 
	 * @param y - vertical position of a point to check
	 * @return true if the point is in rect, false otherwise
	 */
	private boolean pointIsInsideRect(RectF r, float x, float y) {
		// Edges are strict, so a point exactly on a tile edge hits neither tile; top is greater
		// than bottom because y points up.
		return (x > r.left) && (x < r.right) && (y < r.top) && (y > r.bottom);
	}
	
	@Override
	public void onClick(float ex, float ey) {
		
		if (!state.isGameInProgress()) {
			return;
		}
		
		/*
		 * OpenGL's Y axis points up while Android's points down,
		 * so the click position is flipped vertically.
		 */
		ey = (renderer.viewHeight - ey);
		
		List<TileView> clickedTiles = new ArrayList<TileView>();
				
		PointF tableCoordinates = screenToTable(new PointF(ex, ey));
		
        // Searching all clicked tiles, from top layer down
		
		for (int z = model.getBoardHeight() - 1; z >= 0; z--) {
            for (int x = 0; x < model.getBoardWidth(); x++) {
                for (int y = 0; y < model.getBoardLength(); y++) {                
                    TileView tile = tableTiles[z][y][x];
                    if (tile != null) {
                        RectF boundingRect = tile.getPosition().getBoundingRect();                                          
                        if (pointIsInsideRect(boundingRect, tableCoordinates.x, tableCoordinates.y)) 
                            clickedTiles.add(tile);                    
                    }
                }                           
            }
        }		
		
		TileView clickedTile = clickedTiles.size() > 0 ? clickedTiles.get(0) : null;
		
		if (clickedTile != null) {
			
			/*
			 * User can click on void tiles, but it doesn't affect anything
			 */
			
			Point3D clickedPos = getPosition(clickedTile);
			// Freedom is checked on the model, not on the view, so the answer follows the latest
			// game state.
			boolean freeTile = model.isTileFreeAt(clickedPos.getX(), clickedPos.getY(), clickedPos.getZ());
			
			Log.d("Clicked on tile " + clickedTile.toString() + " at position " + clickedPos.toString() + " is free " + freeTile);
			
			renderer.drawLock.lock();
			
			/*
			 * If no tile is selected, try to select the clicked one.
			 * If another tile is selected, make a move with a free matching tile under the click,
			 * otherwise try to select the clicked tile instead.
			 * Clicking the selected tile again deselects it.
			 */
							
			if (selectedTile == null) {				
				selectTile(clickedTile, freeTile);
				
			} else if (selectedTile != clickedTile) {
							
				Point3D selectedPos = getPosition(selectedTile);
				
				/*
				 * Any free matching tile under the click point can form the pair, not only the top one
				 */
				
				TileView pairedTile = null;					
				
				// The pair is looked up among all tiles under the point, so a free match partly
				// covered by another tile's rectangle still counts. The position test stops the
				// selected tile from pairing with itself.
				for (TileView possiblyPairedTile : clickedTiles) {
					Point3D tilePos = getPosition(possiblyPairedTile);
					
					boolean isTilePairAvailable = model.isTileFreeAt(tilePos.getX(), tilePos.getY(), tilePos.getZ());
					boolean canFormPair = tilePos.equals(selectedPos) == false && selectedTile.getTile().matches(possiblyPairedTile.getTile()); 	 
										
					if (isTilePairAvailable && canFormPair) {												
						pairedTile = possiblyPairedTile;
						break;
					}
				}					
													
				if (pairedTile != null) {
					makeMove(selectedTile, pairedTile);
					selectedTile = null;
																
				} else {
					// With no pair found, the click acts as a new selection: a free tile replaces
					// the selection, and a blocked tile blinks but the old selection stays.
					selectTile(clickedTile, freeTile);
				}					
			} else {
				selectedTile.setColor(COLOR_NORMAL);
				selectedTile = null;
				
				SoundEngine.getInstance().playSound(SoundEngine.Sound.SELECT);			
			}
			
			renderer.drawLock.unlock();
			requestRender();
		}	
	}
	
	private void selectTile(TileView tile, boolean isFree) {
		// Void tiles are ignored without any sound or colour change.
		if (!tile.getTile().isVoid()) {
			if (isFree) {
				if (selectedTile != null) selectedTile.setColor(GameBoard.COLOR_NORMAL);
				
				selectedTile = tile;

				selectedTile.setColor(COLOR_SELECTED);				
				SoundEngine.getInstance().playSound(SoundEngine.Sound.SELECT);
			} else {
				tile.blink(GameBoard.COLOR_ERROR, 1);					
				SoundEngine.getInstance().playSound(SoundEngine.Sound.NOT_SELECTED);
			}		
		}		
	}
		
	@Override
	public void onDoubleClick(float x, float y) {
		/*
		 * XXX: OpenGL flips y axis
		 */
		y = renderer.viewHeight - y;
		PointF point = screenToTable(new PointF(x, y));
		
		// A double tap zooms in toward the tapped point; once at the top zoom it zooms back out
		// instead.
		if (camera.isZoomedInMax()) {
			camera.zoomOut(point.x, point.y);
		} else {					
			camera.zoomIn(point.x, point.y);
		}
	}
	
	@Override
	public void onDragStarted(float x, float y) {		

		// A new drag cancels any camera animation and fling, so the finger takes control at once.
		camera.abortMove();
		
		scroller.forceFinished();
		
		dragging = Dragging.TABLE;		
	}
	
	@Override
	public void onDragMoved(float dx, float dy) {
		/* XXX: OpenGL flips vertical coordinates */
		float invertedAxisY = -dy;						
		
		if (dragging == Dragging.TABLE) {
			// Panning is held off during a zoom animation. The x sign makes the table follow the
			// finger, and Android's downward y becomes an upward camera move.
			if (!camera.isZooming()) scroller.pan(-dx, -invertedAxisY);
		}				
	}
	
	@Override
	public void onDragCancelled() {
		dragging = null;
	}
	
	@Override
	public void onDragStopped(float x, float y, float dx, float dy) {
		
		/* XXX: OpenGL flips vertical coordinates */
		dy = -dy;
		
		if (dragging == Dragging.TABLE) {
			// The two negations cancel out, so the original dy is passed as the y velocity, while
			// start negates x itself.
			scroller.start(dx, -dy);
		}
		dragging = null;
	}
	
	@Override
	public void onZoomIn(float x, float y) {
		screenToTable(new PointF(x, y));
		// Pinch zooms step by ZOOM_STEP around the current camera centre.
		camera.zoomIn();
    }

	@Override
	public void onZoomOut(float x, float y) {		
		screenToTable(new PointF(x, y));
		camera.zoomOut();
    }
	
	/**
	 * Checks if this gui component is initialized i.e. opengl surface's view area is not empty
	 * @return true if this gui component is initialized, false otherwise
	 */
	public boolean isInitialized() {
		return renderer != null && renderer.viewWidth > 0;
	}
	
	public OnInitializedListener getOnInitializedListener() {
		return onInitializedListener;
	}

	public void setOnInitializedListener(OnInitializedListener onInitializedListener) {
		this.onInitializedListener = onInitializedListener;
	}

	
	/**
	 * Toggles highlighting of all possible pair moves on the table.
	 */
	public void toggleCheats() {
		// Works only when logging is enabled; refresh rebuilds the views, so any colours left from
		// highlighting are reset.
		if (BaseApplication.getInstance().isLogEnabled()) {
			highlightAllPairs = !highlightAllPairs;
			refresh();
		}
	}
	
	public void toggleAutosolver() {
		if (autosolverActive) handler.removeCallbacks(autosolver);
		else handler.post(autosolver);
		// Enabling posts a run at once, and each run then reposts itself one second later.
		autosolverActive = !autosolverActive;
	}	
	
	private Runnable advisor = new Runnable() {

		@Override
		public void run() {
			
			// The moves list is read before checking that a game is running, and the advisor
			// reposts itself in every case.
			List<Pair<Point3D, Point3D>> moves = model.getAllPossibleMoves();				
			
			if (state.isGameInProgress() && moves.size() > 0){

				renderer.drawLock.lock();
			
				Random rnd = new Random();
				// A random available pair is chosen, so repeated hints can point at different
				// moves.
				Pair<Point3D, Point3D> pair = moves.get(rnd.nextInt(moves.size()));
								
				TileView t1 = getTile(pair.first), t2 = getTile(pair.second);
				
				t1.blink(GameBoard.COLOR_HIGHLIGHTED, 2, 600);
				t2.blink(GameBoard.COLOR_HIGHLIGHTED, 2, 600);
				
				renderer.drawLock.unlock();
				requestRender();
								
				SoundEngine.getInstance().playSound(SoundEngine.Sound.HINT);
								
			}
			
			handler.postDelayed(this, SHOW_HINT_AFTER);						
		}						
	};
	
	private Runnable watchdog = new Runnable() {

		@Override
		public void run() {			
			if (state.isGameInProgress()) {
				// For each x,y column only the topmost view is checked, because of the break at
				// the end of the inner loop.
				for (int x = 0; x < model.getBoardWidth(); x++) {
		            for (int y = 0; y < model.getBoardLength(); y++) {
		                 for (int z = model.getBoardHeight() - 1; z >= 0; z--) { // Trying to pick up tile from top
		                	TileView tileView = tableTiles[z][y][x];

		                    if (tileView == null) {
		                    	continue;
		                    }
		                    
		                    Point3D position = new Point3D(x, y, z);
		                    
		                	if (tileView.getTile().isVoid()) {
		                    	if (timemap.containsKey(position)) {
		                    		// After 15 s of a void top tile, the shared client is asked to
		                    		// check the connection, and the next pass comes after 10 s
		                    		// instead of the usual 3 s.
		                    		if (System.currentTimeMillis() - timemap.get(position) > RECONNECT_AFTER) {
		                    			Log.d("Watcher identified tiles that doesn't load - reconnecting");	                    			
		                    			
		                    			TCPClient.getSharedClient().testConnectionError();
		                    			
		                    			handler.postDelayed(this, RECONNECT_AFTER * 2 / 3);
		                    			return;
		                    		}
		                    	} else {
		                    		timemap.put(position, System.currentTimeMillis());
		                    	}
		                    } else {                    	
		                    	// Once the tile has loaded, its timer is dropped, so a later void
		                    	// tile at that cell starts counting from zero.
		                    	timemap.remove(position);
		                    }
		                    break;
		                 }
		            }
		        }
			}
			handler.postDelayed(this, RECONNECT_AFTER / 5);
		}
	};
	
	private Runnable autosolver = new Runnable() {
		
		@Override
		public void run() {
			
			List<Pair<Point3D, Point3D>> moves = model.getAllPossibleMoves();
			Pair<Point3D, Point3D> bestMove = null;
			
			for (Pair<Point3D, Point3D> candidate : moves) {
				if (bestMove == null) {
					bestMove = candidate;
				} else {
					// A move is ranked by its higher tile's layer, so the highest tiles are
					// cleared first; on a tie the earlier move in the list is kept.
					int currentBestPriority = Math.max(bestMove.first.getZ(), bestMove.second.getZ());
					int candidatePriority = Math.max(candidate.first.getZ(), candidate.second.getZ());
					
					if (currentBestPriority < candidatePriority) {
						bestMove = candidate;
					} 
				}				
			}
			
			if (bestMove != null) {
				makeMove(getTile(bestMove.first), getTile(bestMove.second));
			}
			
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Helper method to find position of the specified TileView
	 * @param tileView - tile to finding position of
	 * @return Point3D specifying position of tile
	 */
	private Point3D getPosition(TileView tileView) {
		for (int z = 0; z < model.getBoardHeight(); z++) {
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {					
					// Linear search over the whole board; it throws when the view is no longer in
					// the array, for example after onDrawFrame dropped a removed tile.
					if (tableTiles[z][y][x] == tileView) return new Point3D(x, y, z);
				}	
			}							
		}		
		throw new RuntimeException();
	}

	/**
	 * Helper method to getting TileView of tile specified by position
	 */
	private TileView getTile(Point3D position) {
		// Returns null for an empty cell; the array is indexed in [z][y][x] order.
		return tableTiles[position.getZ()][position.getY()][position.getX()];
	}

	
	/**
	 * Determines which side of board the tile must move to
	 * @param position - position of the tile
	 * @return Direction
	 */
	private Direction getAnimationDirection(Point3D position) {
		// Tiles on the left half slide left and the rest slide right. Example: width 10 and x 3
		// slide left, unless a tile sits at x 2 on the same row and layer, in which case they
		// slide right.
		Direction direction = position.getX() < model.getBoardWidth() / 2 ?
				Direction.TO_LEFT : Direction.TO_RIGHT;
		
		// Changing direction of movement if another tile
		// blocks the chosen side
		if ((direction == Direction.TO_LEFT) && (position.getX() != 0) && (model.getTile(position.getX() - 1, position.getY(), position.getZ()) != null))
			direction = Direction.TO_RIGHT;
		else if ((direction == Direction.TO_RIGHT) && (position.getX() != model.getBoardWidth() - 1) && (model.getTile(position.getX() + 1, position.getY(), position.getZ()) != null))
			direction = Direction.TO_LEFT;
		
		return direction;
	}
		
	/**
	 * Animates both tiles off the board and passes the move to the game state.
	 * @param tile1 - first tile of the pair
	 * @param tile2 - second tile of the pair
	 */
	private void makeMove(TileView tile1, TileView tile2) {
		
		renderer.drawLock.lock();
		
		tile1.setColor(COLOR_SELECTED);
		tile2.setColor(COLOR_SELECTED);
		
		// Positions are taken while both views are still in the array and before state.makeMove
		// changes the model.
		Point3D tile1Position = getPosition(tile1);
		Point3D tile2Position = getPosition(tile2);
		
		// Each tile slides one tile width toward its free side while its colour fades to 0.
		tile1.setPositionAndColorAnimated(getAnimationDirection(tile1Position).move(tile1.getPosition()), 0);
		tile2.setPositionAndColorAnimated(getAnimationDirection(tile2Position).move(tile2.getPosition()), 0);
		
		/*
		 * Removed tiles are dropped from the board once their animation ends.
		 */		
		tile1.setRemoved(true);
		tile2.setRemoved(true);
		
		// The game state gets the move after the views are animated, so the model and the views
		// change together under the lock.
		state.makeMove(tile1Position, tile2Position);
		
		handler.removeCallbacks(advisor);
		handler.postDelayed(advisor, SHOW_HINT_AFTER);
		
		renderer.drawLock.unlock();
		requestRender();
		
		SoundEngine.getInstance().playSound(SoundEngine.Sound.MOVE); 
	}
	
	@Override
	public void onTilesUpdated() {
		if (renderer == null || renderer.viewWidth == 0) {
			/*
			 * Table can be initialized only with initialized renderer
			 */
			return;
		}
		
		renderer.drawLock.lock();
		
		Log.d(getClass().getSimpleName() + " update");
		
		for (int z = 0; z < model.getBoardHeight(); z++) {
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {					
					Tile tile = model.getTile(x, y, z);
					TileView tileView = tableTiles[z][y][x];
					
					// table cell might be empty
					if (tile != null && tileView != null) {
						tileView.setTile(tile);
					}										
				}	
			}							
		}
		
		renderer.drawLock.unlock();
		requestRender();
	}
	
	@Override
	public void onGameStarted() {
		// Refits the camera to the new table and forgets the watchdog timers of the previous game.
		camera.reset();
		timemap.clear();
	}
	
	@Override
	public void onGameEnded() {
		renderer.drawLock.lock();		
		// Drops the selection so no tile stays highlighted after the game ends.
		if (selectedTile != null) {			
			selectedTile.setColor(COLOR_NORMAL);			
			selectedTile = null;
		}
		
		renderer.drawLock.unlock();
		requestRender();		
	}

	public Camera getCamera() {
		return camera;
	}

	@Override
	public void onNoMovesAvailable() {
		SoundEngine.getInstance().playSound(SoundEngine.Sound.NO_MOVES);
		
		// The banner keeps pulsing until a position change or a pause hides it.
		showTryToShuffleView();
	}

}
