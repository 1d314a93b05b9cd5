/*
 * Wraps each per-device operation of the video cloud as one call to the shared ApiClient. Every
 * method posts a named operation with a request body and a reply class, then routes the reply to
 * one callback method and any failure to that callback's onError. Callers such as
 * TimeSettingsFragment get results only through these callbacks, never as return values. Where the
 * reply class is Object, the body is not read and the callback just hears true; typed replies are
 * passed on whole.
 */
package com.syvoria.unica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mm.android.deviceaddmodule.openapi.data.BreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.FrameReverseStatusData;
import com.mm.android.deviceaddmodule.openapi.data.ModifyBreathingLightStatusData;
import com.mm.android.deviceaddmodule.openapi.data.ModifyFrameReverseStatusData;
import com.mm.android.deviceaddmodule.openapi.data.SetDeviceAlarmSensitivityData;
import com.mm.android.deviceaddmodule.openapi.data.SetLocalRecordPlanData;
import com.syvoria.video.openapi.entity.DeviceAlarmParamData;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;
import com.syvoria.video.openapi.entity.DeviceStorageData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;
import com.syvoria.video.openapi.entity.DeviceVersionListData;
import com.syvoria.video.openapi.entity.FormatSDCardData;
import com.syvoria.video.openapi.entity.LocalRecordPlanData;
import com.syvoria.video.openapi.entity.RestartDeviceData;
import com.syvoria.video.openapi.entity.SdStatusData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import api.ApiListener;
import timezoneapi.ApiCallback;
import timezoneapi.TimeZoneCallback;
import timezoneapi.UpgradeCallback;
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

/** The video cloud's per-device operations: binding, names, settings, SD card, firmware, time zone, restart. */
public class TimeZoneService {
    /**
     * Fetched on every call rather than stored, so each request goes through whatever instance
     * ApiClient.getInstance returns at that moment.
     */
    private static ApiClient client() {
        return ApiClient.getInstance();
    }

    /**
     * A successful unbind is reported as a refresh request, so the listener reloads its devices
     * instead of receiving a reply object.
     */
    public void unbindDevice(DeviceUnBindData info, ApiListener listener) {
        client().post("unBindDevice", info.data, Object.class, reply -> listener.onRefreshRequested(true), listener::onError);
    }

    /** An empty channelId renames the device itself. */
    public void modifyDeviceName(DeviceModifyNameData info, DeviceChangedCallback callback) {
        // The reply body is ignored; success reaches the device-change callback as true.
        client().post("modifyDeviceName", info.data, Object.class, reply -> callback.onDeviceChanged(true), callback::onError);
    }

    public void getSdStatus(SdStatusData info, SdStatusCallback callback) {
        // The typed reply goes to the callback unchanged; its data.status holds the card's status
        // string.
        client().post("deviceSdcardStatus", info.data, SdStatusData.Response.class, callback::onSdStatus, callback::onError);
    }

    public void getStorageInfo(DeviceStorageData info, StorageInfoCallback callback) {
        // Same shape as above; the reply carries usedBytes and totalBytes.
        client().post("deviceStorage", info.data, DeviceStorageData.Response.class, callback::onStorageInfo, callback::onError);
    }

    public void formatSdCard(FormatSDCardData info, SdFormattedCallback callback) {
        client().post("formatSDCard", info.data, FormatSDCardData.Response.class, callback::onSdFormatted, callback::onError);
    }

    public void getVersionList(DeviceVersionListData info, VersionListCallback callback) {
        // The request's deviceIds may name several devices separated by commas, so one call can
        // ask about all of them.
        client().post("deviceVersionList", info.data, DeviceVersionListData.Response.class, callback::onVersionList, callback::onError);
    }

    public void upgradeDevice(String deviceId, UpgradeCallback callback) {
        // No entity class here: a one-entry map gives the body the single key deviceId.
        client().post("upgradeDevice", Collections.singletonMap("deviceId", deviceId), Object.class,
                reply -> callback.onUpdateResult(true), callback::onError);
    }

