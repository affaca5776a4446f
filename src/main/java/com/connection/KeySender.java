/*
 * Carries one key or touch event and turns it into a Handler message, which is either queued or
 * handled at once.
 */
package com.connection;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

/**
 * One event for the game: a key (kind 1, with its KeyEvent action, 0 down and 1 up) or a touch
 * point (kind 0, at x and y). The message carries kind in what, action in arg1, keyCode in arg2
 * and the point in obj.
 */
public final class KeySender
{
	private final int x, y, keyCode, kind, action;

	public KeySender(int x, int y, int keyCode, int kind, int action)
	{
		this.x       = x;
		this.y       = y;
		this.keyCode = keyCode;
		this.kind    = kind;
		this.action  = action;
	}

	private Message message(Handler handler)
	{
		// obtainMessage takes a message from the pool, and each call makes a new Point, so no two
		// messages share one.
		return handler.obtainMessage(kind, action, keyCode, new Point(x, y));
	}

	//Queue the event, handled in order on the handler's thread
	public final void send(Handler handler)
	{
		handler.sendMessage( message(handler) );
	}

	//Hand the event to the handler at once
	public final void dispatch(Handler handler)
	{
		// dispatchMessage runs the handler on the calling thread rather than on its looper.
		handler.dispatchMessage( message(handler) );
	}
}
