/*
 * Shows the firmware version offered for one video device, with its description and model icon,
 * and starts the upgrade after the user confirms. onCreate reads the serial number, version and
 * description from the arguments and looks the device up, and onCreateView fills the view from
 * them. The upgrade call gets this fragment as its callback, so the outcome comes back through
 * onUpdateResult or onError. Both of these report to the host through showMessage.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvoria.mytertrais.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import videoapi.ApiClient;
import timezoneapi.UpgradeCallback;

public class UpgradeVideoDeviceFragment extends Fragment  implements UpgradeCallback  {

	private String newVersion;
	private String description;
	private String serialNumber;
	private DeviceDetailListData.ResponseData.DeviceListBean device;
	/**
	 * Host activity, set in onAttach. It stays null when the context is not an Activity.
	 */
	private UpgradeVideoDeviceFragment.UpgradeListener listener;
	private TimeZoneService upgradeService;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			Activity activity = (Activity) context;
			try{
				listener = (UpgradeVideoDeviceFragment.UpgradeListener) activity;

			}catch(ClassCastException e){
				throw new ClassCastException(activity.toString() + " must implement OnNewEditDeviceListener");
			}
		}
	}


	@Override
	public void onCreate( @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched here, and fetched again before the upgrade call if it is still null.
		upgradeService =  ApiClient.getInstance().getService();
		Bundle info;
		if ((info = getArguments()) != null)
		{
			serialNumber = info.getString("sn");
			newVersion = info.getString("newVersion");
			description = info.getString("description");
		}
		// This runs even when no arguments came, in which case serialNumber is null. onCreateView
		// reads device.deviceModel, so the lookup must return a device.
		device= AppState.instance.findDeviceById(serialNumber);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View v = inflater.inflate(R.layout.upgrade_video_device_fragment, container, false);
		TextView versionTv = v.findViewById(R.id.tv_device_version);
		versionTv.setText(newVersion);

		TextView descriptionTv = v.findViewById(R.id.tv_device_version2);
		descriptionTv.setText(description);

		TextView upgradeTv = v.findViewById(R.id.tv_upgrade);
		upgradeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declare the Dialog Builder
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.lc_demo_device_update_msg);
				builder.setPositiveButton(R.string.lc_demo_device_begin_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Progress is shown before the request is sent, with style 0, not
						// cancelable, cancel action 3 and cancel value 0.
						listener.showProgress(getString(R.string.lc_demo_device_updating),0,false,3,0);
						if(upgradeService==null){
							upgradeService =  ApiClient.getInstance().getService();
						}
						upgradeService.upgradeDevice(serialNumber,UpgradeVideoDeviceFragment.this);
					}
				});
				// A null listener on the neutral button makes it only close the dialog.
				builder.setNeutralButton(R.string.cancel, null);
				Dialog dialog = builder.create();
				dialog.show();

			}
		});

		int deviceIconId= AppState.instance.getDeviceIconRes(device.deviceModel);
		ImageView imageView= v.findViewById(R.id.imageDevice);
		imageView.setImageResource(deviceIconId);

		v.setBackgroundResource(R.drawable.back_shape);

		return v;
	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

	}


	@Override
	public void onDetach()
	{
		super.onDetach();

	}


	@Override
	public void onError(Throwable t) {
		// The error text is shown as is, with action type 0.
		listener.showMessage(t.getMessage() != null ? t.getMessage() : t.toString(),0);
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Records this screen as the current page each time the fragment comes to the front.
		AppState.currentPage=Screen.UPGRADE_VIDEO_DEVICE;

	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}


	// Implemented by the host activity.
	public interface UpgradeListener {
		void showProgress(String msg,int style,boolean cancelable,int cancelAction,int cancelValue);
		void showMessage(String message,int actionType);

	}

	@Override
	public void onUpdateResult(boolean result) {
		// The result can arrive after the fragment has left its activity. getResources would then
		// throw, so the message is dropped.
		if(!isAdded())
			return;
		listener.showMessage(getResources().getString(result ? R.string.lc_demo_device_update_success : R.string.commandFail),0);
	}

}
