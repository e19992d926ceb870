/*
 * Runs the settings activity against a DisplayFilterService that the tests drive by hand. open
 * builds and resumes MainWindow. idle advances the main looper, passes every service intent the
 * activity sent to the single controller kept in m_cService, then runs the looper again so the
 * service's own posted work finishes. Results are checked in three places: the shared preferences,
 * the activity's controls, and the strip and dimming windows found through StartDisplayFilter.
 * Tests that need the start intent still queued build the activity without open.
 */
package welretro.DisplayFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import welretro.CommonCtrl.ZoomView;

/**
 * The settings screen's jobs, run from MainWindow's controls through the intents it sends to the
 * service and the windows the service shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest
{
	private SharedPreferences m_cPrefs;
	private ActivityController<MainWindow> m_cMain;
	/**
	 * Stays null until the first intent is delivered. Keeping it means later intents reach the
	 * same service instead of a new one.
	 */
	private ServiceController<DisplayFilterService> m_cService;

	@Before
	public void setUp()
	{
		m_cPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("Common", Context.MODE_PRIVATE);
	}

	private void open()
	{
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup();
		idle(0);
	}

	private void idle(long nMillis)
	{
		// The order matters. The clock moves first so the activity's timed work can send its
		// intents, those intents are delivered, and the second idle runs what the service posted
		// in response.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMillis));
		m_cService = StartDisplayFilter.deliver(m_cService);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int nId)
	{
		return (T) m_cMain.get().findViewById(nId);
	}

	private FrameLayout strip()
	{
		// The strip is the window whose FrameLayout holds a ZoomView as its first child. The
		// helper returns null when the service shows none, as after Stop.
		for (View v : StartDisplayFilter.windows())
			if (v instanceof FrameLayout && ((FrameLayout) v).getChildAt(0) instanceof ZoomView)
				return (FrameLayout) v;
		return null;
	}

	private WindowManager.LayoutParams stripParams()
	{
		return (WindowManager.LayoutParams) strip().getLayoutParams();
	}

	private void touchStrip(float fPart)
	{
		ZoomView cZoom = (ZoomView) strip().getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Touches at the given fraction of the width and at half the height. On the default strip,
		// fPart 0.5 gives value 128.
		cZoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fPart * cZoom.getWidth(), cZoom.getHeight() / 2, 0));
	}

	@Test
	public void opensWithSavedValuesWritesThemBackAndStartsService()
	{
		m_cPrefs.edit().putInt("Size", 20).putInt("Gravity", 5).putInt("Main color", Color.argb(100, 10, 20, 30))
				.putInt("Background color", Color.argb(70, 40, 50, 60)).putInt("Minimal brightness value", 10)
				.putInt("Horizontal offset", 7).putInt("Vertical offset", -3).putBoolean("Fullscreen", true)
				.putBoolean("Auto hide", true).putBoolean("Start after reboot", true).putBoolean("Apply at reboot", true).commit();
		// Built without open so the start intent stays queued for the check at the end instead of
		// being delivered.
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup();

		assertEquals(20, ((SeekBar) view(R.id.SeekBarSize)).getProgress());
		assertEquals(5, ((Spinner) view(R.id.SpinnerGravity)).getSelectedItemPosition());
		// The transparency bar shows the alpha of the stored colour, 100, while the swatch shows
		// only its red, green and blue.
		assertEquals(100, ((SeekBar) view(R.id.SeekBarTransparent)).getProgress());
		assertEquals(70, ((SeekBar) view(R.id.SeekBarBackgroundTransparent)).getProgress());
		assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) view(R.id.ImageViewColor).getBackground()).getColor());
		assertEquals(Color.rgb(40, 50, 60), ((ColorDrawable) view(R.id.ImageViewBackgroundColor).getBackground()).getColor());
		// The stored value 10 is entry 4 of the minimal brightness list 0, 1, 3, 5, 10, 15, 20.
		assertEquals(4, ((Spinner) view(R.id.spinnerMinBrightness)).getSelectedItemPosition());
		assertEquals("7", ((EditText) view(R.id.EditTextXPos)).getText().toString());
		assertEquals("-3", ((EditText) view(R.id.EditTextYPos)).getText().toString());
		for (int nId : new int[] {R.id.CheckBoxFullScreen, R.id.CheckBoxAutoHide, R.id.CheckBoxRunAfterReboot, R.id.CheckBoxApplyFilterAfterReboot})
			assertTrue(((CheckBox) view(nId)).isChecked());

		// Opening writes every control's value back, so the stored colours and offsets come out
		// unchanged.
		assertEquals(Color.argb(100, 10, 20, 30), m_cPrefs.getInt("Main color", 0));
		assertEquals(-3, m_cPrefs.getInt("Vertical offset", 0));
		// The start request is read straight from the queue because nothing delivered it.
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DisplayFilterService.ACTION_START, cIntent.getAction());
		assertEquals(DisplayFilterService.class.getName(), cIntent.getComponent().getClassName());
	}

	@Test
	public void gravitySpinnerLaysOutTheStrip()
	{
		open();
		((Spinner) view(R.id.SpinnerGravity)).setSelection(12);
		// Entry 12 places the strip upright at the bottom right. Its width is the default size 12,
		// its height is a third of the display height, and the bar is inverted.
		idle(0);

		assertEquals(12, m_cPrefs.getInt("Gravity", -1));
		WindowManager.LayoutParams lp = stripParams();
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, lp.gravity);
		assertEquals(12, lp.width);
		assertEquals(m_cService.get().getSystemService(WindowManager.class).getDefaultDisplay().getHeight() / 3, lp.height);
		assertTrue(((ZoomView) strip().getChildAt(0)).getInverse());
	}

	@Test
	public void sizeSeekBarSetsStripThickness()
	{
		open();
		((SeekBar) view(R.id.SeekBarSize)).setProgress(30);
		// With the default placement the strip lies flat, so the size becomes its height.
		idle(0);

		assertEquals(30, m_cPrefs.getInt("Size", 0));
		assertEquals(30, stripParams().height);
	}

	@Test
	public void colourDialogApplySavesPickedColour()
	{
		open();
		((SeekBar) view(R.id.SeekBarTransparent)).setProgress(90);
		// The transparency bar was set to 90 first; after Apply, the saved colour must keep that
		// as its alpha.
		view(R.id.ImageViewColor).performClick();
		RGBColorPickerDialog cDlg = (RGBColorPickerDialog) ShadowDialog.getLatestDialog();
		SeekBar cRed = (SeekBar) cDlg.findViewById(R.id.SeekBarRed);
		// The picker starts at the red, green and blue of the default main colour: 160, 40 and
		// 255.
		assertEquals(160, cRed.getProgress());
		assertEquals(40, ((SeekBar) cDlg.findViewById(R.id.SeekBarGreen)).getProgress());
		assertEquals(255, ((SeekBar) cDlg.findViewById(R.id.SeekBarBlue)).getProgress());

		cRed.setProgress(7);
		// The sample repaints at once on a programmatic change, before any looper run.
		assertEquals(Color.rgb(7, 40, 255), ((ColorDrawable) cDlg.findViewById(R.id.LinearLayoutSample).getBackground()).getColor());
		// Delivers what the transparency change sent before Apply is pressed.
		idle(0);
		cDlg.findViewById(R.id.ButtonApply).performClick();
		idle(0);

		assertFalse(cDlg.isShowing());
		assertEquals(Color.rgb(7, 40, 255), ((ColorDrawable) view(R.id.ImageViewColor).getBackground()).getColor());
		// The saved colour joins the picked 7, 40, 255 with alpha 90 from the transparency bar,
		// because the picker itself returns an opaque colour.
		assertEquals(Color.argb(90, 7, 40, 255), m_cPrefs.getInt("Main color", 0));
		assertEquals(Color.argb(90, 7, 40, 255), ((ZoomView) strip().getChildAt(0)).getProceedColor());
	}

	@Test
	public void colourDialogCancelChangesNothing()
	{
		open();
		int nSaved = m_cPrefs.getInt("Background color", 0);
		view(R.id.ImageViewBackgroundColor).performClick();
		RGBColorPickerDialog cDlg = (RGBColorPickerDialog) ShadowDialog.getLatestDialog();
		((SeekBar) cDlg.findViewById(R.id.SeekBarGreen)).setProgress(200);
		// Cancel drops the green change to 200.
		cDlg.findViewById(R.id.ButtonCancel).performClick();

		assertFalse(cDlg.isShowing());
		// The default background swatch is black.
		assertEquals(Color.BLACK, ((ColorDrawable) view(R.id.ImageViewBackgroundColor).getBackground()).getColor());
		assertEquals(nSaved, m_cPrefs.getInt("Background color", 0));
		// open already delivered its start intent, so null here shows Cancel sent no further
		// request.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void transparencySeekBarsSetAlphas()
	{
		open();
		((SeekBar) view(R.id.SeekBarTransparent)).setProgress(33);
		((SeekBar) view(R.id.SeekBarBackgroundTransparent)).setProgress(44);
		// Each bar replaces only the alpha of its colour. The main colour keeps 160, 40, 255, the
		// background stays black, and the strip's remaining part takes alpha 44.
		idle(0);

		assertEquals(Color.argb(33, 160, 40, 255), m_cPrefs.getInt("Main color", 0));
		assertEquals(Color.argb(44, 0, 0, 0), m_cPrefs.getInt("Background color", 0));
		assertEquals(44, Color.alpha(((ZoomView) strip().getChildAt(0)).getRemainColor()));
	}

	@Test
	public void minimalBrightnessHoldsTheDimming()
	{
		open();
		((Spinner) view(R.id.spinnerMinBrightness)).setSelection(4);
		idle(0);
		assertEquals(10, m_cPrefs.getInt("Minimal brightness value", 0));

		// With that minimum, touching the left end gives 26 rather than 0. The layer alpha follows
		// as 255 - 26 = 229.
		touchStrip(0);
		assertEquals(Color.argb(255 - 26, 0, 0, 0), ((ColorDrawable) StartDisplayFilter.dimming().getBackground()).getColor());
		assertEquals(26, m_cPrefs.getInt("Last filter value", 0));
	}

	@Test
	public void minimalBrightnessMapsEveryEntryBothWays()
	{
		// The list holds the seven spinner entries in order. Each stored value must select its
		// position and be written back unchanged.
		int[] nValues = {0, 1, 3, 5, 10, 15, 20};
		for (int n = 0; n < nValues.length; ++n)
		{
			m_cPrefs.edit().putInt("Minimal brightness value", nValues[n]).commit();
			// A fresh activity on each pass, so the spinner is filled from the value just stored.
			m_cMain = Robolectric.buildActivity(MainWindow.class).setup();
			assertEquals(n, ((Spinner) view(R.id.spinnerMinBrightness)).getSelectedItemPosition());
			assertEquals(nValues[n], m_cPrefs.getInt("Minimal brightness value", -1));
		}
		// A value not in the list selects position 1 and is saved back as 1.
		m_cPrefs.edit().putInt("Minimal brightness value", 7).commit();
		m_cMain = Robolectric.buildActivity(MainWindow.class).setup();
		assertEquals(1, ((Spinner) view(R.id.spinnerMinBrightness)).getSelectedItemPosition());
		assertEquals(1, m_cPrefs.getInt("Minimal brightness value", -1));
	}

	@Test
	public void offsetsMoveTheStripAndTextThatIsNoNumberSkipsOnlyItsKey()
	{
		open();
		EditText cX = view(R.id.EditTextXPos);
		EditText cY = view(R.id.EditTextYPos);
		cX.setText("15");
		cY.setText("-8");
		// One Done action on the Y field is enough to store both fields and move the strip to x
		// 15, y -8.
		cY.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(0);
		assertEquals(15, m_cPrefs.getInt("Horizontal offset", 0));
		assertEquals(-8, m_cPrefs.getInt("Vertical offset", 0));
		assertEquals(15, stripParams().x);
		assertEquals(-8, stripParams().y);

		// Text that is not a number removes only the horizontal key. The strip falls back to x 0,
		// while the vertical offset and the default size 12 are kept.
		cX.setText("abc");
		cX.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(0);
		assertFalse(m_cPrefs.contains("Horizontal offset"));
		assertEquals(-8, m_cPrefs.getInt("Vertical offset", 0));
		assertEquals(0, stripParams().x);
		assertEquals(12, m_cPrefs.getInt("Size", 0));
	}

	@Test
	public void fullscreenLetsTheStripOverlayTheStatusBar()
	{
		open();
		// Together these two flags let the strip reach over the status bar; both are clear by
		// default.
		int nOverlay = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		assertEquals(0, stripParams().flags & nOverlay);
		((CheckBox) view(R.id.CheckBoxFullScreen)).performClick();
		idle(0);
		assertTrue(m_cPrefs.getBoolean("Fullscreen", false));
		assertEquals(nOverlay, stripParams().flags & nOverlay);
	}

	@Test
	public void autoHideFadesTheStrip()
	{
		open();
		((CheckBox) view(R.id.CheckBoxAutoHide)).performClick();
		// Once auto hide is on, the filled colour starts at alpha 128.
		idle(0);
		ZoomView cZoom = (ZoomView) strip().getChildAt(0);
		assertEquals(128, Color.alpha(cZoom.getProceedColor()));
		// After 100 ms the filled alpha has dropped to 123 and the remaining part is at 59.
		idle(100);
		assertEquals(123, Color.alpha(cZoom.getProceedColor()));
		assertEquals(59, Color.alpha(cZoom.getRemainColor()));
		// 3000 ms later both parts are fully transparent.
		idle(3000);
		assertEquals(0, Color.alpha(cZoom.getProceedColor()));
		assertEquals(0, Color.alpha(cZoom.getRemainColor()));
	}

	@Test
	public void stopRemovesTheFilterAndStartShowsIt()
	{
		open();
		view(R.id.ButtonStop).performClick();
		idle(0);
		// Stop removes both windows, and the service stops itself.
		assertNull(strip());
		assertNull(StartDisplayFilter.dimming());
		assertTrue(shadowOf(m_cService.get()).isStoppedBySelf());

		// Start brings both windows back through the same service controller.
		view(R.id.ButtonStart).performClick();
		idle(0);
		assertTrue(strip() != null && StartDisplayFilter.dimming() != null);

		// Leaving the activity while the filter runs sends another start request.
		m_cMain.pause().stop();
		m_cMain.get().finish();
		m_cMain.destroy();
		assertEquals(DisplayFilterService.ACTION_START, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	@Test
	public void leavingAfterStopDoesNotRestart()
	{
		open();
		view(R.id.ButtonStop).performClick();
		idle(0);
		m_cMain.pause().stop();
		m_cMain.get().finish();
		m_cMain.destroy();
		// After Stop, leaving the activity sends no start request.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void donateOpensTheAddress()
	{
		open();
		view(R.id.ButtonDonation).performClick();
		Intent cIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, cIntent.getAction());
		assertEquals(Uri.parse(m_cMain.get().getString(R.string.DonateHTTP)), cIntent.getData());
	}

	@Test
	public void touchingTheStripDims()
	{
		open();
		// Half the width gives 128. The layer alpha is 255 - 128 = 127, and the label reads 50%
		// because 128 * 100 / 255 rounds down to 50.
		touchStrip(0.5F);
		View cDim = StartDisplayFilter.dimming();
		TextView cPercent = cDim.findViewById(R.id.textViewPercent);
		int nValue = m_cPrefs.getInt("Last filter value", -1);
		assertEquals(128, nValue);
		assertEquals(Color.argb(255 - 128, 0, 0, 0), ((ColorDrawable) cDim.getBackground()).getColor());
		assertEquals("50%", cPercent.getText().toString());
		assertEquals(View.VISIBLE, cPercent.getVisibility());
		idle(1000);
		assertEquals(View.GONE, cPercent.getVisibility());
	}
}
