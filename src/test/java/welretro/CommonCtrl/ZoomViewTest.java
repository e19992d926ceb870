/*
 * Checks ZoomView by building it off-screen. place sets colours, bar type, direction and value,
 * then measures and lays the view out at an exact size. draw renders it to a bitmap, and at turns
 * single pixels into a letter so the tests can say which part is filled. touch feeds one
 * ACTION_DOWN straight to onTouchEvent, and every value-changed callback records its fromUser flag
 * in a shared list.
 */
package welretro.CommonCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The ZoomView control as a program places it: drawing filled to its value and touch input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomViewTest
{
	/**
	 * Holds the fromUser flag of each value-changed callback, in order. A test must clear it after
	 * place if the calls made while placing are to be left out.
	 */
	private final List<Boolean> m_cCalls = new ArrayList<Boolean>();

	private ZoomView place(int nWidth, int nHeight, int nBarType, boolean bInverse, int nProgress)
	{
		ZoomView cView = new ZoomView(RuntimeEnvironment.getApplication());
		cView.setProceedColor(Color.GREEN);
		cView.setRemainColor(Color.RED);
		cView.setBarType(nBarType);
		cView.setInverse(bInverse);
		cView.setProgress(nProgress);
		cView.setOnZoomViewValueChanged(bFromUser -> m_cCalls.add(bFromUser));
		// getWidth and getHeight stay 0 until layout, and draw's createBitmap needs both above
		// zero. The exact specs force the requested size.
		cView.measure(View.MeasureSpec.makeMeasureSpec(nWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(nHeight, View.MeasureSpec.EXACTLY));
		cView.layout(0, 0, nWidth, nHeight);
		return cView;
	}

	private static Bitmap draw(ZoomView cView)
	{
		Bitmap cBitmap = Bitmap.createBitmap(cView.getWidth(), cView.getHeight(), Bitmap.Config.ARGB_8888);
		cView.draw(new Canvas(cBitmap));
		return cBitmap;
	}

	/** Green is the filled part, red the rest, transparent nothing. */
	private static char at(Bitmap cBitmap, int x, int y)
	{
		int nPixel = cBitmap.getPixel(x, y);
		if (Color.alpha(nPixel) == 0)
			return ' ';
		// A pixel counts as filled when green outweighs red, because place paints the filled part
		// green and the rest red. Any non-transparent blend therefore lands on one side or the
		// other.
		return Color.green(nPixel) > Color.red(nPixel) ? 'P' : 'R';
	}

	@Test
	public void drawsSolidBarFilledToItsValue()
	{
		// In the tall 40 by 200 view at value 25, the pixel near the bottom at y 190 is filled and
		// the middle pixel at y 100 is not.
		Bitmap cVertical = draw(place(40, 200, ZoomView.SOLIDBAR, false, 25));
		assertEquals('P', at(cVertical, 20, 190));
		assertEquals('R', at(cVertical, 20, 100));

		// In the wide view with inverse set, the fill still starts at the left: at value 25, x 10
		// is filled and x 100 is not.
		Bitmap cHorizontal = draw(place(200, 40, ZoomView.SOLIDBAR, true, 25));
		assertEquals('P', at(cHorizontal, 10, 20));
		assertEquals('R', at(cHorizontal, 100, 20));
	}

	@Test
	public void drawsMarksOnTheInverseSide()
	{
		// At value 50, volume bar marks lie along the left edge near the bottom, and the upper
		// part at y 50 stays transparent. Inverse moves the marks to the right edge.
		Bitmap cVertical = draw(place(40, 200, ZoomView.VOLUMEBAR, false, 50));
		assertEquals('P', at(cVertical, 5, 197));
		assertEquals(' ', at(cVertical, 5, 50));
		Bitmap cVerticalInverse = draw(place(40, 200, ZoomView.VOLUMEBAR, true, 50));
		assertEquals('P', at(cVerticalInverse, 35, 197));
		assertTrue(at(cVerticalInverse, 5, 197) != 'P');

		// The wide view puts its marks along the top edge, or along the bottom edge when inverse
		// is set.
		Bitmap cHorizontal = draw(place(200, 40, ZoomView.VOLUMEBAR, false, 50));
		assertEquals('P', at(cHorizontal, 2, 5));
		assertEquals(' ', at(cHorizontal, 150, 5));
		Bitmap cHorizontalInverse = draw(place(200, 40, ZoomView.VOLUMEBAR, true, 50));
		assertEquals('P', at(cHorizontalInverse, 2, 35));
		assertTrue(at(cHorizontalInverse, 2, 5) != 'P');
	}

	private static boolean touch(View cView, float x, float y)
	{
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state. The event
		// bypasses dispatch and goes straight to onTouchEvent.
		return cView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void touchSetsTheValueFromTheBottomOrLeftAndDropsTouchesPastTheEnds()
	{
		ZoomView cVertical = place(40, 200, ZoomView.SOLIDBAR, false, 0);
		m_cCalls.clear();
		// Touching y 50 of 200 gives 75, because the value counts up from the bottom: (200 - 50) *
		// 100 / 200 = 75.
		assertTrue(touch(cVertical, 20, 50));
		assertEquals(75, cVertical.getProgress());
		assertEquals(List.of(true), m_cCalls);
		// Touches below the bottom or above the top change nothing and fire no callback. The value
		// therefore stays 75 and only one call stays recorded.
		touch(cVertical, 20, 260);
		touch(cVertical, 20, -30);
		assertEquals(75, cVertical.getProgress());
		assertEquals(1, m_cCalls.size());

		ZoomView cHorizontal = place(200, 40, ZoomView.SOLIDBAR, false, 0);
		// On the wide view, x 50 of 200 gives 25, counted from the left. x 250 lies past the right
		// end and is dropped.
		touch(cHorizontal, 50, 20);
		assertEquals(25, cHorizontal.getProgress());
		touch(cHorizontal, 250, 20);
		assertEquals(25, cHorizontal.getProgress());
	}
}
