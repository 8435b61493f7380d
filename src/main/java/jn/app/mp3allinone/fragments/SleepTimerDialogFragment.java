/*
 * Lets the user pick a sleep-timer length in minutes with a seek bar, then schedules or cancels an
 * alarm that sends MusicService.STOP_ACTION. The chosen length and the alarm's elapsed-realtime
 * deadline are kept in AppContextHelper.preferences as lastsleeptimer and nextsleeptimer.
 * createStopIntent builds the one PendingIntent used both to look up and to set the alarm. While
 * an alarm is pending, a SleepCountDownTimer shows the time left on the cancel button, and
 * dismissing the dialog stops it.
 */
package jn.app.mp3allinone.fragments;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import jn.app.mp3allinone.MusicService;
import jn.app.mp3allinone.R;
import jn.app.mp3allinone.utils.AppContextHelper;
import jn.app.mp3allinone.utils.FontUtils;

public final class SleepTimerDialogFragment extends DialogFragment {

	private TextView timeTextView;
	private TextView cancelTextView;
	private TextView createTextView;
	private SeekBar seekBar;
	private int minutes;
	private SleepCountDownTimer timer;
	private TextView titleTextView;

	public static SleepTimerDialogFragment newInstance() {
		return new SleepTimerDialogFragment();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this comes
		// before inflation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.sleep_timer_dialog, container, false);

		timeTextView = (TextView) view.findViewById(R.id.sleep_time_textview);
		seekBar = (SeekBar) view.findViewById(R.id.SleepTimerSeekbar);
		cancelTextView = (TextView) view.findViewById(R.id.CancelTextView);
		createTextView = (TextView) view.findViewById(R.id.CreateTextView);
		titleTextView = (TextView) view.findViewById(R.id.sleep_timer_textview);

		FontUtils.setFont(timeTextView,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(titleTextView,"HelveticaNeue Light.ttf");
		FontUtils.setFont(cancelTextView,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");
		FontUtils.setFont(createTextView,"Helvetica Neue LT Com 77 Bold Condensed V1.ttf");

		return view;
	}

	@Override
	public final void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// getDialog() is null when the fragment is not shown as a dialog; otherwise the window
			// is widened to full width.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get settings
		AppContextHelper.setContext(getActivity());
		// Defaults to 30 the first time; afterwards it is the length last confirmed with the
		// create button.
		minutes = AppContextHelper.preferences.getInt("lastsleeptimer", 30);
		seekBar.setProgress(minutes);

		// The remaining time is read here and again on each resume; a timer set later in this
		// dialog does not change it.
		timer = new SleepCountDownTimer();
		updateMinutesLabel();

		// Listeners
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					minutes = progress;
					updateMinutesLabel();
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Cancel button
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (getActivity() == null) {
					return;
				}
				// FLAG_NO_CREATE only looks up an existing intent and returns null when no timer
				// is set. With nothing to cancel, the dialog just closes without a toast.
				PendingIntent pendingIntent = createStopIntent(PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent != null) {
					AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
					if (alarmManager != null) {
						alarmManager.cancel(pendingIntent);
					}
					// Cancelling the PendingIntent too makes later FLAG_NO_CREATE lookups return
					// null, so onResume no longer restarts the countdown.
					pendingIntent.cancel();

					// Show toast
					Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sleep_timer_canceled), Toast.LENGTH_SHORT);
					toast.show();
				}
				dismiss();
			}
		});

		// Create button
		createTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("StringFormatInvalid")
			public final void onClick(View view) {
				if (getActivity() == null) {
					return;
				}
				int minutesFinal = minutes;

				// Determine the alarm time
				PendingIntent pendingIntent = createStopIntent(PendingIntent.FLAG_CANCEL_CURRENT);
				// The deadline is on the elapsed-realtime clock, which keeps counting during
				// sleep; 30 minutes gives now + 1,800,000 ms. The product is int arithmetic and
				// stays in range up to 35,791 minutes.
				long time = SystemClock.elapsedRealtime() + (minutesFinal * 60 * 1000);

				// Save the alarm time to preferences
				AppContextHelper.setContext(getActivity());
				SharedPreferences.Editor editor = AppContextHelper.preferences.edit();
				editor.putLong("nextsleeptimer", time);
				editor.putInt("lastsleeptimer", minutesFinal);
				editor.apply();

				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				if (alarmManager != null) {
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent);
				}

				dismiss();

				// Popup toast
				Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sleep_timer_set, minutesFinal), Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		timer.cancel();
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Only when an alarm is pending, the old countdown is cancelled and a new one reads the
		// stored deadline.
		if (createStopIntent(PendingIntent.FLAG_NO_CREATE) != null) {
			timer.cancel();
			timer = new SleepCountDownTimer();
			timer.start();
		}
	}

	private void updateMinutesLabel() {
		timeTextView.setText(String.format(Locale.getDefault(), "%d Min", minutes));
	}

	// Time left until the saved sleep timer fires
	private static long getRemainingTime(FragmentActivity activity) {
		AppContextHelper.setContext(activity);
		// Without a saved deadline the -1 default makes this negative. An expired deadline also
		// gives zero or less, which CountDownTimer treats as already finished.
		return AppContextHelper.preferences.getLong("nextsleeptimer", -1) - SystemClock.elapsedRealtime();
	}

	private final class SleepCountDownTimer extends CountDownTimer {

		SleepCountDownTimer() {
			super(getRemainingTime(SleepTimerDialogFragment.this.getActivity()), 1000);
		}

		@Override
		public final void onTick(long millis) {
			cancelTextView.setText(String.format("%s (%s)", getString(R.string.file_save_button_cancel), formatTime(millis)));
		}

		@Override
		public final void onFinish() {
			cancelTextView.setText(null);
			cancelTextView.setVisibility(View.GONE);
		}
	}

	private PendingIntent createStopIntent(int flag) {
		// Request code 0 and the same STOP_ACTION intent on every call let lookup, creation and
		// cancel all reach one PendingIntent. FLAG_IMMUTABLE is OR-ed onto the given flag.
		return PendingIntent.getService(getActivity(), 0,
				new Intent(getActivity(), MusicService.class)
						.setAction(MusicService.STOP_ACTION), flag | PendingIntent.FLAG_IMMUTABLE);
	}

	public static String formatTime(Long millis) {
		String output = "";
		// Integer division splits the total, and each unit then keeps only its remainder; hours
		// wrap at 24, dropping whole days. For example, 3,725,000 ms gives 3725 s, 62 min and 1 h,
		// then 05, 02 and 01, so "01:02:05"; 125,000 ms gives "02:05".
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		seconds = (int) seconds % 60;
		minutes = minutes % 60;
		hours = hours % 24;

		if (hours == 0) {
			output = String.format("%02d:%02d", minutes, seconds);
		}
		else if (hours != 0) {
			output = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		return output;
	}
}
