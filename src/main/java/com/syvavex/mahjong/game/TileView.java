/*
 * Holds one tile's on-screen state: its stored position, color, removed flag and at most one
 * running animation. Position keeps a center, size and rotation together with its four rotated
 * corners, which serve hit tests, bounding rectangles and the vertices drawn by TilePainter.
 * setPosition, setPositionAndColorAnimated and blink replace the current animation, and
 * getDrawPosition and getDrawColor return its values each frame from System.nanoTime, dropping it
 * once its end time has passed. Animations hold their own start and target, so setPosition and
 * setPositionAndColorAnimated store the final values at once.
 */
package com.syvavex.mahjong.game;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.mahjong.game.model.Tile;

public class TileView {

    /**
     * Full cell size and the smaller glyph area, scaled by DisplayParameters; TilePainter uses
     * their differences as the glyph inset.
     */
    public static final int WIDTH = DisplayParameters.scale(44);
    public static final int HEIGHT = DisplayParameters.scale(56);
    public static final int TILE_WIDTH = DisplayParameters.scale(38);
    public static final int TILE_HEIGHT = DisplayParameters.scale(50);

	/**
	 * Time-driven source of a draw position and color; STANDARD_DURATION is in milliseconds, as
	 * the implementations multiply it by 1,000,000 to compare with System.nanoTime.
	 */
	private static interface Animation {
        final long STANDARD_DURATION = 300;
		int getCurrentColor();
		Position getCurrentPosition();
		boolean isFinished(); 
	}

	/**
	 * Rectangle of size w x h centred on (x, y) and turned by angle degrees; each setter that
	 * changes these recomputes the corners.
	 */
	public static class Position {

		private float x;
		private float y;
		private float w;
		private float h;
		private float angle;
		
		/**
		 * Recalculation creates new PointF objects, so a corner fetched earlier keeps its old
		 * coordinates.
		 */
		private PointF bl;
		private PointF br;
		private PointF tl;
		private PointF tr;
		
		/**
		 * The two- and three-argument forms use the full cell size WIDTH x HEIGHT.
		 */
		public Position(float x, float y) {
			this(x, y, WIDTH, HEIGHT, 0);
		}

		public Position(float x, float y, float angle) {
			this(x, y, WIDTH, HEIGHT, angle);
		}
		
		public Position(float x, float y, float w, float h, float angle) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.angle = angle;
			calculateCorners();
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getW() {
			return w;
		}

		public float getH() {
			return h;
		}

		public float getAngle() {
			return angle;
		}
		
		public void move(float dx, float dy) {
			this.x += dx;
			this.y += dy;
			calculateCorners();
		}
		
		public void setPosition(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			calculateCorners();
		}

		public void setPosition(float x, float y, float angle, float w, float h) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.w = w;
			this.h = h;
			calculateCorners();
		}
		
		/**
		 * Brings angle into [0, 360): -30 becomes 330 and 725 becomes 5. Corners are not
		 * recomputed because sine and cosine give the same values for the shifted angle.
		 */
		public void normalizeAngle() {
			while (angle < 0)
				angle += 360;
			
			while (angle >= 360)
				angle -= 360;
		}
		
		/**
		 * Rotates each corner's offset from the center by angle and adds the center back; bottom
		 * corners are offset by +h/2 in y, top corners by -h/2. With x = y = 100, w = 44, h = 56
		 * and angle 0: bl = (78, 128), tl = (78, 72), tr = (122, 72), br = (122, 128); at angle 90
		 * the bl offset (-22, 28) becomes (-28, -22), so bl = (72, 78).
		 */
		private void calculateCorners() {
			float s_a = (float) Math.sin(Math.toRadians(getAngle()));
			float c_a = (float) Math.cos(Math.toRadians(getAngle()));

			float x = getX();
			float y = getY();
			float w = getW();
			float h = getH();

			bl = new PointF((x - w / 2 - x) * c_a - (h / 2 + y - y) * s_a + x, (x - w
			        / 2 - x)
			        * s_a + (h / 2 + y - y) * c_a + y);
			tl = new PointF((x - w / 2 - x) * c_a - (y - h / 2 - y) * s_a + x, (x - w
			        / 2 - x)
			        * s_a + (y - h / 2 - y) * c_a + y);
			tr = new PointF((w / 2 + x - x) * c_a - (y - h / 2 - y) * s_a + x, (w / 2
			        + x - x)
			        * s_a + (y - h / 2 - y) * c_a + y);
			br = new PointF((w / 2 + x - x) * c_a - (h / 2 + y - y) * s_a + x, (w / 2
			        + x - x)
			        * s_a + (h / 2 + y - y) * c_a + y);
		}
		
