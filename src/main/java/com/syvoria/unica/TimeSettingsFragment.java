package com.syvoria.unica;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

import timezoneapi.TimeZoneCallback;
import videoapi.ApiClient;

/**
 * Time settings of a video device (argument "sn"): shows the device's time zone and opens the time
 * zone list to change it; the list's choice comes back through updateTime and is sent to the
 * device through the video cloud.
 */
public class TimeSettingsFragment extends Fragment implements TimeZoneCallback {

    /**
     * Implemented by the host activity, which onAttach casts to it.
     */
    public interface OnTimeSettingsListener {
        void openPage(Screen screen, Bundle args);

        void onBackPressed();
    }

    private OnTimeSettingsListener listener;
    /** Index of the chosen zone among tz0..tz99, as TimezoneListFragment sends it; null until chosen. */
    private String areaIndex;
    private String deviceSn;
    private TextView zone;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnTimeSettingsListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaIndex = null;
        deviceSn = getArguments().getString("sn");
        // The reply can come before or after the view exists, and showZone handles both.
        ApiClient.getInstance().getService().getTimeZone(deviceSn, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(getContext());
        title.setText(R.string.video_time_zone);
        zone = new TextView(getContext());
        showZone();
        row.addView(title);
        row.addView(zone);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // Until a zone is known, the list opens at index 0.
                args.putString("areaIndex", areaIndex != null ? areaIndex : "0");
                listener.openPage(Screen.TIME_ZONE_LIST, args);
            }
        });
        LinearLayout page = new LinearLayout(getContext());
        page.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.currentPage = Screen.VIDEO_TIME_SETTINGS;
    }

    private void showZone() {
        // zone is null before onCreateView, and getString needs the fragment attached. The cloud
        // reply can arrive at either time. Index 12, for example, reads the string resource tz12.
        if (zone != null && areaIndex != null && isAdded())
            zone.setText(getString(CommonUtils.getResourceId("tz" + areaIndex, R.string.class)));
    }

    /** Takes the zone chosen in the time zone list, sends it to the device and goes back to this page. */
    public void updateTime(String areaIndex) {
        this.areaIndex = areaIndex;
        ApiClient.getInstance().getService().setTimeZone(deviceSn, areaIndex, this);
        // Goes back without waiting for the cloud; a failure shows through onError.
        listener.onBackPressed();
    }

    @Override
    public void onTimeZone(String areaIndex) {
        // Fills in only while nothing is chosen, so a late cloud reply does not overwrite a zone
        // picked in the list.
        if (this.areaIndex == null) this.areaIndex = areaIndex;
        showZone();
    }

    @Override
    public void onSuccess(boolean success) {
    }

    @Override
    public void onError(Throwable error) {
        // Checked because the reply can arrive after the page has closed.
        if (isAdded()) Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    }
}
