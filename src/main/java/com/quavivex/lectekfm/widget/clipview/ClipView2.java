/*
 * Shows a decoded image scaled to fit the view and lets the user drag and resize a square crop
 * frame over it, then cuts that area out of the bitmap. The first onDraw decodes the image at the
 * view size and lays out two rectangles: mResRect, the on-screen area the bitmap fills, and
 * mFloatRect, the crop frame kept inside it. onTouchEvent edits mFloatRect and mirrors it into the
 * nested FloatDrawable, which paints the frame and decides which handle a touch grabs.
 * getCutBitmap maps the frame's position within mResRect back onto bitmap pixels, and rotateDegree
 * turns the bitmap and redoes the layout.
 */
package com.quavivex.lectekfm.widget.clipview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quavivex.lectekfm.utils.BitmapUtils;

public class ClipView2 extends View {

	private static final int DEF_ROTATE = 90;

	private Bitmap mBitmap;
	private Paint mBitmapPaint;
	private String mBitmapPath;
	private Matrix mMatrix;
	private FloatDrawable mFloatDrawable;
	/**
	 * Crop frame in view coordinates; kept square by the layout and the corner drags.
	 */
	private Rect mFloatRect;
	/**
	 * Smallest frame side in pixels; starts at FloatDrawable.getMinSize (80) and initFloatParams
	 * can only raise it.
	 */
	private int minSize;
	/**
	 * Area of the view the scaled bitmap covers; the frame is clamped to it and getCutBitmap
	 * measures against it.
	 */
	private Rect mResRect;
	
	private float mBitmapScale = 1;
	
	//记录上次触点位置
	private float mLastX, mLastY;
	
	//当前触摸的边
	private TouchEdge mCurrentEdge = TouchEdge.EDGE_IN;
	
	// 绘制bitmap时画布的偏移
	private float canvasX,canvasY;
		
	/**
	 * Translucent shade drawn over everything outside the frame.
	 */
	private int shadeColor = Color.parseColor("#66000000");

	/*旋转角度*/
	private int degree = 0;
	
	/**
	 * Set by initBitmapDatas before decoding, so a null path or failed decode is not retried on
	 * every frame.
	 */
	private boolean bitmapHasInit;
	
	public ClipView2(Context context) {
		super(context);
		init(context);
	}
	
	public ClipView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ClipView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * minSize is seeded from the frame's corner length, and the software layer is set before any
	 * drawing happens.
	 */
	private void init(Context context) {
		mResRect = new Rect();
		mFloatRect = new Rect();
		mFloatDrawable = new FloatDrawable(context);
		minSize = mFloatDrawable.getMinSize();
		mBitmapPaint = new Paint();
		mBitmapPaint.setColor(Color.WHITE);
		mBitmapPaint.setStyle(Style.STROKE);
		mBitmapPaint.setAntiAlias(true);
		mMatrix = new Matrix();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		//重置标记，在onDraw中重新初始化
		bitmapHasInit = false;
	}

	public void setCropMinSize(int minSize){
		this.minSize = minSize;
	}
	
	/**
	 * Before the first draw only the path is stored and onDraw decodes it; afterwards the bitmap
	 * is decoded again at once.
	 */
	public void setCutBitmapPath(String path) {
		if (null != path){
			this.mBitmapPath = path;
			if(bitmapHasInit){
				initBitmapDatas();
				invalidate();
			}
		}
	}
	
	private void initBitmapDatas() {
		bitmapHasInit = true;
		if(mBitmapPath != null){

			int width = getWidth();
			int height = getHeight();
			
			// Decoded for the current view size, which is why decoding waits for onDraw rather
			// than the constructor.
			mBitmap = BitmapUtils.decodeBitmap(mBitmapPath, width, height, true);

			if(null != mBitmap){
				// A rotation made before this decoding is applied to the new bitmap too.
				if (degree != 0) {
					mBitmap = BitmapUtils.rotateBitmap(mBitmap, degree, true);
				}
				this.initFloatParams();
			}
		}	
	}
	
