/*
 * Drives DisplayFilterService through broadcasts and preferences only. boot sends the
 * boot-completed broadcast and runs the main looper so the receiver can react. It then hands any
 * service intents the receiver queued to a new service through StartDisplayFilter.deliver. Results
 * are read back from the windows the service adds.
 */
package welretro.DisplayFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The service's own jobs: the boot start, the dimming kept across a reboot and the screen-on
 * broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayFilterServiceTest
{
	private final Context m_cContext = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file MainWindowTest uses; each test sets the keys it needs
	 * before booting.
	 */
	private final SharedPreferences m_cPrefs = m_cContext.getSharedPreferences("Common", Context.MODE_PRIVATE);

	private void boot()
	{
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Passing null builds a new service on every boot. A second boot in one test therefore
		// adds a second set of windows, and dimming returns the newest layer.
		StartDisplayFilter.deliver(null);
	}

	@Test
	public void bootStartsTheServiceOnlyWhenSet()
	{
		boot();
		// With "Start after reboot" unset, no intent is queued and no window appears. Once it is
		// set, the service shows two windows, the strip and the dimming layer.
		assertEquals(0, StartDisplayFilter.windows().size());

		m_cPrefs.edit().putBoolean("Start after reboot", true).commit();
		boot();
		assertEquals(2, StartDisplayFilter.windows().size());
	}

	@Test
	public void lastFilterValueIsAppliedAfterReboot()
	{
		m_cPrefs.edit().putBoolean("Start after reboot", true).putInt("Last filter value", 100).commit();
		boot();
		// Without "Apply at reboot" the saved value is not used, and the layer stays fully
		// transparent.
		assertEquals(Color.argb(0, 0, 0, 0), ((ColorDrawable) StartDisplayFilter.dimming().getBackground()).getColor());

		m_cPrefs.edit().putBoolean("Apply at reboot", true).putInt("Last filter value", 100).commit();
		boot();
		// With the flag set, value 100 gives alpha 255 - 100 = 155. The label reads 39%, which
		// agrees with 100 * 100 / 255 rounded down.
		assertEquals(Color.argb(155, 0, 0, 0), ((ColorDrawable) StartDisplayFilter.dimming().getBackground()).getColor());
		assertEquals("39%", ((TextView) StartDisplayFilter.dimming().findViewById(R.id.textViewPercent)).getText().toString());
	}

	@Test
	public void screenOnAppliesTheBrightnessAgain()
	{
		m_cPrefs.edit().putBoolean("Start after reboot", true).putBoolean("Apply at reboot", true).putInt("Last filter value", 60).commit();
		boot();
		TextView cPercent = StartDisplayFilter.dimming().findViewById(R.id.textViewPercent);
		// One second after boot the percent label is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, cPercent.getVisibility());

		// Screen-on shows the label again with the saved value 60: 60 * 100 / 255 rounds down to
		// 23%, and the alpha is 255 - 60 = 195.
		m_cContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, cPercent.getVisibility());
		assertEquals("23%", cPercent.getText().toString());
		assertEquals(Color.argb(195, 0, 0, 0), ((ColorDrawable) StartDisplayFilter.dimming().getBackground()).getColor());
	}
}
