/*
 * Draws a virtual joystick and a 2x2 block of touch keys over a FrameLayout and turns touches into
 * key events that KeySender passes to keyHandler. The constructor builds the views and sizes them
 * from the display height. initKeyLayouts then adds the touch keys, plus a fixed stick unless
 * useSticks is set, and handleTouch is fed each MotionEvent after that. The stick's screen
 * rectangle, corners and center, kept in stickBounds and the Point fields, are what handleTouch
 * tests touches against and measures the stick from. The held direction lives in the static
 * DirectionState fields, so every instance shares it, and each change releases the old direction's
 * keys before pressing the new ones.
 */
package com.connection;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fforce.alienn.R;

import java.util.ArrayList;
import java.util.List;

public final class Highlighting
{
	/**
	 * Key codes sent for the four stick directions. The constructor rewrites them from layoutMode,
	 * and because they are static every instance and caller sees the same values.
	 */
	public final static class KeyCodes
	{
		public static int keyLeft  = KeyEvent.KEYCODE_DPAD_LEFT;
		public static int keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
		public static int keyUp    = KeyEvent.KEYCODE_DPAD_UP;
		public static int keyDown  = KeyEvent.KEYCODE_DPAD_DOWN;
	};
	
	/**
	 * Direction codes shared by handleTouch, releaseDirection and showDirection: -1 none, 0 up, 1
	 * down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7 down-right. previousDirection
	 * holds the direction whose keys are held down, so a change can be detected and released.
	 */
	public final static class DirectionState
	{
		public static int previousDirection = -1;
		public static int currentDirection  = -1;
	}
	
	/**
	 * One direction image of the stick. Nine of these are stacked at the same place, and
	 * showDirection makes the one for the current direction visible.
	 */
	public class StickLayout extends FrameLayout
	{
		private int backgroundRes = -1;
		private int    stickId    = -1;
		
		public StickLayout(Context context, int backgroundId)
		{
			super(context);
			this.backgroundRes = backgroundId;
			this.setBackgroundResource( backgroundId );
		}
	}
	
	/**
	 * A touch key that sends its own key code. pointerId is the id of the finger holding it, or -1
	 * when it is free; handleTouch uses it to skip keys already held and to find the key to
	 * release when that finger lifts.
	 */
	public class KeyLayout extends FrameLayout
	{
		private int backgroundRes = -1;
		private int keyCode       = -1;
		private boolean pressed   = false;
		private int pointerId = -1;
		private Rect hitArea;
		
		public KeyLayout(Context context, int keyCode, int backgroundRes)
		{
			super(context);
			this.backgroundRes = backgroundRes;
			this.keyCode       = keyCode;
			hitArea = new Rect();
			this.setBackgroundResource( backgroundRes );
		}
		
		/**
		 * pressed selects the action, not the current state. When true, the call grows the key by
		 * 4 px and sends ACTION_DOWN; when false, it shrinks the key by 4 px and sends ACTION_UP;
		 * either way the call then flips the flag. Callers set pressed before every call (true to
		 * press, false to release), so a press followed by a release returns the key to its
		 * laid-out size. The view must already have layout params from being added to the
		 * container.
		 */
		public final void togglePressed()
		{
			if( pressed )
			{
				LayoutParams params = (LayoutParams)this.getLayoutParams();
				params.width  += 4;
				params.height += 4;
				this.setLayoutParams( params );
				
				new KeySender(0, 0, this.keyCode, 1, KeyEvent.ACTION_DOWN).dispatch( keyHandler );
				
				pressed = false;
			}
			else
			{
				LayoutParams params = (LayoutParams)this.getLayoutParams();
				params.width  -= 4;
				params.height -= 4;
				this.setLayoutParams( params );
				
				new KeySender(0, 0, this.keyCode, 1, KeyEvent.ACTION_UP).dispatch( keyHandler );
				
				pressed = true;
			}
		}
	}
	
