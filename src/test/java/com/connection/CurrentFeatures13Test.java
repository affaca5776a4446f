/*
 * Drives the activity through Robolectric. start launches it with the mapping flag and clears the
 * log, touch builds multi-pointer MotionEvents and idles the main looper so the queued key
 * messages reach the game view, and keys drains what the view logged. Each test checks the exact
 * order of key downs and ups, and for Highlighting also the stick and touch-key visibility and
 * drawables.
 */
package com.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fforce.alienn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts CurrentFeatures13 on Robolectric's 320 x 470 display and reads the keys that the game
 * view logs. Highlighting's stick spans (14,292)-(178,456) around (96,374); touch key 0 spans
 * (212,362)-(306,456).
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentFeatures13Test
{
	/**
	 * Pointer index 1 in the action's index bits: ACTION_POINTER_INDEX_SHIFT is 8, so this is 256,
	 * and 2 * POINTER_1 (512) names index 2.
	 */
	private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private CurrentFeatures13 activity;

	private CurrentFeatures13 start(boolean mappingEnabled)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentFeatures13.class)
			.putExtra("mappingEnabled", mappingEnabled);
		activity = Robolectric.buildActivity(CurrentFeatures13.class, intent).setup().get();
		// Idling first and then clearing the log means keys() reports only what later touches
		// cause.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.clear();
		return activity;
	}

	/** One MotionEvent with pointer i at xy[2i], xy[2i+1], its id i. */
	private void touch(int action, int... xy)
	{
		int[] ids = new int[xy.length / 2];
		for(int i = 0; i < ids.length; i++)
			ids[i] = i;
		touch(action, ids, xy);
	}

	/** As above, with pointer i's id ids[i]. */
	private void touch(int action, int[] ids, int... xy)
	{
		// The count comes from the coordinate pairs, so ids needs at least that many entries.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times, meta state, button state, device, edge flags, source and flags are all 0, with x
		// and y precision 1.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Without idling, the key messages queued on the main looper would not yet have reached
		// the game view.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The keys that reached the game view since the last call. */
	private static List<String> keys()
	{
		List<String> keys = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameView"))
			keys.add(item.msg);
		// Clearing makes each call return only new keys, so tests call keys() alone to discard
		// earlier ones.
		ShadowLog.clear();
		return keys;
	}

	private static void assertShows(View view, int drawable)
	{
		assertEquals(View.VISIBLE, view.getVisibility());
		// Checks which drawable resource the background was loaded from.
		assertEquals(drawable, shadowOf(view.getBackground()).getCreatedFromResId());
	}

	@Test
	public void startShowsStickAtRestAndTouchKeyGrid()
	{
		Highlighting controls = start(false).highlighting;
		assertShows(controls.centerStick, R.drawable.knone);
		assertEquals(View.INVISIBLE, controls.upStick.getVisibility());
		assertEquals(Arrays.asList(14, 456), Arrays.asList(controls.centerStick.getLeft(), controls.centerStick.getBottom()));
		// The keys sit on a 108 px pitch, which is a 94 px key (212 to 306) plus a 14 px gap. Key
		// 1 is above key 0, key 2 is to its left and key 3 is up-left.
		assertEquals(Arrays.asList(212, 362, 212, 254, 104, 362, 104, 254), Arrays.asList(
			controls.touchKey0.getLeft(), controls.touchKey0.getTop(), controls.touchKey1.getLeft(), controls.touchKey1.getTop(),
			controls.touchKey2.getLeft(), controls.touchKey2.getTop(), controls.touchKey3.getLeft(), controls.touchKey3.getTop()));
		assertShows(controls.touchKey3, R.drawable.ktouch3);
	}

	@Test
	public void stickPressesDragsAndLetsGo()
	{
		Highlighting controls = start(false).highlighting;
		// 74 px straight above the center (374 - 300), which gives DPAD_UP (19).
		touch(MotionEvent.ACTION_DOWN, 96, 300);
		assertEquals(Arrays.asList("down 19"), keys());
		assertShows(controls.upStick, R.drawable.kup);
		touch(MotionEvent.ACTION_MOVE, 170, 374);
		// Moving to the right releases the old direction before pressing the new one.
		assertEquals(Arrays.asList("up 19", "down 22"), keys());
		touch(MotionEvent.ACTION_MOVE, 100, 378);
		// 4 px right and 4 px down from the center is inside the dead zone, so the key is only let
		// go.
		assertEquals(Arrays.asList("up 22"), keys());
		touch(MotionEvent.ACTION_MOVE, 20, 300);
		// dx -76 and dy -74 fall in the up-left sector, where left is pressed before up, and both
		// are released in that same order.
		assertEquals(Arrays.asList("down 21", "down 19"), keys());
		assertShows(controls.upLeftStick, R.drawable.kup_left);
		touch(MotionEvent.ACTION_UP, 20, 300);
		assertEquals(Arrays.asList("up 21", "up 19"), keys());
		assertShows(controls.centerStick, R.drawable.knone);
		assertEquals(View.INVISIBLE, controls.upLeftStick.getVisibility());
	}

	@Test
	public void touchKeysPressAndLetGoAlongsideTheStick()
	{
		start(false);
		// The center of touch key 0: (212+306)/2 = 259 and (362+456)/2 = 409.
		touch(MotionEvent.ACTION_DOWN, 259, 409);
		touch(MotionEvent.ACTION_UP, 259, 409);
		assertEquals(Arrays.asList("down 29", "up 29"), keys());

		touch(MotionEvent.ACTION_DOWN, 96, 300);
		// The second finger at y 300 is inside key 1's span (254 to 348), so it presses 32 while
		// the stick keeps holding 19.
		touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 96, 300, 259, 300);
		assertEquals(Arrays.asList("down 19", "down 32"), keys());
		touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, 96, 300, 259, 300);
		assertEquals(Arrays.asList("up 32"), keys());
		touch(MotionEvent.ACTION_UP, 96, 300);
		assertEquals(Arrays.asList("up 19"), keys());
	}

	@Test
	public void keymappingsKeysPressAndLetGo()
	{
		start(true);
		assertEquals(null, activity.highlighting);
		// 40 px keys, 9 px margins: left, right and up on the bottom row, space above up.
		int[][] keys = { { 29, 441, 21 }, { 78, 441, 22 }, { 291, 441, 19 }, { 291, 392, 62 } };
		for(int[] key : keys)
		{
			touch(MotionEvent.ACTION_DOWN, key[0], key[1]);
			touch(MotionEvent.ACTION_UP, key[0], key[1]);
			assertEquals(Arrays.asList("down " + key[2], "up " + key[2]), keys());
		}
		// The middle of the bottom row is between keys, so nothing is sent.
		touch(MotionEvent.ACTION_DOWN, 160, 441);
		touch(MotionEvent.ACTION_UP, 160, 441);
		assertEquals(Arrays.asList(), keys());
	}

	@Test
	public void keymappingsFollowEachFingerByIdAndLetGoOnCancel()
	{
		start(true);
		// Left, right and up held by pointers 0, 1 and 2; once 1 lifts, pointer 2 is at index 1.
		touch(MotionEvent.ACTION_DOWN, 29, 441);
		touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 29, 441, 78, 441);
		touch(MotionEvent.ACTION_POINTER_DOWN | 2 * POINTER_1, 29, 441, 78, 441, 291, 441);
		touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, 29, 441, 78, 441, 291, 441);
		// Pointer 2 now sits at index 1, so releasing up (19) rather than right shows the keys are
		// tracked by pointer id.
		touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, new int[] { 0, 2 }, 29, 441, 291, 441);
		touch(MotionEvent.ACTION_UP, 29, 441);
		assertEquals(Arrays.asList("down 21", "down 22", "down 19", "up 22", "up 19", "up 21"), keys());

		touch(MotionEvent.ACTION_DOWN, 29, 441);
		touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 29, 441, 78, 441);
		keys();
		// Cancel lets go of every held key, in the order they were pressed.
		touch(MotionEvent.ACTION_CANCEL, 29, 441, 78, 441);
		assertEquals(Arrays.asList("up 21", "up 22"), keys());
	}

	@Test
	public void eachSectorOfTheAngleTablePressesItsKeys()
	{
		start(false);
		// Points 70 px from the center (50 on each axis for diagonals): up, down, left, right,
		// up-left, up-right, down-left, down-right.
		int[][] points = { { 96, 304 }, { 96, 444 }, { 26, 374 }, { 166, 374 },
			{ 46, 324 }, { 146, 324 }, { 46, 424 }, { 146, 424 } };
		List<List<String>> expected = Arrays.asList(
			Arrays.asList("down 19"), Arrays.asList("down 20"), Arrays.asList("down 21"), Arrays.asList("down 22"),
			Arrays.asList("down 21", "down 19"), Arrays.asList("down 22", "down 19"),
			Arrays.asList("down 21", "down 20"), Arrays.asList("down 22", "down 20"));
		for(int i = 0; i < points.length; i++)
		{
			touch(MotionEvent.ACTION_DOWN, points[i]);
			assertEquals(expected.get(i), keys());
			touch(MotionEvent.ACTION_UP, points[i]);
			keys();
		}
	}

	@Test
	public void deadZoneEndsAtAFifthOfTheStick()
	{
		start(false);
		// 82 px from center to edge: 16 px is inside the 0.2 dead zone, 17 px is outside.
		touch(MotionEvent.ACTION_DOWN, 112, 374);
		assertEquals(Arrays.asList(), keys());
		touch(MotionEvent.ACTION_MOVE, 113, 374);
		assertEquals(Arrays.asList("down 22"), keys());
		touch(MotionEvent.ACTION_UP, 113, 374);
	}

	@Test
	public void cancelLetsTheStickAndHeldKeysGo()
	{
		start(false);
		touch(MotionEvent.ACTION_DOWN, 96, 300);
		touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 96, 300, 259, 409);
		keys();
		touch(MotionEvent.ACTION_CANCEL, 96, 300, 259, 409);
		// The held touch key is released before the stick's key, and the stick returns to its rest
		// image.
		assertEquals(Arrays.asList("up 29", "up 19"), keys());
		assertShows(activity.highlighting.centerStick, R.drawable.knone);
	}
}
