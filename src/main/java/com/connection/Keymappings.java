/*
 * Places on-screen arrow and action keys over a FrameLayout and turns touches on them into key
 * events that KeySender passes to keyHandler. The constructor creates six keys. initKeyLayouts
 * adds leftKey, rightKey, upKey and touchKey0 to the container and to keyLayouts, and handleTouch
 * then hit-tests fingers against those keys' laid-out positions. Each key remembers the pointer id
 * holding it, which lets a lifting finger find its key and stops a second finger from pressing a
 * held key.
 */
package com.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fforce.alienn.R;

import java.util.ArrayList;
import java.util.List;

public final class Keymappings
{
	// variables
    private       CurrentFeatures13.TimerHandler keyHandler;

	private FrameLayout container;

	// button variables
	private KeyLayout     leftKey, rightKey, upKey, downKey,
		touchKey0, touchKey1;

	private final int  baseKeyWidth   		= 160;
	private final int  baseKeyHeight   		= 160;
	private final int  baseMargin 			= 40;


	private float lastTouchX = 0;
	private float lastTouchY = 0;
	private float dragDistance = 0;
	private final float aspectRatio = 2.6f;
	
	private       int screenWidth;
	public 		  boolean initialized = false;
	private boolean moved = false;
	
	private int touchCount = 0;
	
	public static boolean mappingEnabled = false;
	public static boolean touchLocked = false;
	public static int mappingMode = 0;
	
	// key layout collection
	public List<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();

	// key layout control class
	public class KeyLayout extends FrameLayout
	{
		/**
		 * touchX and touchY record where the key was pressed; pointerId is -1 while the key is
		 * free.
		 */
		public  float   touchX, touchY;
		private boolean clicked      = false;
		public  int keyCode 		= -1;
		public  int backgroundRes 	= -1;
		public int pointerId = -1;
		
		/*
		 * Key layout constructor
		 */
		public KeyLayout(Context context, int keyCode, int backgroundRes)
		{
			super(context);
			this.keyCode = keyCode;
			this.backgroundRes = backgroundRes;
			this.setBackgroundResource( backgroundRes );
		}

		public void setClick(boolean value) { clicked = value; }

		/**
		 * clicked selects the action, not the state. When true, the call grows the key by 4 px and
		 * sends ACTION_DOWN; when false, it shrinks the key and sends ACTION_UP; each call then
		 * flips it. handleTouch calls setClick before every toggleClick, so press and release each
		 * send one event and leave the key at its original size.
		 */
		public final void toggleClick()
		{
			if(clicked)// button clicked
			{
				LayoutParams params = (LayoutParams)this.getLayoutParams();
				params.width  += 4;
				params.height += 4;
				this.setLayoutParams(params);

				new KeySender(0, 0, keyCode, 1, KeyEvent.ACTION_DOWN).dispatch(keyHandler);

				clicked = false;

			}else{	// button not clicked
				LayoutParams params = (LayoutParams)this.getLayoutParams();
				params.width  -= 4;
				params.height -= 4;
				this.setLayoutParams(params);

				
				new KeySender(0, 0, keyCode, 1, KeyEvent.ACTION_UP).dispatch(keyHandler);

				clicked = true;
			}
		}
	};

	/*
	 * Keymappings constructor
	 */
	public Keymappings(Context context, FrameLayout container, CurrentFeatures13.TimerHandler keyHandler)
	{

		this.container = container;

		// create keys
		rightKey   	= new KeyLayout(context, KeyEvent.KEYCODE_DPAD_RIGHT, R.drawable.kright);
		leftKey   	= new KeyLayout(context, KeyEvent.KEYCODE_DPAD_LEFT, R.drawable.kleft);
		upKey   	= new KeyLayout(context, KeyEvent.KEYCODE_DPAD_UP, R.drawable.kup);
		downKey   	= new KeyLayout(context, KeyEvent.KEYCODE_DPAD_DOWN, R.drawable.kdown);

		touchKey0     = new KeyLayout(context, KeyEvent.KEYCODE_SPACE, R.drawable.ktouch0);
		touchKey1     = new KeyLayout(context, KeyEvent.KEYCODE_X, R.drawable.ktouch1);
		
		//Compute screen properties
		WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display screen = windowService.getDefaultDisplay();
		screenWidth  = screen.getWidth();

		this.keyHandler = keyHandler;
		
	}

