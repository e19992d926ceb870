/*
 * Dims the screen with a full-screen translucent black overlay, and shows a ZoomView strip on one
 * edge that sets the dimming level. A start intent reads the "Common" preferences, adds the strip
 * window, moves the service to the foreground and calls SetBrightness. SetBrightness adds the
 * overlay when it is missing, shows a percentage label for a second and saves the level; any other
 * intent removes both windows and stops the service. Slider moves come back through
 * onValueChanged, a screen-on receiver reapplies the stored level, and two Handler runnables hide
 * the label and fade the strip.
 */
package welretro.DisplayFilter;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import welretro.CommonCtrl.ZoomView;

/**
 * The service listens to its own ZoomView, so every user move on the strip ends in SetBrightness.
 */
public class DisplayFilterService extends Service implements ZoomView.OnZoomViewValueChanged
{
	//Static constants
	public static String ACTION_START = "welretro.StartDisplayFilterService";
	public static String ACTION_STOP = "welretro.StopDisplayFilterService";

	//Members
	private WindowManager m_cWM = null;
	private FrameLayout m_cLayout = null;
	private View m_cBrLayout = null;
	private ZoomView m_cZoomView = null;    
	/**
	 * Placement code from 0 to 15, read in Initialize and turned into window gravity and size by
	 * UpdateSizes.
	 */
	private int m_nGravity = 0;
	private int m_nBGColor = Color.argb(0,0,0,0);
	private int m_nColor = Color.argb(128, 0, 0, 255);
	private boolean m_bAutoHide = false;
	private CScreenOnOffReceiver m_cScreenReceiver = new CScreenOnOffReceiver();
	private boolean m_bMinBrightness = true;
	/**
	 * A floor on the 0 to 255 brightness scale; Initialize converts the stored percentage, so the
	 * default 5 becomes (int)(2.56 * 5 + 0.5) = 13.
	 */
	private int m_nMinBrightness = 5;
	private TextView m_cPercentTV = null;
	private Handler m_cHandler = new Handler();
	/**
	 * The amount taken off both strip alphas by the fade; SetBrightness resets it to 0.
	 */
	private int m_nAlphaMinus = 0;

	//For backward compatible
  	private Method mSetForeground;
  	private Method mStartForeground;
  	private Method mStopForeground;
  	/**
  	 * These argument arrays are reused on each reflective call rather than allocated per call.
  	 */
  	private Object[] mSetForegroundArgs = new Object[1];
  	private Object[] mStartForegroundArgs = new Object[2];
  	private Object[] mStopForegroundArgs = new Object[1];
    
    /**
     * The last display orientation SetBrightness saw; a different value makes it size the strip
     * again.
     */
    private int m_nLastOrientation = 0;
    /**
     * The current level from 0 to 255, where 255 leaves the overlay transparent; it is also the
     * value saved as "Last filter value".
     */
    private int m_nBrightness = 0xFF;
	

	/**
	 * Each run adds 5 to m_nAlphaMinus and takes the running total off the original alphas,
	 * clamped at 0. With a main alpha of 100, the twentieth run reaches 0, about two seconds at
	 * 100 ms apart, and the runnable stops posting itself.
	 */
	private Runnable m_cRunnableBlending = new Runnable()
	{
		@Override
		public void run()
		{
			int R, G, B, A;
			
			m_nAlphaMinus += 5;
			A = Math.max(0, Color.alpha(m_nColor) - m_nAlphaMinus); 
			// Only the main color's alpha decides when the fade ends.
			int nAlpha = A;
			R = Color.red(m_nColor); 
			G = Color.green(m_nColor);
			B = Color.blue(m_nColor);
			m_cZoomView.setProceedColor(Color.argb(A, R, G, B));

			A = Math.max(0, Color.alpha(m_nBGColor) - m_nAlphaMinus); 
			R = Color.red(m_nBGColor); 
			G = Color.green(m_nBGColor); 
			B = Color.blue(m_nBGColor); 
			m_cZoomView.setRemainColor(Color.argb(A, R, G, B));

			m_cZoomView.invalidate();
			
			// Stop once the main color is fully transparent
			if (nAlpha == 0)
				m_cHandler.removeCallbacks(m_cRunnableBlending);
			else
				m_cHandler.postDelayed(m_cRunnableBlending, 100);
		}
	};

