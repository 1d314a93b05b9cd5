package app.live;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lechange.opensdk.media.LCOpenSDK_ParamDeviceRecord;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.mytertrais.R;
import com.syvoria.unica.AppState;
import com.syvoria.unica.Screen;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Recorded video of one camera channel from a start time (VIDEO_PLAYBACK), with play and pause.
 * Takes the live page's launch arguments: video_device_sn or video_account, channell_id (the
 * first channel when absent) and playback_time (ms since the epoch; 0 when none, then the
 * recording plays from the start of the current day). The start time is shown above the window.
 */
public class PlaybackFragment extends BaseMediaFragment implements View.OnClickListener {
    private DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel;
    private long playbackTime;
    private boolean playing;
    private ImageView playPause;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // An empty video_account selects the lookup by video_device_sn below.
        String videoAccount = args.getString("video_account", "");
        // The id arrives as an int and is compared as text. It is -1 when absent, so the first
        // channel is kept unless some channel's id is "-1".
        String channelId = String.valueOf(args.getInt("channell_id", -1));
        playbackTime = args.getLong("playback_time", 0);
        // Zero or below means no time was given. Today's local midnight is used instead, so 14:30
        // gives 00:00 of the same day in the default time zone.
        if (playbackTime <= 0) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            playbackTime = day.getTimeInMillis();
        }
        List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels = videoAccount.isEmpty()
                ? AppState.instance.findChannelsByDeviceId(args.getString("video_device_sn", ""))
                : AppState.instance.getChannels(AppState.instance.indexOfAccount(videoAccount));
        // At least one channel must be found, because an empty list throws here.
        channel = channels.get(0);
        // There is no break, so if ids repeat the last match wins.
        for (DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean c : channels) {
            if (c.channelId.equals(channelId)) channel = c;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView time = new TextView(getContext());
        time.setText(channel.channelName + "  " + DateFormat.getDateTimeInstance().format(new Date(playbackTime)));
        root.addView(time);
        windowContainer = new FrameLayout(getContext());
        windowContainer.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 gives the window all the height left after the time line and the
        // button.
        root.addView(windowContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        playPause = new ImageView(getContext());
        playPause.setContentDescription(getString(R.string.ui_live_pause));
        playPause.setOnClickListener(this);
        // 48 dp in pixels, e.g. 96 px at density 2.
        root.addView(playPause, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density)));
        LCOpenSDK_PlayWindow window = new LCOpenSDK_PlayWindow();
        window.initPlayWindow(getActivity(), windowContainer, 0, false);
        playWindows.add(window);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.VIDEO_PLAYBACK;
        // Each resume restarts playback from playbackTime, not from where it was paused.
        setPlaying(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setPlaying(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The window belongs to this view's container, so it is released with the view. A later
        // onCreateView adds a new one at index 0.
        for (LCOpenSDK_PlayWindow window : playWindows) window.uninitPlayWindow();
        playWindows.clear();
    }

    @Override
    public void onClick(View v) {
        setPlaying(!playing);
    }

    private void setPlaying(boolean play) {
        if (play) {
            // The end time is now. A channelId that is not numeric throws here, and playing then
            // keeps its old value.
            playWindows.get(0).playRtspPlayback(new LCOpenSDK_ParamDeviceRecord(LCDeviceEngine.newInstance().accessToken, channel.deviceId,
                    Integer.parseInt(channel.channelId), channel.deviceId, null, null, playbackTime, System.currentTimeMillis(), 0, 0, true));
        } else {
            playWindows.get(0).stopRtspPlayback(true);
        }
        // Set only after the call, so a failed call leaves the state and the icon unchanged.
        playing = play;
        playPause.setImageResource(play ? R.drawable.ic_live_pause_n : R.drawable.ic_live_play_n);
    }
}