	//Variables
	private final float  PI   = 3.14159265358979f;
	private FrameLayout container;
	// Sticks
	public StickLayout   leftStick, rightStick, upStick, downStick;
	public StickLayout   upRightStick, upLeftStick, downRightStick, downLeftStick;
	public KeyLayout     touchKey0, touchKey1, touchKey2, touchKey3;
	public StickLayout   centerStick;
	/**
	 * Stick position set by handleTouch. stickX and stickY run from -1 to 1, with x positive to
	 * the right and y positive downward. stickAngle is in degrees, with 0 down, 90 right, 180 up
	 * and 270 left, and stickMagnitude is the distance from the center.
	 */
	float   stickX, stickY, stickAngle, stickMagnitude;
	private int    directionCount = 8; // 4 = cross, 8 = with diagonals
	private int     layoutMode = 0; // 0 = DPAD, 1 = WASD
	/**
	 * With useSticks on, the stick appears under a finger that lands in the lower-left hot zone
	 * instead of being fixed. With keyLayoutsEnabled off, touches outside the stick send their
	 * coordinates instead of pressing touch keys.
	 */
	private   boolean useSticks  = false, keyLayoutsEnabled = true;
	/**
	 * Below a magnitude of deadZone no direction is held. hotZoneRatio and marginRatio bound where
	 * a dynamic stick may start: the bottom 60% of the height and the left 20% of the width.
	 */
	private   final float deadZone   = 0.2f;
	private   final float hotZoneRatio = 0.6f;
	private   final float marginRatio = 0.2f;
	/**
	 * Stick and key sizes are fractions of the display height; for example, 720 px gives a 252 px
	 * stick and 144 px keys.
	 */
	private   final float stickSizeRatio   = 0.35f;
	private   final float keySizeRatio   = 0.20f;
	private   final float leftMarginRatio = 0.03f;
	private   final float rightMarginRatio = 0.03f;
	private   final float bottomMarginRatio = 0.03f;
	public  boolean    initialized = false;
	/**
	 * True while a dynamic stick's views are in the container. It stops a second finger from
	 * adding them again, which addView rejects because they already have a parent.
	 */
	private boolean    dynamicStickShown = false;
	/**
	 * Screen rectangle of the stick. It stays empty until addSticks or the dynamic-stick code sets
	 * it, and an empty Rect contains no point, so no touch reaches the stick before then.
	 */
	Rect stickBounds = new Rect();
	/**
	 * Touch keys in the order they were added; handleTouch scans this list to press and release
	 * keys.
	 */
	public List<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();
		
	private       int screenWidth, screenHeight;
	private       int stickSize = 0, keySize = 0;
	/**
	 * touchPoint is the clamped touch position. minPoint, maxPoint and centerPoint are the stick's
	 * corners and center, set by updateStickBounds.
	 */
	private       Point touchPoint  = new Point();
	private       Point centerPoint = new Point();
	private       Point minPoint    = new Point();
	private       Point maxPoint    = new Point();
	/**
	 * Id of the finger last found inside the stick, or -1 when none; a POINTER_UP with this id
	 * recenters the stick.
	 */
	private       int activePointerId = -1, pendingPointerId = -1;
	private       CurrentFeatures13.TimerHandler keyHandler;
	
