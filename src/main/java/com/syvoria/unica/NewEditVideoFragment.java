/*
 * Shows and edits the settings of one video device, picked by the "sn" argument and looked up in
 * AppState. For a camera (its catalog contains "IPC"), onCreate sends seven read requests: SD
 * state, storage, firmware versions, frame orientation, LED, local record plan and alarm
 * parameters. This fragment is the callback for each of those requests, and each callback stores
 * its result in a field and refreshes the views. onCreateView wires the checkboxes, slider and
 * dialogs that send change requests through the same service; a non-camera device gets only the
 * name, icon and channel-list entry. The host activity must implement OnNewEditDeviceListener,
 * which handles progress, messages and navigation, and a rename reply makes onDetach reload the
 * device list.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.mm.android.deviceaddmodule.openapi.data.BreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.FrameReverseStatusData;
import com.mm.android.deviceaddmodule.openapi.data.ModifyBreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.ModifyFrameReverseStatusData;
import com.mm.android.deviceaddmodule.openapi.data.SetDeviceAlarmSensitivityData;
import com.mm.android.deviceaddmodule.openapi.data.SetLocalRecordPlanData;
import com.syvoria.mytertrais.R;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;

import videoapi.AlarmParamCallback;
import videoapi.AlarmSensitivitySetCallback;
import videoapi.ApiClient;
import videoapi.BreathingLightModifiedCallback;
import videoapi.BreathingLightStatusCallback;
import videoapi.DeviceChangedCallback;
import videoapi.FrameReverseModifiedCallback;
import videoapi.FrameReverseStatusCallback;
import videoapi.LocalRecordPlanCallback;
import videoapi.RecordPlanCallback;
import videoapi.RestartDeviceCallback;
import videoapi.SdFormattedCallback;
import videoapi.SdStatusCallback;
import videoapi.StorageInfoCallback;
import videoapi.VersionListCallback;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements every callback interface its requests use, so the service is always handed this same
 * instance and all replies, including errors through onError, come back here.
 */
