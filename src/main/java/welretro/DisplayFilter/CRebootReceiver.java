/*
 * On a boot-completed broadcast, starts DisplayFilterService with its start action, but only if
 * "Start after reboot" is true in the private "Common" preferences; the flag defaults to false.
 */
package welretro.DisplayFilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CRebootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		{
			SharedPreferences cPref = context.getSharedPreferences("Common", Context.MODE_PRIVATE);
			if (cPref.getBoolean("Start after reboot", false))
			{
				// A failure to start the service is caught and ignored, so the receiver returns
				// quietly.
				try
				{
					Intent cIntent = new Intent(context, DisplayFilterService.class);
					cIntent.setAction(DisplayFilterService.ACTION_START);
					context.startService(cIntent);
				}
				catch (Exception e)
				{
					;
				}
			}
		}
	}
}
