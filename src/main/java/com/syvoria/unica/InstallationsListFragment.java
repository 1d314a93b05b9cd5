/*
 * Shows the entries of the list from AppState.instance.getSelectedSettingsList() and starts work
 * on the one the user taps. An entry with a non-empty cli needs a "begin" maintenance request sent
 * through PhoneListPresenter. The presenter answers through onResult, which opens the video list
 * only when the server replies "OK". An entry without cli opens the video list page straight away.
 * The host activity must implement InstallationsListListener. selectedInstallation is set on the
 * click and read again when the answer arrives, so each answer is applied to the entry tapped
 * last.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import java.util.ArrayList;

import app.net.model.KeymasterResponse;

public class InstallationsListFragment extends ListFragment implements PhoneListPresenter.ResultCallback {

	public interface InstallationsListListener {
		 void    showProgress(String title, int par2, boolean cancelable, int min, int max);
		 void    openPage(Screen screen, Bundle bundle);
		 void 	 showMessage(String message, int duration);
		 void 	 onScenarioCancelled();
	}

	private InstallationsListListener listener;
	private InstallationsAdapter adapter;
	private PhoneListPresenter presenter;
	/**
	 * Written on every list click and read again in onResult and openVideoList; a second tap
	 * before the answer replaces it.
	 */
	private KeymasterResponse.ChannelInfo  selectedInstallation;
	private SharedPreferences      devicePrefs;


	public InstallationsListFragment() {
		// Required empty public constructor
	}


	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The cast runs only when the context is an Activity; otherwise listener stays null and
		// any later callback would throw.
		if (activity instanceof Activity) {
			Activity act = (Activity) activity;
			try {
				listener = (InstallationsListListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(act.toString() + " must implement OnInstallationsListListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The presenter gets this fragment as its ResultCallback, so its answers arrive in
		// onResult.
		presenter = new PhoneListPresenter(this);
		devicePrefs = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);

		// getView reads rows from this same list object, so changes made to it elsewhere appear
		// once notifyDataSetChanged runs, as in onResume and refreshList.
		adapter = new InstallationsAdapter(getActivity(), R.layout.installations_list_item, AppState.instance.getSelectedSettingsList());
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.installations_list_fragment, container, false);
		new StringBuilder().append("InstallationsList onCreateView TaskFragment.connectVideo.workList.size=").append(AppState.instance.getSelectedSettingsList().size());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is redrawn on every return to the page because the shared list may have changed
		// while the page was hidden.
		AppState.currentPage = Screen.INSTALLATIONS_LIST;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {

		// position indexes the shared list directly, in the same order the adapter draws it.
		selectedInstallation = AppState.instance.getSelectedSettingsList().get(position);
		// A null or empty cli is handled as a new installation and needs no server call; only a
		// non-empty cli starts a maintenance session.
		if (selectedInstallation.cli != null && selectedInstallation.cli.length() > 0) {
			if (CommonUtils.isNetworkAvailable(getActivity())) {
				// The progress is shown with no title and cannot be cancelled while the request is
				// pending.
				listener.showProgress("", 0, false, 0, 0);
				// The index passed last matches what onResult uses to choose the account whose
				// selectedZone is set.
				presenter.sendMaintenanceRequest(AppState.instance.getSelectedAccount().deviceName, selectedInstallation.vig, selectedInstallation.cli, "begin", AppState.instance.selectedIndex);
			} else {
				Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
			}
		} else {
			// The new-installation path passes only the vig keys; openVideoList also adds the cli
			// keys.
			Bundle args = new Bundle();
			args.putString("vig_email", selectedInstallation.vig);
			args.putString("vig_name", selectedInstallation.nomevig);
			listener.openPage(Screen.VIDEO_LIST_INST, args);
		}
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * The engine is initialised for the selected account before the page opens. stepIndex is set
	 * to -3 as it stands.
	 */
	public void openVideoList() {
		AppState.instance.initEngine(AppState.instance.selectedIndex);
		AppState.instance.stepIndex = -3;
		Bundle bundle = new Bundle();
		bundle.putString("vig_email", selectedInstallation.vig);
		bundle.putString("vig_name", selectedInstallation.nomevig);
		bundle.putString("cli_email", selectedInstallation.cli);
		bundle.putString("cli_name", selectedInstallation.nomecli);
		listener.openPage(Screen.VIDEO_LIST_INST, bundle);
		// Asked after the page is opened, so the answer finds the page's list in place.
		AppState.instance.requestDeviceList();
	}

	/**
	 * Answers may arrive off the UI thread, so all listener and view work is posted with
	 * runOnUiThread.
	 */
	@Override
	public void onResult(final String response, final String role, final String operation, final int index, final String error) {
		// An answer that arrives after the fragment was detached is dropped.
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null response and a body that fromJson cannot parse both end in the connError
				// message.
				KeymasterResponse resp = response == null ? null : KeymasterResponse.fromJson(response);
				if (resp != null && resp.result != null) {
					// A parsed answer for any other operation is ignored and shows nothing.
					if (operation.equals("maintenance/begin")) {
						if (resp.result.equals("OK")) {
							// On "OK" the scenario is cancelled first, then the tapped entry is
							// stored as the account's selectedZone, then the video list opens. Any
							// other result text is shown to the user as is.
							listener.onScenarioCancelled();
							AppState.instance.accounts.get(index).selectedZone = selectedInstallation;
							openVideoList();
						} else {
							listener.showMessage(resp.result, Toast.LENGTH_SHORT);
						}
					}
				} else {
					listener.showMessage(activity.getString(R.string.connError), Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private class InstallationsAdapter extends ArrayAdapter<KeymasterResponse.ChannelInfo> {
		Context context;
		int layoutRes;
		ArrayList<KeymasterResponse.ChannelInfo> items;

		public InstallationsAdapter(Context context, int layoutResource, ArrayList<KeymasterResponse.ChannelInfo> items) {
			super(context, layoutResource, items);
			layoutRes = layoutResource;
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewHolder holder;

			// Only new rows are inflated and have their views looked up. Recycled rows take their
			// holder from the tag.
			if (row == null) {
				// The cast works because the adapter is built with getActivity().
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutRes, parent, false);

				holder = new ViewHolder();
				holder.vigilName = (TextView) row.findViewById(R.id.vigilName);
				holder.vigilEmail = (TextView) row.findViewById(R.id.vigilEmail);
				holder.clientName = (TextView) row.findViewById(R.id.clientName);
				holder.clientEmail = (TextView) row.findViewById(R.id.clientEmail);
				holder.arrowIcon = (ImageView) row.findViewById(R.id.id_arrow);
				holder.description = (TextView) row.findViewById(R.id.descrOperation);
				holder.clientLayout = (LinearLayout) row.findViewById(R.id.cliLL);
				row.setTag(holder);

			} else {
				holder = (ViewHolder)row.getTag();
			}

			KeymasterResponse.ChannelInfo item = items.get(position);
			holder.vigilName.setText(item.nomevig);
			// The address is shown with a leading space in parentheses; for example "abc" gives "
			// (abc)".
			holder.vigilEmail.setText(" ("+item.vig+")");
			// Both branches set visibility because a recycled row keeps whatever state its
			// previous item left behind.
			if (item.cli == null) {
				holder.description.setText(R.string.new_video_inst);
				holder.clientLayout.setVisibility(View.GONE);
			} else {
				holder.description.setText(R.string.video_maintenence);
				holder.clientLayout.setVisibility(View.VISIBLE);
				holder.clientEmail.setText(" ("+item.cli+")");
				holder.clientName.setText(item.nomecli);
			}

			return row;
		}

		/**
		 * Holds the looked-up child views so getView does not search the row again on each redraw.
		 */
		class ViewHolder {
			TextView vigilName;
			TextView vigilEmail;
			TextView clientEmail;
			TextView clientName;
			ImageView arrowIcon;
			TextView description;
			LinearLayout clientLayout;
		}
	}
}
