/*
 * Drives a live-view screen that plays camera channels through four LCOpenSDK play windows. The
 * windows are shown either one at a time or as a 2x2 grid, with paging, snapshots, recording,
 * talk-back, sound and PTZ control. onCreateView picks the channel list and starting page from the
 * launch arguments, builds the four windows and lays them out; onResume starts streams and onPause
 * stops them. Channels are addressed by an absolute index while windows are addressed by position
 * on the page, so channel = (pageIndex - 1) * 4 + window and window = channel % 4; per-channel
 * state lives in liveInfo. SDK gesture callbacks arrive in PlayEventListener and button taps
 * arrive in onClick. Both change the same fields (splitMode, pageIndex, selectedChannel, ptzOpen)
 * before laying out the grid again and restarting or stopping streams.
 */
package app.live;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.lechange.opensdk.listener.LCOpenSDK_EventListener;
import com.lechange.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lechange.opensdk.media.LCOpenSDK_ParamReal;
import com.lechange.opensdk.media.LCOpenSDK_ParamTalk;
import com.lechange.opensdk.media.LCOpenSDK_PlayWindow;
import com.lechange.opensdk.media.LCOpenSDK_Talk;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.mm.android.deviceaddmodule.mobilecommon.utils.LogUtil;
import com.syvoria.mytertrais.R;
import com.syvoria.unica.AppState;
import com.syvoria.unica.DeviceDetail;
import com.syvoria.unica.Screen;
import com.syvoria.video.openapi.entity.ControlMovePTZData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.view.LcCloudRudderView;

import videoapi.ApiClient;
import api.PlaybackApi;
import media.MediaFileUtil;
import app.net.model.LiveWindowState;
import ptz.PtzDirection;

import java.util.ArrayList;
import java.util.List;

public class LiveFragment extends BaseMediaFragment implements View.OnClickListener {
    private View rootView;
    private String deviceSn;
    private String comingFrom;
    private String videoAccount;
    private LinearLayout portraitMenu;
    private ImageView pausePlayPortrait;
    private ImageView modePortrait;
    private ImageView soundPortrait;
    private ImageView layoutPortrait;
    private ImageView scalePortrait;
    private LinearLayout landMenu;
    private ImageView pausePlayLand;
    private ImageView modeLand;
    private ImageView soundLand;
    private ImageView layoutLand;
    private ImageView snapshotLand;
    private ImageView talkLand;
    private ImageView recordLand;
    private ImageView scaleLand;
    /**
     * Launch arguments read in onCreate and handed back unchanged by getLaunchArguments.
     */
    Bundle arguments;

    private RelativeLayout landPtzPanel;
    private LcCloudRudderView ptzPadLandscape;
    private ImageView landPtzEnlarge;
    private ImageView landPtzNarrow;

    private TextView quadNumText;
    private ImageView snapshotPortrait;
    private ImageView talkPortrait;
    private ImageView recordPortrait;
    private ImageView ptzPortrait;
    private LinearLayout mainLayout;
    private RelativeLayout mainPtzPanel;
    private LcCloudRudderView ptzPadPortrait;
    private ImageView ptzClosePortrait;
    private ImageView ptzEnlargePortrait;
    private ImageView ptzNarrowPortrait;
    /**
     * True while a PTZ panel is open; orientation changes, the menu toggle and the gesture
     * handlers read it to choose which panel to show and whether pinch and drag act on the
     * picture.
     */
    private boolean ptzOpen = false;
    private LinearLayout previewRoot;
    private ImageView ptzLand;

    /**
     * Device record of the selected channel's device; its catalog decides where talk and PTZ
     * abilities are read from, so it is looked up again whenever selectedChannel moves to another
     * channel.
     */
    private DeviceDetailListData.ResponseData.DeviceListBean deviceInfo;

    /**
     * Per-channel play, sound, record and stream-mode flags, indexed by absolute channel number
     * and rebuilt by initPlayWindows.
     */
    LiveWindowState liveInfo;
    /**
     * Split mode to return to when a double tap leaves single view; zero means there is nothing to
     * return to, and the double tap then leaves single view as it is.
     */
    private int savedSplitMode;
    private PlaybackApi ptzApi = ApiClient.getInstance().getPlaybackApi();
    /**
     * Direction currently held on a rudder pad, or null; used to send one move per direction
     * change and one stop when the finger lifts.
     */
    private PtzDirection pendingDirection = null;
    /**
     * Channel on which talk was last started; stopTalk skips its SDK calls while this is still
     * negative.
     */
    private int talkChannel = -1;
    private int channelIdArg = -1;

    /**
     * Absolute channel index, not window index; the window showing it is selectedChannel % 4, and
     * on the current page it equals (pageIndex - 1) * 4 plus that window.
     */
    private int selectedChannel;
    private TalkState talkState;
    /**
     * 1 shows a single window and 2 shows a 2x2 grid; updateGridLayout handles only these two
     * values.
     */
    private int splitMode;
    /**
     * Column count and divisor for cell sizes, set by updateGridLayout from splitMode: 1 for
     * single view, 2 for the grid.
     */
    private int gridDivisor;
    private int itemsInLayout = 1;
    /**
     * One-based page number; page p covers channels (p - 1) * 4 through (p - 1) * 4 + 3.
     */
    int pageIndex;
    long playbackTime = -1;
    /**
     * Output path of the recording in each of the four windows, so stopRecord can publish the file
     * of the window it stops.
     */
    private String[] recordPath = new String[4];
    /**
     * The four window containers in window order; updateGridLayout moves them in and out of the
     * grid without recreating them.
     */
    protected ArrayList<FrameLayout> frameLayouts = new ArrayList();

    private ArrayList<ProgressBar> progressBars = new ArrayList();
    private ArrayList<ImageView> selectIcons = new ArrayList();
    //libreria lechange
    private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels = new ArrayList();
    /**
     * Single listener handed to LCOpenSDK_Talk when talk starts and removed again in stopTalk.
     */
    private TalkListener talkerListener = new TalkListener();
    private final MediaActionSound shutterSound = new MediaActionSound();
    /**
     * Main-thread handler that holds the delayed hide tasks, so removeCallbacks on it cancels a
     * pending hide.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable hideMenuTask;
    Runnable hideTextTask;
    String tempNote = null;

    /**
     * Talk lifecycle: startTalk moves to talk_opening, a successful onTalkResult moves to
     * talk_open, and stopTalk moves back to talk_close.
     */
    private enum TalkState {
        talk_close, talk_opening, talk_open
    }

    /**
     * Swaps the portrait and landscape control sets on a configuration change, then rebuilds the
     * grid for the new screen size. In landscape the menu is shown and set to hide after the
     * delay, and the landscape PTZ panel follows ptzOpen. In portrait the PTZ panel replaces the
     * main control layout while ptzOpen is true, so exactly one of the two is visible.
     */
    @Override
    protected void onOrientationChanged(Configuration newConfig) {
        super.onOrientationChanged(newConfig);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    previewRoot.setBackgroundColor(getResources().getColor(R.color.lc_starting_bg_color));

                    portraitMenu.setVisibility(View.GONE);
                    landMenu.setVisibility(View.VISIBLE);
                    scheduleHideMenu();

                    mainPtzPanel.setVisibility(View.GONE);
                    if (ptzOpen) {
                        landPtzPanel.setVisibility(View.VISIBLE);
                    } else {
                        landPtzPanel.setVisibility(View.GONE);
                    }
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    previewRoot.setBackground(getResources().getDrawable(R.drawable.back_shape));

                    portraitMenu.setVisibility(View.VISIBLE);
                    landMenu.setVisibility(View.GONE);
                    landPtzPanel.setVisibility(View.GONE);

                    if (!ptzOpen) {
                        mainPtzPanel.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        mainPtzPanel.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                    }
                }

