/*
 * Builds the clock's settings screen. onCreate reads each stored value from SharedPreferences and
 * shows it as a switch, checkbox or summary text. It then attaches a click handler that writes the
 * new value back with apply() and refreshes the same widgets. Multi-choice settings open a small
 * radio-button dialog that stores an integer index, and the static label arrays turn that index
 * back into summary text. updateAlarmSummary formats the system's next alarm with the same
 * 24-hour, leading-zero, digit-style and five-minute keys this screen edits, so the handlers for
 * those keys and the return from the alarm app call it again. A banner ad loads at the end of
 * onCreate; the scroll view's margins change when it arrives, and onDestroy releases it.
 */
package com.pelteria.app.huge80sclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.pelteria.app.clock.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.AdSize;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Single-screen activity whose settings all live in SharedPreferences. The fields below only hold
 * widgets and formatters so that the anonymous click handlers and updateAlarmSummary can reach
 * them after onCreate returns.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Preview formatters for the time-format rows, using the default locale so that AM/PM text and
     * digits follow the device. The NoZero variants drop the leading hour zero: in an English
     * locale 13:00 prints as 01:00 PM with hh and as 1:00 PM with h.
     */
    private final SimpleDateFormat timeFormat12 
                                    = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private final SimpleDateFormat timeFormat24 
                                    = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat timeFormat12NoZero 
                                    = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private final SimpleDateFormat timeFormat24NoZero 
                                    = new SimpleDateFormat("H:mm", Locale.getDefault());

    /**
     * Sample times for the previews, set in onCreate to 08:30 and 13:00. Only hour and minute are
     * set; date and seconds keep the moment of creation, which none of the patterns print.
     */
    private final Calendar morningTime = Calendar.getInstance();
    private final Calendar afternoonTime = Calendar.getInstance();
    /**
     * Assigned in onCreate before any widget is filled or updateAlarmSummary runs, because every
     * handler and that method read and write through it.
     */
    private SharedPreferences prefs;
    private TextView formatSummary;
    private Switch zeroSwitch;
    private TextView zeroSummary;
    private Switch formatSwitch;
    private Switch nightSwitch;
    private TextView nightSummary;
    private TextView colorSummary;
    private CheckBox dayCheck;
    private Switch separatorSwitch;
    private TextView separatorSummary;
    private CheckBox statusCheck;
    private CheckBox prefCheck;
    private CheckBox dateCheck;
    private CheckBox secondCheck;
    private TextView orientationSummary;
    private TextView dateStyleSummary;
    private TextView alarmShownSummary;
    /**
     * Written only by updateAlarmSummary.
     */
    private TextView alarmSummary;
    private CheckBox fiveCheck;
    private TextView numeriSummary;
    /**
     * Mirrors the "numeri" key. The row holding it is hidden when the locale already prints ASCII
     * digits.
     */
    private Switch numeriSwitch;
    private TextView fontSummary;
    /**
     * Kept as a field so that onDestroy can release the banner.
     */
    private AdView adView;

    /**
     * Indexed by the stored "color" int, 0 to 7, in the same order as the radio buttons of the
     * color dialog; index 7 is the custom color. A stored value outside that range would throw
     * when the summary is built.
     */
    private static final int[] colorLabels = new int[]{
            R.string.red,
            R.string.green,
            R.string.yellow,
            R.string.blue,
            R.string.fuchsia,
            R.string.white,
            R.string.lightBlue,
            R.string.customColor
    };

    /**
     * Indexed by "font", 0 to 7, matching font_default through font_CourierPrime in the font
     * dialog and the fixFont0 to fixFont7 keys.
     */
    private static final int[] fontLabels = new int[]{
            R.string.font_default,
            R.string.font_web,
            R.string.font_thick,
            R.string.font_old,
            R.string.font_ubuntu,
            R.string.font_android,
            R.string.font_B612Mono,
            R.string.font_CourierPrime,
    };

    /**
     * Indexed by "orPref"; everywhere on this screen a missing value is read as 2, automatic.
     */
    private static final int[] orientationLabels = new int[]{
            R.string.portrait,
            R.string.landscape,
            R.string.automatic
    };

    /**
     * Indexed by "dateStyle". Index 0 reuses the font_default string as the label for the default
     * date style.
     */
    private static final int[] dateStyleLabels = new int[]{
            R.string.font_default,
            R.string.ddmmyyyy,
            R.string.mmddyyyy
    };

    /**
     * Indexed by "show_alarm": 0, 1 and 2 map to the totAlarmShown, onlyIconShown and noAlarmShown
     * buttons of the alarm dialog.
     */
    private static final int[] alarmShownLabels = new int[]{
            R.string.totAlarmShown,
            R.string.onlyIconShown,
            R.string.noAlarmShown
    };

    /**
     * Request code 5 is the code the alarm row uses when it opens the alarm app. On return, the
     * summary is rebuilt to show any alarm the user just added or removed. Other request codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 5) {
        	updateAlarmSummary();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        
        setTitleColor(getResources().getColor(R.color.colorAccent));
        // requireNonNull makes a theme without an action bar fail here at once, not at a later
        // use.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getText(R.string.settingsTitle));

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_settings);
	    // Immersive sticky has no effect without a hide flag, so here only the stable layout flag
	    // changes anything.
	    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        
        // Every key on this screen is stored in the app's default SharedPreferences file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	    // Each setting row is a layout whose whole area is the click target. The switch or
	    // checkbox inside only displays state, and every handler sets it explicitly after writing
	    // the preference.
	    final LinearLayout svegliaLayout =  findViewById(R.id.svegliaLayout);
	    final RelativeLayout numeriLayout =  findViewById(R.id.numeriLayout);
	    final LinearLayout alarmShownLayout =  findViewById(R.id.alarmShownLayout);
        final LinearLayout coloreLayout = findViewById(R.id.coloreLayout);
        final LinearLayout fontLayout = findViewById(R.id.fontLayout);
        final LinearLayout orientazioneLayout =  findViewById(R.id.orientazioneLayout);
        final LinearLayout dateStyleLayout =  findViewById(R.id.dateStyleLayout);
	    final RelativeLayout notteLayout =  findViewById(R.id.notteLayout);
	    final LinearLayout dataLayout =  findViewById(R.id.dataLayout);
	    final LinearLayout giornoLayout =  findViewById(R.id.giornoLayout);
        final LinearLayout secondLayout =  findViewById(R.id.secondLayout);
	    final RelativeLayout formatoLayout =  findViewById(R.id.formatoLayout);
	    final RelativeLayout separatoreLayout = findViewById(R.id.separatoreLayout);
	    final LinearLayout statusLayout =  findViewById(R.id.statusLayout);
	    final RelativeLayout zeroLayout =  findViewById(R.id.zeroLayout);
	    final LinearLayout prefLayout =  findViewById(R.id.prefLayout);
	    final LinearLayout fiveLayout = findViewById(R.id.fiveLayout);
	    final TextView titleSveglia = findViewById(R.id.titleSveglia);
	    final TextView sveglia = findViewById(R.id.sveglia);
	    alarmSummary =  findViewById(R.id.svegliaSummary);
	    TextView volume = findViewById(R.id.volume);
	    final TextView titlePref = findViewById(R.id.titlePref);
	    final TextView numeri = findViewById(R.id.numeri);
	    numeriSummary =  findViewById(R.id.numeriSummary);
	    final TextView colore = findViewById(R.id.colore);
        colorSummary = findViewById(R.id.coloreSummary);
        fontSummary =  findViewById(R.id.fontSummary);
        final TextView font = findViewById(R.id.font);
        final TextView orientazione =  findViewById(R.id.orientazione);
        orientationSummary = findViewById(R.id.orientazioneSummary);
        final TextView dateStyle = findViewById(R.id.dateStyle);
        dateStyleSummary = findViewById(R.id.dateStyleSummary);
	    final TextView titleVisualization = findViewById(R.id.titleVisualization);
		final TextView notte = findViewById(R.id.notte);
	    nightSummary =  findViewById(R.id.notteSummary);
	    nightSwitch = findViewById(R.id.notteSwitch);
	    final TextView data =  findViewById(R.id.data);
        alarmShownSummary = findViewById(R.id.alarmShownSummary);
        TextView alarmShown = findViewById(R.id.alarmShown);
        // Captured by the volume handler below, which is why it is never reassigned.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    dateCheck =  findViewById(R.id.datacheck);
	    secondCheck =  findViewById(R.id.secondcheck);
	    final TextView giorno =  findViewById(R.id.giorno);
	    dayCheck =  findViewById(R.id.giornocheck);
        final TextView second = findViewById(R.id.second);
	    final TextView formato =  findViewById(R.id.formato);
	    formatSummary =  findViewById(R.id.formatoSummary);
	    formatSwitch =  findViewById(R.id.formatoSwitch);
        numeriSwitch =  findViewById(R.id.numeriSwitch);
	    final TextView separatore = findViewById(R.id.separatore);
	    separatorSummary =  findViewById(R.id.separatoreSummary);
	    zeroSummary = findViewById(R.id.zeroSummary);
	    separatorSwitch = findViewById(R.id.separatoreSwitch);
	    final TextView status = findViewById(R.id.status);
	    final TextView zero = findViewById(R.id.zero);
	    statusCheck = findViewById(R.id.statuscheck);
	    zeroSwitch = findViewById(R.id.zeroSwitch);
	    fiveCheck = findViewById(R.id.fivecheck);
	    final TextView five = findViewById(R.id.five);
	    final TextView pref = findViewById(R.id.pref);
	    prefCheck = findViewById(R.id.prefcheck);
	    final TextView titleOther =  findViewById(R.id.titleOther);
	    final TextView daydream =  findViewById(R.id.daydream);
	    final TextView privacy =  findViewById(R.id.privacy);
	    final TextView cookie = findViewById(R.id.cookie);
        final TextView proVersion = findViewById(R.id.proVersion);
        final TextView credits = findViewById(R.id.credits);
        
        titleSveglia.setText(getResources().getText(R.string.alarmCategory));
        titlePref.setText(getResources().getText(R.string.clockCategory));
        titleOther.setText(getResources().getText(R.string.otherCategory));
        sveglia.setText(getResources().getText(R.string.set_alarm));
        volume.setText(getResources().getText(R.string.alarm_volume));

        alarmShown.setText(getResources().getString(R.string.show_next_alarm));
        // Summaries are filled from the stored indexes, using the same defaults the dialogs use.
        // An unset key shows the first label, or automatic for orientation.
        alarmShownSummary.setText(alarmShownLabels[prefs.getInt("show_alarm", 0)]);
        
	    colore.setText(getResources().getText(R.string.clock_color));
        colorSummary.setText(colorLabels[prefs.getInt("color", 0)]);
        
        font.setText(getResources().getText(R.string.clock_font));
        fontSummary.setText(fontLabels[prefs.getInt("font", 0)]);
        
	    zero.setText(getResources().getText(R.string.zero));
	    orientazione.setText(getResources().getText(R.string.orientation));
	    orientationSummary.setText(orientationLabels[prefs.getInt("orPref", 2)]);
        dateStyle.setText(getResources().getText(R.string.dateStyle));
        dateStyleSummary.setText(dateStyleLabels[prefs.getInt("dateStyle", 0)]);
	    titleVisualization.setText(getResources().getText(R.string.visualizationCategory));
	    numeri.setText(getResources().getText(R.string.numeri));
        
        notte.setText(getResources().getText(R.string.night_vision));
		
        // Two-state rows are restored the same way: read the key with its default, set the
        // control, then set the summary text that matches.
        if(prefs.getBoolean("night", false)) {
        	nightSwitch.setChecked(true);
	        nightSummary.setText(getResources().getText(R.string.night_summary_activated));
        } else {
        	nightSwitch.setChecked(false);
	        nightSummary.setText(getResources().getText(R.string.night_summary_deactivated));
        }
        
	    data.setText(getResources().getText(R.string.show_date));
        // The date and day checkboxes default to checked, as the clock shows both by default.
        if(prefs.getBoolean("date", true)) {
            dateCheck.setChecked(true);
        } else {
            dateCheck.setChecked(false);
        }
        
	    giorno.setText(getResources().getText(R.string.show_day));
        if(prefs.getBoolean("day", true)) {
            dayCheck.setChecked(true);
        } else {
            dayCheck.setChecked(false);
        }
        
	    separatore.setText(getResources().getText(R.string.separator));
        if(prefs.getBoolean("blink", false)) {
            separatorSwitch.setChecked(true);
	        separatorSummary.setText(getResources().getText(R.string.separator_blinking));
        } else {
            separatorSwitch.setChecked(false);
	        separatorSummary.setText(getResources().getText(R.string.separator_not_blinking));
        }
	    
	    formato.setText(getResources().getText(R.string.clock_format));
        status.setText(getResources().getText(R.string.hidestatus));
	    five.setText(getResources().getText(R.string.five));
	    daydream.setText(getResources().getText(R.string.daydream));
	    privacy.setText(getResources().getText(R.string.privacy));
	    cookie.setText(getResources().getText(R.string.cookie));
        proVersion.setText(getResources().getText(R.string.proVersion));
        credits.setText(getResources().getText(R.string.creditsText));
        // LinkMovementMethod makes links inside the credits text respond to taps; without it they
        // render but do nothing.
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        credits.setLinkTextColor(getResources().getColor(R.color.colorAccent));
        
        // Runs only after prefs and alarmSummary are assigned above, since it reads both.
        updateAlarmSummary();
	    
	    svegliaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent alarmIntent;
                // ACTION_SHOW_ALARMS exists from API 19; older releases fall back to the set-alarm
                // intent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                } else {
                    alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                }
				// resolveActivity returns null when no installed app handles the intent, and
				// starting it anyway would throw ActivityNotFoundException. In that case a dialog
				// offers to open a store page for a clock app instead.
				if (alarmIntent.resolveActivity(getPackageManager()) != null) {
					// Code 5 is matched in onActivityResult to refresh the summary on return.
					startActivityForResult(alarmIntent, 5);
				} else {
					// The prompt uses the app's PreferencesTheme: OK leads to the store page, and
					// Cancel only dismisses.
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SettingsActivity.this, R.style.PreferencesTheme);
					builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
					builder.setMessage(getResources().getString(R.string.no_alarm_system));
					builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // The market: scheme opens the store app. If no app handles it, the
                            // same listing opens over https in a browser.
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
                                // These flags keep the store page out of this app's task history.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(intent);
                            } catch(ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.deskclock"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(intent);
                            }
						}
					});
					builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		});
        
        volume.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Setting the alarm stream to its own current level changes nothing. The only
                // effect is that FLAG_SHOW_UI brings up the system volume panel for the alarm
                // stream, where the user can adjust it.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_SHOW_UI);
            }
        });
	    
	    alarmShownLayout.setOnClickListener(new View.OnClickListener() {
	    	
	        @Override
	        public void onClick(View arg0) {
	            // The choice dialogs share one pattern: build the dialog, check the button for the
	            // stored index, attach the change listener, then persist each change at once.
	            // Because of this, OK only closes the dialog, and tapping outside keeps a choice
	            // already made.
	            final AppCompatDialog dialog = new AppCompatDialog(SettingsActivity.this, R.style.PreferencesTheme);
	            dialog.setCanceledOnTouchOutside(true);
	            dialog.setContentView(R.layout.dialog_alarm);
	            RadioGroup rg = dialog
	                    .findViewById(R.id.radioAlarmGroup);
	            RadioButton totAlarm = dialog.findViewById(R.id.totAlarmShown);
	            RadioButton onlyIcon = dialog.findViewById(R.id.onlyIconShown);
	            RadioButton noAlarm = dialog.findViewById(R.id.noAlarmShown);

                // The button is checked before the listener is attached, so this initial check
                // does not write the preference back. An index outside 0 to 2 checks nothing.
                switch (prefs.getInt("show_alarm", 0)) {
                    case 0:
                        totAlarm.setChecked(true);
                        break;
                    case 1:
                        onlyIcon.setChecked(true);
                        break;
                    case 2:
                        noAlarm.setChecked(true);
                        break;
                }

	            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	                
	                @Override
	                public void onCheckedChanged(RadioGroup group, final int checkedId) {
	                    // apply() updates the in-memory values immediately, so the getInt that
	                    // follows already sees the new index even though the disk write is still
	                    // pending.
	                    switch (checkedId) {
	                        case R.id.totAlarmShown:
	                            prefs.edit().putInt("show_alarm", 0).apply();
	                            break;
	                        case R.id.onlyIconShown:
	                            prefs.edit().putInt("show_alarm", 1).apply();
	                            break;
	                        case R.id.noAlarmShown:
                                prefs.edit().putInt("show_alarm", 2).apply();
	                            break;
	                    }
	                    alarmShownSummary.setText(alarmShownLabels[prefs.getInt("show_alarm", 0)]);
	                }
	            });
	            
	            TextView ok = dialog.findViewById(R.id.okAlarm);
	            ok.setOnClickListener(new View.OnClickListener() {
	                
	                @Override
	                public void onClick(View arg) {
	                    dialog.dismiss();
	                }
	            });
	            
	            dialog.show();
	        }
	    });

        coloreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same pattern as the alarm dialog, with eight choices for "color".
                final AppCompatDialog dialog = new AppCompatDialog(SettingsActivity.this, R.style.PreferencesTheme);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_colors);
                RadioGroup rg = dialog
                        .findViewById(R.id.radioColorsGroup);
                RadioButton red = dialog.findViewById(R.id.red);
                RadioButton green = dialog.findViewById(R.id.green);
                RadioButton yellow = dialog.findViewById(R.id.yellow);
                RadioButton blue = dialog.findViewById(R.id.blue);
                RadioButton fuchsia = dialog.findViewById(R.id.fuchsia);
                RadioButton white = dialog.findViewById(R.id.white);
                RadioButton lightBlue = dialog.findViewById(R.id.lightBlue);
                RadioButton customColor = dialog.findViewById(R.id.customColor);

                // Same order as the listener below and colorLabels, with 7 meaning custom.
                switch(prefs.getInt("color", 0)) {
                	case 0: 
                		red.setChecked(true);
                    	break;
                	case 1: 
                		green.setChecked(true);
                    	break;
                	case 2: 
                		yellow.setChecked(true);
                    	break;
                	case 3: 
                		blue.setChecked(true);
                    	break;
                	case 4: 
                		fuchsia.setChecked(true);
                    	break;
                	case 5: 
                		white.setChecked(true);
                    	break;
                	case 6:
                		lightBlue.setChecked(true);
                    	break;
                    case 7:
                        customColor.setChecked(true);
                        break;
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, final int checkedId) {
                        switch(checkedId) {
                        case R.id.red:
                                prefs.edit().putInt("color", 0).apply();
                            break;
                        case R.id.green:
                                prefs.edit().putInt("color", 1).apply();
                            break;
                        case R.id.yellow:
                                prefs.edit().putInt("color", 2).apply();
                            break;
                        case R.id.blue:
                                prefs.edit().putInt("color", 3).apply();
                            break;
                        case R.id.fuchsia:
                                prefs.edit().putInt("color", 4).apply();
                            break;
                        case R.id.white:
                                prefs.edit().putInt("color", 5).apply();
                            break;
                        case R.id.lightBlue:
                                prefs.edit().putInt("color", 6).apply();
                            break;
                        // Choosing custom stores index 7 right away and then opens the color
                        // picker, seeded with the saved custom color, or red when none was saved.
                        // OK stores the picked ARGB int under customColor. Cancel leaves the
                        // previous custom value, and "color" stays 7 either way.
                        case R.id.customColor: {
                            prefs.edit().putInt("color", 7).apply();
                            final AmbilWarnaDialog dialogColor = new AmbilWarnaDialog(SettingsActivity.this, prefs.getInt("customColor", Color.RED), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                @Override
                                public void onCancel(AmbilWarnaDialog dialog) {
                                }

                                @Override
                                public void onOk(AmbilWarnaDialog dialog, int colorSave) {
                                    prefs.edit().putInt("customColor", colorSave).apply();
                                }
                            });
                            dialogColor.show();
                            break;
                        }
                        }
                        // Runs after every case, so for the custom choice the summary updates
                        // while the picker is still open.
                        colorSummary.setText(colorLabels[prefs.getInt("color", 0)]);
                    }
                });

                TextView ok = dialog.findViewById(R.id.okColor);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        fontLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Font dialog, same pattern as the others.
                final AppCompatDialog dialog = new AppCompatDialog(SettingsActivity.this, R.style.PreferencesTheme);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_fonts);
                RadioGroup rg = dialog
                        .findViewById(R.id.radioFontsGroup);
                RadioButton font0 = dialog.findViewById(R.id.font_default);
                RadioButton font1 = dialog.findViewById(R.id.font_web);
                RadioButton font2 = dialog.findViewById(R.id.font_thick);
                RadioButton font3 = dialog.findViewById(R.id.font_old);
                RadioButton font4 = dialog.findViewById(R.id.font_ubuntu);
                RadioButton font5 = dialog.findViewById(R.id.font_android);
                RadioButton font6 = dialog.findViewById(R.id.font_B612Mono);
                RadioButton font7 = dialog.findViewById(R.id.font_CourierPrime);

                switch(prefs.getInt("font", 0)) {
                    case 0:
                        font0.setChecked(true);
                        break;
                    case 1:
                        font1.setChecked(true);
                        break;
                    case 2:
                        font2.setChecked(true);
                        break;
                    case 3:
                        font3.setChecked(true);
                        break;
                    case 4:
                        font4.setChecked(true);
                        break;
                    case 5:
                        font5.setChecked(true);
                        break;
                    case 6:
                        font6.setChecked(true);
                        break;
                    case 7:
                        font7.setChecked(true);
                        break;
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, final int checkedId) {
                        // Besides the index, each font resets its own fixFontN float to 1. For
                        // example, choosing font_thick writes font 2 and fixFont2 1.0, while the
                        // other fonts' values stay as they were.
                        switch(checkedId) {
                            case R.id.font_default:
                                prefs.edit().putInt("font", 0).apply();
                                prefs.edit().putFloat("fixFont0", 1f).apply();
                                break;
                            case R.id.font_web:
                                prefs.edit().putInt("font", 1).apply();
                                prefs.edit().putFloat("fixFont1", 1f).apply();
                                break;
                            case R.id.font_thick:
                                prefs.edit().putInt("font", 2).apply();
                                prefs.edit().putFloat("fixFont2", 1f).apply();
                                break;
                            case R.id.font_old:
                                prefs.edit().putInt("font", 3).apply();
                                prefs.edit().putFloat("fixFont3", 1f).apply();
                                break;
                            case R.id.font_ubuntu:
                                prefs.edit().putInt("font", 4).apply();
                                prefs.edit().putFloat("fixFont4", 1f).apply();
                                break;
                            case R.id.font_android:
                                prefs.edit().putInt("font", 5).apply();
                                prefs.edit().putFloat("fixFont5", 1f).apply();
                                break;
                            case R.id.font_B612Mono:
                                prefs.edit().putInt("font", 6).apply();
                                prefs.edit().putFloat("fixFont6", 1f).apply();
                                break;
                            case R.id.font_CourierPrime:
                                prefs.edit().putInt("font", 7).apply();
                                prefs.edit().putFloat("fixFont7", 1f).apply();
                                break;
                        }
                        fontSummary.setText(fontLabels[prefs.getInt("font", 0)]);
                    }
                });

                TextView ok = dialog.findViewById(R.id.okFont);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        orientazioneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Orientation dialog; the same pattern with three choices.
                final AppCompatDialog dialog = new AppCompatDialog(SettingsActivity.this, R.style.PreferencesTheme);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_orientation);
                RadioGroup rg = dialog
                        .findViewById(R.id.radioOrientationGroup);
                RadioButton portrait = dialog.findViewById(R.id.portrait);
                RadioButton landscape = dialog.findViewById(R.id.landscape);
                RadioButton automatic = dialog.findViewById(R.id.automatic);

                // A missing orPref is read as 2, so a fresh install opens with automatic checked.
                switch(prefs.getInt("orPref", 2)) {
                	case 0: 
                		portrait.setChecked(true);
                		prefs.edit().putInt("orPref", 0).apply();
                    	break;
                	case 1: 
                		landscape.setChecked(true);
                    	break;
                	case 2: 
                		automatic.setChecked(true);
                    	break;
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, final int checkedId) {
                        switch(checkedId) {
                        case R.id.portrait:
                                prefs.edit().putInt("orPref", 0).apply();
                            break;
                        case R.id.landscape:
                                prefs.edit().putInt("orPref", 1).apply();
                            break;
                        case R.id.automatic:
                                prefs.edit().putInt("orPref", 2).apply();
                            break;
                        }
                        orientationSummary.setText(orientationLabels[prefs.getInt("orPref", 2)]);
                    }
                });

                TextView ok = dialog.findViewById(R.id.okOrientation);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        dateStyleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Date-style dialog with three choices, stored under "dateStyle".
                final AppCompatDialog dialog = new AppCompatDialog(SettingsActivity.this, R.style.PreferencesTheme);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_date_style);
                RadioGroup rg = dialog
                        .findViewById(R.id.dateStyleRadionGroup);
                RadioButton defaultStyle = dialog.findViewById(R.id.defaultStyle);
                RadioButton ddmmyyyy = dialog.findViewById(R.id.ddmmyyyy);
                RadioButton mmddyyyy = dialog.findViewById(R.id.mmddyyyy);

                // With no stored dateStyle, index 0, the default style, is checked.
                switch(prefs.getInt("dateStyle", 0)) {
                    case 0:
                        defaultStyle.setChecked(true);
                        prefs.edit().putInt("dateStyle", 0).apply();
                        break;
                    case 1:
                        ddmmyyyy.setChecked(true);
                        break;
                    case 2:
                        mmddyyyy.setChecked(true);
                        break;
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, final int checkedId) {
                        switch(checkedId) {
                            case R.id.defaultStyle:
                                prefs.edit().putInt("dateStyle", 0).apply();
                                break;
                            case R.id.ddmmyyyy:
                                prefs.edit().putInt("dateStyle", 1).apply();
                                break;
                            case R.id.mmddyyyy:
                                prefs.edit().putInt("dateStyle", 2).apply();
                                break;
                        }
                        dateStyleSummary.setText(dateStyleLabels[prefs.getInt("dateStyle", 0)]);
                    }
                });

                TextView ok = dialog.findViewById(R.id.okDateStyle);
                ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Formatting 88 with the default locale's NumberFormat shows whether the locale prints
        // ASCII digits. Only when it does not is the digit-style row shown and wired.
        if (NumberFormat.getInstance().format(88).equals("88")) {
            // Arabic numbers
            numeriLayout.setVisibility(View.GONE);
        } else {
            numeriLayout.setVisibility(View.VISIBLE);
            // The preview time is taken once here and reused by the click handler, so it shows the
            // moment the screen opened, not the moment of the tap.
            final Date date = new Date();
            SimpleDateFormat sdf;
            // numeri true means ASCII digits via Locale.US, and false means the locale's own
            // digits. With no stored value, ASCII is assumed.
            if(prefs.getBoolean("numeri", true)) {
                numeriSwitch.setChecked(true);
                sdf = new SimpleDateFormat("HH:mm", Locale.US);
            } else {
                numeriSwitch.setChecked(false);
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }

            numeriSummary.setText(sdf.format(date));
            numeriLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SimpleDateFormat sdf;
                    // Toggle: flip the key, then the switch, then render the same captured time
                    // again with the other locale.
                    if (prefs.getBoolean("numeri", true)) {
                        prefs.edit().putBoolean("numeri", false).apply();
                        numeriSwitch.setChecked(false);
                        sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    } else {
                        prefs.edit().putBoolean("numeri", true).apply();
                        numeriSwitch.setChecked(true);
                        sdf = new SimpleDateFormat("HH:mm", Locale.US);
                    }
                    numeriSummary.setText(sdf.format(date));
                }
            });
        }

	    notteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The notice appears only when night mode is about to be turned on and the user
				// has not ticked its don't-show checkbox. It only informs: the toggle below runs
				// in either case without waiting for it.
				if (!prefs.getBoolean("notteDialog", false)) {
					if (!prefs.getBoolean("night", false)) {
						Dialog nottedialog = new Dialog(SettingsActivity.this, R.style.PreferencesTheme);
						nottedialog.setContentView(R.layout.dialog_notte);
						TextView alertTitle = nottedialog.findViewById(R.id.titleNotteDialog);
						TextView alertMessage = nottedialog.findViewById(R.id.messageNotteDialog);
						CheckBox alertCheckbox = nottedialog.findViewById(R.id.notteCheckBox);
						alertTitle.setText(getResources().getString(R.string.titleNotteDialog));
						alertMessage.setText(getResources().getString(R.string.messageNotteDialog));
						alertCheckbox.setText(getResources().getString(R.string.textCheckBox));
						alertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The checkbox writes notteDialog on every change, so unticking it
								// again before OK brings the notice back the next time.
								if(isChecked) {
									prefs.edit().putBoolean("notteDialog", true).apply();
								} else {
									prefs.edit().putBoolean("notteDialog", false).apply();
								}
							}
						});
						
						TextView ok = nottedialog.findViewById(R.id.okNotteDialog);
						ok.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								nottedialog.dismiss();
							}
						});
						
						
						nottedialog.show();
					}
				}
				
				
		        // Flip night and keep the switch and summary in step with the new value.
		        if(prefs.getBoolean("night", false)) {
		        	prefs.edit().putBoolean("night", false).apply();
					nightSwitch.setChecked(false);
			        nightSummary.setText(getResources().getText(R.string.night_summary_deactivated));
		        } else {
		        	prefs.edit().putBoolean("night", true).apply();
		        	nightSwitch.setChecked(true);
			        nightSummary.setText(getResources().getText(R.string.night_summary_activated));
		        }
			}
		});

	    second.setText(getResources().getText(R.string.clock_second));
        if(prefs.getBoolean("second", false)) {
            secondCheck.setChecked(true);
        } else {
            secondCheck.setChecked(false);
        }
        
	    secondLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // Same toggle pattern as the other checkbox rows: read with the default used when
                // the screen was filled, write the opposite, then set the control.
                if (prefs.getBoolean("second", false)) {
                    prefs.edit().putBoolean("second", false).apply();
                    secondCheck.setChecked(false);
                } else {
                    prefs.edit().putBoolean("second", true).apply();
                    secondCheck.setChecked(true);
                }
			}
		});
	    
	    dataLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // date defaults to true here, matching the initial check above. A different
                // default in one of the two places would make the first tap on a fresh install
                // seem to do nothing.
                if (prefs.getBoolean("date", true)) {
                    prefs.edit().putBoolean("date", false).apply();
                    dateCheck.setChecked(false);
                } else {
                    prefs.edit().putBoolean("date", true).apply();
                    dateCheck.setChecked(true);
                }
			}
		});
	    
	    giornoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // day also defaults to true, for the same reason as date.
                if (prefs.getBoolean("day", true)) {
                    prefs.edit().putBoolean("day", false).apply();
                    dayCheck.setChecked(false);
                } else {
                    prefs.edit().putBoolean("day", true).apply();
                    dayCheck.setChecked(true);
                }
			}
		});

        // 13:00 serves as the preview because it differs between 24-hour output, 13:00, and
        // 12-hour output, 01:00 PM.
        afternoonTime.set(Calendar.HOUR_OF_DAY, 13);
        afternoonTime.set(Calendar.MINUTE, 0);
        
        // With no stored value the screen shows 24-hour, as the clock does.
        if(prefs.getBoolean("format", true)) {
        	formatSummary.setText(timeFormat24.format(afternoonTime.getTime()));
            formatSwitch.setChecked(true);
        } else {
        	// In 12-hour mode the preview also honours zeroH: 01:00 PM with the leading zero, 1:00
        	// PM without.
        	if (prefs.getBoolean("zeroH", true)) {
            	formatSummary.setText(timeFormat12.format(afternoonTime.getTime()));
			} else {
				formatSummary.setText(timeFormat12NoZero.format(afternoonTime.getTime()));
			}
        	formatSwitch.setChecked(false);
        }
        
	    formatoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // Toggling the format redraws the preview and then the alarm summary, because
                // updateAlarmSummary picks its pattern from the same key.
                if(prefs.getBoolean("format", true)) {
                    prefs.edit().putBoolean("format", false).apply();
                    if (prefs.getBoolean("zeroH", true)) {
	                	formatSummary.setText(timeFormat12.format(afternoonTime.getTime()));
					} else {
						formatSummary.setText(timeFormat12NoZero.format(afternoonTime.getTime()));
					}
                    formatSwitch.setChecked(false);
                } else {
                    prefs.edit().putBoolean("format", true).apply();
                    formatSummary.setText(timeFormat24.format(afternoonTime.getTime()));
                    formatSwitch.setChecked(true);
                }
                updateAlarmSummary();
			}
		});

        // 08:30 shows the leading-zero choice: 08:30 versus 8:30.
        morningTime.set(Calendar.HOUR_OF_DAY, 8);
        morningTime.set(Calendar.MINUTE, 30);
        
        // The zero row always previews with 24-hour patterns, whatever format is set, while the
        // format row above reflects the zero choice.
        if(prefs.getBoolean("zeroH", true)) {
	        zeroSummary.setText(timeFormat24.format(morningTime.getTime()));
	        zeroSwitch.setChecked(true);
        } else {
	        zeroSummary.setText(timeFormat24NoZero.format(morningTime.getTime()));
	        zeroSwitch.setChecked(false);
        }
        
	    zeroLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // Changing zeroH must also refresh the format row, which uses the 12-hour patterns
                // only when format is false. In 24-hour mode that preview stays 13:00 either way,
                // because a two-digit hour has no leading zero to drop.
                if(prefs.getBoolean("zeroH", true)) {
                    prefs.edit().putBoolean("zeroH", false).apply();
                    zeroSwitch.setChecked(false);
			        zeroSummary.setText(timeFormat24NoZero.format(morningTime.getTime()));
                    if (!prefs.getBoolean("format", true)) {
				        formatSummary.setText(timeFormat12NoZero.format(afternoonTime.getTime()));
			        } else {
				        formatSummary.setText(timeFormat24.format(afternoonTime.getTime()));
			        }
                } else {
                    prefs.edit().putBoolean("zeroH", true).apply();
                    zeroSwitch.setChecked(true);
			        zeroSummary.setText(timeFormat24.format(morningTime.getTime()));
                    if (!prefs.getBoolean("format", true)) {
				        formatSummary.setText(timeFormat12.format(afternoonTime.getTime()));
			        } else {
				        formatSummary.setText(timeFormat24.format(afternoonTime.getTime()));
			        }
                }
	            // The alarm summary follows zeroH too.
	            updateAlarmSummary();
			}
		});

        // The status checkbox shows the inverse of the stored key: status false, the default,
        // leaves it checked.
        if(prefs.getBoolean("status", false)) {
            statusCheck.setChecked(false);
        } else {
            statusCheck.setChecked(true);
        }
        
	    statusLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // The handler keeps that inversion, so writing status true unchecks the box.
                if (prefs.getBoolean("status", false)) {
                    prefs.edit().putBoolean("status", false).apply();
                    statusCheck.setChecked(true);
                } else {
                    prefs.edit().putBoolean("status", true).apply();
                    statusCheck.setChecked(false);
                }
			}
		});
	    
	    separatoreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
        		// blink defaults to false, matching the state set when the screen was filled.
        		if(prefs.getBoolean("blink", false)) {
            		prefs.edit().putBoolean("blink", false).apply();
            		separatorSwitch.setChecked(false);
            		separatorSummary.setText(getResources().getText(R.string.separator_not_blinking));
                } else {
            		prefs.edit().putBoolean("blink", true).apply();
            		separatorSwitch.setChecked(true);
		            separatorSummary.setText(getResources().getText(R.string.separator_blinking));
                }
			}
		});
	    
	    pref.setText(getResources().getText(R.string.hidepref));
        if(prefs.getBoolean("pref", false)) {
            prefCheck.setChecked(true);
        } else {
            prefCheck.setChecked(false);
        }
        
	    prefLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // pref defaults to false, like its initial check.
                if (prefs.getBoolean("pref", false)) {
                    prefs.edit().putBoolean("pref", false).apply();
                    prefCheck.setChecked(false);
                } else {
                    prefs.edit().putBoolean("pref", true).apply();
                    prefCheck.setChecked(true);
                }
			}
		});
        
        if(prefs.getBoolean("five", false)) {
            fiveCheck.setChecked(true);
        } else {
            fiveCheck.setChecked(false);
        }
        
        fiveLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // five changes the alarm summary as well, since that summary adds five minutes
                // when five is set. So the summary is rebuilt after the toggle.
                if (prefs.getBoolean("five", false)) {
                    prefs.edit().putBoolean("five", false).apply();
                    fiveCheck.setChecked(false);
                } else {
                    prefs.edit().putBoolean("five", true).apply();
                    fiveCheck.setChecked(true);
                }
                updateAlarmSummary();
            }
        });
	    
	    daydream.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without the don't-show flag, a notice is shown first, and the settings screen
				// opens only from its OK button. With the flag set, the settings screen opens
				// straight away.
				if (!prefs.getBoolean("daydreamDialog", false)) {
					final Dialog daydreamdialog = new Dialog(SettingsActivity.this, R.style.PreferencesTheme);
					// The daydream notice reuses the night-mode dialog layout and its view ids,
					// with different texts and its own daydreamDialog key.
					daydreamdialog.setContentView(R.layout.dialog_notte);
					TextView alertTitle = daydreamdialog.findViewById(R.id.titleNotteDialog);
					TextView alertMessage = daydreamdialog.findViewById(R.id.messageNotteDialog);
					CheckBox alertCheckbox = daydreamdialog.findViewById(R.id.notteCheckBox);
					alertTitle.setText(getResources().getString(android.R.string.dialog_alert_title));
					alertMessage.setText(getResources().getString(R.string.warningDayDream));
					alertCheckbox.setText(getResources().getString(R.string.textCheckBox));
					alertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
								prefs.edit().putBoolean("daydreamDialog", true).apply();
							} else {
								prefs.edit().putBoolean("daydreamDialog", false).apply();
							}
						}
					});

					TextView ok = daydreamdialog.findViewById(R.id.okNotteDialog);
					ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// ACTION_DREAM_SETTINGS exists from API 18, and earlier releases get
							// the display settings. If neither screen exists on the device, the
							// user gets an alert instead of a crash.
							daydreamdialog.dismiss();
							Intent intent;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
							} else {
								intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
							}
							try {
								startActivity(intent);
							} catch(ActivityNotFoundException ex) {

								// Uses the platform AlertDialog with the default theme, unlike the
								// appcompat builder of the clock-app prompt.
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
								builder.setMessage(getResources().getString(R.string.noDayDream));
								// A null listener lets the OK button simply close the alert.
								builder.setPositiveButton(android.R.string.ok, null);
								builder.show();
								
							}
						}
					});
					daydreamdialog.show();
				} else {
					// Same intent choice and fallback as the notice's OK button, without the
					// notice.
					Intent intent;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
					} else {
						intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
					}
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException ex) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
						builder.setMessage(getResources().getString(R.string.noDayDream));
						builder.setPositiveButton(android.R.string.ok, null);
						builder.show();
					}
				}
				
			}
		});
	    
	    privacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the policy page in whatever app handles web links.
				Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/00000000"));  
					startActivity(intent);
			}
		});
		
		cookie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Same as the privacy row, for the cookie page.
				Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/00000000/cookie-policy"));  
					startActivity(intent);
			}
		});

        proVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same store-then-browser fallback and flags as the clock-app prompt, pointing at
                // the package named in the URI.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelteria.app.huge80sclockPro"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelteria.app.huge80sclockPro"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
            }
        });
	    
	    
	    //PER LA PUBBLICITA'
        final int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        // Before an ad loads, the bottom margin equals the smart banner's height, kept as the ad
        // space. Sizes are in dp and converted with the system density, for example 24dp becomes
        // 72px at density 3.
        final RelativeLayout.LayoutParams scrollParameters = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Density comes from the system resources. The left, top and right margins below are 24,
        // 64 and 32 dp multiplied by it and truncated by the int cast; for example, 24dp at
        // density 1.33 gives 31px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        final ScrollView scrollView = findViewById(R.id.scrollSettings);
        scrollParameters.setMargins((int) (24 * scale), (int) (64 * scale), (int) (32 * scale), bannerHeight);
        scrollView.setLayoutParams(scrollParameters);
        // The ads SDK is initialized with the app id before the first request is built.
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView = findViewById(R.id.adView);
        // loadAd returns at once, and the outcome arrives later through the listener.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load leaves the banner-height bottom margin in place; only the error
                // code is printed.
                System.out.println("errore ad: " + errorCode);
            }

            @Override
            public void onAdLoaded() {
                System.out.println("tutto ok ad caricato");
                // Once the banner is shown, the bottom margin shrinks to 8 raw pixels, not scaled
                // by density, and the scroll view is anchored above the ad view.
                scrollParameters.setMargins((int) (24 * scale), (int) (64 * scale), (int) (32 * scale), 8);
                scrollParameters.addRule(RelativeLayout.ABOVE, R.id.adView);
                // Setting the params again is what applies the changed margins and the new rule to
                // the layout.
                scrollView.setLayoutParams(scrollParameters);
            }

            @Override
            public void onAdOpened() {
                System.out.println("tutto ok ad aperto");
            }
        });
        //PER LA PUBBLICITA'
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner. adView is assigned in onCreate, so this relies on onCreate having
        // completed.
        adView.destroy();
    }
    
    /**
     * Rebuilds the next-alarm line and records under alarmSet whether an alarm exists. From API 21
     * it asks AlarmManager for the next alarm clock and formats the time itself. On older releases
     * it can only show the preformatted string the system stores, so format, zeroH, numeri and
     * five have no effect there.
     */
    private void updateAlarmSummary() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		// getNextAlarmClock returns null when no alarm clock is scheduled, which selects the
    		// off text.
    		final AlarmManager.AlarmClockInfo nextAlarm = am.getNextAlarmClock();
    		SharedPreferences.Editor editor;
    		if(nextAlarm != null) {
                long alarmMillis = nextAlarm.getTriggerTime();
                Date alarmDate = new Date(alarmMillis);
                // With five set, an alarm at 07:00 seen at 06:50, 600 s ahead, shows as 07:05.
                // Seen at 06:57, 180 s ahead, it stays 07:00. Only the displayed time moves, never
                // the system alarm.
                if(prefs.getBoolean("five", false)) {
                    Date today = new Date();
                    // Dividing by 1000 truncates to whole seconds, and a trigger time already past
                    // gives a negative value, which never passes the test.
                    long diffTime = (alarmDate.getTime() - today.getTime()) / 1000;
                    if(diffTime >= 300) { // alarm is at least 5 minutes (300 seconds) away
                        alarmDate = new Date(alarmMillis + 300000); //alarmDate = 5 minuti dopo
                    }
                }

                SimpleDateFormat sdf;
                // The format is chosen by three keys: 24-hour or 12-hour, ASCII or locale digits,
                // and leading zero. The 12-hour patterns put a colon before the AM/PM marker, for
                // example 07:05:AM.
                if (prefs.getBoolean("format", true)) {
                    // Example: format true, numeri false and zeroH false select H:mm in the
                    // default locale, so a 07:05 alarm shows as 7:05 in that locale's digits.
                    if (prefs.getBoolean("numeri", true)) {
                        if (prefs.getBoolean("zeroH", true)) {
                            sdf = new SimpleDateFormat("HH:mm", Locale.US);
                        } else {
                            sdf = new SimpleDateFormat("H:mm", Locale.US);
                        }
                    } else {
                        if (prefs.getBoolean("zeroH", true)) {
                            sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        } else {
                            sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
                        }
                    }
                } else {
                    // In 12-hour mode zeroH picks hh or h, so with numeri set a 19:05 alarm
                    // becomes 07:05:PM or 7:05:PM.
                    if (prefs.getBoolean("numeri", true)) {
                        if (prefs.getBoolean("zeroH", true)) {
                            sdf = new SimpleDateFormat("hh:mm:a", Locale.US);
                        } else {
                            sdf = new SimpleDateFormat("h:mm:a", Locale.US);
                        }
                    } else {
                        if (prefs.getBoolean("zeroH", true)) {
                            sdf = new SimpleDateFormat("hh:mm:a", Locale.getDefault());
                        } else {
                            sdf = new SimpleDateFormat("h:mm:a", Locale.getDefault());
                        }
                    }
                }
                // The set_alarm_on resource supplies the surrounding text, and String.format
                // inserts the formatted time into it.
                alarmSummary.setText(String.format(getResources().getString(R.string.set_alarm_on), sdf.format(alarmDate)));
    			// Both branches choose an editor, and it is applied once below.
    			editor = prefs.edit().putBoolean("alarmSet", true);
    		} else {
                alarmSummary.setText(getResources().getString(R.string.set_alarm_off));
    			editor = prefs.edit().putBoolean("alarmSet", false);
    		}
    		editor.apply();
    	} else {
            // NEXT_ALARM_FORMATTED holds the system's own text for the next alarm, already
            // formatted, so it is shown as it is.
            String alarmString = Settings.System.getString(getApplicationContext().getContentResolver(),
                    Settings.System.NEXT_ALARM_FORMATTED);
            System.out.println("qui 4.4 " + alarmString);
            // null and empty both mean no alarm. Unlike the API 21 branch, the summary is cleared
            // instead of set to the off text.
            if (alarmString == null || alarmString.equals("")) {
                prefs.edit().putBoolean("alarmSet", false).apply();
                alarmSummary.setText("");
            } else {
                prefs.edit().putBoolean("alarmSet", true).apply();
                alarmSummary.setText(String.format(getResources().getString(R.string.set_alarm_on), alarmString));
            }
    	}
    }
}
