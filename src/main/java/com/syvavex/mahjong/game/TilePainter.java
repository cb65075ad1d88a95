/*
 * Batches up to 144 tiles per frame into three direct float buffers (2D vertex positions, texture
 * coordinates and RGBA colors) and draws them with one glDrawArrays call on a single atlas
 * texture. The constructor loads the atlas bitmap from assets, uploads it with mipmaps and works
 * out where the tile background cell sits in it. Each frame the caller calls addTile for every
 * tile to draw, which appends twelve vertices built from the tile's animated draw position and
 * color. It then calls renderTiles, which draws the batch and rewinds the buffers for the next
 * frame.
 */
package com.syvavex.mahjong.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.mahjong.game.model.Tile;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TilePainter {

	/**
	 * Width and height of the tile background cell in texture coordinates, as fractions of the
	 * atlas size.
	 */
	private float backgroundU;
	private float backgroundV;
	/**
	 * Texture coordinate of the background cell's corner, set once in the constructor.
	 */
	private UV backgroundUV;
	/**
	 * Size of one glyph cell in texture coordinates, set by loadTexture from the atlas pixel size.
	 */
	private float tileU;
	private float tileV;

	/**
	 * Atlas size in pixels; loadTexture requires both to be powers of two.
	 */
	private int textureWidth;
	private int textureHeight;
	/**
	 * GL texture name from glGenTextures, bound again before each draw in renderTiles.
	 */
	private int openglTexture;
	
	/**
	 * Buffer capacity in tiles; addTile throws once one batch goes past it.
	 */
	private static final int MAX_TILES = 144;
	/**
	 * Two quads per tile (tile body and glyph), each drawn as two triangles of three vertices.
	 */
	private static final int VERTEXES_PER_TILE = 12;
	
	private Texture texture;
	
	/**
	 * Tiles appended since the last renderTiles; it sets how many vertices are drawn.
	 */
	private int tilesAdded;
	
	/**
	 * Scratch arrays shared by every instance: addTile fills them and copies them into the
	 * FloatBuffers with put before the next fill, so their contents never need to outlive one
	 * call.
	 */
	private static float [] tmpArray = new float [2 * VERTEXES_PER_TILE];
	private static float [] colors = new float [4 * VERTEXES_PER_TILE];
	private static UV uv = new UV(0,0);
	
	private FloatBuffer textureCoordinates;
	private FloatBuffer vertexCoordinates;
    private FloatBuffer colorCoordinates;

	/**
	 * Mutable texture coordinate pair; the static instance is reused by getUVForTile so no object
	 * is allocated per tile.
	 */
	private static class UV {
		public UV(float u, float v) {
			this.u = u;
			this.v = v;
		}
		float u;
		float v;
	}
	
	/**
	 * Atlas description with the pixel size of one glyph and its border; the background cell is
	 * glyph plus border, 44x56 for the default entry.
	 */
	private enum Texture {

		DEFAULT("textures/tiles_mdpi.png", 38, 50, 6, 6); // MDPI

		private final String textureName;
		private final int tileImageWidth;
		private final int tileImageHeight;
		private final int backgroundImageWidth;
		private final int backgroundImageHeight;
		@SuppressWarnings("unused")
		private final int borderWidth;
		@SuppressWarnings("unused")
		private final int borderHeight;

		private Texture(String textureName, int tileImageWidth, int tileImageHeight, int borderWidth, int borderHeight) {
			this.textureName = textureName;
			this.tileImageWidth = tileImageWidth;
			this.tileImageHeight = tileImageHeight;
			backgroundImageWidth = tileImageWidth + borderWidth;
			backgroundImageHeight = tileImageHeight + borderHeight;
			this.borderWidth = borderWidth;
			this.borderHeight = borderHeight;
		}

		@Override
		public String toString() {
			return textureName;
		}
	}
	
	/**
	 * Returns the single entry whatever the resources hold.
	 */
	private Texture selectBestTexture(Resources resources) {
	     return Texture.DEFAULT;
	}
	
	/**
	 * Buffers are allocated first; any failure while opening, decoding or uploading the asset is
	 * rethrown as a RuntimeException naming the asset.
	 */
	public TilePainter(GL10 gl) {
		generateBuffers();
		try {
			final Context context = BaseApplication.getInstance();
			texture = selectBestTexture(context.getResources());
            Bitmap bitmap;
            // try-with-resources closes the asset stream once decoding ends, even when decoding
            // throws.
            try (InputStream stream = context.getAssets().open(texture.toString())) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
			loadTexture(gl, bitmap);
		} catch (Exception e) {
			throw new RuntimeException("Cannot load texture: " + texture.toString(), e);
		}
		// The background cell sits against the right edge with one pixel to spare and starts at
		// pixel row 1: with a 512-pixel-wide atlas, u = (512 - 1 - 44) / 512 = 467/512.
		float u = (float) (textureWidth - 1 - texture.backgroundImageWidth) / textureWidth;
		float v = 1f / textureHeight;
		backgroundUV = new UV(u, v);
		backgroundU = (float) texture.backgroundImageWidth / textureWidth;
		backgroundV = (float) texture.backgroundImageHeight / textureHeight;
	}
	
	/**
	 * Sizes each buffer for MAX_TILES tiles: two floats per vertex for positions and texture
	 * coordinates, four for colors.
	 */
	private void generateBuffers() {
		final int vertexCoordinatesBytes = MAX_TILES * 2 * VERTEXES_PER_TILE * Float.SIZE;
		textureCoordinates = ByteBuffer.allocateDirect(vertexCoordinatesBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexCoordinates = ByteBuffer.allocateDirect(vertexCoordinatesBytes).order(ByteOrder.nativeOrder()).asFloatBuffer();
		colorCoordinates = ByteBuffer.allocateDirect(MAX_TILES * 4 * VERTEXES_PER_TILE * Float.SIZE).order(
		        ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	private static int generateTextureId(GL10 gl) {
		int []textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		return textures[0];
	}
	
	/**
	 * Uploads level 0, then halves both sides, a side of 1 staying 1, and uploads each smaller
	 * level until both sides reach 1. A 512x256 bitmap gives levels 0..9, the last being 1x1.
	 * Every bitmap except the last is recycled, including the one passed in.
	 */
	private void buildMipmap(GL10 gl, Bitmap bitmap, int openglTexture) {

		int level = 0;
		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		
		while(height >= 1 || width >= 1) {
			// First of all, generate the texture from the bitmap
			GLUtils.texImage2D(GL11.GL_TEXTURE_2D, level, bitmap, 0);
			
			if(height == 1 && width == 1) { // This means that the bitmap width and
				// height are both 1
				break;
			}
			
			level++;
			
			// Resize
			height = Math.max(1, height / 2);
			width = Math.max(1, width / 2);
			// Each level is scaled from the previous level, not from the original, with filtering
			// on.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			bitmap.recycle();
			bitmap = scaledBitmap;
		}
	}

	/**
	 * Records the atlas size and glyph size in texture units, rejects sizes that are not powers of
	 * two, then creates and binds the texture with trilinear minification. A side n passes when n
	 * & (n - 1) is 0: 256 & 255 = 0 passes, 300 & 299 = 296 fails.
	 */
	private void loadTexture(GL10 gl, Bitmap bitmap) {
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();
		tileU = (float) texture.tileImageWidth / textureWidth;
		tileV = (float) texture.tileImageHeight / textureHeight;

	    if(textureWidth == 0 || textureHeight == 0 || !((textureWidth & (textureWidth - 1)) == 0) || !((textureHeight & (textureHeight - 1)) == 0)){
	        throw new RuntimeException("Texture size must be a power of 2");
	    }

	    openglTexture = generateTextureId(gl);
	    
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
       
		// On GL11 the driver builds the mipmap chain from level 0 through GL_GENERATE_MIPMAP;
		// otherwise buildMipmap scales and uploads every level, which the mipmapped min filter
		// needs to sample.
		if(gl instanceof GL11) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		} else {
			buildMipmap(gl, bitmap, openglTexture);
		}
	}
	
	/**
	 * Copies values into the start of array; both callers pass 24 values, exactly the scratch
	 * array length.
	 */
	private void fillArray(float [] array, float ... values) {
		for (int i = 0; i < values.length; i++) {
			array[i] = values[i];
		}
	}

	/**
	 * Appends one tile's twelve vertices to all three buffers in matching order, so vertex k in
	 * each buffer describes the same point. The 145th call before renderTiles throws.
	 */
	public void addTile(TileView tileView) {
		if (++tilesAdded > MAX_TILES) {
			throw new RuntimeException("You can't add more than " + MAX_TILES + " tiles per render. Change MAX_TILES field in " + TilePainter.class.getSimpleName() + " class.");
		}
		
		// How much larger the full tile cell is than the glyph area, in each direction.
		final int dw = (TileView.WIDTH - TileView.TILE_WIDTH);
		final int dh = (TileView.HEIGHT - TileView.TILE_HEIGHT);
		TileView.Position position = tileView.getDrawPosition();
        // Each quad is two triangles, bl-tl-tr and bl-tr-br. The first quad covers the whole draw
        // position; for an unrotated tile the second keeps the right and bottom edges but moves
        // the left corners right by dw and the top corners by dh in y, toward the bottom, so the
        // glyph sits inset inside the tile.
        fillArray(tmpArray, 
                /* tile */ position.getBottomLeftCorner().x, position.getBottomLeftCorner().y, 
                /* tile */ position.getTopLeftCorner().x, position.getTopLeftCorner().y, 
                /* tile */ position.getTopRightCorner().x, position.getTopRightCorner().y, 
                /* tile */ position.getBottomLeftCorner().x, position.getBottomLeftCorner().y, 
                /* tile */ position.getTopRightCorner().x, position.getTopRightCorner().y, 
                /* tile */ position.getBottomRightCorner().x, position.getBottomRightCorner().y, 
                /* shadow */ position.getBottomLeftCorner().x + dw, position.getBottomLeftCorner().y, 
                /* shadow */ position.getTopLeftCorner().x + dw, position.getTopLeftCorner().y + dh, 
                /* shadow */ position.getTopRightCorner().x, position.getTopRightCorner().y + dh, 
                /* shadow */ position.getBottomLeftCorner().x + dw, position.getBottomLeftCorner().y, 
                /* shadow */ position.getTopRightCorner().x, position.getTopRightCorner().y + dh, 
                /* shadow */ position.getBottomRightCorner().x, position.getBottomRightCorner().y);
		
		vertexCoordinates.put(tmpArray);
		Tile tile = tileView.getTile();
        // Void tiles draw glyph cell 43; others use their glyph index. getUVForTile writes into
        // the shared uv and returns it.
        UV u = getUVForTile(uv, tile.isVoid() ? 43 : tile.getGlyph());
        // The first quad samples the background cell, the second the glyph cell, with corners in
        // the same order as the vertex positions above.
        fillArray(tmpArray, 
                /* background */ backgroundUV.u, backgroundUV.v, 
                /* background */ backgroundUV.u, backgroundUV.v + backgroundV,
                /* background */ backgroundUV.u + backgroundU, backgroundUV.v + backgroundV,
                /* background */ backgroundUV.u, backgroundUV.v,
                /* background */ backgroundUV.u + backgroundU, backgroundUV.v + backgroundV,
                /* background */ backgroundUV.u + backgroundU, backgroundUV.v,		
                /* glyph */ u.u, u.v, 
                /* glyph */ u.u, u.v + tileV, 
                /* glyph */ u.u + tileU, u.v + tileV, 
                /* glyph */ u.u, u.v, 
                /* glyph */ u.u + tileU, u.v + tileV, 
                /* glyph */ u.u + tileU, u.v );

		textureCoordinates.put(tmpArray);
		
		// One color, converted from packed ARGB to 0..1 floats, goes on all twelve vertices:
		// 0x80FF0000 gives a = 128/255 ≈ 0.502, r = 1, g = b = 0.
		final int c = tileView.getDrawColor();
	    float a = Color.alpha(c)/255f;
	    float r = Color.red(c)/255f;
	    float g = Color.green(c)/255f;
	    float b = Color.blue(c)/255f;
		for (int i=0; i < VERTEXES_PER_TILE; i++) {
			colors[i*4 + 0] = r;
			colors[i*4 + 1] = g;
			colors[i*4 + 2] = b;
			colors[i*4 + 3] = a;
		}

		colorCoordinates.put(colors);
	}
	
	/**
	 * Draws every tile added since the last call as tilesAdded * 12 vertices of GL_TRIANGLES, then
	 * resets the batch; with no tiles it returns before binding anything.
	 */
	public void renderTiles(GL10 gl) {
		if (tilesAdded == 0) {
			// Nothing to draw
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, openglTexture);
		
		
        // put left each buffer's position at the end of the written data; rewinding lets GL read
        // from the first vertex.
        textureCoordinates.rewind();
        vertexCoordinates.rewind();
        colorCoordinates.rewind();

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexCoordinates);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorCoordinates);
		
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, tilesAdded * VERTEXES_PER_TILE);

		// Rewinding again and zeroing the count makes the next addTile overwrite from the start.
		textureCoordinates.rewind();
		vertexCoordinates.rewind();
		colorCoordinates.rewind();
		
		tilesAdded = 0;
	}

	/**
	 * Glyph cells lie in columns of five, each cell one pixel larger than a glyph both ways,
	 * starting one pixel in: index 7 is column 1, row 2, so u = 1 + 39 * 1 = 40 and v = 1 + 51 * 2
	 * = 103 pixels, then divided by the atlas size.
	 */
	private UV getUVForTile(UV uv, int index) {	
		float u = 1+ (texture.tileImageWidth + 1)*(index/5) ;
		float v = 1+ (texture.tileImageHeight + 1)*(index%5) ;

		uv.u = u/textureWidth;
		uv.v = v/textureHeight;
	    return uv;
	}
}