	/**
	 * 初始化画框位置
	 */
	private void initFloatParams(){
		int width = getWidth();
		int height = getHeight();
		float startScaleX = width / (float)mBitmap.getWidth();
		float startScaleY = height / (float)mBitmap.getHeight();
		
		// The smaller ratio wins so the whole bitmap fits. Example: view 1080x1920 and bitmap
		// 1000x1000 give 1.08 and 1.92, so the else branch uses 1.08, canvasY = (1920 - 1080) / 2
		// = 420 and mResRect = (0, 420, 1080, 1500).
		if(startScaleX >= startScaleY){
			//左右则出边
			mBitmapScale = startScaleY;
			canvasY = 0;
			canvasX =  (width -  mBitmap.getWidth() * startScaleY) / 2;

			int left = (int)canvasX;
			int right = width - left;
			mResRect.set(left, 0, right, height);
		}else{
			mBitmapScale = startScaleX;
			canvasX = 0;
			canvasY =  (height - mBitmap.getHeight() * startScaleX) / 2;
			
			int top = (int)canvasY;
			int bottom = height - top;
			mResRect.set(0, top, width, bottom);
		}
		
		//宽高中较小的一边作为切割的正方形宽高
		int resWidth = mResRect.width();
		int resHeight = mResRect.height();
		// The frame is the largest square centred in mResRect; in the example both sides are 1080,
		// so the frame equals mResRect.
		if (resWidth >= resHeight) {
			int left = mResRect.left + (resWidth - resHeight) / 2;
			mFloatRect.set(left, mResRect.top, left + resHeight, mResRect.bottom);
		} else {
			int top = mResRect.top + (resHeight - resWidth) / 2;
			mFloatRect.set(mResRect.left, top, mResRect.right, top + resWidth);
		}
		mFloatDrawable.setBounds(mFloatRect);
		mMatrix.setScale(mBitmapScale,mBitmapScale);
		
		//最小裁切尺寸不小于裁切框宽度的三分之一
		minSize = Math.max((mFloatRect.right - mFloatRect.left) / 3, minSize);
	}

