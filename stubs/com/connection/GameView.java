package com.connection;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the game engine's view, which is not part of this project: a focusable view that
 * logs each key it gets ("down 19", "up 29": the action and the key code).
 */
public class GameView extends View
{
	public GameView(Context context)
	{
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.i("GameView", (event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
		return true;
	}
}
