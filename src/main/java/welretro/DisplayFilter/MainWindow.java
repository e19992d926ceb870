/*
 * Edits the settings of an on-screen display filter, kept in the private "Common" preferences
 * file, and pushes each change to DisplayFilterService. onCreate loads the stored values into the
 * widgets and only then registers the activity as the listener for all of them. After that, every
 * spinner pick, seek-bar move, checkbox toggle, editor action or colour choice runs SavePrefs and
 * then StartService. The service is therefore sent ACTION_START again after each commit. The two
 * colour fields hold only RGB, while their alpha lives in the transparency seek bars and is merged
 * back in when saving.
 */
package welretro.DisplayFilter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class MainWindow extends Activity
implements AdapterView.OnItemSelectedListener, View.OnClickListener, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
	private Spinner m_cGravity;
	private SeekBar m_cSeekBarSize;
	private ImageView m_cImageColor;
	private ImageView m_cImageBackgroundColor;
	private SeekBar m_cTransparent;
	private SeekBar m_cBackgroundTransparent;
	private Spinner m_cComboMinBrightness;
	private EditText m_cXPos;
	private EditText m_cYPos;
	private CheckBox m_cCheckFullScreen;
	private CheckBox m_cCheckAutoHide;
	private CheckBox m_cRunAfterReboot;
	private CheckBox m_cApplyAfterReboot;
	
	/**
	 * Opaque RGB of the main colour once onCreate has run; SavePrefs combines it with
	 * m_cTransparent's progress to form the stored ARGB value.
	 */
	private int m_nColor = 0;
	private int m_nBGColor = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        m_cGravity = (Spinner)findViewById(R.id.SpinnerGravity);
        m_cSeekBarSize = (SeekBar)findViewById(R.id.SeekBarSize);
        m_cImageColor = (ImageView)findViewById(R.id.ImageViewColor);
        m_cImageBackgroundColor = (ImageView)findViewById(R.id.ImageViewBackgroundColor);
        m_cTransparent = (SeekBar)findViewById(R.id.SeekBarTransparent);
        m_cBackgroundTransparent = (SeekBar)findViewById(R.id.SeekBarBackgroundTransparent);
        m_cCheckAutoHide = (CheckBox)findViewById(R.id.CheckBoxAutoHide);
        m_cComboMinBrightness = (Spinner)findViewById(R.id.spinnerMinBrightness);
        m_cXPos = (EditText)findViewById(R.id.EditTextXPos);
        m_cYPos = (EditText)findViewById(R.id.EditTextYPos);
        m_cCheckFullScreen = (CheckBox)findViewById(R.id.CheckBoxFullScreen);
        m_cRunAfterReboot = (CheckBox)findViewById(R.id.CheckBoxRunAfterReboot);
        m_cApplyAfterReboot = (CheckBox)findViewById(R.id.CheckBoxApplyFilterAfterReboot);
        
        SharedPreferences cPrefs = getSharedPreferences("Common",  MODE_PRIVATE);
        int nSize = cPrefs.getInt("Size", 12);
        m_nBGColor = cPrefs.getInt("Background color", Color.argb(64, 0, 0, 0));
        m_nColor = cPrefs.getInt("Main color", Color.argb(128, 160, 40, 255));
        // spinner position of the gravity choice
        int nGravity = cPrefs.getInt("Gravity", 3);
        m_cCheckAutoHide.setChecked(cPrefs.getBoolean("Auto hide", false));
        m_cApplyAfterReboot.setChecked(cPrefs.getBoolean("Apply at reboot", false));
        m_cTransparent.setProgress(Color.alpha(m_nColor));
        m_cRunAfterReboot.setChecked(cPrefs.getBoolean("Start after reboot", false));
        m_cBackgroundTransparent.setProgress(Color.alpha(m_nBGColor));
        m_cXPos.setText(String.format("%d", cPrefs.getInt("Horizontal offset", 0)));
        m_cYPos.setText(String.format("%d", cPrefs.getInt("Vertical offset", 0)));
        m_cCheckFullScreen.setChecked(cPrefs.getBoolean("Fullscreen", false));
        // Maps a stored brightness value to a spinner position (0→0, 3→2, 5→3, 10→4, 15→5, 20→6);
        // any other value, such as 1 or 7, selects position 1, which SavePrefs writes back as 1.
        switch (cPrefs.getInt("Minimal brightness value", 1)) {
        	case 0: m_cComboMinBrightness.setSelection(0); break;
        	case 3: m_cComboMinBrightness.setSelection(2); break;
        	case 5: m_cComboMinBrightness.setSelection(3); break;
        	case 10: m_cComboMinBrightness.setSelection(4); break;
        	case 15: m_cComboMinBrightness.setSelection(5); break;
        	case 20: m_cComboMinBrightness.setSelection(6); break;
        	default: m_cComboMinBrightness.setSelection(1); break;
        }

        // Drops the alpha so the swatches show a solid colour. For example, the default
        // argb(128,160,40,255) puts 128 on the seek bar and leaves rgb(160,40,255) here.
        m_nColor = Color.rgb(Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor));
        m_nBGColor = Color.rgb(Color.red(m_nBGColor), Color.green(m_nBGColor), Color.blue(m_nBGColor));

        m_cImageColor.setBackgroundColor(m_nColor);
        m_cImageBackgroundColor.setBackgroundColor(m_nBGColor);
        m_cGravity.setSelection(nGravity);
        m_cSeekBarSize.setProgress(nSize);
        
        // Listeners are attached only after the widgets are filled, so the setProgress and
        // setChecked calls above don't trigger a save for each field while loading.
        m_cComboMinBrightness.setOnItemSelectedListener(this);
        m_cGravity.setOnItemSelectedListener(this);
        m_cSeekBarSize.setOnSeekBarChangeListener(this);
        m_cTransparent.setOnSeekBarChangeListener(this);
        m_cBackgroundTransparent.setOnSeekBarChangeListener(this);
        m_cImageColor.setOnClickListener(this);
        m_cImageBackgroundColor.setOnClickListener(this);
        m_cCheckAutoHide.setOnCheckedChangeListener(this);
        m_cCheckFullScreen.setOnCheckedChangeListener(this);
        m_cRunAfterReboot.setOnCheckedChangeListener(this);
        m_cApplyAfterReboot.setOnCheckedChangeListener(this);
        m_cXPos.setOnEditorActionListener(this);  
        m_cYPos.setOnEditorActionListener(this);

        findViewById(R.id.ButtonStart).setOnClickListener(this);
        findViewById(R.id.ButtonStop).setOnClickListener(this);
        findViewById(R.id.ButtonDonation).setOnClickListener(this);

        // Writes the loaded and normalised values back and starts the service, so opening the
        // screen applies the filter straight away.
        SavePrefs();
        StartService();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Skipped on configuration changes, where the activity is recreated rather than finishing;
    	// the service is restarted only if Stop was not the last button pressed.
    	if (isFinishing()) {
        	SavePrefs();
        	if (m_bShowIndicator)
        		StartService();
    	}
    }

	/**
	 * Rebuilds the whole preferences file from the widgets and commits it synchronously, so the
	 * service sees the new values by the time StartService runs.
	 */
	private void SavePrefs() {
        SharedPreferences.Editor cPrefs = getSharedPreferences("Common",  MODE_PRIVATE).edit();

        // Clearing first means a key that isn't rewritten below is removed rather than left with
        // its old value.
        cPrefs.clear();
        cPrefs.putInt("Gravity", m_cGravity.getSelectedItemPosition());
        cPrefs.putInt("Size", m_cSeekBarSize.getProgress());
        cPrefs.putInt("Main color", Color.argb(m_cTransparent.getProgress(), Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor)));
        cPrefs.putInt("Background color", Color.argb(m_cBackgroundTransparent.getProgress(), Color.red(m_nBGColor), Color.green(m_nBGColor), Color.blue(m_nBGColor)));
        cPrefs.putBoolean("Auto hide", m_cCheckAutoHide.isChecked());
        cPrefs.putBoolean("Start after reboot", m_cRunAfterReboot.isChecked());
        cPrefs.putBoolean("Apply at reboot", m_cApplyAfterReboot.isChecked());
        // Inverse of the mapping in onCreate; position 1 and any unexpected position both store 1.
        switch (m_cComboMinBrightness.getSelectedItemPosition()) {
        	case 0: cPrefs.putInt("Minimal brightness value", 0); break;
        	case 2: cPrefs.putInt("Minimal brightness value", 3); break;
        	case 3: cPrefs.putInt("Minimal brightness value", 5); break;
        	case 4: cPrefs.putInt("Minimal brightness value", 10); break;
        	case 5: cPrefs.putInt("Minimal brightness value", 15); break;
        	case 6: cPrefs.putInt("Minimal brightness value", 20); break;
        	default: cPrefs.putInt("Minimal brightness value", 1); break;
        }
        // Integer.valueOf throws on empty or non-numeric text; the exception is swallowed and the
        // offset key stays absent, so the next load falls back to 0.
        try {
        	cPrefs.putInt("Horizontal offset", Integer.valueOf(m_cXPos.getText().toString()));
        } catch (Exception e) { }
        try {
        	cPrefs.putInt("Vertical offset", Integer.valueOf(m_cYPos.getText().toString()));
        } catch (Exception e) { }
        cPrefs.putBoolean("Fullscreen", m_cCheckFullScreen.isChecked());
        cPrefs.commit();
	}
	
	/**
	 * Sends ACTION_START through startService; any failure to deliver the intent is ignored.
	 */
	private void StartService() {
		try {
			Intent cIntent = new Intent(MainWindow.this, DisplayFilterService.class);
			cIntent.setAction(DisplayFilterService.ACTION_START);
			startService(cIntent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The stop request is delivered as an ACTION_STOP intent through startService rather than
	 * through stopService.
	 */
	private void StopService() {
		try {
			Intent cIntent = new Intent(MainWindow.this, DisplayFilterService.class);
			cIntent.setAction(DisplayFilterService.ACTION_STOP);
			startService(cIntent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Set by the Start and Stop buttons and read in onDestroy to decide whether to restart the
	 * service on exit; it starts out true.
	 */
	private boolean m_bShowIndicator = true;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
    	// Fires for both the gravity spinner and the brightness spinner, and SavePrefs reads both,
    	// so one handler serves both.
    	SavePrefs();
    	StartService();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ButtonStart:
			m_bShowIndicator = true;
	    	SavePrefs();
	    	StartService();
			break;
		case R.id.ButtonStop:
			// Only stops the service; the preferences are not saved here.
			m_bShowIndicator = false;
	    	StopService();
			break;
		case R.id.ButtonDonation: {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The address comes from a string resource; if no activity can handle the intent, the
			// exception is swallowed and nothing happens.
			Uri u = Uri.parse(getResources().getString(R.string.DonateHTTP));
			i.setData(u);
			try {
				startActivity(i);
			} catch (Exception e) { }
			break;
		}
		case R.id.ImageViewColor: {
			// The picker opens on the current opaque colour. The colour it returns is stored as
			// is, and SavePrefs then replaces its alpha with the transparency seek bar's value.
			RGBColorPickerDialog cDlg = new RGBColorPickerDialog(
					MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					m_nColor = color;
					m_cImageColor.setBackgroundColor(m_nColor);
			    	SavePrefs();
			    	StartService();
				}
			}, m_nColor);
			cDlg.show();
			break;
		}
		case R.id.ImageViewBackgroundColor: {
			RGBColorPickerDialog cDlg = new RGBColorPickerDialog(
					MainWindow.this, new RGBColorPickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					m_nBGColor = color;
					m_cImageBackgroundColor.setBackgroundColor(m_nBGColor);
			    	SavePrefs();
			    	StartService();
				}
			}, m_nBGColor);
			cDlg.show();
			break;
		}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
    	// Runs for every progress step of the size and both transparency bars, so dragging saves
    	// and restarts once per step.
    	SavePrefs();
    	StartService();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	SavePrefs();
    	StartService();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	// Saves on any editor action from either offset field; returning true marks the
	        	// action as handled.
	        	SavePrefs();
        		StartService();
		return true;
	}
}
