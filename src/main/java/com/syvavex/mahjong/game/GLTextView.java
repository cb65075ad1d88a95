package com.syvavex.mahjong.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;

/**
 * A line of text drawn with its paint, centred in its frame, at its alpha. The text is drawn into a
 * texture the first time it renders after a change.
 */
public class GLTextView {
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private final RectF frame = new RectF();
	private float alpha = 1;
	private Sprite sprite;

	public TextPaint getTextPaint() {
		return textPaint;
	}

	public void setText(String text) {
		this.text = text;
		sprite = null;
	}

	public void setFrame(RectF frame) {
		this.frame.set(frame);
		sprite = null;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void render(GL10 gl) {
		if (sprite == null) {
			sprite = new Sprite(gl, drawText(), false, false);
			sprite.setFrame(frame);
		}
		sprite.render(gl, alpha);
	}

	/**
	 * Draws the text centred on a bitmap whose sides are the frame's, rounded up to powers of two.
	 */
	private Bitmap drawText() {
		int width = Math.max(1, Integer.highestOneBit((int) Math.ceil(frame.width()) * 2 - 1));
		int height = Math.max(1, Integer.highestOneBit((int) Math.ceil(Math.abs(frame.height())) * 2 - 1));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float x = width / 2f - textPaint.measureText(text) / 2;
		float y = height / 2f - (textPaint.ascent() + textPaint.descent()) / 2;
		Paint.Align align = textPaint.getTextAlign();
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, textPaint);
		textPaint.setTextAlign(align);
		return bitmap;
	}
}
