/*
 * Draws an order's progress as a row of icons with labels and connecting lines. setState clamps
 * the new state and asks for a redraw. onDraw picks one of two layouts: four equal slots for
 * states 0..3, or two slots for the cancelled or invalid states. All positions come from the
 * current view size and the decoded icon sizes on each draw.
 */
package com.valterix.waimai.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.shougou.kuaican.R;

/**
 * onDraw builds new paints, rects and points on every frame, which this lint rule would flag.
 */
@SuppressLint("DrawAllocation")
public class OrderProgreesView extends View {
	/**
	 * Values 0..3 index stateTexts and also set how many steps are drawn as reached.
	 */
	public static final int STATE_CANCEL = -1;
	public static final int STATE_WAIT = 0;
	public static final int STATE_ACCEPT = 1;
	public static final int STATE_DIS = 2;
	public static final int STATE_FINISH = 3;

	/**
	 * Lowest value setState keeps; anything smaller is raised to this.
	 */
	public static final int STATE_INVALID = -2;

	/**
	 * Label i is drawn black when i <= mState and grey otherwise.
	 */
	private String[] stateTexts = new String[] { "等待接单", "已接单", "配送中", "已完成" };

	/**
	 * The plain icons 2..4 are used for steps already reached and the underscore variants for
	 * steps not yet reached. Icons 5 and 6 appear only in the two-slot layout.
	 */
	private Bitmap mOrderProgIc1, mOrderProgIc2, mOrderProgIc3, mOrderProgIc4,
			mOrderProgIc5, mOrderProgIc6, mOrderProgIc2_, mOrderProgIc3_,
			mOrderProgIc4_;
	/**
	 * 14sp converted once to pixels for the current display.
	 */
	private float textSize;
	private int mState = STATE_WAIT;

	public OrderProgreesView(Context context) {
		super(context);
		init();
	}

