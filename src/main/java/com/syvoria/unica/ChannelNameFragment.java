/*
 * Lists one editable row per channel of the device whose serial arrives in the "sn" argument, and
 * sends a rename when a changed, non-blank name loses focus. onCreate looks the channels up in
 * AppState and copies their names, in order, into channelNames, which the adapter holds; the same
 * index therefore picks a row, a name and a channel id. Each rename goes through deviceService
 * with this fragment as callback. A success sets nameChanged, and onDetach then asks AppState to
 * reload the device list. DeviceNameWatcher rewrites typed text through
 * DeviceAddHelper.strDeviceNameFilter.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.mm.android.deviceaddmodule.helper.DeviceAddHelper;
import com.mm.android.deviceaddmodule.mobilecommon.widget.ClearEditText;
import com.syvoria.mytertrais.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean;
import com.syvoria.video.openapi.entity.DeviceModifyNameData;

import java.util.ArrayList;
import java.util.List;

import timezoneapi.ApiCallback;
import videoapi.ApiClient;

/**
 * Lists the channels of a video device and lets the user rename them.
 */
public class ChannelNameFragment extends ListFragment
		implements ApiCallback {
	private String deviceSerial;
	private List<String> channelNames;
	private ChannelNameListener listener;
	private ChannelNameAdapter channelAdapter;
	private DeviceDetailListData.ResponseData.DeviceListBean device;
	private List<ChannelsBean> channels;
	private TimeZoneService deviceService;
	/**
	 * Set by onSuccess, read and cleared by onDetach.
	 */
	private boolean nameChanged;
	private static Handler uiHandler;

	/**
	 * The success flag is not checked; any success callback marks a rename so onDetach reloads.
	 */
	@Override
	public void onSuccess(boolean success) {
		listener.showMessage("", Toast.LENGTH_SHORT);
		nameChanged = true;
	}

	@Override
	public void onError(Throwable error) {
		// Falls back to toString when the error carries no message.
		listener.showMessage(error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_SHORT);
	}

	private class ChannelNameAdapter extends ArrayAdapter<String> {
		Context context;
		int layoutResId;
		List<String> names;

		public ChannelNameAdapter(Context context, int layoutResourceId, List<String> data) {
			super(context, layoutResourceId, data);
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.names = data;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ChannelNameViewHolder holder = null;
			// Inflates a fresh row on every call instead of reusing convertView, so each row gets
			// its own watcher and focus listener bound to its own position.
			View row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
			holder = new ChannelNameViewHolder();
			holder.titleView = row.findViewById(R.id.titleChannelName);
			holder.nameEdit = row.findViewById(R.id.sumChannelName);
			holder.nameEdit.setTag(position);
			holder.nameEdit.setText(names.get(position));
			String channel = getString(R.string.channelName);
			// Position is zero-based, so row 0 is titled with the channelName string followed by "
			// 1".
			channel += " "+(position+1);
			holder.titleView.setText(channel);
			// The tag holds the position, so each edit field's view id becomes its position: 0, 1,
			// 2 and so on.
			int tag = (Integer) holder.nameEdit.getTag();
			holder.nameEdit.setId(tag);
			DeviceNameWatcher watcher = new DeviceNameWatcher(holder.nameEdit, getContext());
			holder.nameEdit.addTextChangedListener(watcher);

			holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					ClearEditText ed= (ClearEditText)v;

					if (!hasFocus) {
						// send a new name only when it is not empty and differs from the listed one
						String newValue = ed.getText().toString();
						// The listed names take each name sent, so later edits compare against it
						// and rebuilt rows show it.
						if(!newValue.trim().isEmpty() && !newValue.equals(names.get(position))) {
							names.set(position, newValue);
							DeviceModifyNameData modifyNameData = new DeviceModifyNameData();
							modifyNameData.data.deviceId = deviceSerial;
							// The channel id sent is the listed channel's own id.
							modifyNameData.data.channelId = channels.get(position).channelId;
							modifyNameData.data.name = ed.getText().toString();
							deviceService.modifyDeviceName(modifyNameData, ChannelNameFragment.this);
						}
					}
					else{
						// On gaining focus the cursor moves to the end of the text.
						ed.setSelection(ed.getText().length());
					}
				}
				});
			return row;
		}

		class ChannelNameViewHolder {
			TextView titleView;
			ClearEditText nameEdit;
		}
	}

	static public class DeviceNameWatcher implements TextWatcher {

		private ClearEditText editText;
		private Context context;


		public DeviceNameWatcher(ClearEditText editText, Context context) {
			this.editText = editText;
			this.context = context;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String sCurrentText = s.toString().trim();
			if(!TextUtils.isEmpty(sCurrentText)) {
				// Detached while filtering so that its own setText does not call onTextChanged
				// again; it is reattached below.
				editText.removeTextChangedListener(this);
				String filteredName = DeviceAddHelper.strDeviceNameFilter(sCurrentText);
				// Text is replaced only when the filter changed it, so unchanged input keeps its
				// cursor; after a replacement the cursor is put at the end.
				if (!filteredName.equals(sCurrentText)) {
					editText.setText(filteredName);
					editText.setSelection(filteredName.length());
				}

				editText.addTextChangedListener(this);
			} else{
				// Empty or whitespace-only input is not blocked; the user sees a toast, and the
				// focus listener sends no such name.
				Toast.makeText(context, "Please enter some value",Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void afterTextChanged(Editable text) {

		}
	}


	// Container Activity must implement this interface
	public interface ChannelNameListener {
		public void showMessage(String str, int toastLength);
	}


	public ChannelNameFragment() {
		// Required empty public constructor
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity host is checked; any other context leaves listener null.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (ChannelNameListener) activity;

			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnNewEditDeviceListener");
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler();
		deviceService = ApiClient.getInstance().getService();
		Bundle args = getArguments();
		// With no arguments deviceSerial stays null and is passed to the lookups as is.
		if (args != null) {
			deviceSerial = args.getString("sn");
		}
		nameChanged = false;

		device = AppState.instance.findDeviceById(deviceSerial);
		channels = AppState.instance.findChannelsByDeviceId(deviceSerial);
		channelNames = new ArrayList<String>();
		// The for-each throws NullPointerException if the channel lookup returned null.
		for (
				ChannelsBean channel : channels) {
			channelNames.add(channel.channelName);
		}
		// The adapter holds channelNames directly; the focus listener puts each name sent in it.
		channelAdapter = new ChannelNameAdapter(getActivity(),
				R.layout.channel_edit_name_list_item, channelNames);
		setListAdapter(channelAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.device_channel_names_fragment, container, false);
		if (v != null){
			// The back_shape drawable is applied to the inflated root when it is not null.
			v.setBackgroundResource(R.drawable.back_shape);
		}
		return v;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		// Lets the edit fields inside rows take focus, which the focus listener needs in order to
		// send names.
		listView.setItemsCanFocus(true);
	}


	@Override
	public void onDetach() {
		if (nameChanged){
			// reload the device list so the new names are shown
			AppState.instance.stepIndex = -3;
			AppState.instance.requestDeviceList();
			// Cleared so a later detach does not request the list again.
			nameChanged = false;
		}
		super.onDetach();

	}


	@Override
	public void onPause() {
		super.onPause();

	}


	@Override
	public void onResume() {
		super.onResume();

		// Marks this screen as current each time it resumes.
		AppState.currentPage = Screen.CHANNEL_LIST_NAME_VIDEO;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}


}