	/**
	 * Posted one second after each SetBrightness; each new call cancels the pending one first.
	 */
	private Runnable m_cRunnablePercentOff = new Runnable()
	{
		@Override
		public void run()
		{
			if (m_cPercentTV != null)
				m_cPercentTV.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Parameter types used by onCreate to look up the foreground methods by reflection.
	 */
	private static final Class<?>[] mSetForegroundSignature = new Class[]
	{
		boolean.class
	};
	private static final Class<?>[] mStartForegroundSignature = new Class[]
	{
		int.class, Notification.class
	};
	private static final Class<?>[] mStopForegroundSignature = new Class[]
	{
		boolean.class
	};

	/**
	* This is a wrapper around the new startForeground method, using the older APIs if it is not available.
	**/
	
	void invokeMethod(Method method, Object[] args)
	{
		try
		{
			// Failures are logged and swallowed, so callers go on even if the call did not happen.
			method.invoke(this, args);
		}
		catch (Exception e)
		{
			Log.w("ApiDemos", "Unable to invoke " + method.getName(), e);
		}
	}

	void startForegroundCompat(int id, Notification notification)
	{
		if (mStartForeground != null)
		{
			// A non-null mStartForeground means onCreate found both startForeground and
			// stopForeground.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
			return;
		}

		//...others...
		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.TRUE;
		// Reached only when onCreate fell back to setForeground, which it then found, since
		// otherwise it throws.
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	/**
	* This is a wrapper around the new stopForeground method, using the older
	* APIs if it is not available.
	**/
	void stopForegroundCompat(int id)
	{
		// Use the new method when we can.
		if (mStopForeground != null)
		{
			// True asks stopForeground to remove the notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try
			{
				mStopForeground.invoke(this, mStopForegroundArgs);
			}
			catch (Exception e)
			{
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
			return;
		}

		//...others
		// Fall back on the old API.
		mSetForegroundArgs[0] = Boolean.FALSE;
		invokeMethod(mSetForeground, mSetForegroundArgs);
	}

	@Override
	public void onCreate()
	{
		try
		{
			// getMethod also finds public methods inherited from Service; if either lookup fails,
			// both are nulled so the wrappers always use a matching pair.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			return;
		}
		catch (Exception e)
		{
			mStopForeground = null;
			mStartForeground = null;
		}
		try
		{
			mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
		}
		catch (Exception e)
		{
			// Without either method the service cannot be created at all.
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused; the service is controlled only through start intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Older platforms call onStart; both entry points share handleCommand.
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleCommand(intent);

		// We want this service to continue running until it is explicitly
		// stopped, so have the intent redelivered.
		return START_REDELIVER_INTENT;
	}

	public void handleCommand(Intent intent)
	{
		// If intent is null due to restart
		if (intent == null)
		{
			try
			{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the exception is swallowed so the service still stops.
				unregisterReceiver(m_cScreenReceiver);
			}
			catch (Exception e)
			{
				
			}
			stopSelf();
		}
		else
		{
			String strAction = intent.getAction();
			// The match ignores case; any action other than ACTION_START falls into teardown.
			if (strAction.equalsIgnoreCase(ACTION_START))
			{
				// Removes the previous strip so a repeated start does not stack a second one; the
				// overlay in m_cBrLayout is kept and reused by SetBrightness.
				if (m_cWM != null)
					m_cWM.removeView(m_cLayout);
				m_cWM = null;

				try
				{
					// Unregistering first stops the registration after Initialize from being made
					// twice.
					unregisterReceiver(m_cScreenReceiver);
				}
				catch (Exception e)
				{

				}

				Initialize();

				//Got restore in the screen off state
				registerReceiver(m_cScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

			}
			else
			{
				// Pending label and fade callbacks are cancelled before the views they touch are
				// removed.
				m_cHandler.removeCallbacks(m_cRunnableBlending);
				m_cHandler.removeCallbacks(m_cRunnablePercentOff);

				if (m_cWM != null)
				{
					try
					{
						m_cWM.removeView(m_cLayout);
					}
					catch (Exception e)
					{

					}
					// Nulling the references makes the next start build fresh views.
					m_cLayout = null;

					try
					{
						if (m_cBrLayout != null)
							m_cWM.removeView(m_cBrLayout);
					}
					catch (Exception e)
					{
						
					}
					m_cBrLayout = null;
				}

				m_cWM = null;

				try
				{
					unregisterReceiver(m_cScreenReceiver);
				}
				catch (Exception e)
				{

				}

				stopSelf();
			}
		}
	}

	private void Initialize()
	{

		//Reads preferenses
		SharedPreferences cPrefs = getSharedPreferences("Common", MODE_PRIVATE);
		m_nGravity = cPrefs.getInt("Gravity", 0);
		// Strip thickness in pixels, used as width or height by UpdateSizes.
		int nSize = cPrefs.getInt("Size", 12);
		m_nBGColor = cPrefs.getInt("Background color", Color.argb(64, 0, 0, 0));
		m_nColor = cPrefs.getInt("Main color", Color.argb(100, 0, 255, 224));
		m_bAutoHide = cPrefs.getBoolean("Auto hide", false);
		int nXPos = cPrefs.getInt("Horizontal offset", 0);
		int nYPos = cPrefs.getInt("Vertical offset", 0);
		boolean bFullScreen = cPrefs.getBoolean("Fullscreen", false);
		// The flag is forced true here, so the floor is always computed from the preference.
		m_bMinBrightness = true;
		if (m_bMinBrightness)
			m_nMinBrightness = (int) (2.56F * cPrefs.getInt("Minimal brightness value", 5) + 0.5F);
		else
			m_nMinBrightness = 0;

		// Without this option m_nBrightness keeps its current value, which is 0xFF on a fresh
		// service, meaning no dimming.
		if (cPrefs.getBoolean("Apply at reboot", false))
			m_nBrightness = cPrefs.getInt("Last filter value", m_nBrightness);

		//Creates window
		m_cLayout = new FrameLayout(this);
		m_cZoomView = new ZoomView(this);
		m_cZoomView.setOnZoomViewValueChanged(this);
		// The maximum of 0xFF puts the slider's progress on the same 0 to 255 scale as the
		// brightness.
		m_cZoomView.setMax(0xFF);
		m_cZoomView.setProceedColor(m_nColor);
		m_cZoomView.setRemainColor(m_nBGColor);
		m_cLayout.addView(m_cZoomView);

		// Not focusable and not touch modal, so key input and touches outside the strip reach the
		// windows underneath.
		int nFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		if (bFullScreen)
			nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

		m_cWM = (WindowManager) getSystemService(WINDOW_SERVICE);

		// WRAP_CONTENT is only a starting size; UpdateSizes replaces width and height for known
		// codes.
		LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				nFlags, PixelFormat.TRANSLUCENT);

		// The offsets are measured from the edge chosen by gravity.
		lp.x = nXPos;
		lp.y = nYPos;

		lp.type |= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;

		Display cDisplay = m_cWM.getDefaultDisplay();

		UpdateSizes(cDisplay, lp, nSize);

		m_cWM.addView(m_cLayout, lp);

		// Resets the fade offset so the new strip starts with its full colors.
		m_nAlphaMinus = 0;
		// The app name's resource id doubles as the notification id.
		startForegroundCompat(R.string.app_name, new Notification());
		// The first SetBrightness call creates the dimming overlay.
		SetBrightness(m_nBrightness);

	}

	/**
	 * Maps gravity codes 0 to 15 onto window gravity and size. Any other code leaves lp at
	 * WRAP_CONTENT. The short variants use a third of the display, for example 1280 / 3 = 426
	 * pixels. Inverse is set for the strips anchored right or bottom.
	 */
	private void UpdateSizes(Display cDisplay, LayoutParams lp, int nSize)
	{
		// Set orientation
		switch (m_nGravity)
		{
		case 0: // Left
			lp.gravity = Gravity.LEFT | Gravity.FILL_VERTICAL | Gravity.CENTER_VERTICAL;
			lp.height = LayoutParams.FILL_PARENT;
			lp.width = nSize;
			m_cZoomView.setInverse(false);
			break;

		case 1: // Top
			lp.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL | Gravity.CENTER_HORIZONTAL;
			lp.width = LayoutParams.FILL_PARENT;
			lp.height = nSize;
			m_cZoomView.setInverse(false);
			break;

		case 2: // Right
			lp.gravity = Gravity.RIGHT | Gravity.FILL_VERTICAL | Gravity.CENTER_VERTICAL;
			lp.height = LayoutParams.FILL_PARENT;
			lp.width = nSize;
			// Strips anchored on the right or bottom fill from the opposite end.
			m_cZoomView.setInverse(true);
			break;

		case 3: // Bottom
			lp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL | Gravity.CENTER_HORIZONTAL;
			lp.width = LayoutParams.FILL_PARENT;
			lp.height = nSize;
			m_cZoomView.setInverse(true);
			break;
			
		case 4: //Top left
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(false);
			break;
			
		case 5: //Center left
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(false);
			break;
			
		case 6: //Bottom left
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(false);
			break;
			
		case 7: //Left top
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(false);
			break;
			
		case 8: //Center top
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(false);
			break;
			
		case 9: //Right top
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(false);
			break;
			
		case 10: //Top right inv
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(true);
			break;
			
		case 11: //Center right
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(true);
			break;
			
		case 12: //Bottom right
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.width = nSize;
			lp.height = cDisplay.getHeight() / 3;
			m_cZoomView.setInverse(true);
			break;
			
		case 13: //Left bottom
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(true);
			break;
			
		case 14: //Center bottom
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(true);
			break;
			
		case 15: //Right bottom
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.width = cDisplay.getWidth() / 3;
			lp.height = nSize;
			m_cZoomView.setInverse(true);
			break;
		}
	}

	private void SetBrightness(int nBrightness)
	{
		// Create brightness layer
		if (m_cWM != null)
		{
			// Clamps to the floor; with a floor of 13, a request of 0 becomes 13.
			if (m_bMinBrightness)
				if (nBrightness < m_nMinBrightness)
					nBrightness = m_nMinBrightness;
			
			// These are the strip's own params, which UpdateSizes changes in place.
			LayoutParams lp = (LayoutParams) m_cLayout.getLayoutParams();
	        Display cDisplay = m_cWM.getDefaultDisplay();

	        // The third-of-display sizes depend on width and height, so a rotation has to run
	        // UpdateSizes again; the check starts against orientation 0.
	        if (cDisplay.getOrientation() != m_nLastOrientation)
	        {
	        	m_nLastOrientation = cDisplay.getOrientation();

	        	SharedPreferences cPrefs = getSharedPreferences("Common", MODE_PRIVATE);
	    		int nSize = cPrefs.getInt("Size", 12);
	    		
				UpdateSizes(cDisplay, lp, nSize);
				m_cWM.updateViewLayout(m_cLayout, lp);
	        }
			
			m_nAlphaMinus = 0;
			m_cHandler.removeCallbacks(m_cRunnablePercentOff);

			if (m_cBrLayout == null)
			{
				// The overlay is inflated once and kept across calls, full screen, as a system
				// overlay.
				m_cBrLayout = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filter, null);
				m_cPercentTV = (TextView) m_cBrLayout.findViewById(R.id.textViewPercent);

				int nFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

				// lp now points to new params for the overlay; the strip's params are no longer
				// needed here.
				lp = new WindowManager.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						nFlags, PixelFormat.TRANSLUCENT);

				m_cWM.addView(m_cBrLayout, lp);
			}

			m_cPercentTV.setTextSize(50);
			m_cPercentTV.setTextColor(m_nColor);
			m_cPercentTV.setVisibility(View.VISIBLE);
			// The overlay alpha is 255 minus the level: 255 gives a transparent overlay, and 13
			// gives black at alpha 242.
			m_cBrLayout.setBackgroundColor(Color.argb(0xFF - nBrightness, 0, 0, 0));

			// Integer division rounds down, so a level of 128 shows 100 * 128 / 255 = 50.
			m_cPercentTV.setText(String.format("%d%%", 100 * nBrightness / 0xFF));

			m_cHandler.postDelayed(m_cRunnablePercentOff, 1000);
			
			// Keeps the slider in step with the clamped level.
			m_cZoomView.setProgress(nBrightness);
			
			m_cHandler.removeCallbacks(m_cRunnableBlending);
			// The fade starts only with auto hide on, and each call restarts it from full alpha.
			if ((m_nAlphaMinus < Color.alpha(m_nColor)) && (m_bAutoHide))
				m_cHandler.postDelayed(m_cRunnableBlending, 100);
					
					
			m_nBrightness = nBrightness;
			
			//Set last value
			SharedPreferences.Editor cPrefs = getSharedPreferences("Common", MODE_PRIVATE).edit();
			// commit writes at once; Initialize restores this value when "Apply at reboot" is set.
			cPrefs.putInt("Last filter value", m_nBrightness);
			// Commit the edits!
			cPrefs.commit();
			
		}

	}

	@Override
	public void onValueChanged(boolean bFromUser)
	{
		// Only user moves are handled, so a setProgress call from SetBrightness does not recurse
		// here.
		if (bFromUser)
		{
			// Restores the full colors, undoing any fade, so the strip is visible while dragging.
			m_cZoomView.setProceedColor(m_nColor);
			m_cZoomView.setRemainColor(m_nBGColor);

			int nBrightness = m_cZoomView.getProgress();
			
			// Clamps the progress to the floor and to 255, so progress 2 becomes the floor of 13.
			nBrightness = Math.max(m_nMinBrightness, Math.min(0xFF, nBrightness));

			SetBrightness(nBrightness);
		}
	}

	/**
	 * Registered only for ACTION_SCREEN_ON, in handleCommand on start.
	 */
	private class CScreenOnOffReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON))
			{
				// Reapplies the last level; this also checks the orientation again and briefly
				// shows the label.
				SetBrightness(m_nBrightness);
			}
		}
	}
}