		public PointF getBottomLeftCorner() {
			return bl;
		}

		public PointF getBottomRightCorner() {
			return br;
		}

		public PointF getTopLeftCorner() {
			return tl;
		}

		public PointF getTopRightCorner() {
			return tr;
		}
		
        /**
         * Smallest argument; throws when called with none. Starting from Float.MAX_VALUE lets any
         * smaller finite argument replace it.
         */
        private float min(float... x) {
            if (x.length == 0) {
                throw new IllegalArgumentException();
            } else {
                float min = Float.MAX_VALUE;
                for (int i = 0; i < x.length; i++) {
                    if (x[i] < min) {
                        min = x[i];
                    }
                }
                return min;
            }
        }
       
        /**
         * Counterpart of min, starting from -Float.MAX_VALUE.
         */
        private float max(float... x) {
            if (x.length == 0) {
                throw new IllegalArgumentException();
            } else {
                float max = -Float.MAX_VALUE;
                for (int i = 0; i < x.length; i++) {
                    if (x[i] > max) {
                        max = x[i];
                    }
                }
                return max;
            }
        }
        
        /**
         * Tests against the axis-aligned box around the four corners with strict comparisons, so a
         * point exactly on an edge is outside, and for a rotated tile a point inside the box but
         * outside the turned rectangle counts as inside.
         */
        public boolean containsPoint(float x, float y) {
        	return x > min(bl.x, br.x, tl.x, tr.x) && x < max(bl.x, br.x, tl.x, tr.x) && y < max(bl.y, br.y, tl.y, tr.y) && y > min(bl.y, br.y, tl.y, tr.y);
        }
 
        /**
         * top takes the largest y and bottom the smallest, so top >= bottom in this RectF.
         */
        public RectF getBoundingRect() {
            RectF rect = new RectF();
            rect.left   = min(bl.x, br.x, tl.x, tr.x);
            rect.right  = max(bl.x, br.x, tl.x, tr.x);
            rect.top    = max(bl.y, br.y, tl.y, tr.y);
            rect.bottom = min(bl.y, br.y, tl.y, tr.y);
            return rect;
        }
        
