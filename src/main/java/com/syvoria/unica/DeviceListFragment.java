/*
 * Shows one list that mixes saved alarm devices with video devices. Alarm devices come from
 * numbered preference files device_data_0, device_data_1 and so on; video devices come from the
 * accounts held in AppState. Header rows and linked-video rows are placed between them.
 * refreshList clears the shared deviceItems list, loadDevices rebuilds it, and DeviceListAdapter
 * renders each DeviceItem according to its DeviceItemType. Row taps, swipe buttons and the
 * confirm-delete dialog hand navigation and device actions to the hosting activity through
 * DeviceListListener. When an installer email arrives in the arguments, the same list serves as an
 * installer page. On that page, requests are sent through PhoneListPresenter and its answers come
 * back in onResult.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.daimajia.swipe.SwipeLayout;
import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.ApiListener;
import videoapi.ApiClient;
import com.syvoria.unica.TimeZoneService;
import com.google.gson.Gson;
import app.net.model.KeymasterResponse;
import app.net.model.ServerResponse2;

/**
 * Holds the list state, rebuilds it on resume or after a delete, and receives results both as an
 * ApiListener and as a PhoneListPresenter.ResultCallback.
 */
public class DeviceListFragment extends ListFragment implements ApiListener, PhoneListPresenter.ResultCallback {

    /**
     * Request codes passed to requestPermissions from loadDevices, one per permission, so each
     * answer can be told apart.
     */
    private static final int REQ_CODE_RECORD_AUDIO = 1;
    private static final int REQ_CODE_WRITE_EXTERNAL_STORAGE = 2;
    private ListView listView;
    private SharedPreferences prefs;
    /**
     * The same list instance is the adapter's backing store, so adding to or clearing it changes
     * what the adapter shows.
     */
    private ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();
    /**
     * Slots for the per-device preference files. loadDevices fills them from index 0 until the
     * first empty file, so only the filled prefix is valid; removeDevice depends on that prefix.
     */
    private SharedPreferences[] devicePrefs = new SharedPreferences[50];

    /**
     * Presenter created in onCreate with this fragment as its callback; its answers arrive in
     * onResult.
     */
    private PhoneListPresenter keymaster;
    /**
     * A non-empty value switches the fragment into installer mode: alarm rows are skipped, the
     * installer header is shown and the list scrolls to the bottom after layout.
     */
    private String vigilEmail;
    private String vigilName;
    private String clientEmail;
    private String clientName;

	/** DeviceListListener defines the interface for the callback methods used in activities that will receive callbacks from this fragment */
	public interface DeviceListListener {
        /**
         * Receives the preference slot of an alarm device, not the list position.
         */
        void requestOtp(int pos);
        void unbindDevice(int pos);
        void restartTask();
		void openPage(Screen value, Bundle b);
		void showMessage(String value, int duration);
		void openDevice(int pos);
        void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
        void onBackPressed();
        void onEmptyViewClicked2();
        ConnectionState connectionState();
	}

	// Hold a reference to the current callback
 	private DeviceListListener listener;

    // Private class to contain items
    private class DeviceItem {
        /**
         * Index of the device_data_ preference file for ALARM rows; 0 for every other row type.
         */
        public int slot;
        /**
         * Drawable resource id; a value of 0 or less hides the row's icon.
         */
        public int icon;
        public String title, subtitle;
        /**
         * True only for alarm devices that use Cloud communication and have a cloud id, which
         * shows the OTP button.
         */
        public boolean hasOtpButton;
        public DeviceItemType type;
        public String deviceId;
        public boolean highlight;
        /**
         * Video account id that the row belongs to; empty for alarm rows and the main video
         * header.
         */
        public String account;
        /**
         * Rows with this flag are rendered with visibility GONE but stay in the list, so positions
         * stay stable.
         */
        public boolean hidden;

        public DeviceItem(int slot, int icon, String title, String subtitle, boolean hasOtpButton, DeviceItemType type, String deviceId, boolean highlight, String account, boolean hidden) {
            this.slot = slot;
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.hasOtpButton = hasOtpButton;
            this.type = type;
            this.deviceId = deviceId;
            this.highlight = highlight;
            this.account = account;
            this.hidden = hidden;
        }

    }