    public void getTimeZone(String deviceId, TimeZoneCallback callback) {
        // The reply is read as a raw JsonObject instead of a typed class, so only data.areaIndex
        // is picked out of it.
        client().post("deviceTimeZone", Collections.singletonMap("deviceId", deviceId), JsonObject.class, reply -> {
            JsonElement areaIndex = reply.getAsJsonObject("data").get("areaIndex");
            // A reply without areaIndex yields null, and TimeSettingsFragment then keeps any zone
            // it already has. Example: a data object holding areaIndex "12" gives "12", which the
            // fragment turns into the string resource tz12.
            callback.onTimeZone(areaIndex == null ? null : areaIndex.getAsString());
        }, callback::onError);
    }

    /** areaIndex: the zone's index among the strings tz0..tz99. */
    public void setTimeZone(String deviceId, String areaIndex, ApiCallback callback) {
        // LinkedHashMap keeps deviceId ahead of areaIndex in the body, in insertion order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("deviceId", deviceId);
        params.put("areaIndex", areaIndex);
        // The callback only hears true on success; TimeSettingsFragment's onSuccess does nothing
        // with it, while errors reach its onError toast.
        client().post("setDeviceTimeZone", params, Object.class, reply -> callback.onSuccess(true), callback::onError);
    }

    public void restartDevice(RestartDeviceData info, RestartDeviceCallback callback) {
        // The reply's data.result is passed on as is.
        client().post("restartDevice", info.data, RestartDeviceData.Response.class, callback::onRestartDevice, callback::onError);
    }

    public void getFrameReverseStatus(FrameReverseStatusData info, FrameReverseStatusCallback callback) {
        client().post("frameReverseStatus", info.data, FrameReverseStatusData.Response.class, callback::onFrameReverseStatus, callback::onError);
    }

    public void modifyFrameReverseStatus(ModifyFrameReverseStatusData info, FrameReverseModifiedCallback callback) {
        // The set operations from here on share one shape: the reply is ignored and the matching
        // callback hears true.
        client().post("modifyFrameReverseStatus", info.data, Object.class, reply -> callback.onFrameReverseModified(true), callback::onError);
    }

    public void getBreathingLightStatus(BreathingLightStatusData info, BreathingLightStatusCallback callback) {
        client().post("breathingLightStatus", info.data, BreathingLightStatusData.Response.class, callback::onBreathingLightStatus, callback::onError);
    }

    public void modifyBreathingLightStatus(ModifyBreathingLightStatusData info, BreathingLightModifiedCallback callback) {
        client().post("modifyBreathingLightStatus", info.data, Object.class, reply -> callback.onBreathingLightModified(true), callback::onError);
    }

    public void getLocalRecordPlan(LocalRecordPlanData info, LocalRecordPlanCallback callback) {
        // The plan reply holds one rule per weekday, each with period, beginTime and endTime.
        client().post("localRecordPlan", info.data, LocalRecordPlanData.Response.class, callback::onLocalRecordPlan, callback::onError);
    }

    public void setRecordPlan(SetLocalRecordPlanData info, RecordPlanCallback callback) {
        client().post("setLocalRecordPlan", info.data, Object.class, reply -> callback.onRecordPlanSet(true), callback::onError);
    }

    public void getAlarmParam(DeviceAlarmParamData info, AlarmParamCallback callback) {
        // The reply's sensitive and threshold values are passed on as the device sends them.
        client().post("deviceAlarmParam", info.data, DeviceAlarmParamData.Response.class, callback::onAlarmParam, callback::onError);
    }

    public void setDeviceAlarmSensitivity(SetDeviceAlarmSensitivityData info, AlarmSensitivitySetCallback callback) {
        client().post("setDeviceAlarmSensitivity", info.data, Object.class, reply -> callback.onAlarmSensitivitySet(true), callback::onError);
    }
}
