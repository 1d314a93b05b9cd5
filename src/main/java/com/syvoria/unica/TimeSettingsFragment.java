package com.syvoria.unica;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;

/**
 * Time settings of a video device (argument "sn"): shows the chosen time zone and opens the time
 * zone list to change it; the list's choice comes back through updateTime. The video cloud client
 * has no time zone call, so the choice stays on this page.
 */
public class TimeSettingsFragment extends Fragment {

    public interface OnTimeSettingsListener {
        void openPage(Screen screen, Bundle args);

        void onBackPressed();
    }

    private OnTimeSettingsListener listener;
    /** Index of the chosen zone among tz0..tz99, as TimezoneListFragment sends it; null until chosen. */
    private String areaIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnTimeSettingsListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaIndex = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(getContext());
        title.setText(R.string.video_time_zone);
        TextView zone = new TextView(getContext());
        if (areaIndex != null)
            zone.setText(getString(CommonUtils.getResourceId("tz" + areaIndex, R.string.class)));
        row.addView(title);
        row.addView(zone);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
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

    /** Takes the zone chosen in the time zone list and goes back to this page. */
    public void updateTime(String areaIndex) {
        this.areaIndex = areaIndex;
        listener.onBackPressed();
    }
}
