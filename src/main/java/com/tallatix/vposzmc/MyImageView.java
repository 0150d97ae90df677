/*
 * Gives an image a pressed feel. A touch in the middle third of both axes shrinks the image and
 * the release grows it back, while a touch elsewhere tilts it in 3D and the release levels it
 * again. onTouchEvent picks a handler at press time and sends it message 1 on press and 6 on
 * release; each handler then re-posts messages to itself to step the animation, rewriting the
 * image matrix every frame. The handlers share the idle flag, the touch offsets and outOfBounds,
 * and the listener fires when a release animation ends with the finger still inside.
 */
package com.tallatix.vposzmc;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    public interface ImageClickListener {
        void onImageClick();
    }
    
	public boolean  touchEnabled					= true;
    public int      degree                         = 10;
    public boolean  needsInit                      = true;
    public float    scale                          = 0.95f;
    public boolean  idle                           = true;
    /**
     * True when the finger moved outside the view, which suppresses the click.
     * A cancelled gesture sets it as well.
     */
    public boolean  outOfBounds                    = false;
    public boolean  centerTouched                  = false;
    public boolean  horizontalSwipe                = false;
    public float    touchOffsetX                   = 0;
    public float    touchOffsetY                   = 0;
    public int      viewWidth;
    public int      viewHeight;
    public ImageClickListener clickListener                  = null;
    public Camera   camera                         = new Camera();// 复杂的矩阵操作类，可以实现三维变换,进行空间变换
    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getDegree() {
        return degree;
    }

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet as) {
		super(context, as);

	}

	public float getScale() {
        return scale;
    }

    /**
     * Runs from the first onDraw because getWidth and getHeight are still 0 before layout; the
     * drawable must be a BitmapDrawable or the cast throws.
     */
    public void initSize(){
        this.viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		this.viewHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        ((BitmapDrawable) this.getDrawable()).setAntiAlias(true);
    }
    
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(needsInit){
            needsInit = false;
            this.initSize();
        }
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG |
                                                         Paint.FILTER_BITMAP_FLAG));
    }

	/**
	 * Calls super first so the base view still sees the event, and returns true even when disabled
	 * so the view keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x, y;
        if(touchEnabled == false)
        	return true;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		    x = event.getX();
		    y = event.getY();
            // Offsets are center minus touch, so a positive X means the left half and a positive Y
            // the upper half. Example: in a 300x150 view a press at (50,75) gives offsets 100 and
            // 0, so horizontalSwipe is true.
            touchOffsetX = this.viewWidth / 2 - x;
            touchOffsetY = this.viewHeight / 2 - y;
            horizontalSwipe = Math.abs(touchOffsetX) > Math.abs(touchOffsetY);
            // With the same 300x150 view the center box is x in (100,200) and y in (50,100),
            // bounds excluded; integer division rounds the thirds down.
            centerTouched = (x > this.viewWidth / 3 && x < this.viewWidth * 2 / 3 && y > this.viewHeight / 3 && y < this.viewHeight * 2 /3);
            outOfBounds = false;
            if(centerTouched)
                centerHandler.sendEmptyMessage(1);
            else
                edgeHandler.sendEmptyMessage(1);
			break;
		case MotionEvent.ACTION_MOVE:
            x = event.getX();
            y = event.getY();
            // The flag follows the latest move, so sliding out and back in before lifting restores
            // the click.
            if(x > this.viewWidth || y > this.viewHeight || x < 0 || y < 0)
                outOfBounds = true;
            else
                outOfBounds = false;

			break;
		// A gesture taken over by the parent eases back as a release does, but gives no click.
		case MotionEvent.ACTION_CANCEL:
			outOfBounds = true;
		case MotionEvent.ACTION_UP:
			// centerTouched still holds the press-time choice, so the release always goes to the
			// handler that ran the press.
			if(centerTouched)
                centerHandler.sendEmptyMessage(6);
            else {
                edgeHandler.sendEmptyMessage(6);
            }
			break;
		}
		return true;
	}

    /**
     * Each handler is bound to the looper of the thread that builds the view and keeps its own
     * matrix and counters; here progress is the current tilt in degrees.
     */
    public Handler edgeHandler = new Handler(){
        Matrix matrix = new Matrix();
        float progress = 0;

        @Override
        public void handleMessage(Message msg){
        	super.handleMessage(msg);
            // The copy is replaced inside rotateMatrix, because camera.getMatrix overwrites its
            // contents, so each frame draws an absolute tilt rather than adding to the last one.
            matrix.set(MyImageView.this.getImageMatrix());
            switch(msg.what)
            {
            	case 1:
            		progress = 0;
            		MyImageView.this.applyRotation(matrix, horizontalSwipe ? progress : 0, horizontalSwipe ? 0 : progress);
            		edgeHandler.sendEmptyMessage(2);
            		break;
            	case 2:
                    MyImageView.this.applyRotation(matrix, horizontalSwipe ? progress : 0, horizontalSwipe ? 0 : progress);
                    // The limit test runs after drawing, so the last frame is the first value at
                    // or past the limit; with degree 10 the press draws 0 (message 1), then 0, 2,
                    // 4, 6, 8, 10.
                    if(progress < MyImageView.this.getDegree())
                        edgeHandler.sendEmptyMessage(2);
                    else
                    	setIdle(true);
                    progress += 2;
                    break;
                case 3:
                	MyImageView.this.applyRotation(matrix, horizontalSwipe ? progress : 0, horizontalSwipe ? 0 : progress);
                	// Release mirrors the press: degree 10 draws 10 (message 6), then 10, 8, 6, 4,
                	// 2, 0, and the click fires only after the level frame.
                	if(progress > 0)
                		edgeHandler.sendEmptyMessage(3);
                	else
                	{
                		setIdle(true);
                        if(outOfBounds == false && clickListener != null)
                            clickListener.onImageClick();	
                	}
                	progress -= 2;
                    break;
                case 6:
                	progress = getDegree();
                	MyImageView.this.applyRotation(matrix, horizontalSwipe ? progress : 0, horizontalSwipe ? 0 : progress);
                	edgeHandler.sendEmptyMessage(3);
            }
        }
    };

    public Handler centerHandler = new Handler(){
        Matrix matrix = new Matrix();
        int step = 0;
        float scaleFactor;
        // Only the end of the release clicks; the press animation ends without one.
        boolean released;

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            matrix.set(MyImageView.this.getImageMatrix());
            switch(msg.what){
                case 1:
                	if(MyImageView.this.isIdle() == false)
                		return;
                	MyImageView.this.setIdle(false);
                	step = 0;
                	released = false;
                	// Example with scale 0.95: the factor is 0.95^0.25 ≈ 0.9873, applied once here
                	// and five times by message 2 (step 0 through 4). Because postScale compounds
                	// on the copied matrix, the image ends at 0.95^1.5 ≈ 0.926 of its size.
                	scaleFactor = (float)Math.sqrt(Math.sqrt(MyImageView.this.getScaleValue()));
                    MyImageView.this.applyScale(matrix, scaleFactor);
                    centerHandler.sendEmptyMessage(2);
                    break;
                case 2:
                    MyImageView.this.applyScale(matrix, scaleFactor);
                    if(step < 4)
                        centerHandler.sendEmptyMessage(2);
                    else {
                        MyImageView.this.setIdle(true);
                        if(released && outOfBounds == false && clickListener != null)
                            clickListener.onImageClick();
                    }
                    step ++;
                    break;
                case 6:
                	// A release during the press animation re-posts itself until idle, so the
                	// shrinking finishes before the growing starts.
                	if(MyImageView.this.isIdle() == false)
                		centerHandler.sendEmptyMessage(6);
                	else
                	{
                		MyImageView.this.setIdle(false);
                    	step = 0;
                    	released = true;
                    	// The reciprocal root over the same six applications multiplies by
                    	// 0.95^-1.5, undoing the press scale.
                    	scaleFactor = (float)Math.sqrt(Math.sqrt(1 / MyImageView.this.getScaleValue()));
                        MyImageView.this.applyScale(matrix, scaleFactor);
                        centerHandler.sendEmptyMessage(2);
                	}
            }
        }
    };

    /**
     * The horizontal angle turns the image about the Y axis, the vertical one about the X axis. The
     * pivot is the edge opposite the touch.
     */
    public final synchronized void rotateMatrix(Matrix matrix, float horizontalAngle, float verticalAngle) {
    	//获取图形的中心点
        int centerX = (int) (viewWidth * 0.5f);
        int centerY = (int) (viewHeight * 0.5f);
        camera.save();//保存状态
        // An upper-half touch (positive offset Y) keeps the X-axis angle's sign and a right-half
        // touch (negative offset X) keeps the Y-axis angle's sign; the opposite halves negate
        // them.
        camera.rotateX(touchOffsetY > 0 ? verticalAngle : -verticalAngle);//矩阵转动x度
        camera.rotateY(touchOffsetX < 0 ? horizontalAngle : -horizontalAngle);//矩阵转动y度
        camera.getMatrix(matrix);//设置最终的转化矩阵
        camera.restore();//恢复到上一次camera.save()，也就是说只操作save和restore之间的矩阵

        // preTranslate moves the pivot to the origin before the camera rotation and postTranslate
        // moves it back; for a left-half touch the pivot is (viewWidth, centerY). Only one angle
        // is nonzero per gesture because the callers zero the other by horizontalSwipe, and with
        // both at 0 no branch runs.
        if(touchOffsetX > 0 && horizontalAngle != 0){
            matrix.preTranslate(-viewWidth, -centerY); 
            matrix.postTranslate(viewWidth, centerY);
        }
        else if(touchOffsetY > 0 && verticalAngle != 0){
            matrix.preTranslate(-centerX, -viewHeight);
            matrix.postTranslate(centerX, viewHeight);
        }
        else if(touchOffsetX < 0 && horizontalAngle != 0){
            matrix.preTranslate(0, -centerY);
            matrix.postTranslate(0, centerY);
        }
        else if(touchOffsetY < 0 && verticalAngle != 0){
            matrix.preTranslate(-centerX, 0);
            matrix.postTranslate(centerX, 0);
        }
        setImageMatrix(matrix);
    }

    private boolean isIdle(){
        return idle;
    }

    private float getScaleValue(){
        return scale;
    }

    private boolean setIdle(boolean idle) {
        this.idle = idle;
        return idle;
    }

    private void applyRotation(Matrix matrix, float horizontalAngle, float verticalAngle){
        rotateMatrix(matrix, horizontalAngle, verticalAngle);
    }

    private void applyScale(Matrix matrix, float scaleFactor) {
        scaleMatrix(matrix, scaleFactor);
    }

    /**
     * Scales about the inner center. Unlike rotateMatrix, it multiplies onto whatever the matrix
     * already holds, which is why centerHandler's frames compound.
     */
    public final synchronized void scaleMatrix(Matrix matrix, float scaleFactor) {
        int centerX = (int) (viewWidth * 0.5f);
        int centerY = (int) (viewHeight * 0.5f);
        matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
        setImageMatrix(matrix);
    }

    public void setImageClickListener(ImageClickListener listener){
        this.clickListener = listener;
    }
}
