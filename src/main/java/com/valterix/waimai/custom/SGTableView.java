/*
 * Draws a fixed points table: nine rows of 42 dp each, split into three columns at 25% and 75% of
 * the view width. The first row is the header. The first column holds two category cells that span
 * the rows below them, and the texts array fills the action and points columns. init works out
 * dp-based sizes from the display density. Width is read again in onDraw, and getRectHeight gives
 * the height the drawing needs.
 */
package com.valterix.waimai.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class SGTableView extends View {
	
	private static final int BORDER_COLOR = Color.parseColor("#D2D2D2");
	private static final int TEXT_COLOR = Color.parseColor("#3F3F3F");
	private static final float BORDER_WIDTH = 1.5f;
	/**
	 * One header row plus the eight texts rows; rectHeight is derived from it.
	 */
	public static final int ROW_COUNT = 9;
	private int dip_10;
	private int margins = 10;
	private int rectWidth;
	private int rectHeight;
	private int rowHeight;
	/**
	 * Each entry is {action, points}; entry i is drawn in table row i + 1.
	 */
	private static final String[][] texts = {
		{"登录", "3分/天"},
		{"消费后评论", "2分/条"},
		{"会员注册", "10分/次"},
		{"在线支付订餐", "10分/元"},
		{"分享转发", "2分/条"},
		{"系统删除评论", "-4分/条"},
		{"刷APP，通知警告无效", "-5分/次"},
		{"滥发广告链接，警告无效", "-5分/次"},
	};
	
	public int getRectHeight() {
		return rectHeight;
	}

	public SGTableView(Context context) {
		super(context);
		init();
	}

	public SGTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SGTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		dip_10 = getDip(10);
		margins = dip_10;
		rowHeight = getDip(42);
		// getWidth() is still 0 during construction, so onDraw replaces this value.
		rectWidth = getWidth();
		rectHeight = rowHeight * ROW_COUNT;
	}
	
	private int getDip(int dips) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
	}
	
	private float getSp(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rectWidth = getWidth();
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(BORDER_COLOR);
		paint.setStrokeWidth(BORDER_WIDTH);
		paint.setAntiAlias(true);
		
		// Inset by 1 px so the 1.5 px stroke is not clipped on the left, top or right edges.
		Rect rect = new Rect(1, 1, getWidth() - 1, rectHeight);
		canvas.drawRect(rect, paint);
		canvas.drawLine((int)(rectWidth * 0.25), 0, (int)(rectWidth * 0.25), rectHeight, paint);
		canvas.drawLine((int)(rectWidth * 0.75), 0, (int)(rectWidth * 0.75), rectHeight, paint);
		
		// Lines under rows 1 and 6 (i 0 and 5) span the full width; the rest start at the 25%
		// divider. That merges the first column into a five-row cell for texts 0–4 and a three-row
		// cell for texts 5–7.
		for (int i = 0; i < 8; i++) {
			int x = (int)(rectWidth * 0.25);
			int y = rowHeight * (i + 1);
			int x2 = getWidth();
			int y2 = y;
			if (i == 0 || i == 5) {
				x = 0;
			}
			canvas.drawLine(x, y, x2, y2, paint);
		}
		
		Paint paint2 = new Paint();
		paint2.setColor(TEXT_COLOR);
		paint2.setStyle(Paint.Style.FILL);
		paint2.setTextSize(getSp(15));
		paint2.setAntiAlias(true);
		
		String category = "产品类别";
		// Centering assumes each character is about textSize wide: x = (column width − chars ×
		// textSize) / 2. With a width of 1080 and a textSize of 45 this gives (270 − 180) / 2 =
		// 45.
		canvas.drawText(category, (int)(rectWidth * 0.25 - paint2.getTextSize() * category.length()) / 2, (int)(rowHeight - paint2.getTextSize()), paint2);
		
		String action= "行为";
		// Centering across the full width also centres the text in the middle column, since that
		// column is symmetric about 0.5 of the width.
		canvas.drawText(action, (int)(rectWidth - paint2.getTextSize() * action.length()) / 2, (int)(rowHeight - paint2.getTextSize()), paint2);
		
		String score = "积分";
		// (1.75w − n·s) / 2 equals 0.875w − n·s / 2, the centre of the right column, which runs
		// from 0.75w to w.
		canvas.drawText(score, (int)(rectWidth * 1.75 - paint2.getTextSize() * score.length()) / 2, (int)(rowHeight - paint2.getTextSize()), paint2);
		
		// 基础行为
		String jichuxingwei = "基础行为";
		// The baseline sits at the middle of the five-row span that starts below the header.
		canvas.drawText(jichuxingwei, (int)(rectWidth * 0.25 - paint2.getTextSize() * jichuxingwei.length()) / 2, rowHeight + 5 * rowHeight / 2, paint2);
		
		// 产品类别
		String danggaoleibie = "产品类别";
		canvas.drawText(danggaoleibie, (int)(rectWidth * 0.25 - paint2.getTextSize() * danggaoleibie.length()) / 2, 6 * rowHeight + 3 * rowHeight / 2, paint2);
		
		// 内容
		Paint paint3 = new Paint();
		paint3.setColor(TEXT_COLOR);
		paint3.setStyle(Paint.Style.FILL);
		paint3.setTextSize(getSp(12));
		paint3.setAntiAlias(true);
		
		for (int i = 0; i < texts.length; i++) {
			// 行为
			canvas.drawText(texts[i][0], (int)(rectWidth * 0.25 + getDip(7)), (int)(rowHeight / 1.6) + rowHeight * (i + 1), paint3);
			
			// 积分
			int rightStartX = rectWidth - (int)(rectWidth * 0.25);
			// Centered in the right column like the header, then shifted 8 dp to the right.
			canvas.drawText(texts[i][1], rightStartX + ( (int)(rectWidth * 0.25) - (texts[i][1].length() * paint3.getTextSize()) ) / 2 + getDip(8), (int)(rowHeight / 1.6) + rowHeight * (i + 1), paint3);
		}
	}

}