	/**
	 * Creates every stick and key view without adding any, reads the display size and derives
	 * stickSize and keySize from it, then picks the direction key codes for layoutMode.
	 */
	public Highlighting(Context context, FrameLayout container, CurrentFeatures13.TimerHandler keyHandler)
	{
		this.container = container;
		
		//Create sticks
		this.rightStick     = new StickLayout(context, R.drawable.kright);
		this.leftStick      = new StickLayout(context, R.drawable.kleft);
		this.upStick        = new StickLayout(context, R.drawable.kup);
		this.downStick      = new StickLayout(context, R.drawable.kdown);
		this.upRightStick   = new StickLayout(context, R.drawable.kup_right);
		this.upLeftStick    = new StickLayout(context, R.drawable.kup_left);
		this.downRightStick = new StickLayout(context, R.drawable.kdown_right);
		this.downLeftStick  = new StickLayout(context, R.drawable.kdown_left);
		// The four touch keys each send a fixed letter key code that does not depend on
		// layoutMode.
		this.touchKey0     = new KeyLayout(context, KeyEvent.KEYCODE_A, R.drawable.ktouch0);
		this.touchKey1     = new KeyLayout(context, KeyEvent.KEYCODE_D, R.drawable.ktouch1);
		this.touchKey2     = new KeyLayout(context, KeyEvent.KEYCODE_F, R.drawable.ktouch2);
		this.touchKey3     = new KeyLayout(context, KeyEvent.KEYCODE_S, R.drawable.ktouch3);
		this.centerStick    = new StickLayout(context, R.drawable.knone);
		
		//Compute screen properties
		WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display screen = windowService.getDefaultDisplay();
		screenWidth  = screen.getWidth();
		screenHeight = screen.getHeight();

		this.keyHandler = keyHandler;
		
		this.stickSize = (int)(screenHeight * stickSizeRatio);
		this.keySize = (int)(screenHeight * keySizeRatio);
		
		// Writes the static KeyCodes, so the most recently built instance decides the codes every
		// instance sends.
		if( layoutMode == 0 )
		{
			KeyCodes.keyLeft  = KeyEvent.KEYCODE_DPAD_LEFT;
			KeyCodes.keyRight = KeyEvent.KEYCODE_DPAD_RIGHT;
			KeyCodes.keyUp    = KeyEvent.KEYCODE_DPAD_UP;
			KeyCodes.keyDown  = KeyEvent.KEYCODE_DPAD_DOWN;
		}
		else if( layoutMode == 1 )
		{
			KeyCodes.keyLeft  = KeyEvent.KEYCODE_A;
			KeyCodes.keyRight = KeyEvent.KEYCODE_D;
			KeyCodes.keyUp    = KeyEvent.KEYCODE_W;
			KeyCodes.keyDown  = KeyEvent.KEYCODE_S;
		}
	}
	
	/**
	 * Adds the touch keys in a 2x2 block at the bottom right, each step one keySize plus one
	 * margin. Each key gets a hitArea computed the same way as its layout margins. For example, on
	 * a 1280x720 display the margins are 21 and the keys 144, so touchKey0 covers 1115..1259 by
	 * 555..699 and touchKey1, directly above it, covers 390..534 vertically. The initialized check
	 * stops a second call from adding views that already have a parent.
	 */
	public final void initKeyLayouts()
	{
		if( !initialized )
		{

			// All three margin ratios are 0.03, so the margins are equal, e.g. (int)(720 * 0.03) =
			// 21. With useSticks off, a fixed stick is added here. With it on, sticks are added
			// where a finger lands.
			int buttonLeftMargin = (int)(screenHeight * leftMarginRatio);
			int rightMargin = (int)(screenHeight * rightMarginRatio);
			int bottomMargin = (int)(screenHeight * bottomMarginRatio);

			//Show sticks
			if(!useSticks)
				addSticks(buttonLeftMargin,bottomMargin);
			
			//Show touch keys
			container.addView(touchKey0, bottomRightParams(keySize, keySize, rightMargin, bottomMargin));
			// hitArea comes from the display size rather than the laid-out view. It matches the
			// drawn key only when the container spans the whole display with its origin at the
			// top-left.
			touchKey0.hitArea = createKeyBounds(rightMargin, bottomMargin);
			keyLayouts.add(touchKey0);
			container.addView(touchKey1, bottomRightParams(keySize, keySize, rightMargin, bottomMargin * 2 + keySize));
			touchKey1.hitArea = createKeyBounds(rightMargin, bottomMargin * 2 + keySize);
			keyLayouts.add(touchKey1);
			container.addView(touchKey2, bottomRightParams(keySize, keySize, rightMargin * 2 + keySize, bottomMargin));
			touchKey2.hitArea = createKeyBounds(rightMargin * 2 + keySize, bottomMargin);
			keyLayouts.add(touchKey2);
			container.addView(touchKey3, bottomRightParams(keySize, keySize, rightMargin * 2 + keySize, bottomMargin * 2 + keySize));
			touchKey3.hitArea = createKeyBounds(rightMargin * 2 + keySize, bottomMargin * 2 + keySize);
			keyLayouts.add(touchKey3);
		}
		initialized = true;
	}
	
