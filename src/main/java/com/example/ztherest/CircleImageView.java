/*
 * Draws its picture clipped to a circle centred in the view, with a background colour filled
 * behind it, a selected colour laid over it while pressed, and an optional stroked ring outside
 * the clip. The constructor reads these from styled attributes once and keeps the border colour
 * and width in borderPaint. onDraw rebuilds the clip path from the current size on every draw.
 */
package com.example.ztherest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture in a circle, with an optional border.
 */
public class CircleImageView extends ImageView {
	private int backgroundColor;
	private boolean border;
	private int selectedColor;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, ResourceIds.Styleable.CircleImageViewStyle[ResourceIds.Styleable.CircleImageViewStyle_circleImageViewDefault]);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CircleImageView, defStyle, 0);
		backgroundColor = a.getColor(ResourceIds.Styleable.CircleImageView_view_backgroundColor, Color.TRANSPARENT);
		border = a.getBoolean(ResourceIds.Styleable.CircleImageView_view_border, false);
		borderPaint.setColor(a.getColor(ResourceIds.Styleable.CircleImageView_view_borderColor, Color.WHITE));
		borderPaint.setStrokeWidth(a.getDimension(ResourceIds.Styleable.CircleImageView_view_borderWidth, 0));
		selectedColor = a.getColor(ResourceIds.Styleable.CircleImageView_view_selectedColor, Color.TRANSPARENT);
		// The TypedArray is recycled only after the last read; the border width stays in
		// borderPaint, where onDraw reads it back.
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The pressed overlay in onDraw depends on isPressed, so the view must redraw whenever its
		// state changes.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float borderWidth = border ? borderPaint.getStrokeWidth() : 0;
		// Example: a 100 by 60 view with a 4 px border has radius 30, so the image is clipped to
		// radius 26 and the ring is stroked at radius 28, covering 26 to 30.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius - borderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		canvas.drawColor(backgroundColor);
		super.onDraw(canvas);
		if (isPressed())
			canvas.drawColor(selectedColor);
		// Restoring before the ring lifts the clip, which would otherwise hide the ring that lies
		// outside it.
		canvas.restore();
		if (border && borderWidth > 0)
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - borderWidth / 2, borderPaint);
	}
}
