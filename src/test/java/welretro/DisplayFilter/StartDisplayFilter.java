/*
 * Holds the helpers the other tests share, plus a runnable start test. deliver drains the
 * application's queue of started-service intents into one DisplayFilterService controller,
 * building the service with the first intent, so callers must keep the controller it returns and
 * pass it back. windows lists every view the shadow window manager holds, which can include the
 * activity's decor view. dimming picks from that list the last view containing the percent label.
 * The start test uses all three to print each filter window's layout and to save the settings
 * screen as a picture.
 */
package welretro.DisplayFilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: does the phone's part and no more. Launches MainWindow, hands each service intent
 * the app sent to one DisplayFilterService as the phone would, prints the windows the service
 * shows and saves a picture of the settings screen to target/settings.png.
 * Run with: mvn test -Dtest=StartDisplayFilter
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class StartDisplayFilter
{
	/** Hands every intent sent with startService to the service, creating it on the first. */
	static ServiceController<DisplayFilterService> deliver(ServiceController<DisplayFilterService> cService)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent cIntent;
		// Loops until the queue is empty, so intents sent in a burst are all handed over, in
		// order.
		while ((cIntent = shadowOf(app).getNextStartedService()) != null)
		{
			if (cService == null)
				cService = Robolectric.buildService(DisplayFilterService.class, cIntent).create();
			// Every call uses flags 0 and start id 1.
			cService.withIntent(cIntent).startCommand(0, 1);
		}
		return cService;
	}

	/** The windows the service shows: the strip first, then the dimming layer. */
	static List<View> windows()
	{
		WindowManager cWM = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Reads the views added to the window manager from its Robolectric shadow.
		return ((ShadowWindowManagerImpl) Shadow.extract(cWM)).getViews();
	}

	/** The newest dimming layer the service shows, or null. */
	static View dimming()
	{
		View cFound = null;
		for (View v : windows())
			if (v.findViewById(R.id.textViewPercent) != null)
				cFound = v;
		return cFound;
	}

	@Test
	public void start() throws Exception
	{
		ActivityController<MainWindow> cMain = Robolectric.buildActivity(MainWindow.class).setup();
		// Passing null starts a new service for the intents MainWindow sent during setup.
		deliver(null);

		View cRoot = cMain.get().getWindow().getDecorView();
		View cDimming = dimming();
		for (View v : windows())
		{
			// Skips the settings screen's own window, so only the service's windows are printed.
			if (v == cRoot)
				continue;
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
			System.out.printf("%s: gravity 0x%x, width %d, height %d, x %d, y %d, flags 0x%x%n", v == cDimming ? "dimming layer" : "strip",
					lp.gravity, lp.width, lp.height, lp.x, lp.y, lp.flags);
			if (v == cDimming)
				System.out.printf("  colour 0x%08x, percent label \"%s\"%n", ((ColorDrawable) v.getBackground()).getColor(),
						((TextView) v.findViewById(R.id.textViewPercent)).getText());
		}

		// The decor view takes its size from the w360dp-h900dp qualifier set on the class.
		Bitmap cBitmap = Bitmap.createBitmap(cRoot.getWidth(), cRoot.getHeight(), Bitmap.Config.ARGB_8888);
		cRoot.draw(new Canvas(cBitmap));
		// The FileOutputStream constructor throws if the target directory does not exist.
		try (FileOutputStream cOut = new FileOutputStream(new File("target", "settings.png")))
		{
			cBitmap.compress(Bitmap.CompressFormat.PNG, 100, cOut);
		}
		System.out.println("settings screen saved to target/settings.png");
	}
}