    /**
     * Renders DeviceItem rows and reuses recycled row views through a ViewHolder stored in the
     * view's tag.
     */
    private class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
        Context context;
       int layoutResourceId;
        ArrayList<DeviceItem> lst = null;
        public DeviceListAdapter(Context context, int layoutResourceId, ArrayList<DeviceItem> lst) {

            super(context, layoutResourceId, lst);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.lst = lst;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            final DeviceItem deviceItem = lst.get(position);

            // Only newly inflated rows do findViewById; recycled rows take their holder from the
            // tag set here.
            if(row == null){
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.imageIcon = (ImageView) row.findViewById(R.id.imageLabel);
                holder.firstLine = (TextView) row.findViewById(R.id.firstLine);
                holder.secondLine = (TextView) row.findViewById(R.id.secondLine);
                holder.bOtp = (Button) row.findViewById(R.id.bOTP);
                holder.bDelete = (Button) row.findViewById(R.id.bDelete);
                holder.bEdit = (Button) row.findViewById(R.id.bEdit);
                holder.rightArrow = (ImageView) row.findViewById(R.id.imageArrow);


                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            // The listener captures this call's position, so it is replaced every time the row is
            // bound to new data.
            holder.bDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(position);
                }
            });
            holder.bEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // Alarm rows open the edit page for their preference slot. Video rows first
                    // start the engine for the row's account and then open the video edit page by
                    // serial number. Other row types do nothing and skip the re-check below.
                    if (deviceItem.type == DeviceItemType.ALARM) {
                        b.putBoolean("isadding", false);
                        b.putInt("position", deviceItem.slot);
                        listener.openPage(Screen.NEW_EDIT_DEVICE, b);
                    } else if (deviceItem.type == DeviceItemType.VIDEO) {
                        AppState.instance.initEngine(AppState.instance.indexOfAccount(deviceItem.account));
                        b.putString("sn", deviceItem.deviceId);
                        listener.openPage(Screen.NEW_EDIT_VIDEO_DEVICE, b);
                    } else {
                        return;
                    }

                    // Re-checks the stored selection after the page change, so the highlighted row
                    // stays in step with AppState.selectedPosition.
                    getListView().setItemChecked(AppState.selectedPosition, true);
                }
            });

            DeviceDetail d_aux = AppState.instance.findAccountByName(deviceItem.account);
            // Delete, edit and the arrow are shown for every alarm row. A video row gets them only
            // when its account was found with a non-empty deviceName, label "OK" and index 1.
            // onResult sets label "OK" and index 1 when a verify answer is "support".
            if(
                    deviceItem.type == DeviceItemType.ALARM
                            || (!deviceItem.account.isEmpty() && d_aux != null && deviceItem.type == DeviceItemType.VIDEO && !d_aux.deviceName.isEmpty() && d_aux.label.equals("OK") && d_aux.index == 1)) {
                holder.bDelete.setVisibility(View.VISIBLE);
                holder.bEdit.setVisibility(View.VISIBLE);
                holder.rightArrow.setVisibility(View.VISIBLE);
            } else {
                holder.bDelete.setVisibility(View.GONE);
                holder.bEdit.setVisibility(View.GONE);
                holder.rightArrow.setVisibility(View.GONE);
            }

            // The OTP click records the list position in AppState.positionToCancelEdit but passes
            // the preference slot to the listener.
            if (deviceItem.hasOtpButton) {
                holder.bOtp.setVisibility(View.VISIBLE);
                holder.bOtp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppState.positionToCancelEdit = position;
                        listener.requestOtp(deviceItem.slot);
                    }
                });
            } else {
                holder.bOtp.setVisibility(View.GONE);
            }

            holder.secondLine.setText(deviceItem.subtitle);
            // Padding is reset here because VIDEO_LINKED rows indent the icon by 50 and the view
            // may be reused for another row type.
            holder.imageIcon.setPadding(0,0,0,0);
            holder.firstLine.setText(deviceItem.title);
            if (deviceItem.icon > 0) {
                holder.imageIcon.setVisibility(View.VISIBLE);
                holder.imageIcon.setImageResource(deviceItem.icon);

            } else {
                holder.imageIcon.setVisibility(View.GONE);
            }
            // Hidden rows stay in the adapter but are given visibility GONE.
            row.setVisibility(deviceItem.hidden? View.GONE : View.VISIBLE);
            holder.rightArrow.setImageResource(R.drawable.ic_arrow);
            // The background is reset to transparent because only the main video header paints its
            // own color and views are recycled.
            row.setBackgroundColor(Color.TRANSPARENT);
            // The subtitle set here is hidden at once, so only the title in small text stays
            // visible for account headers.
            if (deviceItem.type == DeviceItemType.ACCOUNT_VIDEO_HEADER) {
                holder.secondLine.setText(deviceItem.subtitle + " " + deviceItem.account);
                holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                holder.imageIcon.setVisibility(View.GONE);
                holder.secondLine.setVisibility(View.GONE);
            } else if (deviceItem.type == DeviceItemType.VIDEO_LINKED) {
                holder.imageIcon.setPadding(50,0,0,0);
                holder.secondLine.setText(deviceItem.account);
                holder.imageIcon.setImageResource(R.drawable.ic_generic_camera);
                holder.imageIcon.setVisibility(View.VISIBLE);

            } else if (deviceItem.type == DeviceItemType.MAIN_VIDEO_HEADER) {
                holder.rightArrow.setPadding(0,0,0,0);
                // The arrow shows the collapse state: when videoExpanded is true, the rows after
                // this header are hidden, as onListItemClick and loadDevices set them.
                holder.rightArrow.setImageResource(videoExpanded? R.drawable.ic_expand_arrow : R.drawable.ic_expand_arrow_top);
                holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                row.setBackgroundColor(getResources().getColor(R.color.qblack));
                holder.secondLine.setVisibility(View.GONE);
                holder.rightArrow.setVisibility(View.VISIBLE);

            } else {
                holder.firstLine.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
                holder.imageIcon.setVisibility(View.VISIBLE);
                holder.secondLine.setVisibility(View.VISIBLE);
            }

            return row;
        }

        class ViewHolder {
            ImageView imageIcon;
            TextView firstLine;
            TextView secondLine;
            Button bOtp;
            Button bDelete;
            Button bEdit;
            ImageView rightArrow;
        }
    }

    /**
     * Asks for confirmation before deleting the row at list position pos. Any button resets the
     * selection afterwards. In dual-pane mode a confirmed delete also restarts the listener's
     * task.
     */
    private void confirmDelete(final int pos) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:{
                        // The row is read when the button is pressed, so pos must still match
                        // deviceItems at that moment.
                        DeviceItem d = deviceItems.get(pos);
                        if (d.type == DeviceItemType.ALARM) {
                            // Alarm devices are removed locally: the listener is told the slot,
                            // the preference files are shifted and the list is rebuilt at once.
                            listener.unbindDevice(d.slot);

                            removeDevice(d.slot);
                            refreshList();
                        } else if (d.type == DeviceItemType.VIDEO) {
                            // Video devices are unbound through the remote service. A progress
                            // display stays up and no local removal happens here, because the
                            // reply goes to this fragment's ApiListener callbacks.
                            AppState.instance.initEngine(AppState.instance.indexOfAccount(d.account));
                            listener.showProgress("", 0, false, 0, 0);
                            TimeZoneService timeZoneService = ApiClient.getInstance().getService();
                            DeviceUnBindData deviceUnBindData = new DeviceUnBindData();
                            deviceUnBindData.data.deviceId = d.deviceId;
                            timeZoneService.unbindDevice(deviceUnBindData, DeviceListFragment.this);
                        }
                        if (AppState.dualPane) {
                            listener.restartTask();
                        }
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
                // Runs for both buttons, so cancelling also clears the checked row and
                // AppState.selectedPosition.
                uncheckSelection();
                AppState.selectedPosition = -1;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Closes the gap left by a deleted alarm device. Each later preference file moves one slot
     * down, the last file is cleared, and the matching user and password entries are removed.
     * Example with three users and position 0: file 1 is copied over 0, file 2 over 1, file 2 is
     * cleared, then userList and passwords lose index 0. It relies on devicePrefs being filled by
     * loadDevices up to index userList.size() - 1.
     */
    private void removeDevice(final int position){

        // Shift the following devices' preferences one slot down
        for (int i = position; i < AppState.userList.size() - 1; i++){
            // replacePreferences clears the destination first, so keys that exist only in the
            // lower slot do not survive the shift.
            replacePreferences(devicePrefs[i+1], devicePrefs[i]);
        }
        devicePrefs[AppState.userList.size() - 1].edit().clear().commit();
        // The bounds checks let the shift run even when userList or passwords are shorter than the
        // position.
        if (position < AppState.userList.size()) {
            AppState.userList.remove(position);
        }
        if (position < AppState.passwords.size()) {
            AppState.passwords.remove(position);
        }

        try {
            // Pauses the calling thread for one second before returning.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Copy all entries from one SharedPreferences file to another
     *
     * @param src
     *            SharedPreferences to copy from
     * @param dst
     *            SharedPreferences to copy to
     */
    public static void copyEntries(SharedPreferences src, Editor dst) {
        // Only String, Integer, Long, Float and Boolean values are written. Any other stored type,
        // such as a string set, matches no branch and is not copied. Nothing is committed here;
        // the caller owns the editor.
        final Map<String, ?> all = src.getAll();
        Set<? extends Map.Entry<String, ?>> mapEntries = all.entrySet();
        for (Map.Entry<String, ?> e : mapEntries) {
            final Object v = e.getValue();
            String key = e.getKey();
            if (v instanceof String) {
                dst.putString(key, (String) v);
            } else if (v instanceof Integer) {
                dst.putInt(key, (Integer) v);
            } else if (v instanceof Long) {
                dst.putLong(key, (Long) v);
            } else if (v instanceof Float) {
                dst.putFloat(key, (Float) v);
            } else if (v instanceof Boolean) {
                dst.putBoolean(key, (Boolean) v);
            }

        }
    }

    /**
     * Copy and completely overwrite the old SP with the new SP
     *
     * @param src
     *            SharedPreference to copy from
     * @param dst
     *            SharedPreference to copy to
     */
    public static void replacePreferences(SharedPreferences src, SharedPreferences dst) {
        // Makes dst an exact copy of src's supported value types by clearing it within the same
        // commit.
        copyPreferences(src, dst, true);
    }

    /**
     * Copy SP entries from source to destination.
     *
     * @param src SharedPreference to copy entries from
     * @param dst SharedPreference to copy entries to
     * @param clearDestinationPreferences boolean:
     *            true - completely overwrites destination preferences
     *            false - destination preferences remain in their original state, values will be added/edited (merge)
     */
    private static void copyPreferences(SharedPreferences src,
                                        SharedPreferences dst,
                                        boolean clearDestinationPreferences) {
        // Android applies clear() on an editor before its puts when the commit runs, so the copied
        // values survive the clear. commit() writes synchronously.
        Editor dstEdit = dst.edit();
        if (clearDestinationPreferences) {
            dstEdit.clear();
        }
        copyEntries(src, dstEdit);
        dstEdit.commit();
    }

    /**
     * Decides how a row is drawn and what a tap does: ALARM rows come from preference slots, VIDEO
     * rows from account device lists, and the remaining three types are header or link rows.
     */
    enum DeviceItemType {
        ALARM,
        VIDEO,
        ACCOUNT_VIDEO_HEADER,
        VIDEO_LINKED,
        MAIN_VIDEO_HEADER
    }

    private LinearLayout installerDescrView;
    private TextView clientDescrView;
    private TextView closeInstallationView;
    private TextView clientNameView;
    private TextView clientEmailView;
    private TextView vigilEmailView;
    private TextView vigilNameView;
    /**
     * When true, account headers and video rows are created hidden and the main video header shows
     * the expand arrow. onCreateView forces it to false in installer mode.
     */
    private boolean videoExpanded;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        prefs  = getActivity().getSharedPreferences("device_data_", Context.MODE_PRIVATE);

        // Sets all four strings to "" before the arguments are read, so they are never null even
        // when there are no arguments; later code calls length() on them directly.
        resetFields();
        keymaster = new PhoneListPresenter(this);
        Bundle b = getArguments();
        if (b != null) {
            // Missing keys fall back to "", which keeps the fragment out of installer mode.
            vigilEmail = b.getString("vig_email", "");
            vigilName = b.getString("vig_name", "");
            clientEmail = b.getString("cli_email", "");
            clientName = b.getString("cli_name", "");
        }

		// Creating The Array Adapter instance
		DeviceListAdapter adapter = new DeviceListAdapter(getActivity(), R.layout.devices_list_item, deviceItems);
        this.setListAdapter(adapter);


         // Reads only the first alarm slot. When it holds data and this is not the installer page,
         // video rows start collapsed, so saved alarm devices come first on screen.
         Map<String, ?> map = getActivity().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getAll();
        if (vigilEmail.length() == 0 && !map.isEmpty()) {
            videoExpanded = true;
        } else {
            videoExpanded = false;
        }
	}

    /**
     * Appends a VIDEO row whose title is the device name and whose subtitle is the vendor model
     * looked up from the device model. It has no OTP button and uses slot 0.
     */
    public void addVideoToList(DeviceDetailListData.ResponseData.DeviceListBean item, boolean highLight, boolean hidden) {
        final int resId = AppState.instance.getDeviceIconRes(item.deviceModel);
        String deviceName = item.name;
        String model = AppState.instance.getVendorModel(item.deviceModel);
        DeviceItem di = new DeviceItem(0, resId, deviceName, model, false, DeviceItemType.VIDEO, item.deviceId, highLight, item.account, hidden);
        deviceItems.add(di);
    }

    public void resetFields() {
        this.clientEmail = "";
        this.vigilEmail = "";
        this.clientName = "";
        this.vigilName = "";
    }

    /**
     * Posted to the list's message queue, so the selection runs after the pending layout and uses
     * the final item count.
     */
    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(getListAdapter().getCount() - 1);
            }
        });
    }

	/**
	 * Rebuilds deviceItems in a fixed order. Alarm rows come first, each possibly followed by
	 * linked-video rows. Then the main video header appears, then video rows grouped under account
	 * headers. Callers must notify the adapter afterwards.
	 */
	private void loadDevices() {

        // Load the devices
        final List<DeviceDetailListData.ResponseData.DeviceListBean> mVideoListTemp = new ArrayList<>();

        // A selectedIndex of -1 means every account is shown. Only accounts with index 0 or state
        // 1 contribute devices then. Otherwise only the selected account's devices are used.
        int accountIndex = AppState.instance.selectedIndex;
        ArrayList<DeviceDetail> accounts = AppState.instance.accounts;
        if (accountIndex == -1) {
            for (DeviceDetail d2 : accounts) {
                if (d2.index == 0 || d2.state == 1) {
                    mVideoListTemp.addAll(d2.allDevices);
                }
            }
        } else {
            mVideoListTemp.addAll(accounts.get(accountIndex).allDevices);
        }


        // Clearing happens before the early returns, so a null userList or a detached fragment
        // leaves the list empty.
        if (deviceItems != null) {
            deviceItems.clear();
        }

        if(AppState.userList == null){

            return;
        }

        if(this.getActivity() == null)
            return;

        // Alarm devices are listed only outside installer mode.
        if (vigilEmail == null || vigilEmail.length() == 0) {
            // Scans at most 50 slots and stops at the first slot whose file holds no keys. Slots
            // after a gap are never read, so the files must stay contiguous, which removeDevice
            // keeps up.
            for(int i = 0; i < 50; i++) {
                String prefName = "device_data_" + i;
                SharedPreferences devicePref = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                devicePrefs[i] = devicePref;

                final Map<String,?> keys = devicePrefs[i].getAll();
                if(keys.isEmpty()){
                    break;
                }
                String model = "";
                String deviceName = "";
                String location = "";
                String communication = "";
                String code = "";
                String ip = "";
                String phoneNumber = "";
                String user = "";
                String cloudId = "";
                Boolean notificationMark = false;

                // The slot being edited is drawn from the in-memory AppState.selectedDevice, so
                // unsaved edits show in the list. When the edit fragment is adding a new device,
                // that slot is skipped without a row, and the loop goes on to the next slot.
                if (i == AppState.selectedPosition && AppState.currentPage == Screen.NEW_EDIT_DEVICE) {
                    DeviceEditFragment fragment = ((DeviceEditFragment) getFragmentManager().findFragmentByTag("newEditDeviceFragment"));
                    if (fragment != null && fragment.isAdding) continue;
                    model = AppState.selectedDevice.model;  // getString(R.string.keyModel)
                    deviceName = AppState.selectedDevice.deviceName; // getString(R.string.keyDeviceName)
                    location = AppState.selectedDevice.location;  // getString(R.string.keyLocation)
                    communication = AppState.selectedDevice.communication;  // getString(R.string.keyCommunication)
                    code = AppState.selectedDevice.code;  // getString(R.string.keyCode)
                    ip = AppState.selectedDevice.ip;  // getString(R.string.keyIP)
                    phoneNumber = AppState.selectedDevice.phoneNumber;  // getString(R.string.keyPhoneNumber)
                    user = AppState.selectedDevice.user;
                    notificationMark = false;
                    cloudId = "";
                } else {
                    model = devicePrefs[i].getString(getString(R.string.keyModel), "");
                    deviceName = devicePrefs[i].getString(getString(R.string.keyDeviceName), "");
                    location = devicePrefs[i].getString(getString(R.string.keyLocation), "");
                    communication = devicePrefs[i].getString(getString(R.string.keyCommunication), "");
                    code = devicePrefs[i].getString(getString(R.string.keyCode), "");
                    ip = devicePrefs[i].getString(getString(R.string.keyIP), "");
                    phoneNumber = devicePrefs[i].getString(getString(R.string.keyPhoneNumber), "");
                    // userList is indexed by slot; slots past its end get no user.
                    if (i < AppState.userList.size()) {
                        user = AppState.userList.get(i);
                    } else {
                        user = "";
                    }
                    notificationMark = devicePrefs[i].getBoolean("notification_mark", false);
                    cloudId = devicePrefs[i].getString(getString(R.string.keyCloudIdDevice), "");
                }
                // The icon and subtitle depend on the model family. Dogma, Icon and SELENE use
                // their own bell or plain icons, Unica and VEGA/HUB use the unica icons, and
                // everything else keeps ic_one. The subtitle is a comma-separated list.
                int icon = R.drawable.ic_one;
                StringBuilder s = new StringBuilder();
                // Example: model "Unica", communication "SMS", location "Home", phone "123", user
                // "bob". The subtitle becomes "Unica, SMS, " followed by the location title ":
                // Home, ", the phone title ": 123, " and the user title ": bob". With no user, it
                // ends in ", ".
                if (!CommonUtils.matchesText(model, "") && !CommonUtils.matchesText(model, "Unknown")) {
                    s.append(model);
                    s.append(", ");
                }

                if (!CommonUtils.matchesText(communication, "")) {
                    s.append(communication);
                    s.append(", ");
                }

                if (CommonUtils.matchesText(model, "Unica") || CommonUtils.matchesText(model, "Dogma")
                        || CommonUtils.matchesText(model, "Icon") || CommonUtils.matchesText(model, "SELENE") || CommonUtils.matchesText(model, "VEGA/HUB")) {
                    if (CommonUtils.matchesText(model, "Dogma") || CommonUtils.matchesText(model, "Icon") || CommonUtils.matchesText(model, "SELENE")) {
                        if (notificationMark) {
                            // The package name picks an alternative drawable set; for that package
                            // Dogma, Icon and SELENE share one icon.
                            boolean isBitronic = getActivity().getPackageName().equals("com.syvoria.bitronic");
                            if (isBitronic) {
                                icon = R.drawable.ic_dogma_bell_bitronic;
                            } else {
                                icon = CommonUtils.matchesText(model, "Dogma")? R.drawable.ic_dogma_bell : R.drawable.ic_icon_bell;
                            }
                        } else {
                            boolean isBitronic = getActivity().getPackageName().equals("com.syvoria.bitronic");
                            if (isBitronic) {
                                icon = R.drawable.ic_dogma_bitronic;
                            } else {
                                icon = CommonUtils.matchesText(model, "Dogma")? R.drawable.ic_dogma : R.drawable.ic_icon;
                            }
                        }
                    } else if (notificationMark) {
                        icon = R.drawable.ic_unica_bell;
                    } else {
                        icon = R.drawable.ic_unica;
                    }


                    if (!CommonUtils.matchesText(location, "")) {
                        s.append(getString(R.string.titLocation));
                        s.append(": ");
                        s.append(location);
                        s.append(", ");
                    }

                    // IP and code are listed only for Web communication, and the phone number only
                    // for SMS communication.
                    if (CommonUtils.matchesText(communication, "Web")) {
                        if (!CommonUtils.matchesText(ip, "")) {
                            s.append("Ip: ");
                            s.append(ip);
                            s.append(", ");
                        }
                        if (!CommonUtils.matchesText(code, "")) {
                            s.append(getString(R.string.titCode));
                            s.append(": ");
                            s.append(code);
                            s.append(", ");
                        }

                    } else if (CommonUtils.matchesText(communication, "SMS")) {

                        if (!CommonUtils.matchesText(phoneNumber, "")) {
                            s.append(getString(R.string.titAbPhoneNumber));
                            s.append(": ");
                            s.append(phoneNumber);
                            s.append(", ");
                        }
                    }


                    if (user != null && !user.equals("")) {
                        s.append(getString(R.string.titUser));
                        s.append(": ");
                        s.append(user);
                    }
                } else if (CommonUtils.matchesText(model, "Unknown")){
                    icon = R.drawable.ic_one;
                    if (!CommonUtils.matchesText(code, "")) {
                        s.append(getString(R.string.titCode));
                        s.append(": ");
                        s.append(code);
                        s.append(", ");
                    }
                    if (!CommonUtils.matchesText(location, "")) {
                        s.append(location);
                        s.append(", ");
                    }

                    if (user != null && !user.equals("")) {
                        s.append(getString(R.string.titUser));
                        s.append(": ");
                        s.append(user);
                    }


                } else {
                    icon = R.drawable.ic_one;

                    if (!CommonUtils.matchesText(location, "")) {
                        s.append(getString(R.string.titLocation));
                        s.append(": ");
                        s.append(location);
                        s.append(", ");
                    }

                    if (!CommonUtils.matchesText(phoneNumber, "")) {
                        s.append(getString(R.string.titAbPhoneNumber));
                        s.append(": ");
                        s.append(phoneNumber);
                    }
                }
                // The OTP button needs both Cloud communication and a stored cloud id.
                boolean useOtp = CommonUtils.matchesText(communication, "Cloud") && cloudId.length() > 0;
                DeviceItem di = new DeviceItem(i,icon, deviceName, s.toString(), useOtp,  DeviceItemType.ALARM, "", false, "", false);
                deviceItems.add(di);

                // Linked-video rows are added only in the all-accounts view. The device's cached
                // remote config is parsed, and for each loaded account whose id equals its master
                // video account, a highlighted VIDEO_LINKED row goes right below the alarm row.
                if (accountIndex == -1) {
                    String cfgData = devicePrefs[i].getString("remote_config_cache", "");
                    if (cfgData.length() > 0) {
                        ServerResponse2 remoteConfig = new Gson().fromJson(cfgData, ServerResponse2.class);
                        if (remoteConfig.cfg_file.master_video_account != null && !remoteConfig.cfg_file.master_video_account.isEmpty()) {
                            for (DeviceDetail d : accounts) {
                                if (remoteConfig.cfg_file.master_video_account.equals(d.id)) {
                                    DeviceItem di2 = new DeviceItem(0, 0, this.getString(R.string.goToVideo), d.id, false,  DeviceItemType.VIDEO_LINKED, "", true, d.id, false);
                                    deviceItems.add(di2);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The main video header appears only in the all-accounts view on the device list, either
        // as the current or as the previous screen in dual pane, and only when at least one video
        // device was collected.
        if (AppState.instance.accounts.size() > 0 && (AppState.currentPage == Screen.DEVICE_LIST || AppState.previousScreen == Screen.DEVICE_LIST)
                && AppState.instance.selectedIndex == -1
                && mVideoListTemp.size() > 0) {
            DeviceItem di = new DeviceItem(0, 0, getString(R.string.titVideoList), "", false, DeviceItemType.MAIN_VIDEO_HEADER, "", false, "", false);
            deviceItems.add(di);
        }
        // Video rows are added on the installer page, or on the device list in the all-accounts
        // view.
        if ((AppState.currentPage == Screen.VIDEO_LIST_INST || AppState.previousScreen == Screen.VIDEO_LIST_INST) || ((AppState.currentPage == Screen.DEVICE_LIST || AppState.previousScreen == Screen.DEVICE_LIST) && AppState.instance.selectedIndex == -1)) {
            String last_account = "";
            for (DeviceDetailListData.ResponseData.DeviceListBean item : mVideoListTemp) {
                // A new account header is inserted each time the account differs from the previous
                // item's. The grouping therefore follows the order of mVideoListTemp: devices of
                // one account that are not next to each other get a second header. Headers appear
                // only in the all-accounts view.
                if (!item.account.equals(last_account) && AppState.instance.selectedIndex == -1) {
                    last_account = item.account;
                    DeviceItem di = new DeviceItem(0, 0, getString(R.string.titVideoAccount) + " " + last_account, "", false, DeviceItemType.ACCOUNT_VIDEO_HEADER, "", false, last_account, videoExpanded);
                    deviceItems.add(di);
                }
                addVideoToList(item, false, videoExpanded);
            }
            // On the installer page without a client, a non-empty list stores the installer email
            // as the selected account's description and saves the accounts.
            if (AppState.currentPage == Screen.VIDEO_LIST_INST || AppState.previousScreen == Screen.VIDEO_LIST_INST) {
                if (deviceItems.size() > 0 && (clientEmail.length() == 0)) {
                    AppState.instance.getSelectedAccount().description = vigilEmail;
                    AppState.instance.saveAccounts();
                }
            }
        }

        // When any device exists, Android 6.0 and later asks for storage and microphone permission
        // separately, each with its own request code, and only when not yet granted.
        if (AppState.instance.getAllDevices().size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CODE_WRITE_EXTERNAL_STORAGE);
            }
            permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_CODE_RECORD_AUDIO);
            }
        }

	}

    /**
     * Clears the check mark of the currently checked row without changing
     * AppState.selectedPosition.
     */
    public void uncheckSelection() {
        int pos = getListView().getCheckedItemPosition();
        getListView().setItemChecked(pos,false);
    }

    /**
     * Requires listView, which is set in onViewCreated, so it must not run before the view exists.
     */
    public void refreshList(){
        // A one-shot layout listener that removes itself on first use. In installer mode it
        // scrolls to the newest row once the rebuilt list has been laid out.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                listView.removeOnLayoutChangeListener(this);
                if (vigilEmail.length() > 0) {
                    scrollToBottom();
                }
            }
        });


        final ArrayAdapter<DeviceItem> adapter = (ArrayAdapter<DeviceItem>) this.getListAdapter();
        if (adapter != null) {
            // Clearing the adapter also clears deviceItems, since both share one list.
            adapter.clear();
        }
        loadDevices();
        if (adapter != null) {
            // Needed because loadDevices adds to deviceItems directly, which the adapter is not
            // told about.
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.devices_list_fragment, container, false);
        installerDescrView = ((LinearLayout) v.findViewById(R.id.installerDescr));
        clientDescrView = ((TextView) v.findViewById(R.id.clientDescr));
        closeInstallationView = ((TextView) v.findViewById(R.id.tv_close_installation));
        clientNameView = ((TextView) v.findViewById(R.id.clientName));
        clientEmailView = ((TextView) v.findViewById(R.id.clientEmail));
        vigilEmailView = ((TextView) v.findViewById(R.id.vigilEmail));
        vigilNameView = ((TextView) v.findViewById(R.id.vigilName));


		updatePage();

        TextView tv = (TextView) v.findViewById(android.R.id.empty);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the settings page an empty-list tap first goes back, then both cases forward
                // to onEmptyViewClicked2.
                if (AppState.currentPage == Screen.SETTINGS && listener != null) {
                    listener.onBackPressed();
                }
                if (listener != null) {
                    listener.onEmptyViewClicked2();
                }
            }
        });
        // Outside installer mode the device list becomes the current page, or the previous screen
        // in dual pane. Installer mode sets VIDEO_LIST_INST and clears videoExpanded so video rows
        // start visible.
        if (vigilEmail.length() == 0) {
            if (AppState.dualPane) {
                AppState.previousScreen = Screen.DEVICE_LIST;
            } else {
                AppState.currentPage = Screen.DEVICE_LIST;
            }
        } else {
            AppState.currentPage = Screen.VIDEO_LIST_INST;
            videoExpanded = false;
        }

		return v;
	}

    /**
     * Sets up the header and the action text view for the current mode. It is called again from
     * onResult once a verify answer changes the selected account.
     */
    public void updatePage() {
        if (vigilEmail.length() > 0) {
            installerDescrView.setVisibility(View.VISIBLE);
            closeInstallationView.setVisibility(View.VISIBLE);
            closeInstallationView.setText(R.string.add_device_done);
            closeInstallationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a client email, an empty account clears its stored installer email,
                    // saves and goes back. An account with devices instead asks for the client's
                    // email through SetupFragment.
                    if (clientEmail.length() == 0) {
                        if (AppState.instance.getSelectedAccount().allDevices.size() == 0) {
                            AppState.instance.getSelectedAccount().description = "";
                            AppState.instance.saveAccounts();
                            listener.onBackPressed();
                        } else {
                            SetupFragment.showEmailDialog(getActivity(), keymaster, R.string.titAccountVideoClient, "tenant", vigilEmail);
                        }
                    } else {
                        // With a client email, the request is sent only when online. It carries
                        // "dismiss" if the selected account has no devices and "end" otherwise,
                        // and onResult handles the maintenance/end and maintenance/dismiss
                        // operations.
                        if (CommonUtils.isOnline(getActivity())) {
                        listener.showProgress("", 0, false, 0, 0);
                            if (AppState.instance.getSelectedAccount().allDevices.size() == 0) {
                            keymaster.sendMaintenanceRequest(AppState.instance.getSelectedAccount().deviceName, vigilEmail, clientEmail, "dismiss", AppState.instance.selectedIndex);
                            } else {
                                keymaster.sendMaintenanceRequest(AppState.instance.getSelectedAccount().deviceName, vigilEmail, clientEmail, "end", AppState.instance.selectedIndex);
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // Client name and client email rows are shown only when a client email is known.
            if (clientEmail.length() > 0) {
                clientDescrView.setVisibility(View.VISIBLE);
                clientNameView.setText(clientName);
                clientNameView.setVisibility(View.VISIBLE);
            } else {
                clientNameView.setVisibility(View.GONE);
                clientDescrView.setVisibility(View.GONE);
            }
            if (clientEmail.length() > 0) {
                clientEmailView.setText(" (" + clientEmail + ")");
                clientEmailView.setVisibility(View.VISIBLE);
            } else {
                clientEmailView.setVisibility(View.GONE);
            }

            vigilEmailView.setText(" (" + vigilEmail + ")");
            vigilNameView.setText(vigilName);
        } else {
            installerDescrView.setVisibility(View.GONE);
            // Outside installer mode, an installations-list shortcut appears only when one account
            // is selected.
            if (AppState.instance.selectedIndex >= 0) {
                closeInstallationView.setVisibility(View.VISIBLE);
                closeInstallationView.setText(R.string.titInstallationsList);
                closeInstallationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceDetail deviceDetail = AppState.instance.getSelectedAccount();
                        String vig = deviceDetail.description;
                        // The target is chosen from the stored settings first, then from the
                        // account's description as installer email, and otherwise the general
                        // installations list opens.
                        if (AppState.instance.getSelectedSettings() != null) {
                            Bundle b = new Bundle();

                            b.putString("vig_email", AppState.instance.getSelectedSettings().vig);
                            b.putString("vig_name", AppState.instance.getSelectedSettings().nomevig);
                            b.putString("cli_email", AppState.instance.getSelectedSettings().cli);
                            b.putString("cli_name", AppState.instance.getSelectedSettings().nomecli);
                            listener.openPage(Screen.VIDEO_LIST_INST, b);

                        } else if (vig != null && vig.length() > 0) {
                            String nomevig = "";
                            // The installer name is the nomevig of the last channel whose vig
                            // matches the description, ignoring case; it stays "" if none matches.
                            for (KeymasterResponse.ChannelInfo channel : AppState.instance.getSelectedSettingsList()) {
                                if (channel.vig.equalsIgnoreCase(deviceDetail.description)) {
                                    nomevig = channel.nomevig;
                                }
                            }
                            Bundle b = new Bundle();
                            b.putString("vig_email", deviceDetail.description);
                            b.putString("vig_name", nomevig);
                            listener.openPage(Screen.VIDEO_LIST_INST, b);
                        } else {
                            listener.openPage(Screen.INSTALLATIONS_LIST, null);
                        }
                    }
                });
            } else {
                closeInstallationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefreshRequested(boolean force) {
        // Ignored when the fragment is not attached. Otherwise stepIndex is set to -3 before
        // AppState asks for the device list again.
        if (!isAdded()) return;
        AppState.instance.stepIndex = -3;
        AppState.instance.requestDeviceList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A long press opens the row's swipe panel. getChildAt indexes only the visible children,
        // so the list position is made relative to the first visible one: position 7 with first
        // visible 5 gives child 2. The cast needs a SwipeLayout as the row layout's root.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int i = position - getListView().getFirstVisiblePosition();
                SwipeLayout item = (SwipeLayout) getListView().getChildAt(i);
                item.open(true);
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            listener = (DeviceListListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement OnHeadlineSelectedListener");
        }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Cached here because the view exists only from this point; refreshList and scrollToBottom
        // use this reference.
        listView = getListView();

    }

    @Override
    public void onError(Throwable throwable) {
        if (!isAdded()) return;
        listener.showMessage(throwable.getMessage(), 0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {



        // Every row click needs the network.
        if (CommonUtils.isNetworkReachable(getContext()) == false){
            Toast.makeText(getActivity(), getString(R.string.comNetworkUnreachable), Toast.LENGTH_LONG).show();
            return;
        }

        // deviceItems shares positions with the adapter, so hidden rows still count here.
        final DeviceItem deviceItem = deviceItems.get(position);

        // Video rows open live view by serial number. A suspended account shows a notice, and
        // labels other than "OK", "?" or "suspended" do nothing.
        if (deviceItem.type.equals(DeviceItemType.VIDEO)) {
            DeviceDetail d = AppState.instance.findAccountByDeviceId(deviceItem.deviceId);
            if (d.label.equals("suspended")) {
                Toast.makeText(getActivity(), getString(R.string.tit_account_video)+" "+d.id+": "+getString(R.string.video_setup_disabled), Toast.LENGTH_LONG).show();
            } else if (d.label.equals("OK") || d.label.equals("?")) {
                Bundle b = new Bundle();
                b.putString("video_device_sn", deviceItem.deviceId);
                b.putString("coming_from", "video_device");
                listener.openPage(Screen.VIDEO_LIVE, b);
            }
            return;
        } else if (deviceItem.type.equals(DeviceItemType.ACCOUNT_VIDEO_HEADER) || deviceItem.type.equals(DeviceItemType.VIDEO_LINKED)) {
            // Account headers and linked rows open live view for the whole account, but only if
            // that account has at least one video device.
            DeviceDetail d = AppState.instance.findAccountByName(deviceItem.account);

            if (d.label.equals("suspended")) {
                Toast.makeText(getActivity(), getString(R.string.tit_account_video)+" "+d.id+": "+getString(R.string.video_setup_disabled), Toast.LENGTH_LONG).show();
            } else if (d.label.equals("OK") || d.label.equals("?")) {
                if (d.allDevices.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.titNoVideoDevice), Toast.LENGTH_LONG).show();
                    return;
                }
                Bundle b = new Bundle();

                b.putString("video_account", deviceItem.account);
                listener.openPage(Screen.VIDEO_LIVE, b);
            }
            return;

        } else if (deviceItem.type.equals(DeviceItemType.MAIN_VIDEO_HEADER)) {
            // Toggles the collapse state and sets hidden to the new value on every row after the
            // main header. Example: with videoExpanded false, a tap makes it true and hides all
            // video rows below the header.
            videoExpanded = !videoExpanded;

            // Items after the video header are hidden or shown together
            boolean b = false;
            for (DeviceItem d : deviceItems) {
                if (d.type == DeviceItemType.MAIN_VIDEO_HEADER) {
                    b = true;
                } else if (b == true) {
                    d.hidden = videoExpanded;
                }
            }
            ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();

        } else if (listener.connectionState() == ConnectionState.isConnecting
            || listener.connectionState() ==  ConnectionState.isDisconnecting) {
            Toast.makeText(getActivity(),
                    getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
        } else if (
                AppState.currentPage == Screen.NEW_EDIT_DEVICE || AppState.currentPage == Screen.SETTINGS) {
	       		// On the edit or settings page a tap only goes back instead of opening the device.
	       		if (listener != null) {
	       			listener.onBackPressed();
	       		}
        } else {
            // Clears AppState.canOpenDevice before passing the preference slot to the listener.
            AppState.canOpenDevice = false;
            listener.openDevice(deviceItem.slot);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
        // When fragment_container holds no fragment, single choice is enabled and the stored
        // selection is checked again, but only if users exist and a position is stored.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (AppState.userList.size() > 0 && AppState.selectedPosition >= 0) {
                getListView().setItemChecked(AppState.selectedPosition, true);
            }
        }
    }


    @Override
    public void onResult(final String response, final String role, final String operation, final int index, final String error) {
        if (error.length() > 0) {
            AppState.instance.accounts.get(index).ipAddress = "";
        }
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A null response or one without a result shows a connection error and stops. The
                // operation checks below are separate ifs, each testing a different name, so at
                // most one matches.
                KeymasterResponse kr = response == null ? null : KeymasterResponse.fromJson(response);
                // A missing response or one with no result ends the progress with a message.
                if (kr == null || kr.result == null) {
                    listener.showMessage(activity.getString(R.string.connError), 0);
                    return;
                }
                if (operation.equals("register")) {
                    // "otpsent" resets the retry counter channelCount to 0 and shows the OTP
                    // dialog. Any other answer is shown as a message and clears ipAddress.
                    if (kr.result.equals("otpsent")) {
                        AppState.instance.accounts.get(index).channelCount = 0;
                        PhoneListPresenter.showOtpDialog(keymaster, role, getActivity(), AppState.instance.accounts.get(index).ipAddress, AppState.instance.accounts.get(index).deviceName, index);
                    } else {
                        listener.showMessage(kr.result, 0);
                        AppState.instance.accounts.get(index).ipAddress = "";
                    }
                }

                if (operation.equals("maintenance/end") || operation.equals("maintenance/dismiss")) {

                    // On "OK" the zone is dropped and stepIndex is set to -3 with loadFromCache
                    // set, and then the device is verified again. That answer comes back here as
                    // "verify".
                    if (kr.result.equals("OK")) {
                        Toast.makeText(getContext(), getString(R.string.titTransferCameraOK),Toast.LENGTH_SHORT).show();
                        // refresh the account
                        AppState.instance.accounts.get(index).selectedZone = null;
                        AppState.instance.loadFromCache = true;
                        AppState.instance.stepIndex = -3;

                        keymaster.verifyDevice(AppState.instance.accounts.get(index).deviceName, index);
                    } else {
                        listener.showMessage(kr.result, 0);
                    }
                }


                if (operation.equals("verify")) {
                    // The zone list is cleared before each verify answer is applied, so old zones
                    // never mix with new ones.
                    AppState.instance.accounts.get(index).selectedZone = null;
                    AppState.instance.accounts.get(index).zoneList.clear();
                    // "support" fills the zones, selects the on-site zone and sets state 0, index
                    // 1 and label "OK". Those are the values the adapter needs to show delete and
                    // edit on the account's video rows. It then refreshes the header and goes
                    // back.
                    if (kr.result.equals("support")) {

                            if (kr.worklist != null) {
                                AppState.instance.accounts.get(index).zoneList.addAll(kr.worklist);
                            }
                            AppState.instance.accounts.get(index).selectedZone = kr.onsite;
                            AppState.instance.accounts.get(index).state = 0;
                            AppState.instance.accounts.get(index).index = 1;
                            AppState.instance.accounts.get(index).label = "OK";
                            updatePage();
                            listener.showMessage("", 0);

                        listener.onBackPressed();
                    } else {
                        // Other answers keep the account and store the adduser and addcam flags as
                        // state and index.
                        AppState.instance.accounts.get(index).state = kr.adduser ? 1 : 0;
                        AppState.instance.accounts.get(index).index = kr.addcam ? 1 : 0;
                        listener.showMessage(kr.result, 0);
                    }
                }

                if (operation.equals("checkotp")) {
                    // A confirmed transfer clears the account's ipAddress and description,
                    // requests the device list again with stepIndex -3, and goes back.
                    if (kr.result.equals("OK")) {
                        listener.showMessage(getString(R.string.titTransferCameraOK), 0);

                        // refresh the account
                        AppState.instance.accounts.get(index).ipAddress = "";
                        AppState.instance.accounts.get(index).description = "";
                        AppState.instance.stepIndex = -3;
                        AppState.instance.requestDeviceList();
                        listener.onBackPressed();

                    } else if (kr.result.equals("otp_invalid")) {
                        // channelCount counts failed OTP entries. The first failure sets it to 1
                        // and shows the dialog again; a second failure gives up and clears
                        // ipAddress. Example: 0 then invalid gives 1 and a retry; 1 then invalid
                        // ends the attempt.
                        if (AppState.instance.accounts.get(index).channelCount == 1) {
                            AppState.instance.accounts.get(index).ipAddress = "";
                            listener.showMessage(getString(R.string.otp_verification_fail), 0);
                        } else {
                            AppState.instance.accounts.get(index).channelCount = 1;
                            listener.showMessage(getString(R.string.otp_verification_fail2), 0);
                            PhoneListPresenter.showOtpDialog(keymaster, role, getActivity(), AppState.instance.accounts.get(index).ipAddress, AppState.instance.accounts.get(index).deviceName, index);
                        }
                    } else if (kr.result.equals("otp_expired")) {
                        // Expired OTPs, a non-empty destination and unknown answers all clear
                        // ipAddress and show a message.
                        AppState.instance.accounts.get(index).ipAddress = "";
                        listener.showMessage(getString(R.string.otp_verification_expired), 0);
                    } else if (kr.result.equals("destination_not_empty")) {
                        AppState.instance.accounts.get(index).ipAddress = "";
                        listener.showMessage(getString(R.string.account_not_empty), 0);

                    } else {
                        AppState.instance.accounts.get(index).ipAddress = "";
                        listener.showMessage(kr.result, 0);
                    }

                }

            }
        });
    }


}
