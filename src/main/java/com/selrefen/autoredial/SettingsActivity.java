/*
 * Lets the user pick the redial and reject times with two seek bars whose raw progress is stored
 * through SharedPreferencesWrapper. Progress is mapped to a displayed number by a quadratic curve
 * and shown in minutes for redial and seconds for reject, with a reject of 0 shown as off. Labels
 * update on every change, but the stored values are written only when a drag ends; back finishes
 * with RESULT_OK.
 */
package com.selrefen.autoredial;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
    private SharedPreferencesWrapper sharedPrefs;
    private SeekBar redialSeekBar;
    private SeekBar rejectSeekBar;
    private TextView redialTVtime;
    private TextView rejectTVtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sharedPrefs = SharedPreferencesWrapper.getInstance(this);
        setViews();
    }

    /**
     * Listeners are attached before setProgress, so restoring the bars can fire onProgressChanged
     * while the TextViews are still null, which is why that callback checks them.
     */
    private void setViews() {
        ImageView fadeOut = (ImageView) findViewById(R.id.shadow_background);
        Animation myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.startAnimation(myFadeOutAnimation);
        int redialSeekBarState = sharedPrefs.getRedialProgress();
        int rejectSeekBarState = sharedPrefs.getRejectProgress();

        redialSeekBar = (SeekBar) findViewById(R.id.redialSeekBar);
        redialSeekBar.setOnSeekBarChangeListener(this);

        rejectSeekBar = (SeekBar) findViewById(R.id.rejectSeekBar);
        rejectSeekBar.setOnSeekBarChangeListener(this);

        redialSeekBar.setProgress(redialSeekBarState);
        rejectSeekBar.setProgress(rejectSeekBarState);

        redialTVtime = (TextView) findViewById(R.id.redialTVtime);
        rejectTVtime = (TextView) findViewById(R.id.rejectTVtime);

        redialTVtime.setText(getNumberFromProgress(redialSeekBarState) + " " + getResources().getString(R.string.min));

        int rejectTime = getNumberFromProgress(rejectSeekBar.getProgress());
        setRejectTVString(rejectTime);
    }

    /**
     * Maps progress p to (p/100)·(10 + p/100)·3/5, truncated. For example, 100 gives 6, 500 gives
     * 45 and 1000 gives 120, while anything below 17 gives 0, so the low end of a bar reads as off
     * for reject.
     */
    public static int getNumberFromProgress(int progress) {
        double dProgress = (double) progress / 100;
        Log.d("Settings", "hlp:" + dProgress);
        int number = (int) ( dProgress * (10 + dProgress)*3/5);
        return number;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(redialTVtime!= null && rejectTVtime!=null){
            // Both labels are refreshed whichever bar moved.
            redialTVtime.setText(getNumberFromProgress(redialSeekBar.getProgress()) + " " + getResources().getString(R.string.min));
            int rejectTime = getNumberFromProgress(rejectSeekBar.getProgress());
            setRejectTVString(rejectTime);
        }
    }

    private void setRejectTVString(int rejectTime){
        if(rejectTime == 0) rejectTVtime.setText(getResources().getString(R.string.off));
        else rejectTVtime.setText(rejectTime + " " + getResources().getString(R.string.s));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves both bars whichever one was dragged, so changes are stored only when a drag is
        // released.
        sharedPrefs.setRedialProgress(redialSeekBar.getProgress());
        sharedPrefs.setRejectProgress(rejectSeekBar.getProgress());

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