	//Sticks positions
	private void updateStickBounds(int stickSize, int leftMargin, int bottomMargin)
	{
		stickBounds.left    = leftMargin;
		stickBounds.top     = screenHeight - stickSize - bottomMargin;
		stickBounds.right   = leftMargin + stickSize;
		stickBounds.bottom  = screenHeight - bottomMargin;
		
		minPoint.x = stickBounds.left;
		minPoint.y = stickBounds.top;
		maxPoint.x = stickBounds.right;
		maxPoint.y = stickBounds.bottom;
		
		centerPoint.x = stickBounds.left + (stickSize / 2);
		centerPoint.y = screenHeight - (stickSize / 2) - bottomMargin;
	}

	/**
	 * The margins are measured as in bottomRightParams.
	 */
	private Rect createKeyBounds(int rightMargin, int bottomMargin)
	{
		Rect keyBounds = new Rect();

		// The margins are subtracted from the display's right and bottom edges, mirroring a
		// BOTTOM|RIGHT gravity view, and the key spans keySize in each direction.
		keyBounds.left = screenWidth - keySize  - rightMargin;
		keyBounds.top = screenHeight - keySize - bottomMargin;
		keyBounds.right = screenWidth - rightMargin;
		keyBounds.bottom = screenHeight - bottomMargin;

		return keyBounds;

	}
	
