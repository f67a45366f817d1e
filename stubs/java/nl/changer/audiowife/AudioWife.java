// Stand-in for AudioWife: one shared MediaPlayer wired to play/pause views, a seek bar and a time label.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class AudioWife {
    private static AudioWife instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private View playView, pauseView;
    private SeekBar seekBar;
    private TextView playtime;
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            update();
            if (player != null && player.isPlaying()) handler.postDelayed(this, 100);
        }
    };

    public static AudioWife getInstance() {
        if (instance == null) instance = new AudioWife();
        return instance;
    }

    public AudioWife init(Context context, Uri uri) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.prepare();
            player.setOnCompletionListener(mp -> {
                handler.removeCallbacks(progress);
                update();
                showPlaying(false);
            });
        } catch (Exception e) {
            Log.e("AudioWife", "cannot load " + uri, e);
            player.release();
            player = null;
        }
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(v -> {
            if (player == null) return;
            player.start();
            showPlaying(true);
            handler.post(progress);
        });
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setVisibility(View.GONE);
        view.setOnClickListener(v -> {
            if (player == null) return;
            player.pause();
            handler.removeCallbacks(progress);
            showPlaying(false);
        });
        return this;
    }

    public AudioWife setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setMax(player == null ? 0 : player.getDuration());
        bar.setProgress(0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    update();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return this;
    }

    public AudioWife setPlaytime(TextView view) {
        playtime = view;
        update();
        return this;
    }

    public void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showPlaying(boolean playing) {
        if (playView != null) playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseView != null) pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void update() {
        int ms = player == null ? 0 : player.getCurrentPosition();
        if (seekBar != null) seekBar.setProgress(ms);
        if (playtime != null) playtime.setText(String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60));
    }
}