	/**
	 * degree cycles 0, 90, 180, 270 and is kept so a later decode starts at the same orientation;
	 * the loaded bitmap is turned a further 90 each call and the frame is reset to the new fit.
	 */
	public void rotateDegree () {
		degree = degree+DEF_ROTATE;
		if(degree == 360){
			degree = 0;
		}
		if (mBitmap == null) {
			// Not decoded yet: initBitmapDatas turns the bitmap by degree once it is.
			return;
		}
		mBitmap = BitmapUtils.rotateBitmap(mBitmap, DEF_ROTATE, true);
		initFloatParams();
		invalidate();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction ()) {
		case MotionEvent.ACTION_DOWN :
			mLastX = event.getX();
			mLastY = event.getY();
			// The handle is chosen once per gesture, so the same edge keeps resizing even if the
			// finger leaves its hit area.
			mCurrentEdge = mFloatDrawable.getTouchEdge((int)mLastX, (int)mLastY);
			break;
		case MotionEvent.ACTION_UP :
			mCurrentEdge = TouchEdge.EDGE_IN;
			break;
		case MotionEvent.ACTION_MOVE :
			float xOffset = event.getX()-mLastX;
			float yOffset = event.getY()-mLastY;
			int offset;
			// Copy taken to tell afterwards whether this move changed the frame.
			Rect lastRect = new Rect(mFloatRect);
			if((xOffset != 0f) || (yOffset != 0f)){
				switch (mCurrentEdge) {
				case LEFT_BOTTOM:
					// Corner drags use one offset for both sides so the frame stays square; moving
					// right and down both shrink from this corner, hence x minus y. Example: dx
					// 10, dy -20 give 15, so left moves right by 15 and bottom up by 15.
					offset = (int)((xOffset - yOffset) / 2.0f);
					mFloatRect.left += offset;
					mFloatRect.bottom -= offset;
					// The minimum side is enforced first; when it hits, the bounds checks are
					// skipped for this event.
					int maxLeft = mFloatRect.right - minSize;
					if(mFloatRect.left > maxLeft){
						mFloatRect.left = maxLeft;
						mFloatRect.bottom = mFloatRect.top + minSize;
						break;
					}
					// Each overshoot past mResRect is taken back from both changed sides, keeping
					// the square.
					if(mResRect.bottom < mFloatRect.bottom){
						offset = mResRect.bottom - mFloatRect.bottom;
						mFloatRect.left -= offset;
						mFloatRect.bottom += offset;
					}
					if(mResRect.left > mFloatRect.left){
						offset = mResRect.left - mFloatRect.left;
						mFloatRect.left += offset;
						mFloatRect.bottom -= offset;
					}
					break;
				case LEFT_TOP:
					// Here dragging right or down both shrink the frame, so the two deltas are
					// averaged. Example: dx 10, dy 20 give 15, moving left and top in by 15.
					offset = (int)((xOffset + yOffset) / 2.0f);
					mFloatRect.left += offset;
					mFloatRect.top += offset;
					int maxTop = mFloatRect.bottom - minSize;
					if(mFloatRect.top > maxTop){
						mFloatRect.top = maxTop;
						mFloatRect.left = mFloatRect.right - minSize;
						break;
					}
					if(mResRect.left > mFloatRect.left){
						offset = mResRect.left - mFloatRect.left;
						mFloatRect.left += offset;
						mFloatRect.top += offset;
					}
					if(mResRect.top > mFloatRect.top){
						offset = mResRect.top - mFloatRect.top;
						mFloatRect.left += offset;
						mFloatRect.top += offset;
					}
					break;
				case RIGHT_BOTTOM:
					// Dragging right or down grows the frame from this corner, so the deltas are
					// averaged as for the top-left corner.
					offset = (int)((xOffset + yOffset) / 2.0f);
					mFloatRect.right += offset;
					mFloatRect.bottom += offset;
					int minBottom = mFloatRect.top + minSize;
					if(mFloatRect.bottom < minBottom){
						mFloatRect.bottom = minBottom;
						mFloatRect.right = mFloatRect.left + minSize;
						break;
					}
					if(mResRect.right < mFloatRect.right){
						offset = mResRect.right - mFloatRect.right;
						mFloatRect.right += offset;
						mFloatRect.bottom += offset;
					}
					if(mResRect.bottom < mFloatRect.bottom){
						offset = mResRect.bottom - mFloatRect.bottom;
						mFloatRect.right += offset;
						mFloatRect.bottom += offset;
					}
					break;
				case RIGHT_TOP:
					// Dragging right grows and dragging down shrinks from this corner, so y is
					// subtracted.
					offset = (int)((xOffset - yOffset) / 2.0f);
					mFloatRect.right += offset;
					mFloatRect.top -= offset;
					int minRight = mFloatRect.left + minSize;
					if(mFloatRect.right < minRight){
						mFloatRect.right = minRight;
						mFloatRect.top = mFloatRect.bottom - minSize;
						break;
					}
					if(mResRect.right < mFloatRect.right){
						offset = mResRect.right - mFloatRect.right;
						mFloatRect.right = mResRect.right;
						mFloatRect.top -= offset;
					}
					if(mResRect.top > mFloatRect.top){
						offset = mResRect.top - mFloatRect.top;
						mFloatRect.right -= offset;
						mFloatRect.top = mResRect.top;
					}
					break;
				case EDGE_IN:
					// Inside the frame, or outside every handle, the frame is only moved; any
					// overshoot is pushed back vertically and then horizontally without changing
					// the size.
					mFloatRect.offset((int)xOffset, (int)yOffset);
					int topShift = mResRect.top - mFloatRect.top;
					int bottomShift = mResRect.bottom - mFloatRect.bottom;
					if (topShift > 0) {
						mFloatRect.top += topShift;
						mFloatRect.bottom += topShift;
					} else if (bottomShift < 0) {
						mFloatRect.top += bottomShift;
						mFloatRect.bottom += bottomShift;
					}
					
					int leftShift = mResRect.left - mFloatRect.left;
					int rightShift = mResRect.right - mFloatRect.right;
					if (leftShift > 0) {
						mFloatRect.left += leftShift;
						mFloatRect.right += leftShift;
					} else if (rightShift < 0) {
						mFloatRect.left += rightShift;
						mFloatRect.right += rightShift;
					}
					break;
				}
			}
			// sort swaps reversed sides so left is not past right and top not past bottom before
			// the bounds go to the drawable.
			mFloatRect.sort();
			mFloatDrawable.setBounds(mFloatRect);
			invalidate();
			// The last position is updated only when the frame moved, so each event applies the
			// delta since then and moves of under a pixel add up instead of being lost.
			if (!mFloatRect.equals(lastRect)) {
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		// Returning true for every event keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Layout needs the measured size, so the first draw after attaching or creation decodes
		// and places everything.
		if(!bitmapHasInit){
			initBitmapDatas();
		}
		if(mBitmap != null){
			canvas.save();
			// The offset centres the bitmap and the matrix scales it, so it lands exactly on
			// mResRect.
			canvas.translate(canvasX, canvasY);
			//画bitmap
			canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
			canvas.restore();
		}
		
		//画阴影
		canvas.save();
		// Clipping out the frame lets one drawColor darken everything around it while the frame
		// area stays clear.
		canvas.clipRect(mFloatRect, Region.Op.DIFFERENCE);
		canvas.drawColor(shadeColor);
		canvas.restore();
		
		//画裁切框
		mFloatDrawable.draw(canvas);
	}
	
	public Bitmap getCutBitmap() {
		Bitmap bitmap = null;
		if (null != mBitmap) {
			try {
				int bitmapWidth = mBitmap.getWidth();
				int bitmapHeight = mBitmap.getHeight();
				System.out.println(bitmapWidth + " " + bitmapHeight);
				//左右偏移百分比
				float resRectWidth = mResRect.width();
				float resRectHeight = mResRect.height();
				// The frame's offset within mResRect as a fraction, applied to bitmap pixels.
				// Example: mResRect (0, 420, 1080, 1500), frame (270, 690, 810, 1230) and a
				// 1000-pixel bitmap give 0.25 on both axes, so the cut starts at (250, 250).
				float startScaleX = (mFloatRect.left - mResRect.left) / resRectWidth;
				float startScaleY = (mFloatRect.top - mResRect.top) / resRectHeight;
				//设置开始截取的位置
				int x = (int) (bitmapWidth * startScaleX);
				int y = (int) (bitmapHeight * startScaleY);

				// Size follows the same ratio: 540 / 1080 = 0.5 gives a 500x500 cut in the
				// example.
				float scaleX = mFloatRect.width()/resRectWidth;
				int imgWidth = (int) (bitmapWidth * scaleX);
				
				float scaleY = mFloatRect.height()/resRectHeight;
				int imgHeight = (int) (bitmapHeight*scaleY);
				
				bitmap = Bitmap.createBitmap(mBitmap, x, y, imgWidth, imgHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	enum TouchEdge {
		RIGHT_TOP, LEFT_BOTTOM, LEFT_TOP, RIGHT_BOTTOM, EDGE_IN 
	}
	
	/**
	 * Holds the frame bounds, draws the frame with corner marks and grid lines, and maps touch
	 * points to handles.
	 */
	static class FloatDrawable {

		private Paint mAnglePaint, shadePaint, mLinePaint;
		/**画角的线的长度*/
		private int angleLength = 40;
		private int angleStroke = 8;
		
		private Rect bounds = new Rect();

		public FloatDrawable(Context context) {
			mLinePaint = new Paint();
			mLinePaint.setColor(Color.WHITE);
			mLinePaint.setStrokeWidth(2f);
			mLinePaint.setStyle(Style.STROKE);
			mLinePaint.setAntiAlias(true);
			mAnglePaint = new Paint();
			mAnglePaint.setStrokeWidth(angleStroke);
			mAnglePaint.setAntiAlias(true);
			mAnglePaint.setColor(Color.WHITE);
			shadePaint = new Paint();
			shadePaint.setStrokeWidth(1f);
			shadePaint.setAntiAlias(true);
			shadePaint.setColor(Color.WHITE);
			shadePaint.setAlpha(125);
		}
		
		public void draw(Canvas canvas) {
			int left = getBounds().left;
			int top = getBounds().top;
			int right = getBounds().right;
			int bottom = getBounds().bottom;
			// Integer division gives 4; the corner strokes reach this far past the corners so the
			// thick lines join.
			float differ = angleStroke/2;
			// Thirds of the frame, used for the two grid lines on each axis.
			float smallRectWidth = (right - left)/3f;
			float smallRectHeight = (bottom - top)/3f;
			// 绘制边框
			canvas.drawRect(getBounds(), mLinePaint);
			//绘制四个顶角
			canvas.drawLine(left - differ, top, left + angleLength, top, mAnglePaint);
			canvas.drawLine(left - differ, bottom, left + angleLength, bottom, mAnglePaint);
			canvas.drawLine(right - angleLength, top, right + differ, top, mAnglePaint);
			canvas.drawLine(right - angleLength, bottom, right + differ, bottom, mAnglePaint);
			
			canvas.drawLine(left, top - differ, left, top + angleLength, mAnglePaint);
			canvas.drawLine(right , top - differ, right, top + angleLength, mAnglePaint);
			
			canvas.drawLine(left, bottom - angleLength, left, bottom + differ, mAnglePaint);
			canvas.drawLine(right, bottom - angleLength, right, bottom + differ, mAnglePaint);
			
			//绘制辅助线
			canvas.drawLine(left+smallRectWidth, top, left+smallRectWidth, bottom, shadePaint);
			canvas.drawLine(right-smallRectWidth, top, right-smallRectWidth, bottom, shadePaint);
			
			canvas.drawLine(left, top+smallRectHeight, right, top+smallRectHeight, shadePaint);
			canvas.drawLine(left, bottom-smallRectHeight, right, bottom-smallRectHeight, shadePaint);
		}
		
		public void setBounds(Rect rect) {
			bounds.set(rect);
		}

		public Rect getBounds() {
			return bounds;
		}

		/**
		 * Twice the corner length, 80 pixels, so the corner marks cannot overlap.
		 */
		public int getMinSize() {
			return angleLength * 2;
		}
		
		/**
		 * The bounds grow by angleLength on every side. The top-right and bottom-left squares of
		 * side 2 * angleLength are tested first; after them the whole left or top strip means
		 * LEFT_TOP and the right or bottom strip means RIGHT_BOTTOM. Example: bounds (100, 100,
		 * 500, 500) grow to (60, 60, 540, 540), so (300, 110) falls in the top strip and gives
		 * LEFT_TOP.
		 */
		public TouchEdge getTouchEdge(int x, int y) {
			TouchEdge edge;
				int angleWidth =angleLength * 2;
				int left = bounds.left - angleLength;
				int right = bounds.right + angleLength;
				int bottom = bounds.bottom + angleLength;
				int top = bounds.top - angleLength;
				Rect rightTop, leftBottom, leftX, rightX, topX, bottomX;
				rightTop = new Rect(right - angleWidth, top, right, top + angleWidth);
				leftBottom = new Rect(left, bottom - angleWidth, left + angleWidth, bottom);
				if (rightTop.contains(x, y)) {
					edge = TouchEdge.RIGHT_TOP;
				} else if (leftBottom.contains(x, y)) {
					edge = TouchEdge.LEFT_BOTTOM;
				} else {
					leftX = new Rect(left, top, left + angleWidth, bottom - angleWidth);
					topX = new Rect(left, top, right - angleWidth, top + angleWidth);
					rightX = new Rect(right - angleWidth, top + angleWidth, right, bottom);
					bottomX = new Rect(left + angleWidth, bottom - angleWidth, right, bottom);
					if (leftX.contains(x, y) || topX.contains(x, y)) {
						edge = TouchEdge.LEFT_TOP;
					} else if (rightX.contains(x, y) || bottomX.contains(x, y)) {
						edge = TouchEdge.RIGHT_BOTTOM;
					} else {
						// The middle of the frame and any point outside the grown bounds both
						// count as EDGE_IN, so dragging there moves the frame.
						edge = TouchEdge.EDGE_IN;
					}
				}
			return edge;
		}
	}
}