	    @Override
	    public String toString() {
		    StringBuilder builder = new StringBuilder();
		    builder.append("Position [x=").append(getX()).append(", y=").append(getY())
		            .append(", w=").append(getW()).append(", h=").append(getH())
		            .append(", angle=").append(getAngle()).append(", bl=")
		            .append(bl.x).append(", ").append(bl.y).append(", br=").append(br.x)
		            .append(", ").append(br.y).append(", tl=").append(tl.x).append(", ")
		            .append(tl.y).append(", tr=").append(tr.x).append(", ").append(tr.y)
		            .append("]");
		    return builder.toString();
	    }
	}
	
	/**
	 * Moves linearly from startPosition to endPosition, and between two colors, over duration ms
	 * after a delay in ms.
	 */
	private static class TranslateAnimation implements Animation {

	    private final Position startPosition;
	    private final Position endPosition;
	    private final Position currentPosition;

	    private final int startColor;
        private final int endColor;
	    private final long startTime;
	    private final long endTime;
	    private float angleChange;
	    
        public TranslateAnimation(Position startPosition, Position endPosition) {
            this(startPosition, endPosition, STANDARD_DURATION, 0);
        }
	    
	    public TranslateAnimation(Position startPosition, Position endPosition, long duration, long delay) {
	        // -1 for both colors has every channel at 255, so the color stays opaque white
	        // throughout.
	        this(startPosition, endPosition, -1, -1, duration, delay);
	    }
	    
	    public TranslateAnimation(Position startPosition, Position endPosition, int startColor, int endColor) {
	        this(startPosition, endPosition, startColor, endColor, STANDARD_DURATION, 0);
	    }
	    
	    /**
	     * Times are in nanoseconds. Both angles are normalized, which changes endPosition's angle
	     * in place, then the change is wrapped into [-180, 180] so the tile turns the short way:
	     * from 350 to 10 the raw change -340 becomes 20.
	     */
	    public TranslateAnimation(Position startPosition, Position endPosition, int startColor, int endColor, long duration, long delay) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            startTime = System.nanoTime() + delay * 1000000;
            endTime = startTime + duration * 1000000;
            // The one object handed out every frame; its size starts at WIDTH x HEIGHT but is
            // overwritten by interpolation.
            currentPosition = new Position(startPosition.x, startPosition.y, startPosition.angle);
            this.startColor = startColor;
            this.endColor = endColor;
            currentPosition.normalizeAngle();
            endPosition.normalizeAngle();
            angleChange = endPosition.angle - currentPosition.angle;
            if (angleChange > 180) {
                angleChange -= 360;
            }
            if (angleChange < -180) {
                angleChange += 360;
            }
	    }
	    
        @Override
        public boolean isFinished() {
            final long currentTime = System.nanoTime();
            return currentTime > endTime;
        }

        @Override
        public Position getCurrentPosition() {
            final long currentTime = System.nanoTime();
            // progress is 0 during the delay and 1 after endTime; halfway through, x is the mean
            // of the start and end x.
            float progress = (float)(currentTime - startTime)/(endTime - startTime);
            if (progress < 0) progress = 0;
            if (progress > 1) progress = 1;
            currentPosition.x = endPosition.x * progress + startPosition.x * (1 - progress);
            currentPosition.y = endPosition.y * progress + startPosition.y * (1 - progress);
            currentPosition.w = endPosition.w * progress + startPosition.w * (1 - progress);
            currentPosition.h = endPosition.h * progress + startPosition.h * (1 - progress);
            // The angle advances by the wrapped change rather than blending the two stored angles,
            // so it can leave [0, 360).
            currentPosition.angle = startPosition.angle + progress * angleChange;
            currentPosition.calculateCorners();
            return currentPosition;
        }

        @Override
        public int getCurrentColor() {
            final long currentTime = System.nanoTime();
            float progress = (float)(currentTime - startTime)/(endTime - startTime);
            if (progress < 0) progress = 0;
            if (progress > 1) progress = 1;
            return interpolateColor(startColor, endColor, progress);
        }	    
	}
	
	/**
	 * Holds one position while the color goes from startColor to blinkColor and back once per
	 * cycle, repeatCount times.
	 */
	private static class BlinkAnimation implements Animation {

	    private Position position;
	    private int repeatCount;
	    private int startColor;
	    private int blinkColor;
	    private long startTime;
	    private long endTime;
	    private long cycleDuration;

	    private BlinkAnimation(Position position, int startColor, int blinkColor, long cycleDuration, int repeatCount) {
            this.position = position;
            this.repeatCount = repeatCount;
            this.startColor = startColor;
            this.blinkColor = blinkColor;
            this.cycleDuration = cycleDuration * 1000000;
            startTime = System.nanoTime();
            // cycleDuration arrives in ms and is kept in ns; the animation ends after repeatCount
            // full cycles.
            endTime = startTime + this.cycleDuration * repeatCount;
        }

	    @Override
	    public Position getCurrentPosition() {
	        return position;
	    }

	    @Override
	    public int getCurrentColor() {
	        final long currentTime = System.nanoTime();
	        final long timeElapsed = currentTime - startTime; 
	        // Inside each cycle progress is a triangle wave: with a 300 ms cycle, 75 ms in gives
	        // 0.5, 150 ms gives 1 (blinkColor) and 225 ms gives 2 - 1.5 = 0.5. Once all cycles
	        // have passed progress is 0, giving startColor.
	        final int step = (int) (timeElapsed/ cycleDuration) ;
	        final long remainder = timeElapsed % cycleDuration;
            float progress;
	        if(step >= repeatCount) {
	            progress = 0;
	        } else {
                progress = (float)(remainder  * 2)/cycleDuration;
                if (progress > 1) progress = 2 - progress;
	        }
	        return interpolateColor(startColor, blinkColor, progress);
	    }

	    @Override
	    public boolean isFinished() {
            final long currentTime = System.nanoTime();
            return currentTime > endTime;
	    }
	}
	/**
	 * Stays null when built from a tile alone, until setPosition is called.
	 */
	private Tile tile;
	private Position position;
	private boolean removed;

	private Animation animation;

	private int color = Color.WHITE;
	
	/**
	 * Blends each ARGB channel linearly and truncates: from white to 0xFFFF0000 at 0.5, green is
	 * 255 * 0.5 = 127.5, stored as 127. clamp keeps each result in 0..255 for Color.argb.
	 */
	private static int interpolateColor(int color1, int color2, float progress) {
	    int a = (int)(Color.alpha(color1) * (1 - progress) + Color.alpha(color2) * progress);

        int r = (int)(Color.red(color1) * (1 - progress) + Color.red(color2) * progress);

        int g = (int)(Color.green(color1) * (1 - progress) + Color.green(color2) * progress);

        int b = (int)(Color.blue(color1) * (1 - progress) + Color.blue(color2) * progress);
        return Color.argb(clamp(a),clamp(r), clamp(g), clamp(b));
	}
	
	TileView(Tile tile) {
		this.tile = tile;
	}
	
	TileView(Tile tile, float x, float y, float angle) {
		this.tile = tile;
		this.position = new Position(x, y, angle);
	}
	
	TileView(Tile tile, Position position) {
		this.tile = tile;
		this.position = position;
	}
	
	public void setPosition(Position position) {
	    setPosition(position, false);
	}
	
	/**
	 * Without animation the position is simply replaced. With it, the new animation replaces any
	 * running one and starts from the previously stored target, not from where an unfinished
	 * animation is being drawn.
	 */
	public void setPosition(Position position, boolean animated) {
		if (animated) {
			animation = new TranslateAnimation(this.position, position);
		} 
		this.position = position;
	}
	
	   public void setPosition(Position position, boolean animated, long duration, long delay) {
	        if (animated) {
	            animation = new TranslateAnimation(this.position, position, duration, delay);
	        } 
	        this.position = position;
	    }
	
    /**
     * The color field takes the new color at once; only getDrawColor shows the fade while the
     * animation runs.
     */
    public void setPositionAndColorAnimated(Position position, int newColor) {
        this.animation = new TranslateAnimation(this.position, position, color, newColor);
        this.position = position;
        this.color = newColor;
    }
	
	public void blink(int color, int repeat) {
	    blink(color, repeat, Animation.STANDARD_DURATION);
	}
	
    /**
     * Blinks from white at the stored position and replaces any running animation, so a move in
     * progress ends and the tile is drawn at its stored target.
     */
    public void blink(int color, int repeat, long cycleDuration) {
        this.animation = new BlinkAnimation(this.position, Color.WHITE, color, cycleDuration, repeat);
    }	
	
	/**
	 * Stays true past the end time until getDrawPosition or getDrawColor finds the animation
	 * finished and clears it.
	 */
	public boolean isAnimating() {
		return (animation != null);
	}
	
	/**
	 * The animated position is read before the finish check, so the last frame gets the position
	 * clamped to the end. TilePainter calls this before getDrawColor, so when this call clears the
	 * animation, getDrawColor in the same frame returns the color field.
	 */
	public Position getDrawPosition() {
	    if(animation != null) {
	        Position pos = animation.getCurrentPosition();
	        if(animation.isFinished()) {
	            animation = null;
	        }
	        return pos;
	    } else {
	        return position;
	    }
	}
	
	public Position getPosition() {
		return position;
	}
	
	public void setTile(Tile tile) {
		this.tile = tile;
	}
	
	public Tile getTile() {
		return tile;
	}

    public int getColor() {
        return color;
    }
    
    public void setColor(int color) {
        this.color = color;
    }
    
    /**
     * Same read-then-clear order as getDrawPosition, applied to the color.
     */
    public int getDrawColor() {
        if(animation != null) {
            final int result = animation.getCurrentColor();
            if(animation.isFinished()) {
                animation = null;
            }
            return result;
        } else {
            return color;
        }        
    }

	@Override
	public String toString() {	
		return tile.toString();
	}
	
	public boolean isRemoved() {
	    return removed;
	}

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
	
    /**
     * Limits a channel value to 0..255.
     */
    private static int clamp(int a) {
    	if (a > 255) a = 255;
    	if (a < 0) a = 0;
    	return a;
	}


}