	/**
	 * Sends the key-up events. handleTouch calls this to end the previous
	 * direction when the direction changes or the stick is let go. -1 matches no case, so nothing
	 * is sent.
	 */
	private void releaseDirection(int direction)
	{
		// Reads the current KeyCodes, so the released codes match the pressed ones only if
		// KeyCodes has not changed in between.
		switch( direction )
		{
			case 0: //Up
				new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 1: //Down
				new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 2: //Left
				new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 3: //Right
				new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			// Diagonal directions hold two keys, so both are released, horizontal first.
			case 4: //Up Left
				new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_UP).send( keyHandler );
				new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 5: //Up Right
				new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_UP).send( keyHandler );
				new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 6: //Down Left
				new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_UP).send( keyHandler );
				new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
				
			case 7: //Down Right
				new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_UP).send( keyHandler );
				new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_UP).send( keyHandler );
				break;
		}
	}
	
	//Display pressed stick
	private void showDirection(int direction)
	{
		// Hides all nine images first so only the image for the given direction stays visible. -1
		// shows the center image, and a value outside -1..7 leaves every image hidden.
		centerStick.setVisibility( View.INVISIBLE );
		downStick.setVisibility( View.INVISIBLE );
		upStick.setVisibility( View.INVISIBLE );
		rightStick.setVisibility( View.INVISIBLE );
		leftStick.setVisibility( View.INVISIBLE );
		downRightStick.setVisibility( View.INVISIBLE );
		upRightStick.setVisibility( View.INVISIBLE );
		downLeftStick.setVisibility( View.INVISIBLE );
		upLeftStick.setVisibility( View.INVISIBLE );
		switch( direction )
		{
			case -1: //Center
				centerStick.setVisibility( View.VISIBLE );
				break;
				
			case 0: //Up
				upStick.setVisibility( View.VISIBLE );
				break;
				
			case 1: //Down
				downStick.setVisibility( View.VISIBLE );
				break;
				
			case 2: //Left
				leftStick.setVisibility( View.VISIBLE );
				break;
				
			case 3: //Right
				rightStick.setVisibility( View.VISIBLE );
				break;
				
			case 4: //Up Left
				upLeftStick.setVisibility( View.VISIBLE );
				break;
				
			case 5: //Up Right
				upRightStick.setVisibility( View.VISIBLE );
				break;
				
			case 6: //Down Left
				downLeftStick.setVisibility( View.VISIBLE );
				break;
				
			case 7: //Down Right
				downRightStick.setVisibility( View.VISIBLE );
				break;
		}
	}
	
	//Remove cross sticks
	private void removeCrossSticks()
	{
		// Removes the five views that the 4-direction dynamic stick adds, so each of them can be
		// added again at the next touch.
		container.removeView(centerStick);
		container.removeView(upStick);
		container.removeView(downStick);
		container.removeView(leftStick);
		container.removeView(rightStick);
	}
	
	//Remove all sticks
	private void removeAllSticks()
	{
		// Removes all nine views, the same set addSticks adds.
		container.removeView(centerStick);
		container.removeView(upStick);
		container.removeView(downStick);
		container.removeView(leftStick);
		container.removeView(rightStick);
		container.removeView(upRightStick);
		container.removeView(downRightStick);
		container.removeView(upLeftStick);
		container.removeView(downLeftStick);
	}
	
	//Show sticks and update bounding box
	private void addSticks(int leftMargin, int bottomMargin)
	{
		// All nine images are added at the same place and size, stacked, with only the center
		// image left visible; showDirection later switches which one shows. updateStickBounds runs
		// with the same margins so the hit rectangle matches the drawn stick. None of the views
		// may already have a parent, so a second call needs removeAllSticks in between.
		container.addView(centerStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		container.addView(rightStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		rightStick.setVisibility( View.INVISIBLE );
		container.addView(leftStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		leftStick.setVisibility( View.INVISIBLE );
		container.addView(upStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		upStick.setVisibility( View.INVISIBLE );
		container.addView(downStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		downStick.setVisibility( View.INVISIBLE );
		container.addView(upRightStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		upRightStick.setVisibility( View.INVISIBLE );
		container.addView(upLeftStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		upLeftStick.setVisibility( View.INVISIBLE );
		container.addView(downRightStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		downRightStick.setVisibility( View.INVISIBLE );
		container.addView(downLeftStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
		downLeftStick.setVisibility( View.INVISIBLE );

		updateStickBounds(stickSize,leftMargin,bottomMargin);
	}
	
	//Frame layout properties (left, bottom)
	private static FrameLayout.LayoutParams bottomLeftParams(int width, int height, int leftMargin, int bottomMargin)
	{
		// With BOTTOM|LEFT gravity the margins are measured from the container's bottom-left
		// corner, so callers position views from the bottom edge.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin   = leftMargin;
		params.bottomMargin    = bottomMargin;
		params.gravity      = Gravity.BOTTOM | Gravity.LEFT;
		return params;
	}
	//Frame layout properties (right, bottom)
	private static FrameLayout.LayoutParams bottomRightParams(int width, int height, int rightMargin, int bottomMargin)
	{
		// Same as bottomLeftParams but anchored at the bottom-right corner, which is how
		// createKeyBounds measures its margins.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.rightMargin = rightMargin;
		params.bottomMargin = bottomMargin;
		params.gravity      = Gravity.BOTTOM | Gravity.RIGHT;
		return params;
	}

    //Handles the touch event
	public final boolean handleTouch(MotionEvent event)
	{
		// Handles one MotionEvent in four ways: a full release on UP or CANCEL; a stick release
		// when the stick's finger lifts; a key release for any other lifting finger; otherwise a
		// pass over every pointer that may start a dynamic stick, update the direction or press
		// keys. Returns true when the event touched the stick or a key, and false for a full
		// release or a lifted finger that held nothing.
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		// The index of the finger going up or down is packed into the action bits; it names a
		// specific finger only for POINTER_DOWN and POINTER_UP and is 0 otherwise.
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT ;
		int pointerId;
		try {
			// Ids, unlike indices, stay with a finger for the whole gesture, which is why
			// activePointerId and the key pointerIds store ids.
			pointerId = event.getPointerId(pointerIndex);
		} catch (Error e) {
			pointerId = (action & 8) >> 8;
		}
		
		//Up event or gesture cancelled
		if( actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL )
		{
			// The last finger has left or the gesture was cancelled. Recenter, end the held
			// direction, free every key, and return false.
			touchPoint.x = centerPoint.x;
			touchPoint.y = centerPoint.y;
			stickAngle   = 0.0f;
			stickX       = stickY = stickAngle = 0.0f;
			activePointerId = -1;
			// releaseDirection must read currentDirection before it is reset to -1 below, or the
			// held direction keys would get no ACTION_UP.
			showDirection( -1 );
			releaseDirection( DirectionState.currentDirection );
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
			
			//Remove stick
			if( useSticks )
			{
				// The dynamic stick's views are removed so the next touch in the hot zone can add
				// them again elsewhere. The set removed matches the set added for directionCount.
				if( directionCount == 4 )
					removeCrossSticks();
				else if( directionCount == 8 )
					removeAllSticks();
				dynamicStickShown = false;
			}
			
			//Release all pressed keys
			for(int i = 0; i < keyLayouts.size(); i++)
			{
				KeyLayout key = keyLayouts.get(i);
				if(key.pointerId != -1)
				{
					key.pressed = false;
					key.pointerId = -1;
					key.togglePressed();
				}
			}
			
			return false;
		}
		//Stick pointer released
		if(actionCode == MotionEvent.ACTION_POINTER_UP && pointerId == activePointerId)
		{
			// The stick's own finger lifted while others stay down. Keys are left as they are.
			touchPoint.x = centerPoint.x;
			touchPoint.y = centerPoint.y;
			stickAngle   = 0.0f;
			stickX       = stickY = stickAngle = 0.0f;
			activePointerId = -1;
			showDirection( -1 );
			releaseDirection( DirectionState.currentDirection );
            DirectionState.previousDirection = -1;
            DirectionState.currentDirection = -1;
			
			//Remove stick
			if( useSticks )
			{
				if( directionCount == 4 )
					removeCrossSticks();
				else if( directionCount == 8 )
					removeAllSticks();
				dynamicStickShown = false;
			}
			
			return true;
		}
		
		//Key released
		if( actionCode == MotionEvent.ACTION_POINTER_UP )
		{

			//Release the touch key held by this pointer
			for(int i = 0; i < keyLayouts.size(); i++)
			{
				// Reached for a lifting finger that is not the stick's. Only the first key held by
				// this id is released, and false means the finger held no key.
				KeyLayout key = keyLayouts.get(i);
				if(key.pointerId == pointerId)
				{
					key.pressed = false;
					key.pointerId = -1;
					key.togglePressed();
					return true;
				}
			}

			return false;
	
		}
		else //All other events
		{
			// This branch handles DOWN, POINTER_DOWN, MOVE and any other action. It checks every
			// pointer, not just the one that changed, so a MOVE updates the stick from whichever
			// finger is inside it.
			boolean stickHandled = false, keyHandled = false, touchPointHandled = false;
			//Touch point count
			for(int i = 0; i < event.getPointerCount(); i++)
			{
				int id 		 = event.getPointerId(i);
				int touchX   = (int)event.getX(i);
				int touchY   = (int)event.getY(i);

                //Show dynamic sticks
				if((actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN)&&
						touchX < marginRatio * screenWidth && touchY > (1.0f - hotZoneRatio) * screenHeight && useSticks && !dynamicStickShown)
				{
					// Entered when a finger lands in the hot zone while a dynamic stick is on and
					// none is shown (on 1280x720, x < 256 and y > about 288). The stick is
					// centered under the finger: touch (200, 500) with stickSize 252 gives
					// leftMargin 74 and bottomMargin 94, so the stick spans 74..326 by 374..626
					// with center (200, 500).
					dynamicStickShown = true;
					if( directionCount == 4 )
					{
						// In 4-direction mode only the center and four cross images are added, and
						// the center image is hidden here.
						int leftMargin = touchX - (stickSize / 2);
						int bottomMargin  = screenHeight - touchY - (stickSize / 2);
						container.addView(centerStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
						if(useSticks)
							centerStick.setVisibility( View.INVISIBLE );
						container.addView(rightStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
						rightStick.setVisibility( View.INVISIBLE );
						container.addView(leftStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
						leftStick.setVisibility( View.INVISIBLE );
						container.addView(upStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
						upStick.setVisibility( View.INVISIBLE );
						container.addView(downStick, bottomLeftParams(stickSize, stickSize, leftMargin, bottomMargin));
						downStick.setVisibility( View.INVISIBLE );
						updateStickBounds(stickSize,leftMargin,bottomMargin);
					}
					else if( directionCount == 8 )
					{
						// In 8-direction mode addSticks adds all nine images and also updates the
						// bounds.
						addSticks(touchX - (stickSize / 2), screenHeight - touchY - (stickSize / 2));
					}
				}
				
				//Calculate direction and display stick
				if( stickBounds.contains(touchX, touchY) )
				{
					// Any pointer inside the stick rectangle drives the stick and becomes
					// activePointerId; with two fingers inside, the later one in pointer order
					// wins.
					activePointerId = id;
					touchPoint.x   = touchX;
					touchPoint.y   = touchY;
					// p is the same object as touchPoint, so the clamping below writes to
					// touchPoint itself.
					Point p = touchPoint;
					Point b = minPoint;
					Point e = maxPoint;
					Point c = centerPoint;
					//Adjust p to bounds of stick
					if(p.x > e.x) p.x = e.x;
					if(p.x < b.x)   p.x = b.x;
					if(p.y > e.y) p.y = e.y;
					if(p.y < b.y)   p.y = b.y;
					//Compute x and y from center [-1 .. +1]
					if(p.x == c.x)
						stickX = 0.0f;
					else if(p.x >= c.x)
						stickX = (float)(p.x - c.x) / (float)(e.x - c.x);
					else
						stickX = (float)(p.x - b.x) / (float)(c.x - b.x) - 1.0f;
					// Each axis is scaled separately on each side of the center, so the edges map
					// to -1 and +1 and the center to 0. For example, with b (21, 447), c (147,
					// 573) and e (273, 699), touch (210, 573) gives stickX 63 / 126 = 0.5 and
					// stickY 0, while touch (147, 500) gives stickY 53 / 126 - 1, about -0.58.
					if(p.y == c.y)
						stickY = 0.0f;
					else if(p.y >= c.y)
						stickY = (float)(p.y - c.y) / (float)(e.y - c.y);
					else
						stickY = (float)(p.y - b.y) / (float)(c.y - b.y) - 1.0f;
					
					// Converts the position to degrees. Straight right (0.5, 0) gives 0 - 90, then
					// abs, which is 90. Straight left (-0.5, 0) gives 0 - 90 - 180, then abs,
					// which is 270. With stickX 0 the division gives an infinity, so straight down
					// gives 90 - 90 = 0 and straight up gives -90 - 90, then abs, which is 180. At
					// the exact center 0/0 is NaN, but the magnitude 0 is under the dead zone, so
					// no direction is chosen from it.
					stickAngle = (float)Math.atan( stickY / stickX ) * 180.0f / PI;
					stickAngle -= 90.0f;
					if(stickX < 0)
						stickAngle -= 180.0f;
					
					stickAngle   = Math.abs( stickAngle );
					stickMagnitude = (float)Math.sqrt((stickX * stickX) + (stickY * stickY));
					// For example, (0.1, 0.1) has magnitude about 0.14, which is under 0.2, so it
					// gives direction -1.
					if( stickMagnitude >= deadZone )
					{
						// Axis directions get 90-degree sectors in 4-direction mode. In
						// 8-direction mode they get 60-degree sectors, with 30-degree diagonal
						// sectors between them. For example, 45 degrees gives 3 (right) in
						// 4-direction mode and 7 (down-right) in 8-direction mode.
						if( directionCount == 4 )
						{
							//Cross sticks
							if(  (stickAngle >= 315.0f) || (stickAngle < 45.0f) )
							{
								//Down
								DirectionState.currentDirection = 1;
							}
							else if( (stickAngle >= 45.0f) && (stickAngle < 135.0f) )
							{
								//Right
								DirectionState.currentDirection = 3;
							}
							else if( (stickAngle >= 135.0f) && (stickAngle < 225.0f) )
							{
								//Up
								DirectionState.currentDirection = 0;
							}
							else if( (stickAngle >= 225.0f) && (stickAngle < 315.0f) )
							{
								//Left
								DirectionState.currentDirection = 2;
							}
						}
						else if( directionCount == 8 )
						{
							//Diagonal sticks
							if(  (stickAngle >= 330.0f) || (stickAngle < 30.0f) )
							{
								//Down
								DirectionState.currentDirection = 1;
							}
							else if( (stickAngle >= 30.0f) && (stickAngle < 60.0f) )
							{
								//Right Down
								DirectionState.currentDirection = 7;
							}
							else if( (stickAngle >= 60.0f) && (stickAngle < 120.0f) )
							{
								//Right
								DirectionState.currentDirection = 3;
							}
							else if( (stickAngle >= 120.0f) && (stickAngle < 150.0f) )
							{
								//Right Up
								DirectionState.currentDirection = 5;
							}
							else if( (stickAngle >= 150.0f) && (stickAngle < 210.0f) )
							{
								//Up
								DirectionState.currentDirection = 0;
							}
							else if( (stickAngle >= 210.0f) && (stickAngle < 240.0f) )
							{
								//Left Up
								DirectionState.currentDirection = 4;
							}
							else if( (stickAngle >= 240.0f) && (stickAngle < 300.0f) )
							{
								//Left
								DirectionState.currentDirection = 2;
							}
							else if( (stickAngle >= 300.0f) && (stickAngle < 330.0f) )
							{
								//Left Down
								DirectionState.currentDirection = 6;
							}
						}
					}
					else
						DirectionState.currentDirection = -1;
					
					//Release the previous direction and send the new one
					if( DirectionState.previousDirection != DirectionState.currentDirection)
					{
						// Events are sent only when the direction changes: the old direction's
						// keys get ACTION_UP first, then the new direction's keys get ACTION_DOWN,
						// so a steady stick holds its keys without repeats. For example, going
						// from down-right (7) to right (3) releases right and down, then presses
						// right again.
						releaseDirection( DirectionState.previousDirection );
						// -1 matches no case here, so moving into the dead zone only releases.
						switch( DirectionState.currentDirection )
						{
							case 0: //Up
								new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 1: //Down
								new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 2: //Left
								new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 3: //Right
								new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 4: //Up Left
								new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 5: //Up Right
								new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								new KeySender(0, 0, KeyCodes.keyUp, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 6: //Down Left
								new KeySender(0, 0, KeyCodes.keyLeft, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
								
							case 7: //Down Right
								new KeySender(0, 0, KeyCodes.keyRight, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								new KeySender(0, 0, KeyCodes.keyDown, 1, KeyEvent.ACTION_DOWN).send( keyHandler );
								break;
						}
					}
					// Recorded on every event so the next event compares against what is now held.
					DirectionState.previousDirection = DirectionState.currentDirection;
					showDirection( DirectionState.currentDirection );
                    stickHandled = true;
				}
				//Touch keys pressed
				else if(actionCode == MotionEvent.ACTION_DOWN || actionCode == MotionEvent.ACTION_POINTER_DOWN)
				{
					
					// Keys are pressed only on DOWN or POINTER_DOWN and only by pointers outside
					// the stick. Since every pointer is checked, a finger already holding a key is
					// seen again but skipped by the pointerId test.
					if( keyLayoutsEnabled )
					{
						for(int j = 0; j < keyLayouts.size(); j++)
						{
							KeyLayout key = keyLayouts.get(j);
							if(key.hitArea.contains(touchX, touchY) &&
									key.pointerId == -1)
							{
								// Setting pressed to true makes togglePressed grow the key and
								// send ACTION_DOWN, leaving pressed false for the release.
								key.pressed = true;
								key.pointerId = id;
								key.togglePressed();
								keyHandled = true;
							}
						}
					}
					else
					{
						// With touch keys disabled, the touch position is passed to keyHandler
						// with zero codes instead.
						new KeySender(touchX, touchY, 0, 0, 0).dispatch( keyHandler );
						touchPointHandled = true;
					}
					
				}
			}

            return stickHandled || keyHandled || touchPointHandled;
		}
		
	}
	
}