	/*
	 * Init onScreen keylayouts
	 */
	public final void initKeyLayouts()
	{
		if(!initialized)
		{
			// Clearing first keeps the list in step with the views this call adds.
			keyLayouts.clear();

			// Sizes scale from a 1280 px wide design: keys are 160/1280 of the width and margins
			// 40/1300, multiplying before dividing to keep integer precision. A 1920 px wide
			// display gives 240 px square keys and 59 px margins.
			int keyWidth = screenWidth * baseKeyWidth / 1280;
			int keyHeight = keyWidth;
			int buttonLeftMargin = screenWidth * baseMargin / 1300;
			int buttonBottomMargin = buttonLeftMargin;

			//Show DPAD keys
			container.addView(leftKey,bottomLeftParams(keyWidth,keyHeight, buttonLeftMargin, buttonBottomMargin));
			keyLayouts.add(leftKey);
			container.addView(rightKey,bottomLeftParams(keyWidth,keyHeight, buttonLeftMargin *2 + keyWidth, buttonBottomMargin));
			keyLayouts.add(rightKey);
			container.addView(upKey,bottomRightParams(keyWidth,keyHeight, buttonLeftMargin, buttonBottomMargin));
			keyLayouts.add(upKey);

			//Show touch keys
			container.addView(touchKey0,bottomRightParams(keyWidth,keyHeight, buttonLeftMargin ,buttonBottomMargin *2 + keyHeight));
			keyLayouts.add(touchKey0);

			// Set only after the views are added, so a second call cannot re-add views that
			// already have a parent, which addView rejects.
			initialized = true;
		}
	}
	
	//Frame layout properties (left, bottom)
	private static FrameLayout.LayoutParams bottomLeftParams(int width, int height, int leftMargin, int bottomMargin)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin   = leftMargin;
		params.bottomMargin    = bottomMargin;
		params.gravity      = Gravity.BOTTOM | Gravity.LEFT;
		return params;
	}
	//Frame layout properties (right, bottom)
	private static FrameLayout.LayoutParams bottomRightParams(int width, int height, int rightMargin, int bottomMargin)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.rightMargin = rightMargin;
		params.bottomMargin = bottomMargin;
		params.gravity      = Gravity.BOTTOM | Gravity.RIGHT;
		return params;
	}

	//Key events
	@SuppressLint("NewApi")
	public final boolean handleTouch( MotionEvent event )
	{
			// The pointer index sits in the action bits above the shift. The bounds check keeps
			// getX from reading an index past the pointer count.
			final int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			boolean handled = false;
			if(index < event.getPointerCount())
			{
				switch( event.getAction() & MotionEvent.ACTION_MASK )
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						// Only the finger that went down is tested; MOVE matches no case and
						// returns false.
						int touchX = (int) event.getX(index);
						int touchY = (int) event.getY(index);
						
						//Compare touch point against key bounding boxes
						for(int i = 0; i < keyLayouts.size(); i++)
						{
							// Before the container has been laid out, getLeft and the other edges
							// read 0, so touches match no key until then.
							KeyLayout key = keyLayouts.get(i);
							// getLeft and the others are relative to the parent, and the edges
							// themselves do not count. Only the first matching key is pressed.
							// A key already held by another pointer is skipped.
							if(touchX > key.getLeft() && touchX < key.getRight() &&
									touchY > key.getTop() && touchY < key.getBottom() &&
									key.pointerId == -1)
							{
								
								// setClick(true) before toggleClick makes it enlarge the key and
								// send ACTION_DOWN.
								key.setClick(true);
								key.touchX   = touchX;
								key.touchY   = touchY;
								// This stores the pointer id, which stays with the finger while
								// indices shift, and POINTER_UP matches keys by id too.
								key.pointerId = event.getPointerId(index);
								key.toggleClick();
								handled = true;
								break;
							}
						}
						
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// The last finger has left or the gesture was cancelled: free every held key.
						for(int i = 0; i < keyLayouts.size(); i++)
						{
							KeyLayout key = keyLayouts.get(i);
							if(key.pointerId != -1)
							{
								// setClick(false) makes toggleClick shrink the key and send
								// ACTION_UP; pointerId is cleared afterwards so the key can be
								// pressed again.
								key.setClick(false);
								key.toggleClick();
								key.pointerId = -1;
								handled = true;
							}
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// Releases at most one key, the first one held by the lifting finger's id.
						for(int i = 0; i < keyLayouts.size(); i++)
						{
							KeyLayout key = keyLayouts.get(i);
							if(key.pointerId == event.getPointerId(index))
							{
								key.setClick(false);
								key.toggleClick();
								key.pointerId = -1;
								handled = true;
								break;
							}
						}
						break;
				}
		}
		// Returns false for MOVE and for touches that press or release no key.
		return handled;
	}
}