public class NewEditVideoFragment extends Fragment implements
        LocalRecordPlanCallback,
        RecordPlanCallback,
        AlarmSensitivitySetCallback,
        BreathingLightStatusCallback,
        AlarmParamCallback,
        SdStatusCallback,
        DeviceChangedCallback,
        StorageInfoCallback,
        VersionListCallback,
        RestartDeviceCallback,
        FrameReverseStatusCallback,
        BreathingLightModifiedCallback,
        FrameReverseModifiedCallback,
        SdFormattedCallback {


    /**
     * Static, so all instances share it and each onCreate replaces it; it is created in onCreate
     * on that thread's looper, which for lifecycle calls is the main thread.
     */
    private static Handler handler;
    /**
     * Stays null if the fragment is attached to a context that is not an Activity.
     */
    private OnNewEditDeviceListener listener;
    private String deviceSn;
    private TextView deviceNameText;
    private TextView versionText;
    private TextView versionTipText;
    private TextView serialText;
    private CheckBox reverseCheck;
    private CheckBox ledCheck;
    private RelativeLayout channelListCell;

    /**
     * Entry from AppState matching deviceSn; the views read it and the rename dialog changes its
     * name in place.
     */
    private DeviceDetailListData.ResponseData.DeviceListBean device;
    private TimeZoneService deviceApi;
    private RelativeLayout reverseFrameCell;
    private RelativeLayout ledStatusCell;
    private ImageView arrowImage;
    private RelativeLayout upgradeCell;
    private RelativeLayout sdCell;
    /**
     * Set by any rename reply and used once in onDetach to reload the device list.
     */
    private boolean pendingReset;
    /**
     * String resource for the firmware tip, kept so onCreateView can show the tip and arrow state
     * that onVersionList chose.
     */
    private int versionTipRes;
    private TextView sdText;
    private TextView usedBytesText;
    /**
     * Last SD state from the device, "-" until onSdStatus; only "normal" and "abnormal" show usage
     * and allow formatting.
     */
    private String sdStatus;
    /**
     * Starts as an empty response so refreshSdStatus can read byte counts before onStorageInfo
     * arrives.
     */
    private DeviceStorageData.ResponseData storageData;
    private RelativeLayout timeSettingsCell;
    private TextView recordText;
    private RelativeLayout recordFrameCell;
    private View motionSensDivider;
    /**
     * -1 while unknown, 0 for continuous and 1 for motion recording; it also selects the
     * preselected item in the record-mode dialog.
     */
    int recordMode;
    private RelativeLayout motionSensCell;
    private Slider motionSlider;
    /**
     * Last alarm parameters read from the device; their threshold is sent back with every
     * sensitivity change, so it stays null until read.
     */
    private DeviceAlarmParamData.ResponseData alarmParam;
    private RelativeLayout maintenanceCell;
    private TextView restartText;
    private RelativeLayout modifyNameCell;

    /**
     * Formats a byte count with one decimal and a binary unit letter from K to E, keeping the sign
     * of the input.
     */
    public static String formatBytes(long bytes) {
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is mapped to
        // Long.MAX_VALUE to keep absB non-negative.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        // Counts below 1024 are returned as whole bytes with their sign, e.g. 1023 gives "1023 B"
        // and -5 gives "-5 B".
        if (absB < 1024) {
            return bytes + " B";
        }
        // value ends up in 1/1024 steps of the chosen unit, which is why the final result divides
        // by 1024.0.
        long value = absB;
        // The iterator starts on 'K'; each loop pass moves it one letter on, so current() names
        // the unit that value / 1024.0 is in.
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Steps one unit up (and divides by 1024) while the value is still too large for the current unit
        for (int i = 40; i >= 0 && absB > (1152865209611504844L >> i); i -= 10) {
            value >>= 10;
            ci.next();
        }
        // The loop shifted only the magnitude, so the sign of the input is put back here.
        value *= Long.signum(bytes);
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %cB", value / 1024.0, ci.current());
    }

    /**
     * Shows the record-mode text and, only for motion mode, the motion-sensitivity cell and its
     * divider.
     */
    private void updateRecordMode() {
        int visibility;
        // Replies can arrive after the fragment has left its activity, when getString would throw.
        if (!isAdded()) {
            return;
        }
        if (recordMode == 0) {
            recordText.setText(getString(R.string.continuos_record));
            visibility = View.GONE;
        } else {
            // Any other value, including the initial -1, leaves the text and the cell visibility
            // as they are.
            if (recordMode != 1) {
                return;
            }
            recordText.setText(getString(R.string.motion_record));
            visibility = View.VISIBLE;
        }
        motionSensCell.setVisibility(visibility);
        motionSensDivider.setVisibility(visibility);
    }

    @Override
    public void onLocalRecordPlan(LocalRecordPlanData.Response response) {
        System.out.println("neweditFragment localRecordPlan result: " +response.data.channelId);
        // Defaults to continuous; any rule that breaks the pattern below switches it to motion.
        recordMode = 0;
        listener.showMessage("", 0);
        int i;

        Set<String> allDays = new HashSet<>();
        Set<String> recordSet = new HashSet<>();
        String[] days = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
        allDays.addAll(Arrays.asList(days));

        // A plan without exactly seven rules is not interpreted, and the method returns before
        // updateRecordMode, so the text is not refreshed although recordMode is now 0.
        if (response.data.rules == null || response.data.rules.size() != 7) {
            return;
        }
        System.out.println("neweditFragment localRecordPlan result: " +response.data.channelId);

        // Collects every period name and checks each rule's times; e.g. six full-day rules plus a
        // Sunday rule ending at 18:00:00 give motion mode.
        for( i = 0; i < response.data.rules.size(); ++i) {
            LocalRecordPlanData .RulesItem item = response.data.rules.get(i);
            recordSet.add(item.period);
            if ( !item.beginTime.equalsIgnoreCase("00:00:00") || !item.endTime.equalsIgnoreCase("23:59:59")) {
                recordMode = 1;
            }
        }
        // Catches duplicated or misspelled days: two "Monday" rules leave the set short of a day,
        // and names are matched case-sensitively.
        if (!allDays.equals(recordSet)) {
            recordMode = 1;
        }
        updateRecordMode();
    }

    @Override
    public void onRecordPlanSet(boolean success) {
        listener.showMessage("", 0);
        System.out.println("neweditFragment setRecordPlan result: "+success);
    }

    @Override
    public void onAlarmSensitivitySet(boolean success) {
        listener.showMessage("", 0);
        System.out.println("neweditFragment setDeviceAlarmSensitivity result: "+success);
    }

    @Override
    public void onBreathingLightStatus(BreathingLightStatusData.Response response) {
        listener.showMessage("", 0);
        System.out.println("neweditFragment breathingLightStatus status: "+response.data.status);
        if (response.data.status.equals("on")) {
            ledCheck.setChecked(true);
        } else {
            ledCheck.setChecked(false);
        }
    }

    @Override
    public void onAlarmParam(DeviceAlarmParamData.Response response) {
        System.out.println("neweditFragment deviceAlarmParam result sens: "+response.data.sensitive);
        alarmParam = response.data;
        motionSlider.setValue(response.data.sensitive / 20);
    }

    @Override
    public void onSdStatus(SdStatusData.Response response) {
        System.out.println("neweditFragment deviceSDInfo response="+response.data.status);
        sdStatus = response.data.status;
        refreshSdStatus();
    }

    @Override
    public void onDeviceChanged(boolean success) {
        listener.showMessage("", 0);
        pendingReset = true;
    }

    @Override
    public void onStorageInfo(DeviceStorageData.Response response) {
        System.out.println("neweditFragment deviceStorageInfo result: "+response);
        storageData = response.data;
        refreshSdStatus();
    }

    @Override
    public void onVersionList(DeviceVersionListData.Response response) {
        if (!isAdded()) {
            return;
        }
        // A missing or empty list changes nothing, so the tip keeps the default set in onCreate.
        if (response.data != null && response.data.deviceVersionList != null && response.data.deviceVersionList.size() != 0) {
            final DeviceVersionListData.ResponseData.DeviceVersionListBean versionBean = response.data.deviceVersionList.get(0);
            if (versionBean == null) {
                return;
            }
            versionText.setText(versionBean.version);
            System.out.println("neweditFragment deviceModify \nModel="+device.deviceModel+"\nSerial Number="+device.deviceId+"\nFirmware Version="+versionBean.version);
            // Without upgrade info the device is treated as up to date: the arrow is hidden and
            // the cell no longer reacts to clicks.
            if (versionBean.getUpgradeInfo() == null) {
                arrowImage.setVisibility(View.GONE);
                versionTipRes = R.string.lc_demo_device_version_new_tip;
                versionTipText.setText(R.string.lc_demo_device_version_new_tip);
                upgradeCell.setOnClickListener(null);
                return;
            }
            arrowImage.setVisibility(View.VISIBLE);
            versionTipRes = R.string.lc_demo_device_version_new_tip2;
            versionTipText.setText(R.string.lc_demo_device_version_new_tip2);
            // The new version and description are read from the upgrade info at click time and
            // passed to the upgrade page with the serial.
            upgradeCell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    args.putString("newVersion", versionBean.getUpgradeInfo().getVersion());
                    args.putString("description", versionBean.getUpgradeInfo().getDescription());
                    listener.openPage(Screen.UPGRADE_VIDEO_DEVICE, args);
                }
            });
        }
    }

    @Override
    public void onRestartDevice(RestartDeviceData.Response response) {
        System.out.println("restartDeviceInfo result: "+response.data.result);
        if (!isAdded()) {
            return;
        }
        Toast toast = Toast.makeText(getContext(), R.string.titRestartDeviceOK, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onFrameReverseStatus(FrameReverseStatusData.Response response) {
        System.out.println("FrameReverseStatusData result: "+response);
        listener.showMessage("", 0);
        if (response.data.direction.equals("normal")) {
            reverseCheck.setChecked(false);
        } else {
            reverseCheck.setChecked(true);
        }
    }

    @Override
    public void onFrameReverseModified(boolean success) {
        listener.showMessage("", 0);
    }

    @Override
    public void onBreathingLightModified(boolean success) {
        listener.showMessage("", 0);
        System.out.println("neweditFragment modifyBreathingLightStatus result: "+success);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            try {
                listener = (OnNewEditDeviceListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnNewEditDeviceListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unknown until onLocalRecordPlan runs; -1 also shows the record dialog with no item
        // preselected.
        recordMode = -1;
        handler = new Handler();
        System.out.println("onCreate TaskFragment.idCurrDevice=" + AppState.deviceIndex);
        deviceApi = ApiClient.getInstance().getService();
        // Empty placeholder so refreshSdStatus can format zero counts before storage data comes
        // back.
        storageData = new DeviceStorageData.ResponseData();
        final Bundle args = getArguments();
        if (args != null) {
            deviceSn = args.getString("sn");
        }
        pendingReset = false;
        // The page may be shown again for another camera: nothing is known of its alarm yet.
        alarmParam = null;
        // The serial must match a known device, because device is used right after without a null
        // check.
        device = AppState.instance.findDeviceById(deviceSn);
        if (device.catalog.contains("IPC")) {
            // One progress indicator is shown for the batch of reads that follows.
            listener.showProgress("", 0, false, 0, 0);
            SdStatusData sdInfo = new SdStatusData();
            sdInfo.data.deviceId = deviceSn;
            deviceApi.getSdStatus(sdInfo, NewEditVideoFragment.this);
            // This local request object shadows the storageData field, which keeps the empty
            // response created above.
            DeviceStorageData storageData = new DeviceStorageData();
            storageData.data.deviceId = deviceSn;
            deviceApi.getStorageInfo(storageData, NewEditVideoFragment.this);
            DeviceVersionListData versionsInfo = new DeviceVersionListData();
            versionsInfo.data.deviceIds = deviceSn;
            deviceApi.getVersionList(versionsInfo, NewEditVideoFragment.this);
            FrameReverseStatusData frameInfo = new FrameReverseStatusData();
            FrameReverseStatusData .RequestData requestData = frameInfo.data;
            requestData.deviceId = deviceSn;
            // Channel "0" is used for every channel-specific request on this page.
            requestData.channelId = "0";
            deviceApi.getFrameReverseStatus(frameInfo, NewEditVideoFragment.this);
            BreathingLightStatusData ledInfo = new BreathingLightStatusData();
            ledInfo.data.deviceId = deviceSn;
            deviceApi.getBreathingLightStatus(ledInfo, NewEditVideoFragment.this);
            LocalRecordPlanData timeSettingsInfo = new LocalRecordPlanData();
            LocalRecordPlanData .RequestData planRequest = timeSettingsInfo.data;
            planRequest.deviceId = deviceSn;
            planRequest.channelId = "0";
            deviceApi.getLocalRecordPlan(timeSettingsInfo, NewEditVideoFragment.this);
            DeviceAlarmParamData detectInfo = new DeviceAlarmParamData();
            DeviceAlarmParamData .RequestData alarmRequest = detectInfo.data;
            alarmRequest.deviceId = deviceSn;
            alarmRequest.channelId = "0";
            deviceApi.getAlarmParam(detectInfo, NewEditVideoFragment.this);
        }
        // These defaults are set after the requests are sent; onCreateView reads them, and the
        // callbacks replace them.
        versionTipRes = R.string.gsmDefaultRemainingCredit;
        sdStatus = "-";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result;
        super.onCreateView(inflater, container, savedInstanceState);
        result = inflater.inflate(R.layout.new_video_device_fragment, container, false);
        deviceNameText = result.findViewById(R.id.subDeviceName);

        versionText = result.findViewById(R.id.tv_device_version);
        // Starts with the version from the device list; onVersionList replaces it with the version
        // the device reports.
        versionText.setText(device.version);

        versionTipText = result.findViewById(R.id.tv_device_version2);
        // Shows the tip chosen so far: the default, or the one set by onVersionList.
        versionTipText.setText(versionTipRes);

        restartText = result.findViewById(R.id.titleRestartDevice);
        restartText.setText(R.string.titRestartDevice);

        recordText = result.findViewById(R.id.tv_sub_record);

        motionSlider = result.findViewById(R.id.sliderMotion);

        motionSensDivider = result.findViewById(R.id.cellMotionSensDiv);

        serialText = result.findViewById(R.id.tv_sub_serial);
        serialText.setText(device.deviceId);
        arrowImage = result.findViewById(R.id.imageArrow);

        reverseCheck = result.findViewById(R.id.checkbox_reverse);

        ledCheck = result.findViewById(R.id.checkboxLedStatus);

        sdText = result.findViewById(R.id.subSD);
        usedBytesText = result.findViewById(R.id.usedBytes);
        upgradeCell = result.findViewById(R.id.cellUpgrade);
        sdCell = result.findViewById(R.id.cellSD);
        timeSettingsCell = result.findViewById(R.id.cellTimeSettings);
        reverseFrameCell = result.findViewById(R.id.cellReverseFrame);
        channelListCell = result.findViewById(R.id.channelListRL);
        modifyNameCell = result.findViewById(R.id.rlModifyName);
        maintenanceCell = result.findViewById(R.id.cellMaintenance);
        recordFrameCell = result.findViewById(R.id.cellRecordFrame);
        motionSensCell = result.findViewById(R.id.cellMotionSens);
        ledStatusCell = result.findViewById(R.id.cellLedStatus);
        // Placeholder until updateRecordMode sets a known mode.
        recordText.setText("-");
        // Cameras have no channel list, so that cell and its divider are hidden and the camera
        // cells are wired instead.
        if (device.catalog.contains("IPC")) {
            this.channelListCell.setVisibility(View.GONE);
            result.findViewById(R.id.titChannelListDiv).setVisibility(View.GONE);
            // Mid value shown until onAlarmParam sets the device's real sensitivity.
            motionSlider.setValue(3);
            motionSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(Slider touchOnSlider) {
                    System.out.println("addOnSliderTouchListene slider= "+touchOnSlider.getValue());
                }
                @Override
                public void onStopTrackingTouch(Slider stopOnSlider) {
                    int score;
                    System.out.println("onStopTrackingTouch slider="+stopOnSlider.getValue());
                    // Without the device's alarm parameters (not read yet, or the read failed)
                    // there is no threshold to send, so the move is not sent.
                    if (alarmParam == null) {
                        return;
                    }
                    listener.showProgress("", 0, false, 0, 0);
                    SetDeviceAlarmSensitivityData sensInfo = new SetDeviceAlarmSensitivityData();
                    sensInfo.data.deviceId = deviceSn;
                    sensInfo.data.channelId = "0";
                    // The slider value is truncated to an int and scaled by 20, e.g. a release at
                    // 4 sends sensitivity 80 with the stored threshold.
                    score = (int) stopOnSlider.getValue();
                    sensInfo.data.sensitive = score * 20;
                    sensInfo.data.threshold = alarmParam.threshold;
                    deviceApi.setDeviceAlarmSensitivity(sensInfo, NewEditVideoFragment.this);
                }

            });


            reverseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Ignores changes made from code, such as onFrameReverseStatus calling
                    // setChecked, so only a user tap sends a request.
                    if (!buttonView.isPressed()) {
                        return;
                    }
                    // Checked means a reversed picture, matching how onFrameReverseStatus reads
                    // "normal".
                    final String newStatus = isChecked ? "reverse" : "normal";
                    listener.showProgress("", 0, false, 0, 0);
                    ModifyFrameReverseStatusData modifyInfo = new ModifyFrameReverseStatusData();
                    modifyInfo.data.deviceId = deviceSn;
                    ModifyFrameReverseStatusData.RequestData requestData = modifyInfo.data;
                    requestData.channelId = "0";
                    requestData.direction = newStatus;
                    deviceApi.modifyFrameReverseStatus(modifyInfo, NewEditVideoFragment.this);
                }
            });

            ledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Same guard as the reverse box, so onBreathingLightStatus can set the box
                    // without sending a change back.
                    if (!buttonView.isPressed()) {
                        return;
                    }
                    // These are the same status words that onBreathingLightStatus compares
                    // against.
                    final String newStatus = isChecked ? "on" : "off";
                    listener.showProgress("", 0, false, 0, 0);
                    ModifyBreathingLightStatusData modifyInfo = new ModifyBreathingLightStatusData();
                    modifyInfo.data.deviceId = deviceSn;
                    modifyInfo.data.status = newStatus;
                    deviceApi.modifyBreathingLightStatus(modifyInfo, NewEditVideoFragment.this);
                }
            });

            // The time-settings page gets only the serial and loads its own data.
            timeSettingsCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    listener.openPage(Screen.VIDEO_TIME_SETTINGS, args);
                }
            });

            recordFrameCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                    // The item order must match recordMode: index 0 is continuous and index 1 is
                    // motion.
                    final String[] items = {getString(R.string.continuos_record), getString(R.string.motion_record)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.titRecordH24);
                    builder.setSingleChoiceItems(items, recordMode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The mode, text and motion cell are updated before the reply arrives,
                            // and are not reverted if the request fails.
                            recordMode = which;
                            dialog.dismiss();

                            recordText.setText(items[which]);

                            // Continuous mode sends a 00:00:00–23:59:59 plan for every day, which
                            // onLocalRecordPlan reads back as mode 0; motion mode sends an end of
                            // 00:00:00, which makes it read back as mode 1.
                            String currEndString = "23:59:59";
                            if (which == 0) {
                                    motionSensCell.setVisibility(View.GONE);
                                    motionSensDivider.setVisibility(View.GONE);
                            }
                            else {
                                    motionSensCell.setVisibility(View.VISIBLE);
                                    motionSensDivider.setVisibility(View.VISIBLE);
                                    currEndString = "00:00:00";
                            }
                            listener.showProgress("", 0, false, 0, 0);
                            SetLocalRecordPlanData timeSetInfo = new SetLocalRecordPlanData();
                            timeSetInfo.data.deviceId = deviceSn;
                            SetLocalRecordPlanData.RequestData requestData = timeSetInfo.data;
                            requestData.channelId = "0";
                            requestData.endTime = currEndString;
                            requestData.beginTime = "00:00:00";
                            // Sends all seven days as one comma-separated period string.
                            requestData.period = "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday";
                            deviceApi.setRecordPlan(timeSetInfo, NewEditVideoFragment.this);
                        }
                    });
                    builder.create().show();

                }
            });

            // Applies any SD, storage and record-plan results that arrived before the views
            // existed.
            refreshSdStatus();
            updateRecordMode();

            // Arrow configuration
            if (versionTipRes == R.string.lc_demo_device_version_new_tip2) {
                    arrowImage.setVisibility(View.VISIBLE);
            } else {
                    arrowImage.setVisibility(View.GONE);
            }
        } else {
            // Non-camera devices keep only the name, icon and channel list, so every camera cell
            // and its divider is hidden.
            ledStatusCell.setVisibility(View.GONE);
            reverseFrameCell.setVisibility(View.GONE);
            timeSettingsCell.setVisibility(View.GONE);
            upgradeCell.setVisibility(View.GONE);
            sdCell.setVisibility(View.GONE);
            maintenanceCell.setVisibility(View.GONE);
            recordFrameCell.setVisibility(View.GONE);
            result.findViewById(R.id.cellLedStatusDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellUpgradeDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellSDDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellTimeSettingsDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellReverseFrameDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellRecordFrameDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellMaintenanceDiv).setVisibility(View.GONE);
            result.findViewById(R.id.cellMotionSensDiv).setVisibility(View.GONE);


            // The channel list page gets only the serial.
            channelListCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Bundle args = new Bundle();
                    args.putString("sn", deviceSn);
                    listener.openPage(Screen.CHANNEL_LIST_NAME_VIDEO, args);
                }
            });
        }
        System.out.println("NewEditVideoFragment onCreateView setting name: "+device.name);
        // Posted to the handler, so the name is set after the current message finishes rather than
        // during view creation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceNameText.setText(device.name);
            }
        });
        // The icon is chosen by AppState from the device model.
        int iconId = AppState.instance.getDeviceIconRes(device.deviceModel);
        ((ImageView) result.findViewById(R.id.imageDevice)).setImageResource(iconId);


        // Opens a text dialog prefilled with the current name. OK stores the name locally and
        // shows it right away, then sends it, and the reply lands in onDeviceChanged.
        modifyNameCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ClearEditText t = new ClearEditText(getActivity());
                // The watcher from ChannelNameFragment is attached to the field before the dialog
                // is shown.
                ChannelNameFragment.DeviceNameWatcher w = new ChannelNameFragment.DeviceNameWatcher(t, getContext());
                t.setText(device.name);
                t.addTextChangedListener(w);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.titName);
                builder.setView(t);
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = t.getText().toString();
                        // The local entry and label change before the server confirms; the device
                        // list reload in onDetach is what syncs with the server.
                        device.name = newName;
                        deviceNameText.setText(newName);
                        listener.showProgress("", 0, false, 0, 0);
                        DeviceModifyNameData renameInfo = new DeviceModifyNameData();
                        renameInfo.data.deviceId = deviceSn;
                        DeviceModifyNameData .RequestData requestData = renameInfo.data;
                        // An empty channel id renames the device itself rather than one of its
                        // channels.
                        requestData.channelId = "";
                        requestData.name = newName;
                        deviceApi.modifyDeviceName(renameInfo, NewEditVideoFragment.this);
                    }
                });
                builder.setNeutralButton(R.string.cancel, null);
                builder.create().show();
            }
        });

        // Asks for confirmation, then sends a restart request; no progress is shown, and
        // onRestartDevice shows a toast when the reply comes.
        maintenanceCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder restartBuilder = new AlertDialog.Builder(getActivity());
                restartBuilder.setTitle(R.string.titRestartDevice);
                restartBuilder.setMessage(R.string.confirm_action_simple).setPositiveButton(R.string.confirm_action_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RestartDeviceData restartInfo = new RestartDeviceData();
                        restartInfo.data.deviceId = deviceSn;
                        deviceApi.restartDevice(restartInfo, NewEditVideoFragment.this);
                    }
                })
                        .setNegativeButton(R.string.confirm_action_no, new DialogInterface.OnClickListener() {
                                   // Does nothing more: the dialog closes on its own when this
                                   // button is pressed.
                                   public void onClick(DialogInterface dialog, int which) {
                                   }
                               }
                        );
                AlertDialog alertRestart = restartBuilder.create();
                alertRestart.show();

            }
        });

        // Background set on the root before it is handed to the fragment manager.
        result.setBackgroundResource(R.drawable.back_shape);
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (pendingReset) {
            AppState.instance.stepIndex = -3;
            AppState.instance.requestDeviceList();
            pendingReset = false;
        }
        super.onDetach();
    }

    @Override
    public void onError(final Throwable throwable) {
        System.out.println("neweditFragment onError restapi: "+throwable.getMessage());
        // Missing-card errors from the SD and storage reads are expected on cameras without a
        // card, so nothing is shown; the SD cell keeps its current state.
        if ("The device has no storage medium.".equalsIgnoreCase(throwable.getMessage())) {
            return;
        }
        // Falls back to toString when the throwable has no message, so the user always sees some
        // text.
        listener.showMessage(throwable.getMessage() != null ? throwable.getMessage() : throwable.toString(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.NEW_EDIT_VIDEO_DEVICE;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        System.out.println("NewEditVideoFragment onStart TaskFragment.idCurrDevice=" + AppState.deviceIndex);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Redraws the SD cell from sdStatus and storageData; it can be called by either SD callback or
     * by onCreateView, in any order.
     */
    private void refreshSdStatus() {
        final String tip;
        String res;
        if (!isAdded()) {
            return;
        }
        // Only a card the device reports as "normal" or "abnormal" shows its usage and can be
        // formatted; any other state, including the initial "-", cannot.
        if (sdStatus.equals("abnormal") || sdStatus.equals("normal")) {
            System.out.println("setSDStatusCell sdStatus11="+sdStatus);
            // setHeight takes pixels; 80 shows the usage line and the 0 below hides it.
            usedBytesText.setHeight(80);
            // e.g. 512 used of 1000 bytes gives the text " 512 B / 1000 B" after the storage
            // label.
            res = getString(R.string.titUsedStorage) + " " + formatBytes(storageData.usedBytes) + " / " + formatBytes(storageData.totalBytes);
            usedBytesText.setText(res);
            tip = getString(R.string.video_setup_status) + " " + sdStatus + " - " + getString(R.string.formatSDCard);
            // The click listener is replaced on each refresh, so it always matches the latest
            // state.
            sdCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.video_delete_account_tit);
                    builder.setMessage(R.string.video_delete_account_sum);
                    builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Formatting is sent only after the user confirms, and its reply is
                            // shown by onSdFormatted.
                            FormatSDCardData sdInfo = new FormatSDCardData();
                            sdInfo.data.deviceId = deviceSn;
                            deviceApi.formatSdCard(sdInfo, NewEditVideoFragment.this);
                        }
                    });
                    builder.setNeutralButton(R.string.dialog_nagative, null);
                    final AlertDialog dialog2 = builder.create();
                    dialog2.show();
                }
            });
        } else {
            System.out.println("setSDStatusCell sdStatus22="+sdStatus);
            // Without a usable card the cell shows only the state text and does not react to
            // clicks.
            tip = getString(R.string.video_setup_status) + " " + sdStatus;
            sdCell.setOnClickListener(null);
            usedBytesText.setHeight(0);
        }
        sdText.setText(tip);
    }
    @Override
    public void onSdFormatted(FormatSDCardData.Response response) {
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getActivity(), response.data.result, Toast.LENGTH_SHORT).show();
    }

    /**
     * Must be implemented by the hosting activity, as checked in onAttach; all navigation,
     * messages and progress on this page go through it.
     */
    public interface OnNewEditDeviceListener {
        void openPage(Screen screen, Bundle args);

        void showMessage(String message, int actionType);

        /**
         * Every call on this page passes empty text with zeros and false, and no request is sent
         * without first calling it, except restart and SD format.
         */
        void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
    }
}
