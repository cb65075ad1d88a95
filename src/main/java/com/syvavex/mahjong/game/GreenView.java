/*
 * Draws a digital-clock readout. The background is filled, a rounded black panel is drawn inside
 * it, and each character of the text is painted from per-digit drawables or a colon drawable in
 * equal-width cells. Size comes from the "0" drawable's intrinsic size plus outer and inner
 * margins, fitting exactly five cells, as in "07:55". setText stores the string and invalidates
 * the view so that onDraw repaints it.
 */
package com.syvavex.mahjong.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.grebenetz.mahjongsolitaire.R;
import com.sebbia.utils.DIPConvertor;

import java.util.Locale;

/**
 * View отображения времени в виде 8-битного зелёного текста на чёрном фоне 
 *
 */
public class GreenView extends View {
	// Толина чёрного фона  со всех сторон дисплея
	private final static int MARGIN_OUTER = DIPConvertor.dptopx(2);
	// Расстояние от чёрной области до нарисованных цифр 
	private final static int MARGIN_INNER = DIPConvertor.dptopx(2);
	
	/** Нарисованные цифры */
	private Drawable[] digits = new Drawable[10];
	/** Нарисованное представление разделителя  */
	private Drawable colon;
	
	/** Текст, отображаемый на экранчике */
	private String text;
	
	private Paint blackPaint;
	
	/**
	 * In the layout editor, every digit uses the 8 image and shows "88:88". At runtime, digits_0
	 * to digits_9 are looked up by name, so all ten drawables must exist.
	 */
	public GreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) {
			setText("88:88");
			for (int i = 0; i < digits.length; i++) {
				digits[i] = getResources().getDrawable(R.drawable.digits_8);
			}
		} else {
			for (int i = 0; i < digits.length; i++) {
				int resourceId = getResources().getIdentifier(String.format(Locale.US, "digits_%d", i), "drawable", getContext().getPackageName());
				digits[i] = getResources().getDrawable(resourceId);
			}
		}
		colon = getResources().getDrawable(R.drawable.digits_colon);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
	}
	
	private int getContentWidth() {
		return 5*digits[0].getIntrinsicWidth() + 2*MARGIN_OUTER + 2*MARGIN_INNER;
	}
	
	private int getContentHeight() {
		return digits[0].getIntrinsicHeight() + 2*MARGIN_OUTER + 2*MARGIN_INNER; 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int contentWidth = getContentWidth();
		int contentHeight = getContentHeight();
		
		canvas.drawColor(0xFFBA9741);
		
		// The panel is inset by the outer margin on every side and has 4 dp corner radii.
		canvas.drawRoundRect(new RectF(MARGIN_OUTER, MARGIN_OUTER, contentWidth - MARGIN_OUTER, contentHeight - MARGIN_OUTER), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), blackPaint);
		
		// With null text, only the background and the empty panel are drawn.
		if (text == null) return;
		int digitWidth = digits[0].getIntrinsicWidth();
		int digitHeight = digits[0].getIntrinsicHeight();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Drawable drawable;
			
			if (c == ':') {
				drawable = colon;
				int drawableWidth = drawable.getIntrinsicWidth();
				// The colon is centred in a digit-wide cell: with a 20 px digit and an 8 px colon,
				// each side is inset by (20 - 8) / 2 = 6 px.
				drawable.setBounds(MARGIN_OUTER + MARGIN_INNER + i * digitWidth + (digitWidth - drawableWidth)/2, MARGIN_OUTER + MARGIN_INNER, MARGIN_OUTER + MARGIN_INNER + i * digitWidth + digitWidth - (digitWidth - drawableWidth)/2, MARGIN_OUTER + MARGIN_INNER + digitHeight);
			} else {
				// c - '0' maps '0'..'9' to indexes 0..9, so the text must contain only digits and
				// colons.
				drawable = digits[c - '0'];
				drawable.setBounds(MARGIN_OUTER + MARGIN_INNER + i * digitWidth, MARGIN_OUTER + MARGIN_INNER, MARGIN_OUTER + MARGIN_INNER + i * digitWidth + digitWidth, MARGIN_OUTER + MARGIN_INNER + digitHeight);
			}
			
			drawable.draw(canvas);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// EXACTLY uses the given size, AT_MOST takes the smaller of the content size and the
		// limit, and UNSPECIFIED uses the content size.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width;
		int height;

		// Измеряем ширину
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = getContentWidth();

			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		// Измеряем высоту
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = getContentHeight();

			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		setMeasuredDimension(width, height);
	}
	
	/**
	 * Текущий текст
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Устоновить текст
	 */
	public void setText(String text) {
		this.text = text;
		invalidate();
	}
}
