/*
 * Hosts the game view full screen with one set of touch controls laid over it, picked once in
 * onCreate. Touches go to that set, and the key messages it posts through TimerHandler come back
 * here as KeyEvents for the focused game view.
 */
package com.connection;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The launcher activity: the game's view with the touch controls over it. The intent's boolean
 * extra "mappingEnabled" picks Keymappings instead of Highlighting.
 */
public class CurrentFeatures13 extends Activity
{
	Highlighting highlighting;
	Keymappings keymappings;

	/**
	 * Turns each key message from KeySender into a KeyEvent for the focused game view.
	 */
	public class TimerHandler extends Handler
	{
		public TimerHandler()
		{
			// The main looper runs handleMessage on the UI thread, which owns the views.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			// arg1 holds the KeyEvent action and arg2 the key code, as KeySender packs them.
			dispatchKeyEvent( new KeyEvent(msg.arg1, msg.arg2) );
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		GameView gameView = new GameView(this);
		container.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(container);
		// The activity hands key events to the focused view, so without focus the game view would
		// get none.
		gameView.requestFocus();

		Keymappings.mappingEnabled = getIntent().getBooleanExtra("mappingEnabled", false);
		if( Keymappings.mappingEnabled )
		{
			keymappings = new Keymappings(this, container, new TimerHandler());
			keymappings.initKeyLayouts();
		}
		else
		{
			highlighting = new Highlighting(this, container, new TimerHandler());
			highlighting.initKeyLayouts();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the controller built in onCreate is non-null, so this relies on the static flag
		// being unchanged since then.
		if( Keymappings.mappingEnabled )
			return keymappings.handleTouch(event);
		return highlighting.handleTouch(event);
	}
}
