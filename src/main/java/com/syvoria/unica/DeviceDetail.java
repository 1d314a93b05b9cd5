/*
 * Holds one device's identity fields together with its device lists, channel list and zone data,
 * as plain mutable state that other code in the package can read and write directly. The copy
 * constructor and clone each copy a different subset of fields, so neither makes a full duplicate;
 * any field they skip keeps its default.
 */
package com.syvoria.unica;

import com.syvoria.video.openapi.entity.DeviceDetailListData;

import app.net.model.KeymasterResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Funge da container di informazioni di un device.
 */
public class DeviceDetail {
	int index;
	int state;
	String label;
	public String id;
	String description;
	String deviceName;
	String deviceSerial;
	int deviceType;
	int deviceStatus;
	List<DeviceDetailListData.ResponseData.DeviceListBean> devices = new ArrayList<>();
	List<DeviceDetailListData.ResponseData.DeviceListBean> allDevices = new ArrayList<>();
	/**
	 * Grows only through addChannels and empties only through clearChannels; getChannels returns
	 * this same list, so changes a caller makes to it reach this object.
	 */
	private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels = new ArrayList<>();
	public DeviceDetail() { }
	public DeviceDetail(DeviceDetail org) {
		index = org.index;
		state = org.state;
		label = org.label;
		id = org.id;
		description = org.description;
	}
	public void addChannels(List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channels) {
		this.channels.addAll(channels);
	}
	public void clearChannels() {
		channels.clear();
	}
	@Override
	public DeviceDetail clone() {
		DeviceDetail copy = new DeviceDetail();
		copy.id = this.id;
		copy.deviceName = this.deviceName;
		copy.deviceSerial = this.deviceSerial;
		copy.description = this.description;
		copy.deviceType = this.deviceType;
		copy.deviceStatus = this.deviceStatus;
		// The copy gets the same devices list object rather than a new list, so an edit made
		// through either object shows in both.
		copy.devices = this.devices;
		return copy;
	}
	public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannels() {
		return channels;
	}
	int channelCount;
	String ipAddress;
	int port;
	ArrayList<KeymasterResponse.ChannelInfo> zoneList;
	KeymasterResponse.ChannelInfo selectedZone;
}
