package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;
import com.syvoria.unica.SystemData.Zone;
import com.syvoria.unica.SystemData.ZoneAccessState;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import app.net.model.ServerRequest2.CfgFile.ZoneVideoMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class DeviceVideoListFragment extends ListFragment
{
    public int accountIndex;
	DeviceListAdapter deviceListAdapter;	
    private DeviceVideoListListener mListener;
    private List<DeviceEntry> myDeviceList;
    private class DeviceEntry {
    	public String deviceSn;
    	public String channelId;
    	public String name;
    	public String subtitle;
    	public boolean isChannel;
    	public boolean expanded;
    	public int channelCount;
    	public boolean hasZones;
    	public String zoneNames;
    	public int icon;
    }
	// Container Activity must implement this interface
    public interface DeviceVideoListListener {
        void reloadDevice(int deviceIndex);
		void onEmptyViewClicked();
    }
   
    /**
     * Rebuilds the flat display list from the account's devices. A device with more than one
     * channel is followed directly by one entry per channel. A single-channel device stands for
     * its own channel 0. The list object is reused rather than replaced because the adapter holds
     * the same reference.
     */
    private void loadDevices() {
		if(myDeviceList==null)
			myDeviceList = new ArrayList<DeviceVideoListFragment.DeviceEntry>();
		myDeviceList.clear();
		Iterator<DeviceDetailListData.ResponseData.DeviceListBean> iterator = AppState.instance.getDeviceList(accountIndex).iterator();
		while(iterator.hasNext()) {
			DeviceDetailListData.ResponseData.DeviceListBean deviceListBean = iterator.next();
			DeviceEntry myDevice = new DeviceEntry();
			myDevice.name=deviceListBean.name;
			//First level is alway the Device
			myDevice.subtitle=AppState.instance.getVendorModel(deviceListBean.deviceModel);
			myDevice.icon=AppState.instance.getDeviceIconRes(deviceListBean.deviceModel);
			myDevice.deviceSn=deviceListBean.deviceId;
			myDevice.channelCount=deviceListBean.channels.size();
			// An empty channelId marks an expandable device row with child channels. Elsewhere the
			// code relies on this: clicks toggle expansion and getView draws an arrow. A device
			// with zero or one channel gets "0", so it is mapped as a channel itself.
			myDevice.channelId=(myDevice.channelCount>1?"":"0");
			myDevice.isChannel=false;
			myDevice.expanded=false;
			// The zones of a single-channel device are looked up on channel 0. For a multi-channel
			// device this text is never shown, because its row shows the arrow instead.
			myDevice.zoneNames=getZoneNames(myDevice.deviceSn, 0);
			myDevice.hasZones=!myDevice.zoneNames.isEmpty();
			myDeviceList.add(myDevice);
			if(deviceListBean.channels.size()>1) {
				for (int idx = 0; idx < deviceListBean.channels.size(); idx++) {
					DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel = deviceListBean.channels.get(idx);
					DeviceEntry mychannel = new DeviceEntry();
					mychannel.name=channel.channelName;
					mychannel.subtitle=deviceListBean.name;
					mychannel.icon=AppState.instance.getDeviceIconRes("generic");
					mychannel.deviceSn=deviceListBean.deviceId;
					mychannel.channelId=channel.channelId;
					mychannel.isChannel=true;
					mychannel.channelCount=1;
					// The zones are looked up by the channel's own id, as the zone dialog and
					// refreshChannelStates do.
					mychannel.zoneNames=getZoneNames(myDevice.deviceSn, Integer.parseInt(channel.channelId));
					mychannel.hasZones=!mychannel.zoneNames.isEmpty();
					myDeviceList.add(mychannel);
				}				
			}
		}
		//Check that association between zones and device listed exists, drop it otherwise
		for(int mapIdx=AppState.videoSettings.zone_video_mapping_array.size()-1; mapIdx>=0; mapIdx--) {
			ZoneVideoMapping map = AppState.videoSettings.zone_video_mapping_array.get(mapIdx);
			boolean deviceFound=false;
			for(Iterator<DeviceEntry> itDevice = myDeviceList.iterator(); itDevice.hasNext();) {
				DeviceEntry listedDevice = itDevice.next();
				if(!listedDevice.isChannel && listedDevice.deviceSn.equals(map.video_device_sn)) {
					deviceFound=true;
					break;
				}
			}
			if(!deviceFound)
				AppState.videoSettings.zone_video_mapping_array.remove(mapIdx);
		}
	}

    
	/**
	 * Callback method to be invoked from the zone selection dialog
	 * Clicks on the list rows themselves are ignored, only the checkboxes matter
	 */
	private static void ignoreSelection(DialogInterface dialog, int which) {
		
    }
	
	/**
	 * Callback method to be invoked from the zone selection dialog
	 * If the user confirmed the checked zones are applied to the zone/video mapping array
	 */
	private void applyZoneSelection(ArrayList<ZoneItem> list,String video_device_sn, String video_channel_id, DialogInterface dialog, int which) {
    	
    	// Each listed zone is added or removed as its checkbox says. Zones hidden as conflicting
    	// are not in the list, so their mappings are left alone.
    	for(Iterator<ZoneItem> it=list.iterator();it.hasNext();) {
			ZoneItem zone=it.next();
			updateZoneMapping(zone.getChecked(),zone.getZoneId(),zone.getZoneType(),video_device_sn,video_channel_id);
		} 
		refreshChannelStates();
		// notifyDataSetInvalidated forces the rows to rebind with the recomputed zone names.
		deviceListAdapter.notifyDataSetInvalidated();
    }

    /**
     * The user clicked the Clear button of the Zone Selection dialog
     * It unchecks all the listed zones and removes their mappings
     */
    private void clearZoneSelection(ArrayList<ZoneItem> list,String video_device_sn, String video_channel_id, DialogInterface dialog, int which) {
    	
    	for(Iterator<ZoneItem> it=list.iterator();it.hasNext();) {
			ZoneItem zone=it.next();
			zone.setChecked(false);
			updateZoneMapping(zone.getChecked(),zone.getZoneId(),zone.getZoneType(),video_device_sn,video_channel_id);
		} 
		refreshChannelStates();
		deviceListAdapter.notifyDataSetInvalidated();
    }
    
    /**
     * Returns the labels of accessible panel zones mapped to this device and channel, joined by
     * commas with no spaces. For example, two matches give "Hall,Door". It returns "" when there
     * are none, and callers use that to set hasZones. A zone counts only if its number and its
     * description both match the mapping's zone_id and zone_type.
     */
    private String getZoneNames(String deviceId,int channelId) {
    	String names="";
		for(Iterator<ZoneVideoMapping> itMap=AppState.videoSettings.zone_video_mapping_array.iterator();itMap.hasNext();) {
			ZoneVideoMapping zoneMap = itMap.next();
			if(zoneMap.video_device_sn!=null && zoneMap.video_device_sn.equals(deviceId) && zoneMap.video_channel_id==channelId) {
				//Look for the zone description
				for(Iterator<Zone> itZone=AppState.systemData.zones.iterator();itZone.hasNext();) {
					Zone zoneDesc = itZone.next();
					if(zoneDesc.access==ZoneAccessState.ZONE_ACCESS_SI 
					  && zoneDesc.number==zoneMap.zone_id.intValue() 
					  && zoneDesc.description.equals(zoneMap.zone_type)) {
						if(names.length()!=0)
							names+=",";
						names+=zoneDesc.label;
						break;
					}
				}
			}
		}
    	return names;
    }
    
    /**
     * The user has changed something in the zone definitions so we need to
     * refresh the corresponding device entries in the list
     */
    private void refreshChannelStates() {
    	if(myDeviceList==null)
    		return;
    	for (Iterator<DeviceEntry> it = myDeviceList.iterator(); it.hasNext();) {
			DeviceEntry myDevice = it.next();
			// Device rows with an empty channelId are skipped. Every other row must hold a numeric
			// id, or parseInt throws.
			if(!myDevice.channelId.equals("")) {
				myDevice.zoneNames=getZoneNames(myDevice.deviceSn, Integer.parseInt(myDevice.channelId));
				myDevice.hasZones=!myDevice.zoneNames.isEmpty();
			}
		}
    }
    
    /**
	 * Check if there is a mapping between a zone and a device/channel
	 */
    boolean hasZoneMapping(Integer zoneId, String zoneType,String deviceId,String channelId) {
		//Iterate through the mapping array to search for the mapping parameters
		for(Iterator<ZoneVideoMapping> itMap=AppState.videoSettings.zone_video_mapping_array.iterator();itMap.hasNext();) {
			ZoneVideoMapping videoMap = itMap.next();
			if(videoMap.zone_id!=null && videoMap.zone_type!=null 
					&& videoMap.video_device_sn!=null && videoMap.video_channel_id!=null
		    		&& videoMap.zone_id.equals(zoneId) && videoMap.zone_type.equals(zoneType)
		    		&& videoMap.video_device_sn.equals(deviceId) 
		    		&& String.valueOf(videoMap.video_channel_id).equals(channelId)) {
				//This mapping exists, it is assigned
				return true;
			}
		}
		//The mapping does not exist yet, not assigned
		return false;
	}
    
	/**
	 * Check if the given zone is already mapped to a device/channel that is not the expected one
	 */
	boolean hasConflictingMapping(Integer zoneId, String zoneType,String expectedDeviceId,String expectedChannelId) {
		//Iterate through the mapping array to search for the mapping parameters
		for(Iterator<ZoneVideoMapping> itMap=AppState.videoSettings.zone_video_mapping_array.iterator();itMap.hasNext();) {
			ZoneVideoMapping videoMap = itMap.next();
			if(zoneId.equals(videoMap.zone_id) && zoneType.equals(videoMap.zone_type)) {
				if(!expectedDeviceId.equals(videoMap.video_device_sn)
				  || !expectedChannelId.equals(String.valueOf(videoMap.video_channel_id))) {
					//There is a mapping for this zone but does not match
					return true;
				}
			}
		}
		//No conflicting mapping found
		return false;		
	}
	
    public void onBack() {
    	//Save the current account as master
    	AppState.videoSettings.master_video_account=AppState.instance.accounts.get(accountIndex).id;
    	mListener.reloadDevice(AppState.deviceIndex);
	}

	/**
	 * Update the mapping array accordingly
	 */
	void updateZoneMapping(boolean checked,Integer zoneId, String zoneType,String deviceId,String channelId) {
		//Iterate through the mapping array to search for the mapping parameters
		boolean found=false;
		ZoneVideoMapping videoMap;
		for(Iterator<ZoneVideoMapping> itMap=AppState.videoSettings.zone_video_mapping_array.iterator();itMap.hasNext();) {
			videoMap = itMap.next();
			if(zoneId.equals(videoMap.zone_id) && zoneType.equals(videoMap.zone_type)
		    		&& deviceId.equals(videoMap.video_device_sn) 
		    		&& String.valueOf(videoMap.video_channel_id).equals(channelId)) {
				found=true;
				if(!checked)
					//Mapping should be remove
					AppState.videoSettings.zone_video_mapping_array.remove(videoMap);
				else {
					//Mapping already exists, no need to change anything
				}
				// The loop must stop right after remove(). Going on with the same iterator after a
				// direct list removal would throw ConcurrentModificationException.
				break;
			}
		}
		if(!found && checked) {
			//Add a mapping to the video list
			videoMap=new ZoneVideoMapping();
			videoMap.video_device_sn=deviceId;
			// The channel id must be numeric, or parseInt throws here.
			videoMap.video_channel_id=Integer.parseInt(channelId);
			videoMap.zone_id=zoneId;
			videoMap.zone_type=zoneType;
			AppState.videoSettings.zone_video_mapping_array.add(videoMap);
			
		}
	}
	
	/**
	 * Zone entry in the list: ID and name as well as state
	 */
	public class ZoneItem {
		private String name;
		private int zoneId;
		private String zoneType;
		private Boolean checked;

		public ZoneItem(String name, int zoneId, String zoneType, Boolean checked) {
			this.name=name;
			this.zoneId=zoneId;
			this.zoneType=zoneType;
			this.checked=checked;
		}
		
		/**
		 * Get the checked state of this item
		 * True: item must be displayed as checked.
		 * @return checked state
		 */
		Boolean getChecked() {
			return checked;
		}
		
		/**
		 * Get the ID  of this item
		 * @return item ID
		 */
		int getZoneId() {
			return zoneId;
		}

		/**
		 * Get the name of this item
		 * @return item name
		 */
		String getName() {
			return name;
		}
		
		String getZoneType() {
			return zoneType;
		}
		
		/**
		 * Set the checked state of this item
		 * @param state
		 */
		void setChecked(Boolean state) {
			this.checked = state;
		}
	}
	
	/**
	 * Lists the candidate zones for one channel, each with a checkbox. Tapping a box flips the
	 * item's checked state directly. The ZoneCheckHandler passed in is stored but never called
	 * here.
	 */
	interface ZoneCheckHandler {
		void onZoneChecked(Boolean state, int itemPosition);
	}

	private class ZoneAdapter extends BaseAdapter  {
		
		private ArrayList<ZoneItem> items;
		private Context context;
		
		private ZoneCheckHandler selectionHandler;
		
		ZoneAdapter(ArrayList<ZoneItem> items, Context context, ZoneCheckHandler checkHandler) {
			this.items = items;
			this.context = context;
			this.selectionHandler = checkHandler;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View zoneView = convertView;
			if (zoneView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
				Objects.requireNonNull(inflater);
				zoneView = inflater.inflate(R.layout.zones_check_item, null);
			}
			TextView zoneTitleView = zoneView.findViewById(R.id.zoneTitle);
			zoneTitleView.setText(items.get(position).getName());
			TextView zoneTypeView = zoneView.findViewById(R.id.zoneType);
			// Any zone type other than "RF" is shown as a wired zone.
			zoneTypeView.setText(items.get(position).getZoneType().equals("RF")? R.string.rfSensor:R.string.wiredZone);
			CheckBox chkbox = zoneView.findViewById(R.id.chkbox);
			// getChecked returns a Boolean, which is unboxed here. A null checked state would
			// throw.
			chkbox.setChecked(items.get(position).getChecked());
			chkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					items.get(position).setChecked(!items.get(position).getChecked());
				}
			});
			return zoneView;
		}
		
	}

    private class DeviceListAdapter extends ArrayAdapter<DeviceEntry> {
		Context context;
		int layoutResourceId;
		List<DeviceEntry> data;
		
		public DeviceListAdapter(Context context, int layoutResourceId,
				List<DeviceEntry> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		/**
		 * Counts the channel rows that are currently collapsed. getCount subtracts this total, so
		 * collapsed channels get no row.
		 */
		private int countHiddenChannels() {
			int hiddenChannels=0;
			for(int idx=0;idx<data.size();idx++) {
				if(data.get(idx).isChannel && !data.get(idx).expanded)
					hiddenChannels++;
			}
			return hiddenChannels;
		}

		/**
		 * The range is inclusive: it counts hidden channels from index 0 up to and including
		 * viewPosition.
		 */
		private int countHiddenChannelsBefore(int viewPosition) {
			int hiddenChannels = 0;
			for(int idx = 0; idx<=viewPosition; idx++){
				if(data.get(idx).isChannel && !data.get(idx).expanded) {
					hiddenChannels++;
				}
			}
			return hiddenChannels;
		}

		/**
		 *
		 * Function that converts list (view) position into a data item position that takes hidden channels into account
		 */
		private int toItemPosition(int viewPosition) {

			int checkIdx = viewPosition;
			int itemPosition = checkIdx;
			int numHiddenChannelsBefore = countHiddenChannelsBefore(itemPosition);

			for (int idx = 0; idx < numHiddenChannelsBefore; idx++) {

				itemPosition++;

				if(data.get(itemPosition).isChannel && (!data.get(itemPosition).expanded)) idx--;
			}
			return itemPosition;
		}
		
		@Override
		public int getCount() {
			return data.size()-countHiddenChannels();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int itemPosition = toItemPosition(position);

			ViewHolder holder = null;
			
			if (convertView == null) {
				LayoutInflater inflater =((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new ViewHolder();
				holder.row = convertView.findViewById(R.id.list_item);
				holder.divider = convertView.findViewById(R.id.device_divider);
				holder.indent = convertView.findViewById(R.id.line_indent);
				holder.icon = convertView.findViewById(R.id.imageLabel);
				holder.firstLine = convertView.findViewById(R.id.firstLine);
				holder.secondLine = convertView.findViewById(R.id.secondLine);
				holder.thirdLine = convertView.findViewById(R.id.thirdLine);
				holder.selectIcon = convertView.findViewById(R.id.cam_sel);
				holder.arrow = convertView.findViewById(R.id.imageArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			DeviceEntry device = data.get(itemPosition);
			
			if(device.isChannel) {
				holder.row.setBackgroundColor(getResources().getColor(R.color.transparent));
				holder.divider.setVisibility(View.INVISIBLE);
				holder.indent.setVisibility(View.VISIBLE);
				holder.secondLine.setVisibility(View.GONE);
			}
			else {
				holder.row.setBackgroundColor(getResources().getColor(R.color.transparent));
				holder.divider.setVisibility(View.VISIBLE);
				holder.indent.setVisibility(View.GONE);
				holder.secondLine.setVisibility(View.VISIBLE);
				holder.secondLine.setText(device.subtitle);
			}			
			
			// An empty channelId means a multi-channel device row. It gets an arrow showing
			// whether it is expanded, and no zone text; other rows show no arrow.
			holder.arrow.setImageDrawable(null);
			if(device.channelId.isEmpty()) {
				holder.selectIcon.setVisibility(View.INVISIBLE);
				holder.thirdLine.setText("");
				if(device.expanded) {
					holder.arrow.setImageResource(R.drawable.ic_expand_arrow_top);					
				}
				else {
					holder.arrow.setImageResource(R.drawable.ic_expand_arrow);
				}
			} else if(!device.zoneNames.isEmpty()) {
				holder.thirdLine.setText(device.zoneNames);
				holder.selectIcon.setVisibility(View.VISIBLE);
			} else {
				holder.thirdLine.setText(R.string.noZones);
				holder.selectIcon.setVisibility(View.INVISIBLE);
			}
			
			holder.firstLine.setText(device.name);
            holder.icon.setImageResource(device.icon);
			
			return convertView;
		}

		class ViewHolder {
			LinearLayout row;
			View divider;
			View indent;
			ImageView icon;
			TextView firstLine;
			TextView secondLine;
			TextView thirdLine;
			ImageView selectIcon;
			ImageView arrow;
		}

	}
	/**
	 * position is a view position, turned into an index into myDeviceList.
	 * Expanding flips the device row and every channel row straight after it. The next device row
	 * ends that run.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		position = deviceListAdapter.toItemPosition(position);
		//If the position is pointing to a device entry, changed the expanded attribute and refresh the display
		if(myDeviceList.get(position).channelId.isEmpty()) {
			boolean status = myDeviceList.get(position).expanded;
			status=!status;
			myDeviceList.get(position).expanded=status;
			for(int idx=position+1;idx<myDeviceList.size() && myDeviceList.get(idx).isChannel;idx++) {
				myDeviceList.get(idx).expanded=status;
			}
			deviceListAdapter.notifyDataSetChanged();
		}
		else {
			//The position corresponds to a channel entry, open the zone selection dialog
			final String video_device_sn = myDeviceList.get(position).deviceSn;
			final String video_channel_id = myDeviceList.get(position).channelId;
			//Prepare the list of zones to be displayed in the zone selection dialog
			final ArrayList<ZoneItem> zoneItems = new ArrayList<ZoneItem>();
			for (Iterator<Zone> it =  AppState.systemData.zones.iterator(); it.hasNext();) {
				Zone panelZone = it.next();
				if(panelZone.access==ZoneAccessState.ZONE_ACCESS_SI) {
					//If the zone is already mapped to another video device
					//we will not display it as candidate here
					if(!hasConflictingMapping(panelZone.number,panelZone.description,video_device_sn,video_channel_id)) {
						zoneItems.add(new ZoneItem(panelZone.label, panelZone.number, panelZone.description, hasZoneMapping(panelZone.number, panelZone.description, video_device_sn, video_channel_id)));
					}
				}
			}
			//Open a dialog that display the zones that can be mapped the video device
			AlertDialog.Builder zoneBuilder = new AlertDialog.Builder(getActivity());
			// The dialog is not cancelable, so it closes only through OK, Clear or Cancel. Cancel
			// discards the checkbox edits, because they touch only the local zoneItems.
			zoneBuilder.setCancelable(false);
			
			zoneBuilder.setTitle(R.string.zonesSelection);
			//Create the adapter that will display the zones array
			ZoneAdapter adapter = new ZoneAdapter(zoneItems, getActivity(),
					(state, itemPosition) -> zoneItems.get(itemPosition).setChecked(state));
			//Associate the adapter to the zone builder
			zoneBuilder.setAdapter(adapter, (dialog, which) -> {
				DeviceVideoListFragment.ignoreSelection(dialog, which);
			});

			// Set the action buttons
			zoneBuilder.setPositiveButton(R.string.ok,
					(dialog, which) -> {
						applyZoneSelection(zoneItems,video_device_sn,video_channel_id,dialog, which);
					});
			zoneBuilder.setNeutralButton(R.string.clear,
					(dialog, which) -> {
						clearZoneSelection(zoneItems, video_device_sn, video_channel_id,dialog, which);
					});
			zoneBuilder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = zoneBuilder.create();
			// getListView is used before show(). This relies on create() having already built the
			// dialog's list.
			dialog.getListView().setDividerHeight(1);
			dialog.show();
		}
	}


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (DeviceVideoListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnDeviceVideoListListener");
            }
        }
    }

	/**
	 * This fragment shows the video devices of the selected account
	 * so that panel zones can be mapped to their channels
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle args = getArguments();
	    if (args != null) {
	    	// -1 is kept when the argument is missing. Code that later indexes accounts with it
	    	// would fail.
	    	accountIndex = args.getInt("selectedAccount", -1);
	    }

		//Prepare the list of devices that we want
		loadDevices();
		//Now create the display list to be displayed
		deviceListAdapter = new DeviceListAdapter(getActivity(), R.layout.video_device_list_item, myDeviceList);
		setListAdapter(deviceListAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.video_device_list_fragment, container, false);
		TextView emptyView = root.findViewById(android.R.id.empty);
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null)
					mListener.onEmptyViewClicked();
			}
		});
		return root;
	}

    @Override
    public void onResume() {
     	super.onResume();
     	AppState.currentPage=Screen.ZONE_DEVICE_VIDEO_LIST;
    }
}