	public OrderProgreesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OrderProgreesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every bitmap is decoded once per view here, not on each draw.
	 */
	private void init() {
		mOrderProgIc1 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_1);
		mOrderProgIc2 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_2);
		mOrderProgIc3 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_3);
		mOrderProgIc4 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_4);
		mOrderProgIc5 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_5);
		mOrderProgIc6 = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_6);
		mOrderProgIc2_ = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_2_);
		mOrderProgIc3_ = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_3_);
		mOrderProgIc4_ = BitmapFactory.decodeResource(
				getResources(), R.drawable.order_progress_4_);
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
				getResources().getDisplayMetrics());
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		// Examples: setState(7) stores 3, setState(-5) stores -2, setState(-1) stores -1.
		if (state > STATE_FINISH) {
			mState = STATE_FINISH;
		} else if (state < STATE_INVALID) {
			mState = STATE_INVALID;
		} else {
			mState = state;
		}

		// Schedules onDraw so the new state appears.
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);

		// After the clamp in setState, 0..3 take the four-slot path and -1 or -2 take the two-slot
		// path.
		if (mState >= 0) { // 正常状态
			accept(canvas);
		} else { // 无效或取消
			notAccept(canvas);
		}

	}

	private void notAccept(Canvas canvas) {

		MPaint mIconPaint = new MPaint();
		// The width is split into two slots, and each icon is centred in its slot. Example: width
		// 400 gives propWidth 200 and centres at 100 and 300.
		int propWidth = getWidth() / 2;

		Rect mOrderProgIc1Rect = new Rect(), mOrderProgIc5Rect = new Rect(), mOrderProgIc6Rect = new Rect();

		mOrderProgIc1Rect.left = propWidth / 2 - mOrderProgIc1.getWidth() / 2;
		// Puts 90% of the icon above the vertical midpoint. Example: height 200 and icon height 40
		// give top = 100 - 36 = 64.
		mOrderProgIc1Rect.top = getHeight() / 2 - (int) (mOrderProgIc1.getHeight()
				* 0.9);
		canvas.drawBitmap(mOrderProgIc1, mOrderProgIc1Rect.left,
				mOrderProgIc1Rect.top, mIconPaint);

		mOrderProgIc6Rect.left = propWidth / 2 + propWidth
				- mOrderProgIc6.getWidth() / 2;
		mOrderProgIc6Rect.top = getHeight() / 2 - (int) (mOrderProgIc6.getHeight()
				* 0.9);
		if (mState == STATE_CANCEL) {
			canvas.drawBitmap(mOrderProgIc6, mOrderProgIc6Rect.left,
					mOrderProgIc6Rect.top, mIconPaint);
		}

		mOrderProgIc5Rect.left = propWidth / 2 + propWidth
				- mOrderProgIc5.getWidth() / 2;
		mOrderProgIc5Rect.top = getHeight() / 2 - (int) (mOrderProgIc5.getHeight()
				* 0.9);
		// 无效和取消的绘制哪个取决于状态
		if (mState == STATE_CANCEL) {
			// Cancelled (-1) shows icon6. Invalid (-2) shows icon5 alone.
			canvas.drawBitmap(mOrderProgIc6, mOrderProgIc6Rect.left,
					mOrderProgIc6Rect.top, mIconPaint);
		} else {
			canvas.drawBitmap(mOrderProgIc5, mOrderProgIc5Rect.left,
					mOrderProgIc5Rect.top, mIconPaint);
		}

		// 绘制状态文字
		int icTop = mOrderProgIc1Rect.top;
		String textTemp = "";
		MPaint mTextPaint = new MPaint();
		textTemp = "等待接单";
		mTextPaint.reset();
		mTextPaint.setTextSize(textSize);
		mTextPaint.setColor(Color.BLACK);
		int textWidth = (int) mTextPaint.measureText(textTemp);
		Point textPoint = new Point();
		textPoint.x = propWidth / 2 - textWidth / 2;
		// The baseline is the icon top mirrored about the midpoint. Example: height 200 and icTop
		// 64 give a baseline of 136, below the icon's bottom at 104.
		textPoint.y = (getHeight() - icTop);
		canvas.drawText(textTemp, textPoint.x, textPoint.y, mTextPaint);

		if (mState == STATE_CANCEL) {
			textTemp = "订单取消";
		} else {
			textTemp = "无效订单";
		}

		textPoint.x = propWidth / 2 + propWidth - textWidth / 2;
		textPoint.y = (getHeight() - icTop);
		canvas.drawText(textTemp, textPoint.x, textPoint.y, mTextPaint);

		// 绘制横向线条
		// 左右两个icon之间的间隔
		int space = mOrderProgIc5Rect.left - mOrderProgIc1Rect.left
				- mOrderProgIc1.getWidth() * 2;
		// Line thickness of 2dp converted to pixels.
		int lineHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
						.getDisplayMetrics());
		int icHeight = mOrderProgIc1.getHeight();
		MPaint lP = new MPaint();
		lP.reset();
		lP.setColor(Color.parseColor("#FF3716"));
		lP.setStrokeWidth(lineHeight);

		Point start, end;
		start = new Point();
		end = new Point();
		// The line starts one icon width past the left icon's right edge and ends half an icon
		// width before the right icon's left edge. Example: propWidth 200 and icons 40 wide give a
		// left icon at 80, so the line starts at 140; the right icon is at 280, so it ends at 260.
		start.x = mOrderProgIc1Rect.left
				+ (int) (mOrderProgIc1.getWidth() * 1.5);
		// Icon vertical centre, moved up by half the line thickness.
		start.y = icHeight / 2 + icTop - lineHeight / 2;

		end.x = mOrderProgIc5Rect.left
				- (int) (mOrderProgIc5.getWidth() * 0.5);
		end.y = start.y;
		canvas.drawLine(start.x, start.y, end.x, end.y, lP);
	}

	private void accept(Canvas canvas) {

		MPaint mIconPaint = new MPaint();
		// 先同步绘制icon o o o o
		// 等分
		int propWidth = getWidth() / 4;
		// 第一个左边
		// mOrderProgIc1Rect.left要减去icon自身宽度的一半
		Rect mOrderProgIc1Rect = new Rect();
		// Four equal slots; width 400 gives propWidth 100 and icon centres at 50, 150, 250 and
		// 350.
		mOrderProgIc1Rect.left = propWidth / 2 - mOrderProgIc1.getWidth() / 2;
		mOrderProgIc1Rect.top = getHeight() / 2 - (int) (mOrderProgIc1.getHeight()
				* 0.9);

		// 第二个左边=第一个icon左边+等分间隔
		Rect mOrderProgIc2Rect = new Rect();
		mOrderProgIc2Rect.left = propWidth / 2 + propWidth
				- mOrderProgIc2.getWidth() / 2;
		mOrderProgIc2Rect.top = getHeight() / 2 - (int) (mOrderProgIc2.getHeight()
				* 0.9);

		// 第三个左边=第二个icon左边+等分间隔
		Rect mOrderProgIc3Rect = new Rect();
		mOrderProgIc3Rect.left = propWidth * 2 + propWidth / 2
				- mOrderProgIc2.getWidth() / 2;
		mOrderProgIc3Rect.top = getHeight() / 2 - (int) (mOrderProgIc3.getHeight()
				* 0.9);

		// 第四个左边=第三个icon左边+等分间隔
		Rect mOrderProgIc4Rect = new Rect();
		mOrderProgIc4Rect.left = propWidth * 3 + propWidth / 2
				- mOrderProgIc2.getWidth() / 2;
		mOrderProgIc4Rect.top = getHeight() / 2 - (int) (mOrderProgIc4.getHeight()
				* 0.9);

		// setState and the check in onDraw keep mState within 0..3 here. Steps up to the state use
		// the plain icon and later steps use the underscore icon. Example: STATE_DIS (2) draws
		// icons 1, 2 and 3, then 4_.
		switch (mState) {
		case STATE_WAIT:
			canvas.drawBitmap(mOrderProgIc1, mOrderProgIc1Rect.left,
					mOrderProgIc1Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc2_, mOrderProgIc2Rect.left,
					mOrderProgIc2Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc3_, mOrderProgIc3Rect.left,
					mOrderProgIc3Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc4_, mOrderProgIc4Rect.left,
					mOrderProgIc4Rect.top, mIconPaint);
			break;
		case STATE_ACCEPT:
			canvas.drawBitmap(mOrderProgIc1, mOrderProgIc1Rect.left,
					mOrderProgIc1Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc2, mOrderProgIc2Rect.left,
					mOrderProgIc2Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc3_, mOrderProgIc3Rect.left,
					mOrderProgIc3Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc4_, mOrderProgIc4Rect.left,
					mOrderProgIc4Rect.top, mIconPaint);
			break;
		case STATE_DIS:
			canvas.drawBitmap(mOrderProgIc1, mOrderProgIc1Rect.left,
					mOrderProgIc1Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc2, mOrderProgIc2Rect.left,
					mOrderProgIc2Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc3, mOrderProgIc3Rect.left,
					mOrderProgIc3Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc4_, mOrderProgIc4Rect.left,
					mOrderProgIc4Rect.top, mIconPaint);
			break;
		case STATE_FINISH:
			canvas.drawBitmap(mOrderProgIc1, mOrderProgIc1Rect.left,
					mOrderProgIc1Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc2, mOrderProgIc2Rect.left,
					mOrderProgIc2Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc3, mOrderProgIc3Rect.left,
					mOrderProgIc3Rect.top, mIconPaint);
			canvas.drawBitmap(mOrderProgIc4, mOrderProgIc4Rect.left,
					mOrderProgIc4Rect.top, mIconPaint);
			break;
		}

		// icon文字绘制
		int icTop = mOrderProgIc1Rect.top;
		Point textPoint = null;

		String textTemp = "";
		MPaint mTextPaint = null;
		// 绘制等待接单 已接单 配送中 已完成
		for (int i = 0; i < stateTexts.length; i++) {
			mTextPaint = new MPaint();
			mTextPaint.reset();
			// Steps after the current state are grey.
			if (i > mState) {
				mTextPaint.setColor(Color.parseColor("#7F7F7F"));
			} else {
				mTextPaint.setColor(Color.BLACK);
			}
			mTextPaint.setTextSize(textSize);
			textTemp = stateTexts[i];
			int textWidth = (int) mTextPaint.measureText(textTemp);
			textPoint = new Point();
			// Centres the label under slot i. Example: propWidth 100, i = 2 and a text width of 56
			// give x = 200 + 50 - 28 = 222.
			textPoint.x = propWidth * i + propWidth / 2 - textWidth / 2;
			textPoint.y = (getHeight() - icTop);
			canvas.drawText(textTemp, textPoint.x, textPoint.y, mTextPaint);

		}
		// 绘制横向线条
		int lineWidth = mOrderProgIc1.getWidth();
		int lineHeight = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
						.getDisplayMetrics());
		int icHeight = mOrderProgIc1.getHeight();
		for (int i = 0; i < 3; i++) {
			MPaint lP = new MPaint();
			lP.reset();
			lP.setColor(Color.parseColor("#FF3716"));
			// Connector i joins slots i and i+1 and turns red once mState reaches i+1. Example:
			// mState 2 gives red connectors 0 and 1 and a grey connector 2.
			if (i + 1 > mState) {
				lP.setColor(Color.parseColor("#7F7F7F"));
			} else {
				lP.setColor(Color.parseColor("#FF3716"));
			}
			lP.setStrokeWidth(lineHeight);

			Point start, end;
			start = new Point();
			end = new Point();

			// Example: propWidth 100 and an icon 40 wide give connector 0 running from 80 to 120.
			start.x = (i + 1) * propWidth - lineWidth / 2;
			start.y = icHeight / 2 + icTop - lineHeight / 2;

			end.x = start.x + lineWidth;
			end.y = start.y;
			canvas.drawLine(start.x, start.y, end.x, end.y, lP);
		}

	}

	// 自定义画笔
	final class MPaint extends Paint {
		/**
		 * Anti-aliasing is set both here and in reset, so the reset() calls made before each use
		 * still draw smooth shapes.
		 */
		public MPaint() {
			super();
			setAntiAlias(true);
		}

		@Override
		public void reset() {
			super.reset();
			setAntiAlias(true);
		}
	}

	// 自定义点类
	final class Point {
		private int x;
		private int y;

		public Point() {

		}

		public Point(int x, int y) {
			super();
			this.x = x;
			this.y = y;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void print() {
			System.out.println("x->" + x + "  y:" + y);
		}

	}
}
