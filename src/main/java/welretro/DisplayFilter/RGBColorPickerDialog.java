/*
 * Shows a colour picker dialog whose three seek bars start at the red, green and blue parts of the
 * colour passed to the constructor. onCreate fills the bars first and only then registers this
 * object as their listener, so every later change repaints the sample view, whether made by hand
 * or by code. One click handler serves both buttons.
 */
package welretro.DisplayFilter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Builds a colour from red, green and blue seek bars, starting at the given colour, and hands it
 * to the listener when Apply is pressed. Cancel closes the dialog and hands nothing.
 */
public class RGBColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	//Members
	private OnColorChangedListener m_iListener = null;
	/**
	 * Read only in onCreate to place the bars. Its alpha is never used, so a translucent starting
	 * colour comes back opaque.
	 */
	private int m_nColor = 0;
	private SeekBar m_cRed = null;
	private SeekBar m_cGreen = null;
	private SeekBar m_cBlue = null;
	private View m_cSample = null;

	public RGBColorPickerDialog(Context context, OnColorChangedListener iListener, int nColor)
	{
		super(context);
		m_iListener = iListener;
		m_nColor = nColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		setTitle(R.string.PickColor);

		m_cRed = (SeekBar) findViewById(R.id.SeekBarRed);
		m_cGreen = (SeekBar) findViewById(R.id.SeekBarGreen);
		m_cBlue = (SeekBar) findViewById(R.id.SeekBarBlue);
		m_cSample = findViewById(R.id.LinearLayoutSample);

		m_cRed.setProgress(Color.red(m_nColor));
		m_cGreen.setProgress(Color.green(m_nColor));
		m_cBlue.setProgress(Color.blue(m_nColor));
		m_cSample.setBackgroundColor(GetColor());

		// These listeners are registered after the bars are set, so the initial setProgress calls
		// never reach onProgressChanged. That is why the sample is painted once by hand just
		// above.
		m_cRed.setOnSeekBarChangeListener(this);
		m_cGreen.setOnSeekBarChangeListener(this);
		m_cBlue.setOnSeekBarChangeListener(this);
		findViewById(R.id.ButtonApply).setOnClickListener(this);
		findViewById(R.id.ButtonCancel).setOnClickListener(this);
	}

	private int GetColor()
	{
		// Color.rgb gives a fully opaque colour, so the listener always receives alpha 255. With
		// the bars at 7, 40 and 255 the result is Color.rgb(7, 40, 255).
		return Color.rgb(m_cRed.getProgress(), m_cGreen.getProgress(), m_cBlue.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		m_cSample.setBackgroundColor(GetColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ButtonApply)
			m_iListener.colorChanged(GetColor());
		// Runs for both buttons; the listener is called only when the clicked view is Apply.
		dismiss();
	}
}
