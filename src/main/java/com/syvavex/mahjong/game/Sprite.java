package com.syvavex.mahjong.game;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap drawn as a textured rectangle. The frame is in GL coordinates: y up, top above bottom.
 * Rendering leaves the arrays enabled and the colour white, as TilePainter expects.
 */
public class Sprite {
	private final int texture;
	private final int width;
	private final int height;
	private final FloatBuffer vertexes = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer textureCoordinates = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	/**
	 * Uploads the bitmap as a texture; the flags mirror the image.
	 */
	public Sprite(GL10 gl, Bitmap bitmap, boolean flipHorizontally, boolean flipVertically) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();

		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		texture = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Bitmap rows go top down, so v = 0 is the image's top edge. Order: bl, br, tl, tr.
		float left = flipHorizontally ? 1 : 0;
		float top = flipVertically ? 1 : 0;
		textureCoordinates.put(new float[] { left, 1 - top, 1 - left, 1 - top, left, top, 1 - left, top });
		textureCoordinates.rewind();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setFrame(RectF frame) {
		vertexes.put(new float[] { frame.left, frame.bottom, frame.right, frame.bottom, frame.left, frame.top, frame.right, frame.top });
		vertexes.rewind();
	}

	public void render(GL10 gl) {
		render(gl, 1);
	}

	/**
	 * Draws with every channel scaled by alpha, as the premultiplied blending expects.
	 */
	void render(GL10 gl, float alpha) {
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColor4f(alpha, alpha, alpha, alpha);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexes);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinates);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
}