                // Cell sizes depend on the new width and height, so the grid is rebuilt after the
                // menus are switched.
                updateGridLayout(newConfig.orientation);
            }
        });
    }

    /**
     * Rebuilds the grid for the current splitMode and orientation: sets the column and cell
     * counts, sizes the outer window container, then adds the frame layouts again with new cell
     * sizes. Precondition: splitMode is 1 or 2; for other values gridDivisor keeps its previous
     * value, and the cell sizes below divide by it.
     */
    private void updateGridLayout(int orientation) {
        Log.d("", "updateGridLayout divisor BEFORE =" + gridDivisor);
        switch (splitMode) {
            case 1:
                gridDivisor = 1;
                itemsInLayout = 1;
                layoutPortrait.setImageResource(R.drawable.ic_live_onesplit_n);
                layoutLand.setImageResource(R.drawable.ic_live_onesplit_n);
                break;
            case 2:
                gridDivisor = 2;
                itemsInLayout = 4;
                layoutPortrait.setImageResource(R.drawable.ic_live_foursplit_n);
                layoutLand.setImageResource(R.drawable.ic_live_foursplit_n);
                break;
        }
        Log.d("", "updateGridLayout divisor NOW=" + gridDivisor + " countItemInLayout=" + itemsInLayout);

        // The container fills the screen width. In portrait its height is three quarters of the
        // width (1080 px wide gives 810 px); in landscape it takes the full screen height.
        windowContainer = rootView.findViewById(R.id.live_window);
        LinearLayout.LayoutParams woParams = (LinearLayout.LayoutParams) windowContainer.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        woParams.width = dm.widthPixels;
        woParams.height = orientation == Configuration.ORIENTATION_PORTRAIT ? dm.widthPixels * 3 / 4 : dm.heightPixels;
        woParams.setMargins(0, 0, 0, 0);
        windowContainer.setLayoutParams(woParams);

        GridLayout gridLayout = rootView.findViewById(R.id.GridLayout);
        // All frames are detached first because a view can have only one parent, and the same four
        // frames are added again below.
        gridLayout.removeAllViews();
        gridLayout.setColumnCount(gridDivisor);

        for (int i = 0; i < itemsInLayout; ++i) {
            Log.d("", "updateGridLayout ciclo i=" + i);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.setMargins(1, 1, 1, 1);
            int height;
            int width = dm.widthPixels;
            // Each cell subtracts room for the one-pixel margins before dividing. For a 1080 px
            // portrait grid: width (1080 - 2 - 1) / 2 = 538 and height 810 / 2 = 405. For a 2340 x
            // 1080 landscape grid: width (2340 - 3) / 2 = 1168 and height (1080 - 3) / 2 = 538.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.width = (width - gridDivisor - 1) / gridDivisor;
                height = dm.widthPixels * 3 / 4;
            } else {
                layoutParams.width = (width - gridDivisor - 1) / gridDivisor;
                height = dm.heightPixels - gridDivisor - 1;
            }
            layoutParams.height = height / gridDivisor;
            frameLayouts.get(i).setLayoutParams(layoutParams);

            FrameLayout frameLayoutX;
            // In single view the one cell holds the frame of the selected channel's window rather
            // than window 0; for example, selectedChannel 6 puts frame 2 in the grid. The params
            // are passed to addView, so that frame gets the cell size too.
            if (splitMode == 1 && i == 0) {
                Log.d("", "updateGridLayout ciclo adding fl selectedChannel=" + selectedChannel);
                frameLayoutX = frameLayouts.get(selectedChannel % 4);
            } else {
                Log.d("", "updateGridLayout ciclo adding fl i=" + i);
                frameLayoutX = frameLayouts.get(i);
            }
            gridLayout.addView(frameLayoutX, layoutParams);
        }
        // A tap on the grid background toggles the landscape menu, the same as a tap on a window
        // through onControlClick.
        gridLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleLandscapeMenu();
            }
        });
    }

    /**
     * Acts only in landscape. Hiding the menu also hides the landscape PTZ panel, and showing the
     * menu brings the panel back only while ptzOpen is true; either way the hide timer is
     * restarted.
     */
    private void toggleLandscapeMenu() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landMenu.getVisibility() == View.VISIBLE) {
                landMenu.setVisibility(View.GONE);
                landPtzPanel.setVisibility(View.GONE);
            } else {
                landMenu.setVisibility(View.VISIBLE);
                if (ptzOpen) {
                    landPtzPanel.setVisibility(View.VISIBLE);
                }
            }
            scheduleHideMenu();
        }
    }

    /**
     * Sends one PTZ move for the selected channel's device and channel. A null direction maps to
     * an empty operation unless stop is set. Stop replaces whatever the direction gave with the
     * stop code, so the direction is ignored on a stop.
     */
    private void sendPtzMove(PtzDirection direction, long duration, boolean stop) {
        // PTZ operation codes: 0 up, 1 down, 2 left, 3 right, 10 stop
        String op;
        if (direction == PtzDirection.Left)
            op = "2";
        else if (direction == PtzDirection.Right)
            op = "3";
        else if (direction == PtzDirection.Up)
            op = "0";
        else if (direction == PtzDirection.Down)
            op = "1";
        else
            op = "";
        if (stop)
            op = "10";

        // The request is built from channels[selectedChannel], so selectedChannel must index the
        // channel list whenever a pad is used.
        ControlMovePTZData controlMovePTZData = new ControlMovePTZData();

        controlMovePTZData.data.deviceId = channels.get(selectedChannel).deviceId;
        controlMovePTZData.data.channelId = channels.get(selectedChannel).channelId;
        controlMovePTZData.data.operation = op;
        controlMovePTZData.data.duration = duration;

        ptzApi.controlMovePTZ(controlMovePTZData);
    }

    /**
     * Creates the four SDK play windows, each inside its own black frame with a hidden selection
     * border and a hidden small progress spinner, and resets the per-channel state. It clears the
     * window, frame and spinner lists but appends to selectIcons, which onDestroyView clears. It
     * must run before updateGridLayout, which reads frameLayouts.
     */
    private void initPlayWindows() {
        liveInfo = new LiveWindowState();
        liveInfo.liveInfoArrayList = new ArrayList();

        windowContainer = rootView.findViewById(R.id.live_window);
        playWindows.clear();
        frameLayouts.clear();
        progressBars.clear();

        // Sizes of the state list: 5 channels give max(16, 8) = 16 entries and 18 channels give
        // max(16, 20) = 20. Any channel index reached by (pageIndex - 1) * 4 + window on the last
        // page is therefore in range.
        int i;
        // State is kept for at least 16 channels and for every window of the last page, indexed by
        // channel number, not by window.
        for (i = 0; i < Math.max(16, (channels.size() + 3) / 4 * 4); ++i) {
            LiveWindowState.WindowState info = new LiveWindowState.WindowState();
            info.bateMode = 1;//Rete 0 = HD, 1=SD
            info.isOpenSound = false;
            info.isPlaying = false;
            info.isRecord = false;
            this.liveInfo.liveInfoArrayList.add(info);
        }

        for (i = 0; i < 4; ++i) {
            FrameLayout fl = new FrameLayout(getContext());
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameParams.gravity = Gravity.CENTER;
            frameParams.setMargins(1, 1, 1, 1);
            fl.setLayoutParams(frameParams);
            fl.setBackgroundColor(Color.BLACK);
            LCOpenSDK_PlayWindow vw = new LCOpenSDK_PlayWindow();
            // Window index i ties the SDK window to the index passed back in the PlayEventListener
            // callbacks.
            vw.initPlayWindow(getActivity(), fl, i, false);
            Drawable frame = getResources().getDrawable(R.drawable.grid_item_border_sel);
            ImageView selectIcon = new ImageView(getContext());
            selectIcon.setImageDrawable(frame);
            selectIcon.setVisibility(View.INVISIBLE);
            selectIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fl.addView(selectIcon);
            selectIcons.add(selectIcon);
            // Scaled to a fifth of its size; playSingle shows it, and stopSingle or onPlayBegan
            // hides it.
            ProgressBar pb = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            pb.setScaleY(0.2F);
            pb.setScaleX(0.2F);
            pb.setVisibility(View.INVISIBLE);
            this.progressBars.add(pb);
            fl.addView(pb);
            playWindows.add(vw);
            frameLayouts.add(fl);
        }

    }

    /**
     * Starts sound on a window and returns true when the SDK call returns 0; callers flip
     * isOpenSound only on true.
     */
    public boolean openAudio(int index) {
        Log.d("", "openAudio indexWin=" + index);
        return playWindows.get(index).playAudio() == 0;
    }

    public boolean closeAudio(int index) {
        Log.d("", "closeAudio indexWin=" + index);
        return playWindows.get(index).stopAudio() == 0;
    }

    /**
     * Snapshots a window into a file named after the channel with hyphens removed, returning the
     * path, or null when the SDK result is nonzero. With isNeedShare the file goes to the shared
     * image location and is published through MediaFileUtil; otherwise it goes to the cache type
     * and is not published.
     */
    public String captureImage(boolean isNeedShare, int indexWin, int indexChan) {
        Log.d("", " capture indexWin=" + indexWin + " indexChan=" + indexChan);
        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = channels.get(indexChan);
        String name = channel.channelName.replace("-", "");
        String picPath = MediaFileUtil.getFilePath(isNeedShare ? MediaFileUtil.MediaType.DHImage : MediaFileUtil.MediaType.DHImageCache, name);
        int ret = playWindows.get(indexWin).snapShot(picPath);

        Log.d("", " capture ret=" + ret);
        if (ret == 0) {
            if (isNeedShare)
                MediaFileUtil.publishImage(picPath, getActivity());
        } else
            picPath = null;

        return picPath;
    }

    /**
     * Starts a real-time stream of an absolute channel in a window. It shows the window's spinner
     * and builds the SDK parameters from the channel's device id, numeric channel id, stream mode
     * and sound flag in liveInfo. Channels past the end of the list are skipped, so spare windows
     * on a short last page stay empty. The spinner is hidden when onPlayBegan reports that the
     * window started.
     */
    public void playSingle(final int window, int channel, int resolution) {
        Log.d("", "playSingle: --------------index indexWin=" + window + " indexChan=" + channel);

        if (channel >= channels.size())
            return;

        progressBars.get(window).setVisibility(View.VISIBLE);
        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channelInfo = channels.get(channel);
        Log.d("", "mPlayWin.playRtspReal"
                + " channelInfo.getIndex()=" + channelInfo.channelId
                + "channelInfo.deviceId=" + channelInfo.deviceId);

        // isOpt is true in both split modes this screen uses.
        boolean isOpt = splitMode == 1 || splitMode == 2;
        // The device id fills both the device slot and the key slot, matching the psk line logged
        // below; channelId must parse as an integer, or this throws NumberFormatException.
        LCOpenSDK_ParamReal realParam = new LCOpenSDK_ParamReal(LCDeviceEngine.newInstance().accessToken, channelInfo.deviceId, Integer.parseInt(channelInfo.channelId),
                channelInfo.deviceId, null, liveInfo.liveInfoArrayList.get(channel).bateMode, isOpt, liveInfo.liveInfoArrayList.get(channel).isOpenSound, -1);

        Log.d("", "mPlayWin.playRtspReal "
                + "\ndeviceId=" + channelInfo.deviceId
                + "\nchannel=" + Integer.parseInt(channelInfo.channelId)
                + "\npsk=" + channelInfo.deviceId
                + "\nplaytoken=" + null
                + "\nbateMode=" + liveInfo.liveInfoArrayList.get(channel).bateMode
                + "\nisOpt=" + isOpt
                + "\nisOpenSound=" + liveInfo.liveInfoArrayList.get(channel).isOpenSound
                + "\nimageResolution=" + -1);

        playWindows.get(window).playRtspReal(realParam);
    }

    /**
     * Stops the four windows of the current page. status passes through to stopSingle, where only
     * a positive value posts refreshWindow, so onPause's -1 stops without a refresh.
     */
    public void stopAllPlay(int status) {
        Log.d("", "stop all play res=" + status);

        for (int i = 0; i < 4; ++i)
            stopSingle(i, (pageIndex - 1) * 4 + i, status, false);

    }

    /**
     * Stops one window and clears its channel's state in order. An active recording is stopped and
     * published first, then sound is closed and both sound icons reset, and only then is the
     * stream stopped. channel is an absolute index into liveInfo, which initPlayWindows pads to
     * full pages so every window of the current page has an entry.
     */
    public void stopSingle(int window, int channel, int status, boolean closevideo) {
        Log.d("", " stopSingle indexWin=" + window + " indexChan=" + channel);
        progressBars.get(window).setVisibility(View.INVISIBLE);

        if (liveInfo.liveInfoArrayList.get(channel).isRecord)
            stopRecord(window, channel);

        if (liveInfo.liveInfoArrayList.get(channel).isOpenSound) {
            closeAudio(window);
            liveInfo.liveInfoArrayList.get(channel).isOpenSound = false;
            soundPortrait.setImageResource(R.drawable.ic_live_audiooff_n);
            soundLand.setImageResource(R.drawable.ic_live_audiooff_n);
        }

        playWindows.get(window).stopRtspReal(closevideo);
        Log.d("", " stopSingle stopRtspReal 2 indexWin=" + window);
        liveInfo.liveInfoArrayList.get(channel).isPlaying = false;
        // The refresh is posted rather than run here, and it is skipped once the fragment is no
        // longer added.
        if (baseHandler != null) {
            baseHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (isAdded() && status > 0)
                        refreshWindow(status);
                }
            });
        }

        Log.d("", " stopSingle stopRtspReal 3 indexWin=" + window);
    }

    /**
     * Ends talk-back, undoing startTalk: resets the talk icons, stops the SDK talk and drops its
     * listener, returns to talk_close and makes the sound buttons clickable again. The closing
     * toast comes before the talkChannel check, so it shows even when no talk was started.
     */
    public void stopTalk() {
        toast(R.string.video_monitor_media_talk_close);
        if (talkChannel < 0)
            return;

        talkPortrait.setImageResource(R.drawable.ic_live_talk_n);
        talkLand.setImageResource(R.drawable.ic_live_talk_n);
        LCOpenSDK_Talk.stopTalk();
        LCOpenSDK_Talk.setListener(null);
        talkState = TalkState.talk_close;
        soundPortrait.setClickable(true);
        soundLand.setClickable(true);
    }

    /**
     * Below API 23 audio permission is granted at install time, so only newer versions depend on
     * the runtime check. Without permission a toast is shown and talk is not started.
     */
    public void checkTalkPermissionAndStart() {

        boolean audioGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || audioGranted;

        if (granted) {
            startTalk();
        } else {
            toast(getString(R.string.toast_permission_record_audio_forbidden));
        }
    }

    /**
     * Starts talk-back on the selected channel, which must already be playing. Every channel's
     * sound flag is cleared, and if any was on, audio is stopped on all four windows; the sound
     * buttons stay unclickable until stopTalk. The SDK reports the outcome later through
     * talkerListener.onTalkResult, which moves the state to talk_open or calls stopTalk.
     */
    public void startTalk() {
        Log.d("", "startTalk selectedChannel=" + selectedChannel);

        if (!liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
            toast(R.string.video_monitor_talk_open_error);
        } else {

            talkChannel = selectedChannel;
            talkState = TalkState.talk_opening;
            boolean soundOpen = false;
            for (LiveWindowState.WindowState info : liveInfo.liveInfoArrayList) {
                soundOpen |= info.isOpenSound;
                info.isOpenSound = false;
            }
            if (soundOpen) {
                for (int i = 0; i < playWindows.size(); ++i) {
                    closeAudio(i);
                }
                soundLand.setImageResource(R.drawable.ic_live_audiooff_n);
                soundPortrait.setImageResource(R.drawable.ic_live_audiooff_n);
            }

            soundLand.setClickable(false);
            soundPortrait.setClickable(false);

            LCOpenSDK_Talk.setListener(talkerListener);
            int channelId = -1;
            // NVR channels need a nonempty numeric channel id, otherwise talk is stopped before it
            // starts; for other catalogs -1 is passed.
            if (deviceInfo.catalog.equals("NVR")) {
                if (channels.get(selectedChannel).channelId != null && !"".equals(channels.get(selectedChannel).channelId)) {
                    channelId = Integer.parseInt(channels.get(selectedChannel).channelId);
                } else {
                    stopTalk();
                    return;
                }
            }

            Log.d("", "LCOpenSDK_ParamTalk\n"
                    + "deviceId=" + channels.get(selectedChannel).deviceId
                    + "\nchannelId=" + channelId
                    + "\nkey=" + channels.get(selectedChannel).deviceId);
            LCOpenSDK_ParamTalk param = new LCOpenSDK_ParamTalk(LCDeviceEngine.newInstance().accessToken, channels.get(selectedChannel).deviceId,
                    channelId, channels.get(selectedChannel).deviceId, null, true, "talk");
            LCOpenSDK_Talk.playTalk(param);
        }
    }

    /**
     * Records the window's stream to a new video file named after the selected channel. The
     * playing check and the file name use selectedChannel while the recording uses window, so
     * callers pass selectedChannel % 4. It returns false with a toast when the channel is not
     * playing or the SDK returns nonzero; the caller sets isRecord only on true.
     */
    public boolean startRecord(int window) {
        if (!liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
            toast(getString(R.string.video_monitor_video_record_failed));
            return false;
        }

        DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = channels.get(selectedChannel);
        String name = (channel.channelName).replace("-", "");
        // The path is stored per window so that stopRecord, which receives only the window, can
        // publish the same file.
        recordPath[window] = MediaFileUtil.getFilePath(MediaFileUtil.MediaType.DHVideo, name);
        LogUtil.debugLog("Demo_MediaPlayOnlineFg", "startRecord videopath:::----start" + recordPath[window]);
        int errorCode = playWindows.get(window).startRecord(recordPath[window], 1, Integer.MAX_VALUE);
        if (errorCode != 0) {
            toast(R.string.video_monitor_video_record_failed);
            return false;
        } else
            return true;

    }

    /**
     * Stops the window's recording, clears the channel's isRecord flag, resets both record icons
     * and publishes the file saved for that window in recordPath.
     */
    public void stopRecord(int index, int channel) {
        Log.d("", "stopRecord index=" + index);
        playWindows.get(index).stopRecord();
        liveInfo.liveInfoArrayList.get(channel).isRecord = false;
        toast(getString(R.string.video_monitor_video_record_success));
        recordPortrait.setImageResource(R.drawable.ic_live_record_n);
        recordLand.setImageResource(R.drawable.ic_live_record_n);
        MediaFileUtil.publishVideo(recordPath[index]);
    }

    /**
     * Plays the shutter sound and shows the pressed snapshot icons during the capture. It saves a
     * shared snapshot of the selected channel from the given window, toasts the outcome, then
     * restores the normal icons.
     */
    public void takeSnapshot(int window) {
        shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        snapshotPortrait.setImageResource(R.drawable.ic_live_snapshot_h);
        snapshotLand.setImageResource(R.drawable.ic_live_snapshot_h);
        String savepath = captureImage(true, window, selectedChannel);
        if (savepath != null) {
            Toast.makeText(this.getContext(), getResources().getString(R.string.video_monitor_image_capture_success), Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this.getContext(), getResources().getString(R.string.video_monitor_image_capture_failed), Toast.LENGTH_SHORT).show();
        snapshotPortrait.setImageResource(R.drawable.ic_live_snapshot_n);
        snapshotLand.setImageResource(R.drawable.ic_live_snapshot_n);
    }

    /**
     * Switches between grid and single view on a window double tap. From the grid it selects the
     * tapped channel, stops the other three windows of the page, remembers the grid mode and shows
     * only that window. From single view it restores the remembered mode, restarts the other three
     * windows and highlights the selected one. Taps on an empty window past the end of the channel
     * list are ignored.
     */
    private void onDoubleClickWindow(int index) {
        Log.d("", "LCOpenSDK_EventListener::dbClick indexWin=" + index);
        // Absolute channel from window and page; for example, window 1 on page 2 is channel 5.
        int channel = index + (pageIndex - 1) * 4;
        if (channel >= channels.size())
            return;

        if (splitMode == 1) {
            // savedSplitMode is zero when single view was not entered from the grid, as on a
            // one-channel device launch, and single view then stays in place.
            if (savedSplitMode > 0) {
                splitMode = savedSplitMode;
                updateGridLayout(getResources().getConfiguration().orientation);
                // splitMode is restored before the border calls because selectViewInGrid ignores
                // them in single view; the selected window is not restarted since it kept playing.
                for (int i = 0; i < 4; ++i) {
                    int channel2 = (pageIndex - 1) * 4 + i;
                    if (channel2 != selectedChannel) {
                        selectViewInGrid(i % 4, false);
                        playSingle(i, channel2, -1);
                    }
                }
                selectViewInGrid(selectedChannel % 4, true);
            }
        } else {
            // The device record is looked up again because the new channel may belong to another
            // device of the account.
            selectedChannel = channel;
            deviceInfo = AppState.instance.findDeviceById(channels.get(channel).deviceId);
            savedSplitMode = splitMode;

            // Only the other three windows are stopped, so the selected channel keeps streaming
            // while the grid shrinks to its frame.
            for (int i = 0; i < 4; ++i) {
                int channel2 = (pageIndex - 1) * 4 + i;
                if (channel2 != selectedChannel) {
                    stopSingle(i, channel2, -1, false);
                }
            }
            splitMode = 1;
            updateGridLayout(getResources().getConfiguration().orientation);
        }
        // In landscape the menu is shown after the switch and set to hide after the delay.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landMenu.setVisibility(View.VISIBLE);
            scheduleHideMenu();
        }
    }

    /**
     * Grid mode is chosen for two or more channels: 0 or 1 channel gives 1, and 3 channels give 2.
     */
    private int splitModeForCount(int count) {
        return (count == 0 || count == 1) ? 1 : 2;
    }

    /**
     * One listener is shared by the portrait and landscape pads, so a drag on either one drives
     * the same pendingDirection state.
     */
    private void setupRudderListeners() {
        LcCloudRudderView.RudderListener listener = new LcCloudRudderView.RudderListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onDirectionChanged(PtzDirection direction) {
                scheduleHideMenu();
                // Lifting the finger reports a null direction, which sends a stop for the held
                // direction and clears the state. A new direction sends one long move, and repeats
                // of the same direction send nothing, so the camera keeps moving until the stop.
                if (direction == null && pendingDirection != null) {
                    sendPtzMove(pendingDirection, 200, true);
                    pendingDirection = null;
                } else if (direction != pendingDirection) {
                    pendingDirection = direction;
                    sendPtzMove(pendingDirection, 30000L, false);
                }
            }

            // A tap sends a short move in that direction, with no stop afterwards.
            @Override
            public void onDirectionTapped(PtzDirection direction) {
                sendPtzMove(direction, 200, false);
            }
        };

        ptzPadPortrait.setRudderListener(listener);
        ptzPadLandscape.setRudderListener(listener);
    }

    /**
     * Shows or hides a window's selection border on the UI thread. In single view it does nothing,
     * so no border is drawn around the only window; splitMode is tested when the runnable
     * executes.
     */
    private void selectViewInGrid(final int index, final boolean select) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("", "selectViewInGrid indexWin=" + index + " select=" + select);
                if (splitMode == 1)
                    return;

                selectIcons.get(index).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Attaches one PlayEventListener to each play window and turns on their touch handling. The
     * windows exist by now because onCreateView ran initPlayWindows. The loop that follows only
     * logs each channel's ability string.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LCOpenSDK_EventListener eventListener = new PlayEventListener();
        this.windowListener = eventListener;
        for (int i = 0; i < playWindows.size(); ++i) {
            playWindows.get(i).setWindowListener(eventListener);
            this.playWindows.get(i).openTouchListener();
        }
        this.initViews();

        int i = 0;
        while (true) {
            if (i >= channels.size()) {
                return;
            }

            DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean lcCloudDevChannelInfo = channels.get(i);
            if (lcCloudDevChannelInfo != null) {
                String ability = lcCloudDevChannelInfo.ability;
                Log.d("", "channelid=" + i + "==ability== : " + ability);
            }
            ++i;
        }

    }

    /**
     * Stops every window of the page with status -1, so no refresh is posted, and ends talk if it
     * is opening or open.
     */
    public void onPause() {
        super.onPause();

        stopAllPlay(-1);
        if (this.talkState == TalkState.talk_open || this.talkState == TalkState.talk_opening) {
            stopTalk();
        }
    }

    /**
     * Restarts streams when the fragment returns. From a notification only the selected channel is
     * started, in its own window. From a device screen, or whenever an account was given, all four
     * windows of the current page are started, and playSingle skips windows past the channel list.
     * It also records this screen as the current page in AppState.
     */
    public void onResume() {
        super.onResume();

        if (this.comingFrom.equals("notification")) {
            this.playSingle(this.selectedChannel % 4, this.selectedChannel, 0);
        }

        if (this.comingFrom.equals("video_device") || !this.videoAccount.isEmpty()) {
            for (int index = 0; index < 4; ++index) {
                this.playSingle(index, (this.pageIndex - 1) * 4 + index, -1);
            }
        }
        AppState.currentPage = Screen.VIDEO_LIVE;
    }

    /**
     * Opens or closes the PTZ panel for the selected channel if its ability string names PTZ
     * support. NVR abilities come from the channel and IPC abilities come from the device. Any
     * other catalog gets the string "IPC", which contains none of the tested words, so it gets the
     * no-PTZ toast.
     */
    private void togglePtz() {
        String ability;
        if (deviceInfo.catalog.equals("NVR")) {
            ability = channels.get(selectedChannel).ability;
        } else if (deviceInfo.catalog.equals("IPC")) {
            ability = deviceInfo.ability;
        } else {
            ability = "IPC";
        }

        if (!ability.contains("PTZ") && !ability.contains("PT") && !ability.contains("PT1")) {
            toast(R.string.video_no_ptz);
        } else {
            // Closing hides both PTZ panels and brings back the portrait control layout only in
            // portrait.
            if (ptzOpen) {
                Log.d("", "onClick view live_ptz closeing ptz selectedChannel=" + selectedChannel);

                landPtzPanel.setVisibility(View.GONE);
                mainPtzPanel.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mainLayout.setVisibility(View.VISIBLE);
                }

                ptzOpen = false;
                ptzPortrait.setImageResource(R.drawable.ic_live_ptz_n);
                ptzLand.setImageResource(R.drawable.ic_live_ptz_n);
            } else {
                Log.d("", "onClick view live_ptz opening ptz selectedChannel=" + selectedChannel);

                // Opening shows the panel that matches the current orientation and hides the
                // portrait control layout, which the PTZ panel replaces.
                View ptzPanel = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? landPtzPanel : mainPtzPanel;
                ptzPanel.setVisibility(View.VISIBLE);

                ptzOpen = true;
                ptzPortrait.setImageResource(R.drawable.ic_live_ptz_h);
                ptzLand.setImageResource(R.drawable.ic_live_ptz_h);
                mainLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restarts the ten-second timer that hides the landscape menu and PTZ panel; any pending hide
     * is removed first, so only one is queued.
     */
    public void scheduleHideMenu() {
        handler.removeCallbacks(hideMenuTask);
        handler.postDelayed(hideMenuTask, 10000L);
    }


    /**
     * Handles the control buttons of both orientations; the portrait and landscape buttons of one
     * function share a case and act on selectedChannel and its window, selectedChannel % 4.
     */
    public void onClick(View v) {

        Log.d("", "onClick view id=" + v.getId());
        switch (v.getId()) {
            case R.id.live_layout_land:
            case R.id.live_layout_portrait:
                // Going from single view to the grid needs more than one channel and starts the
                // other three windows of the page; going from the grid to single view stops them.
                // The selected window keeps playing either way.
                switch (splitMode) {
                    case 1:
                        if (channels.size() > 1) {
                            splitMode = 2;
                            updateGridLayout(getResources().getConfiguration().orientation);
                            for (int i = 0; i < 4; ++i) {
                                int channel = (pageIndex - 1) * 4 + i;
                                if (channel != selectedChannel) {
                                    playSingle(i, channel, -1);
                                }
                            }
                        }
                        break;
                    case 2:
                        splitMode = 1;
                        updateGridLayout(getResources().getConfiguration().orientation);
                        for (int i = 0; i < 4; ++i) {
                            int channel = (pageIndex - 1) * 4 + i;
                            if (channel != selectedChannel) {
                                stopSingle(i, channel, -1, false);
                            }
                        }
                        break;
                }
                break;
            case R.id.live_main_record:
            case R.id.live_record_land:

                // Write access is needed to save the video file; recording toggles on the selected
                // channel's isRecord flag.
                boolean writeGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
                boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || writeGranted;
                if (granted) {
                    if (!liveInfo.liveInfoArrayList.get(selectedChannel).isRecord) {
                        // The hide timer is cancelled so the landscape menu stays up when
                        // recording starts.
                        handler.removeCallbacks(hideMenuTask);
                        if (startRecord(selectedChannel % 4)) {
                            toastWithImg(getString(R.string.video_monitor_media_record), R.drawable.ic_live_record_h);
                            liveInfo.liveInfoArrayList.get(selectedChannel).isRecord = true;
                            recordPortrait.setImageResource(R.drawable.ic_live_record_active);
                            recordLand.setImageResource(R.drawable.ic_live_record_h);
                        }
                    } else {
                        stopRecord(selectedChannel % 4, selectedChannel);
                    }
                    break;
                } else {
                    toast(getString(R.string.toast_permission_write_sd_forbidden));
                }

                break;
            case R.id.live_main_snapshot:
            case R.id.live_snapshot_land:

                writeGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
                granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || writeGranted;
                if (granted) {
                    takeSnapshot(selectedChannel % 4);
                } else {
                    toast(getString(R.string.toast_permission_write_sd_forbidden));
                }
                break;
            case R.id.live_main_talk:
            case R.id.live_talk_land:
                String ability;
                // Same ability lookup as togglePtz. Talk is offered only when the string contains
                // AudioTalk, and the tap then starts or stops talk depending on talkState.
                if (deviceInfo.catalog.equals("NVR")) {
                    ability = channels.get(selectedChannel).ability;
                } else if (deviceInfo.catalog.equals("IPC")) {
                    ability = deviceInfo.ability;
                } else {
                    ability = "IPC";
                }

                if (ability.contains("AudioTalkV1") || ability.contains("AudioTalk")) {
                    switch (talkState) {
                        case talk_close:
                            this.checkTalkPermissionAndStart();
                            break;
                        case talk_open:
                        case talk_opening:
                            stopTalk();
                            break;
                    }
                    break;
                } else {
                    toast(R.string.video_monitor_media_talk_impossible);
                }

                break;
            case R.id.live_main_ptz:
            case R.id.live_ptz_land:
                scheduleHideMenu();
                // PTZ is toggled only on a playing channel. From the grid the selected window is
                // first switched to single view, so the PTZ panel works on one visible camera.
                if (!liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
                    break;
                } else {
                    if (splitMode != 1) {
                        this.onDoubleClickWindow(selectedChannel % 4);
                    }
                    this.togglePtz();
                }
                break;
            // Closing from the portrait panel also leaves single view through onDoubleClickWindow,
            // which restores the grid only when savedSplitMode is nonzero. It then resets the PTZ
            // icons and panels directly instead of going through togglePtz.
            case R.id.live_main_ptz_close:
                this.onDoubleClickWindow(selectedChannel % 4);
                ptzOpen = false;
                ptzPortrait.setImageResource(R.drawable.ic_live_ptz_n);
                ptzLand.setImageResource(R.drawable.ic_live_ptz_n);
                mainLayout.setVisibility(View.VISIBLE);
                mainPtzPanel.setVisibility(View.GONE);
                break;
            case R.id.live_mode_land:
            case R.id.live_mode_portrait:
                Log.d("", "onClick view live_mode selectedChannel=" + selectedChannel);
                // A talk that is still opening is stopped before the stream restarts in the other
                // mode.
                if (talkState == TalkState.talk_opening) {
                    stopTalk();
                }

                // Flips the selected channel's stream mode between 0 and 1 and restarts its window
                // so the new mode takes effect; any other value is left unchanged.
                if (liveInfo.liveInfoArrayList.get(selectedChannel).bateMode == 0) {
                    liveInfo.liveInfoArrayList.get(selectedChannel).bateMode = 1;
                    modePortrait.setImageResource(R.drawable.ic_live_sd_n);
                    modeLand.setImageResource(R.drawable.ic_live_sd_n);

                    if (splitMode == 1) {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                        break;
                    } else {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                        break;
                    }
                } else {
                    if (liveInfo.liveInfoArrayList.get(selectedChannel).bateMode != 1) {
                        break;
                    }
                    liveInfo.liveInfoArrayList.get(selectedChannel).bateMode = 0;
                    modePortrait.setImageResource(R.drawable.ic_live_hd_n);
                    modeLand.setImageResource(R.drawable.ic_live_hd_n);

                    if (splitMode == 1) {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                    } else {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                    }
                }
                break;
            case R.id.live_pauseplay_land:
            case R.id.live_pauseplay_portrait:
                // Pauses or resumes only the selected channel's window; the other windows keep
                // their state.
                if (liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
                    if (splitMode == 1) {
                        stopSingle(selectedChannel % 4, selectedChannel, -1, false);
                    } else {
                        stopSingle(selectedChannel % 4, selectedChannel, -1, false);
                    }
                    pausePlayPortrait.setImageResource(R.drawable.ic_live_play_n);
                    pausePlayLand.setImageResource(R.drawable.ic_live_play_n);
                } else {
                    if (splitMode == 1) {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                    } else {
                        playSingle(selectedChannel % 4, selectedChannel, -1);
                    }
                    pausePlayPortrait.setImageResource(R.drawable.ic_live_pause_n);
                    pausePlayLand.setImageResource(R.drawable.ic_live_pause_n);
                }
                break;
            // Leaving full screen requests portrait first, then calls exitFullScreen; entering
            // full screen uses the reverse order.
            case R.id.live_scale_land:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                exitFullScreen();
                break;
            case R.id.live_scale_portrait:
                enterFullScreen();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.live_sound_land:
            case R.id.live_sound_portrait:
                // Sound can be toggled only on a playing channel while talk is closed; the flag
                // and icons change only when the SDK call returns 0.
                if (talkState != TalkState.talk_close || !liveInfo.liveInfoArrayList.get(selectedChannel).isPlaying) {
                    toast(R.string.video_monitor_load_talk_sound_error);
                } else {
                    if (liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound) {
                        if (closeAudio(selectedChannel % 4)) {
                            soundPortrait.setImageResource(R.drawable.ic_live_audiooff_n);
                            soundLand.setImageResource(R.drawable.ic_live_audiooff_n);
                            toast(R.string.video_monitor_sound_close);
                            liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound = false;
                        }
                    } else if (openAudio(selectedChannel % 4)) {
                        soundPortrait.setImageResource(R.drawable.ic_live_audioon_n);
                        soundLand.setImageResource(R.drawable.ic_live_audioon_n);
                        toast(R.string.video_monitor_sound_open);
                        liveInfo.liveInfoArrayList.get(selectedChannel).isOpenSound = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the state that does not need views: talk starts closed, and the two hide tasks used
     * with handler are built once here. Launch arguments are read with defaults, but comingFrom
     * and videoAccount are set only when arguments exist. onCreateView and onResume call methods
     * on both, so the fragment needs its arguments.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.talkState = TalkState.talk_close;
        this.hideMenuTask = new Runnable() {
            public void run() {
                landMenu.setVisibility(View.GONE);
                landPtzPanel.setVisibility(View.GONE);
            }
        };
        this.hideTextTask = new Runnable() {
            public void run() {
                quadNumText.setVisibility(View.GONE);
            }
        };
        this.arguments = getArguments();
        if (this.arguments != null) {
            this.channelIdArg = this.arguments.getInt("channell_id", -1);
            this.deviceSn = this.arguments.getString("video_device_sn", "");
            this.comingFrom = this.arguments.getString("coming_from", "");
            this.playbackTime = this.arguments.getLong("playback_time", 0);
            this.videoAccount = this.arguments.getString("video_account", "");
        }
    }

    /**
     * Chooses the channel list, selected channel, split mode and page from the launch source. It
     * then inflates the layout, finds all controls, sets press-highlight touch listeners and click
     * listeners, builds the play windows and lays out the grid. Without an account it finds the
     * account from the device serial and starts its engine; with an account it uses all channels
     * of that account.
     */
    @Nullable
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DeviceDetail dev;
        if (videoAccount.isEmpty()) {
            dev = AppState.instance.findAccountByDeviceId(deviceSn);
            AppState.instance.initEngine(AppState.instance.indexOfAccount(dev.id));

            // From a notification the view opens on one channel: the channel whose device id and
            // numeric channel id match the arguments is selected. The page is derived from it, so
            // index 6 gives page 6 / 4 + 1 = 2. savedSplitMode lets a double tap go to the grid
            // when there are two or more channels; with no match selectedChannel stays 0.
            if (comingFrom.equals("notification")) {
                channels = dev.getChannels();
                splitMode = 1;
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i).deviceId.equals(deviceSn) && Integer.parseInt(channels.get(i).channelId) == channelIdArg) {
                        selectedChannel = i;

                        deviceInfo = AppState.instance.findDeviceById(channels.get(selectedChannel).deviceId);
                        break;
                    }
                }
                if (channels.size() > 0) {
                    savedSplitMode = splitModeForCount(channels.size());
                    pageIndex = selectedChannel / 4 + 1;
                } else {
                    savedSplitMode = 0;
                    pageIndex = 0;
                }
            }
            // From a device screen all channels of that device are shown, starting on page 1 with
            // the first channel selected; the grid is used for two or more channels.
            if (comingFrom.equals("video_device")) {
                channels = AppState.instance.findChannelsByDeviceId(deviceSn);
                splitMode = splitModeForCount(channels.size());
                savedSplitMode = 0;
                selectedChannel = 0;
                pageIndex = 1;
                deviceInfo = AppState.instance.findDeviceById(deviceSn);
            }
        } else {
            // channels.get(0) below needs the account to have at least one channel.
            int idx = AppState.instance.indexOfAccount(videoAccount);
            AppState.instance.initEngine(idx);
            channels = AppState.instance.getChannels(idx);
            splitMode = splitModeForCount(channels.size());
            savedSplitMode = 0;
            selectedChannel = 0;
            pageIndex = 1;
            deviceInfo = AppState.instance.findDeviceById(channels.get(0).deviceId);
        }

        setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_media_live, container, false);
        this.portraitMenu = this.rootView.findViewById(R.id.live_menu_portrait);
        this.pausePlayPortrait = this.rootView.findViewById(R.id.live_pauseplay_portrait);
        this.modePortrait = this.rootView.findViewById(R.id.live_mode_portrait);
        this.soundPortrait = this.rootView.findViewById(R.id.live_sound_portrait);
        this.layoutPortrait = this.rootView.findViewById(R.id.live_layout_portrait);
        this.scalePortrait = this.rootView.findViewById(R.id.live_scale_portrait);

        this.quadNumText = this.rootView.findViewById(R.id.live_quad_num);
        this.ptzEnlargePortrait = this.rootView.findViewById(R.id.live_main_ptz_enlarge);
        this.ptzNarrowPortrait = this.rootView.findViewById(R.id.live_main_ptz_narrow);
        ptzClosePortrait = rootView.findViewById(R.id.live_main_ptz_close);
        ptzPadPortrait = rootView.findViewById(R.id.live_main_ptz_pad);

        this.landMenu = this.rootView.findViewById(R.id.live_menu_land);
        this.pausePlayLand = this.rootView.findViewById(R.id.live_pauseplay_land);
        this.modeLand = this.rootView.findViewById(R.id.live_mode_land);
        this.soundLand = this.rootView.findViewById(R.id.live_sound_land);
        this.layoutLand = this.rootView.findViewById(R.id.live_layout_land);
        this.snapshotLand = this.rootView.findViewById(R.id.live_snapshot_land);
        this.talkLand = this.rootView.findViewById(R.id.live_talk_land);
        this.recordLand = this.rootView.findViewById(R.id.live_record_land);
        this.ptzLand = this.rootView.findViewById(R.id.live_ptz_land);
        this.scaleLand = this.rootView.findViewById(R.id.live_scale_land);

        this.landPtzPanel = this.rootView.findViewById(R.id.live_land_ptz);
        ptzPadLandscape = rootView.findViewById(R.id.live_land_ptz_pad);

        this.landPtzEnlarge = this.rootView.findViewById(R.id.live_land_ptz_enlarge);
        this.landPtzNarrow = this.rootView.findViewById(R.id.live_land_ptz_narrow);

        mainLayout = rootView.findViewById(R.id.live_main_layout);
        mainPtzPanel = rootView.findViewById(R.id.live_main_layout_ptz);

        previewRoot = rootView.findViewById(R.id.preview_root);

        snapshotPortrait = rootView.findViewById(R.id.live_main_snapshot);
        // The press-highlight listeners return false so the event still reaches the click
        // listener, which does the actual work in onClick.
        snapshotPortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        snapshotPortrait.setImageResource(R.drawable.ic_live_snapshot_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        snapshotPortrait.setImageResource(R.drawable.ic_live_snapshot_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
        talkPortrait = rootView.findViewById(R.id.live_main_talk);
        talkPortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // The talk icon is highlighted on press only when the channel supports talk; the
                // ability lookup mirrors the one in onClick.
                String ability;
                if (deviceInfo.catalog.equals("NVR")) {
                    ability = channels.get(selectedChannel).ability;
                } else if (deviceInfo.catalog.equals("IPC")) {
                    ability = deviceInfo.ability;
                } else {
                    ability = "IPC";
                }

                if (ability.contains("AudioTalkV1") || ability.contains("AudioTalk")) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            talkPortrait.setImageResource(R.drawable.ic_live_talk_h);
                            break;
                        case MotionEvent.ACTION_UP:
                            talkPortrait.setImageResource(R.drawable.ic_live_talk_n);
                            break;
                        default:
                            return false;
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });
        recordPortrait = rootView.findViewById(R.id.live_main_record);
        recordPortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordPortrait.setImageResource(R.drawable.ic_live_record_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        recordPortrait.setImageResource(R.drawable.ic_live_record_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
        ptzPortrait = rootView.findViewById(R.id.live_main_ptz);
        ptzPortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ptzPortrait.setImageResource(R.drawable.ic_live_ptz_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        ptzPortrait.setImageResource(R.drawable.ic_live_ptz_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });

        this.ptzNarrowPortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });

        this.landPtzNarrow.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_narrow_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
        this.ptzEnlargePortrait.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });
        this.landPtzEnlarge.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_h);
                        break;
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setImageResource(R.drawable.ic_live_ptz_enlarge_n);
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });

        this.portraitMenu.setOnClickListener(this);
        this.pausePlayPortrait.setOnClickListener(this);
        this.modePortrait.setOnClickListener(this);
        this.soundPortrait.setOnClickListener(this);
        this.layoutPortrait.setOnClickListener(this);
        this.scalePortrait.setOnClickListener(this);

        this.landMenu.setOnClickListener(this);
        this.pausePlayLand.setOnClickListener(this);
        this.modeLand.setOnClickListener(this);
        this.soundLand.setOnClickListener(this);
        this.layoutLand.setOnClickListener(this);
        this.snapshotLand.setOnClickListener(this);
        this.talkLand.setOnClickListener(this);
        this.recordLand.setOnClickListener(this);
        this.scaleLand.setOnClickListener(this);
        this.ptzLand.setOnClickListener(this);

        this.snapshotPortrait.setOnClickListener(this);
        this.talkPortrait.setOnClickListener(this);
        this.recordPortrait.setOnClickListener(this);
        this.ptzPortrait.setOnClickListener(this);
        this.ptzClosePortrait.setOnClickListener(this);

        this.ptzEnlargePortrait.setOnClickListener(this);
        this.ptzNarrowPortrait.setOnClickListener(this);
        this.landPtzEnlarge.setOnClickListener(this);
        this.landPtzNarrow.setOnClickListener(this);
        // Order matters here: initPlayWindows must fill frameLayouts before updateGridLayout adds
        // them, and the rudder listeners need the pads found above.
        this.initPlayWindows();
        this.updateGridLayout(this.getResources().getConfiguration().orientation);
        this.setupRudderListeners();
        return this.rootView;
    }


    /**
     * Releases each SDK play window and empties its frame, then clears the grid and the spinner
     * and border lists. playWindows and frameLayouts are cleared by initPlayWindows when a view is
     * created again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int i = 0; i < this.playWindows.size(); ++i) {
            this.playWindows.get(i).uninitPlayWindow();
            this.frameLayouts.get(i).removeAllViews();
        }
        GridLayout gridLayout = this.rootView.findViewById(R.id.GridLayout);
        gridLayout.removeAllViews();
        this.progressBars.clear();
        this.selectIcons.clear();
    }

    @Override
    public void onDestroy() {
        // Frees the shutter sound, which lives for the whole fragment rather than for one view.
        super.onDestroy();
        this.shutterSound.release();
    }

    public Bundle getLaunchArguments() {
        return this.arguments;
    }

    /**
     * Shows a short text, such as the page counter, over the video and hides it five seconds after
     * the last call.
     */
    public void showToastText(String text) {
        quadNumText.setText(text);
        quadNumText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideTextTask);
        handler.postDelayed(hideTextTask, 5000L);
    }

    /**
     * Receives touch, zoom and playback callbacks for the four play windows; handlers that touch
     * views or fragment state run their work through runOnUiThread. Window indices here are
     * positions on the page, so channel state is looked up with index + (pageIndex - 1) * 4.
     */
    class PlayEventListener extends LCOpenSDK_EventListener {

        @Override
        public void onSlipping(final int index, final LCOpenSDK_EventListener.Direction direction, float x, float y, final float dx, final float dy) {
            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("", "LCOpenSDK_EventListener::onSlipping isPTZOpen=" + LiveFragment.this.ptzOpen + "visbility=" + landPtzPanel.getVisibility());
                    // Dragging pans the zoomed picture only when PTZ is closed or its landscape
                    // panel is gone, and only when the window's scale is above 1.
                    if ((!LiveFragment.this.ptzOpen || landPtzPanel.getVisibility() == View.GONE) && (LiveFragment.this.playWindows.get(index % 4).getScale() > 1))
                        LiveFragment.this.playWindows.get(index % 4).doTranslate(dx, dy);
                }
            });
        }

        /**
         * A horizontal swipe in the grid changes page: Right goes back and Left goes forward. Each
         * direction stops the four windows, moves pageIndex, shows the page counter, selects the
         * page's first channel and starts the four new windows. The method returns false in the
         * grid and true in single view.
         */
        @Override
        public boolean onSlipBegin(final int index, final LCOpenSDK_EventListener.Direction direction, float x, float y) {
            if (LiveFragment.this.splitMode == 2) {
                LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!LiveFragment.this.ptzOpen) {
                            LiveFragment.this.playWindows.get(index).getScale();
                        }
                        // The page count rounds up, so 10 channels give 10 / 4 = 2 plus 1 = 3
                        // pages.
                        int totalPages = channels.size() / 4;
                        if (channels.size() % 4 > 0) totalPages++;
                        if (direction == LCOpenSDK_EventListener.Direction.Right) {
                            if (LiveFragment.this.pageIndex == 1) {
                                return;
                            }
                            selectViewInGrid(selectedChannel % 4, false);
                            for (int i = 0; i < 4; ++i) {
                                stopSingle(i, (pageIndex - 1) * 4 + i, -1, false);
                            }
                            LiveFragment.this.pageIndex--;
                            showToastText("  " + pageIndex + "/" + totalPages + "  ");
                            // The first channel of a page sits in window 0, so selectedChannel % 4
                            // here is 0.
                            selectedChannel = (pageIndex - 1) * 4;
                            selectViewInGrid(selectedChannel % 4, true);
                            updateGridLayout(getResources().getConfiguration().orientation);
                            for (int i = 0; i < 4; ++i) {
                                playSingle(i, (pageIndex - 1) * 4 + i, -1);
                            }
                        }
                        if (direction == LCOpenSDK_EventListener.Direction.Left) {
                            if (LiveFragment.this.pageIndex == totalPages) {
                                return;
                            }
                            selectViewInGrid(selectedChannel % 4, false);
                            for (int i = 0; i < 4; ++i) {
                                stopSingle(i, (pageIndex - 1) * 4 + i, -1, false);
                            }
                            LiveFragment.this.pageIndex++;
                            showToastText("  " + pageIndex + "/" + totalPages + "  ");
                            selectedChannel = (pageIndex - 1) * 4;
                            selectViewInGrid(0, true);
                            updateGridLayout(getResources().getConfiguration().orientation);
                            for (int i = 0; i < 4; ++i) {
                                playSingle(i, (pageIndex - 1) * 4 + i, -1);
                            }
                        }
                    }
                });
                return false;
            }
            return true;
        }

        @Override
        public void onSlipEnd(int index, LCOpenSDK_EventListener.Direction direction, float x, float y) {
            Log.d("", "LCOpenSDK_EventListener::onSlipEnd isPTZOpen=" + LiveFragment.this.ptzOpen);
        }

        /**
         * A tap toggles the landscape menu. In the grid it also moves the selection border to the
         * tapped window, selects its channel and refreshes deviceInfo; taps on empty windows past
         * the list only toggle the menu.
         */
        @Override
        public void onControlClick(final int index, float x, float y) {
            Log.d("", "LCOpenSDK_EventListener::onControlClick var1=" + index + " var2=" + x + " var3=" + y + " selectedChannel=" + LiveFragment.this.selectedChannel);
            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    toggleLandscapeMenu();
                    int channel = index + (pageIndex - 1) * 4;
                    if (splitMode != 1 && channel < channels.size()) {
                        selectViewInGrid(selectedChannel % 4, false);
                        selectViewInGrid(channel % 4, true);

                        selectedChannel = channel;
                        deviceInfo = AppState.instance.findDeviceById(channels.get(selectedChannel).deviceId);
                    }

                }
            });
        }

        @Override
        public void onStreamCallback(int index, byte[] data, int length) {
        }

        /**
         * With PTZ open in single view the panel is closed first, then the tap switches views as
         * in onDoubleClickWindow.
         */
        @Override
        public void onWindowDBClick(int index, float x, float y) {

            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("", "LCOpenSDK_EventListener::onWindowDBClick index=" + index);
                    if (LiveFragment.this.ptzOpen && splitMode == 1) {
                        LiveFragment.this.togglePtz();
                    }
                    LiveFragment.this.onDoubleClickWindow(index);
                }
            });
        }

        @Override
        public void onWindowLongPressBegin(int index, LCOpenSDK_EventListener.Direction direction, float x, float y) {

        }

        @Override
        public void onWindowLongPressEnd(int index) {

        }

        @Override
        public void onZoomEnd(int index, LCOpenSDK_EventListener.ZoomType zoomType) {
            Log.d("", "onZoomEnd" + zoomType);
        }

        /**
         * Pinch zoom scales the picture only while PTZ is closed.
         */
        @Override
        public void onZooming(final int index, final float dscale) {

            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("", "LCOpenSDK_EventListener::onZooming index=" + index + "dscale=" + dscale);
                    if (!LiveFragment.this.ptzOpen)
                        LiveFragment.this.playWindows.get(index).doScale(dscale);

                }
            });
        }

        /**
         * Marks the window's channel as playing, hides the spinner through baseHandler while the
         * fragment is still added, and draws the border if the window holds the selected channel.
         */
        @Override
        public void onPlayBegan(int index) {
            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("", "index : onPlayBegan --------" + index);
                    LiveFragment.this.liveInfo.liveInfoArrayList.get(index + (pageIndex - 1) * 4).isPlaying = true;
                    if (LiveFragment.this.baseHandler != null) {
                        LiveFragment.this.baseHandler.post(new Runnable() {
                            public void run() {
                                if (LiveFragment.this.isAdded()) {
                                    LiveFragment.this.progressBars.get(index).setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    // The window's channel on the current page is compared with the selected one.
                    if (index + (pageIndex - 1) * 4 == LiveFragment.this.selectedChannel) {
                        LiveFragment.this.selectViewInGrid(LiveFragment.this.selectedChannel % 4, true);
                    }

                }
            });
        }

        /**
         * Stops the window for these SDK results: source 99 with any code; source 5 with any code
         * except "1000", "0" and "4000"; source 0 with codes "0", "1", "3" and "7". The stop uses
         * status -1, so no refresh is posted.
         */
        @Override
        public void onPlayerResult(final int windowIndex, final String code, final int resultSource) {
            Log.d("", "onPlayerResult indexWin : " + windowIndex + "  code : " + code + " resultSource : " + resultSource);
            LiveFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    boolean curStatuserror = false;
                    if (resultSource == 99) {
                        curStatuserror = true;
                    } else if (resultSource == 5) {
                        if (!code.equals("1000") && !code.equals("0") && !code.equals("4000")) {
                            curStatuserror = true;
                        }
                    } else if (resultSource == 0) {
                        curStatuserror = code.equals("0");
                        if (curStatuserror || code.equals("1") || code.equals("3") || code.equals("7")) {
                            curStatuserror = true;
                        }
                    }

                    if (curStatuserror) {
                        stopSingle(windowIndex, (LiveFragment.this.pageIndex - 1) * 4 + windowIndex, -1, false);
                    }

                }
            });
        }
    }

    /**
     * Talk callbacks; all but onTalkResult pass straight to the base class.
     */
    class TalkListener extends LCOpenSDK_TalkerListener {
        @Override
        public void onAudioReceive(byte[] data, int length, int audioType, int sampleRate, int bitDepth) {
            super.onAudioReceive(data, length, audioType, sampleRate, bitDepth);
        }

        @Override
        public void onAudioRecord(byte[] data, int length, int audioType, int sampleRate, int bitDepth) {
            super.onAudioRecord(data, length, audioType, sampleRate, bitDepth);
        }

        @Override
        public void onDataLength(int length) {
            super.onDataLength(length);
        }

        @Override
        public void onTalkPlayReady() {
            super.onTalkPlayReady();
        }

        /**
         * The talk counts as open only when type is not 99 and error equals "4". Any other result
         * stops talk on the UI thread; otherwise the state becomes talk_open and the talk icons
         * are highlighted.
         */
        @Override
        public void onTalkResult(final String error, int type) {
            Log.d("", "onTalkResult......error=" + error + "type=" + type);
            super.onTalkResult(error, type);

            final boolean ok = (type != 99) && !error.equals("-1000") && !error.equals("0")
                    && !error.equals("1") && !error.equals("3") && error.equals("4");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!ok) {
                        stopTalk();
                    } else {
                        talkState = TalkState.talk_open;
                        toastWithImg(LiveFragment.this.getString(R.string.video_monitor_media_talk), R.drawable.ic_live_talk_h);
                        talkPortrait.setImageResource(R.drawable.ic_live_talk_active);
                        talkLand.setImageResource(R.drawable.ic_live_talk_h);
                    }
                }
            });
        }
    }


}
