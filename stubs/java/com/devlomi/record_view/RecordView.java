// Stand-in for record_view's RecordView: the bar timing a take, with mic, elapsed time and slide-to-cancel text.
package com.devlomi.record_view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {
    float cancelBounds = 8;
    private final ImageView mic;
    private final Chronometer timer;
    private final TextView slideToCancel;
    private boolean soundEnabled = true, lessThanSecondAllowed, recording;
    private int startSound, finishSound, errorSound;
    private long startTime;
    private OnRecordListener listener;

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads none of the library's XML attributes, such as the slide-to-cancel text; here only
        // the setters change them.
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        mic = new ImageView(context);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        timer = new Chronometer(context);
        slideToCancel = new TextView(context);
        slideToCancel.setText("Slide To Cancel");
        slideToCancel.setPadding(24, 0, 0, 0);
        addView(mic);
        addView(timer);
        addView(slideToCancel);
        setVisibility(INVISIBLE);
    }

    public void setCancelBounds(float cancelBounds) {
        this.cancelBounds = cancelBounds;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setSmallMicColor(int color) {
        mic.setColorFilter(color);
    }

    public void setLessThanSecondAllowed(boolean allowed) {
        lessThanSecondAllowed = allowed;
    }

    public void setSlideToCancelText(String text) {
        slideToCancel.setText(text);
    }

    public void setCustomSounds(int startSound, int finishSound, int errorSound) {
        this.startSound = startSound;
        this.finishSound = finishSound;
        this.errorSound = errorSound;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public void cancelRecordView(RecordButton recordButton) {
        if (end()) {
            playSound(errorSound);
            if (listener != null) listener.onCancel();
        }
    }

    void start() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        timer.setBase(startTime);
        timer.start();
        setVisibility(VISIBLE);
        playSound(startSound);
        if (listener != null) listener.onStart();
    }

    void finish() {
        if (!end()) return;
        long time = SystemClock.elapsedRealtime() - startTime;
        if (time < 1000 && !lessThanSecondAllowed) {
            playSound(errorSound);
            if (listener != null) listener.onLessThanSecond();
        } else {
            playSound(finishSound);
            if (listener != null) listener.onFinish(time);
        }
    }

    // Stops a running take; false when none was running.
    private boolean end() {
        if (!recording) return false;
        recording = false;
        timer.stop();
        // The bar hides at once; on cancel the library animates the mic dropping into a basket,
        // which this stub skips.
        setVisibility(INVISIBLE);
        return true;
    }

    private void playSound(int id) {
        if (!soundEnabled || id == 0) return;
        MediaPlayer player = MediaPlayer.create(getContext(), id);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
