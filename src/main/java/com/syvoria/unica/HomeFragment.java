/*
 * Builds the home screen for a system whose areas can be armed and disarmed, as a tabbed pager
 * whose pages are created on demand by HomePagerAdapter: home, commands, images, history, system
 * and security company, or only home and optionally commands for arming-level users. Each page's
 * views are wired to shared AppState: a command is prepared by writing AppState.connect's ReqOrder
 * and ReqValue and is then sent by a Connect method. Status icons and the selected area's
 * arm/disarm panel are redrawn from AppState.systemData by the update methods and refreshAreas.
 * These take the page view while it is being built, or null afterwards to search the whole
 * activity. Per-device alert and bookmark flags live in the SharedPreferences file named
 * device_data plus the device index. The host activity must implement OnHomeEventListener, which
 * supplies connection state, progress display, navigation and device reloads.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.ChildIdViewPager;
import com.syvoria.common.CommonUtils;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mytertrais.R;

import java.util.ArrayList;

/**
 * Lifecycle order matters. onAttach sets listener, and onCreate prepares the telephony objects.
 * onCreateView restores list positions and creates the handler. onViewCreated then installs the
 * pager, and every page it builds relies on all of these.
 */
public class HomeFragment extends Fragment {

    /***** Interface for event notifications *****/

    public interface OnHomeEventListener {

        /**
         * Every command sent through AppState.connect is gated on this returning
         * ConnectionState.isConnected; otherwise a "connection absent" toast is shown instead.
         */
        ConnectionState connectionState ();
        /**
         * The fragment passes a cancelable indicator with the wait-data message for history
         * requests, and a non-cancelable one with empty text and cancel action 4 for event
         * programs.
         */
        void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
        /**
         * args is null for plain list pages and carries a selectedAccount index for the video
         * device list.
         */
        void openPage(Screen page, Bundle args);
        /**
         * Called from onSaveInstanceState before the list positions are written to the bundle.
         */
        void onScenarioCancelled();
        /**
         * Combined with the smoke generator count in refreshAreas: the Manage button is hidden
         * when both are zero or less.
         */
        int getManageableCount();
        /**
         * Called with AppState.deviceIndex after the video account is reset or newly chosen.
         */
        void reloadDevice(int deviceId);
    }

    /**
     * Button of the currently highlighted area. It is set in setupHomePage from selectedAreaIndex
     * and replaced in the area click handler, which first resets its background.
     */
    private Button selectedAreaButton;

    /***** Scenarios and event programs *****/

    final void runEventProg (SystemData.Output output) {
        // While connected, outputs of any type other than EVPROG are ignored without feedback. For
        // program number 7 the request is ReqOrder "7" with an empty ReqValue, followed by a
        // non-cancelable progress indicator.
        if (listener.connectionState() == ConnectionState.isConnected) {
            if (output.type == SystemData.EventType.EVPROG) {
                AppState.connect.ReqOrder = Integer.toString(output.number);
                AppState.connect.ReqValue = "";
                AppState.connect.changeEvProg();
                listener.showProgress("", 0, false, 4, 0);
            }
        }
        else
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a run request only for a scenario in state SCENARIO_RIPOSO, with its id as ReqOrder
     * and "0" as ReqValue. A scenario in SCENARIO_ESECUZIONE gets a toast instead, and any other
     * state does nothing.
     */
    final void runScenario (SystemData.Scenario scenario) {
        if (listener.connectionState() == ConnectionState.isConnected) {
            if (scenario.state == SystemData.ScenarioState.SCENARIO_RIPOSO) {
                AppState.connect.ReqOrder = Integer.toString(scenario.id);
                AppState.connect.ReqValue = String.valueOf(0);
                AppState.connect.changeScenari();
            }
            else if (scenario.state == SystemData.ScenarioState.SCENARIO_ESECUZIONE)
                Toast.makeText(requireActivity().getApplicationContext(), R.string.comExecutingScenary, Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(requireActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Slides the view vertically by its own height over 100 ms on an accelerating curve. Any value
     * of what other than "expand" collapses.
     */
    private void animateArea (final View view, String what) {

        Animation a;
        if (what.equals("expand")) {
            // Expanding starts one full height above the resting place. The view is made visible
            // before the animation starts so the slide is drawn.
            a = new TranslateAnimation(0.0f, 0.0f, -view.getHeight(), 0.0f);
            view.setVisibility(View.VISIBLE);
        }
        else { // "collapse"
            a = new TranslateAnimation(0.0f, 0.0f, 0.0f, -view.getHeight());
            // Collapsing hides the view only when the slide ends; hiding it at the start would cut
            // the animation off.
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // Matches the 100 ms delay the area click handler waits before refilling and expanding the
        // panel.
        a.setDuration(100);
        a.setInterpolator(new AccelerateInterpolator(0.5f));
        view.startAnimation(a);
    }


    /***** State save *****/

    private void saveListPositions () {
        // Records the first visible row so onSaveInstanceState can store it. Without a list
        // nothing changes.
        if (listView != null) photoListPosition = listView.getFirstVisiblePosition();
    }


    /*
     * images page
     */
    private void setupImagesPage (View view)  {
        LinearLayout l;

        l = view.findViewById(R.id.ll_photo);
        l.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.PHOTO_LIST, null);
            }
        });

        // The delete icon and subtitle are final locals because the dialog listeners below update
        // them after a reset.
        final ImageView deleteImage = view.findViewById(R.id.imageDelete);
        final View imageConfig = view.findViewById(R.id.imageConfig);

        final TextView videoSub = view.findViewById(R.id.ima_video_sub);

        // The subtitle shows the master video account, or a placeholder text when it is empty.
        if (AppState.videoSettings.master_video_account.isEmpty())
            videoSub.setText(R.string.titNoVideoAccount);
        else
            videoSub.setText(AppState.videoSettings.master_video_account);

        // Per-device preferences file, for example device_data_2 for device index 2. This is the
        // same naming the alert and bookmark helpers use.
        String pkd = "device_data_" + AppState.deviceIndex;
        SharedPreferences sp = getActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE);
        // A missing communication setting defaults to empty, which fails the Cloud test below and
        // hides the video row.
        String communication = sp.getString(getString(R.string.keyCommunication), "");

        final LinearLayout ll;
        ll = view.findViewById(R.id.ll_video);

        // The delete icon tracks whether a master account is stored. Its click handler is attached
        // only inside the Cloud branch.
        if (AppState.videoSettings.master_video_account.length() > 0)
            deleteImage.setVisibility(View.VISIBLE);
        else
            deleteImage.setVisibility(View.GONE);

        // Video configuration is offered only when all of these hold: Cloud communication, an
        // administrator user, a valid account, and selectedIndex equal to -1. Otherwise the row
        // becomes INVISIBLE, keeping its layout space, and no click handlers are attached.
        if (communication.equals("Cloud") &&
                AppState.systemData.userLevel == SystemData.UserLevel.ADMINISTRATOR &&
                AppState.instance.hasValidAccount() &&
                AppState.instance.selectedIndex == -1) {

            imageConfig.setOnClickListener(new View.OnClickListener()

            {

                @Override
                public void onClick(View v) {

                    // A stored master account either opens its device list or, when no valid
                    // account has that name, offers to clear the video settings.
                    if (AppState.videoSettings.master_video_account.length() > 0) {

                        if (!AppState.instance.hasValidAccountNamed(AppState.videoSettings.master_video_account)) {

                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.video_account_differ);
                            builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Reset order: clear the settings, reload the device, then
                                    // return the icon and subtitle to the no-account look. This
                                    // keeps the row consistent without rebuilding the page.
                                    TaskFragment.initVideoSettings();
                                    listener.reloadDevice( AppState.deviceIndex);
                                    deleteImage.setVisibility(View.GONE);
                                    videoSub.setText(R.string.titNoVideoAccount);
                                }
                            });

                            builder.setNegativeButton(R.string.cancel, null);
                            builder.create().show();
                        }
                        else {

                            // Position of the stored account in AppState.instance.accounts, handed
                            // to the video list page as selectedAccount.
                            int idx = AppState.instance.indexOfAccount(AppState.videoSettings.master_video_account);
                            Bundle args = new Bundle();
                            args.putInt("selectedAccount", idx);
                            listener.openPage(Screen.ZONE_DEVICE_VIDEO_LIST, args);
                        }
                    }
                    else {

                        // With no master account: no accounts gives a toast, and a single account
                        // labelled OK opens its list at index 0. Every other case lets the user
                        // choose from a dialog.
                        if (AppState.instance.accounts.size() == 0){
                            Toast.makeText(getContext(), R.string.titNoVideoDevice, Toast.LENGTH_LONG).show();
                        }
                        else if (AppState.instance.accounts.size() == 1 && AppState.instance.accounts.get(0).label.equals("OK")) {

                            Bundle args = new Bundle();
                            args.putInt("selectedAccount", 0);
                            listener.openPage(Screen.ZONE_DEVICE_VIDEO_LIST, args);
                        }
                        else
                            showVideoAccountDialog();
                    }
                }
            });

            deleteImage.setOnClickListener(new View.OnClickListener()

            {

                @Override
                public void onClick(View v) {
                    // Removal asks for confirmation, showing the account name. Its positive button
                    // clears the settings exactly as the mismatch dialog does.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(AppState.videoSettings.master_video_account);
                    builder.setTitle(R.string.titVideoAccountRemove);
                    builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            TaskFragment.initVideoSettings();
                            listener.reloadDevice(AppState.deviceIndex);
                            deleteImage.setVisibility(View.GONE);
                            videoSub.setText(R.string.titNoVideoAccount);
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
            });

            // The row is shown only once its handlers are attached.
            ll.setVisibility(View.VISIBLE);
        }
        else
            ll.setVisibility(View.INVISIBLE);
    }

    /**
     * Index picked in the account dialog, kept in a field because the nested confirmation listener
     * runs later and reads it there.
     */
    private int selectedAccount;

    /**
     * Shows a single-choice list of account ids. Choosing one asks for confirmation; OK opens the
     * video device list for it, stores its id as master account and reloads the device.
     */
    public void showVideoAccountDialog () {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.video_plant_selection);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);
        for (DeviceDetail det : AppState.instance.accounts) {

            // Only accounts labelled OK are listed, and of those only the one with index 0 or any
            // in state 1. An empty result still shows the dialog with just Cancel.
            if ((det.index == 0 || det.state == 1) && det.label.equals("OK"))
                adapter.add(det.id);
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is a position in the filtered adapter, so the id is mapped back to
                        // its index in the full account list.
                        final String id = adapter.getItem(which);

                        selectedAccount = AppState.instance.indexOfAccount(id);

                        AlertDialog.Builder builderInner = new AlertDialog.Builder(getContext());
                        builderInner.setMessage(id);
                        builderInner.setTitle(R.string.account_selected);
                        builderInner.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The video page is opened with the index first; only then
                                        // is master_video_account set from the same index and the
                                        // device reloaded.
                                        dialog.dismiss();
                                        Bundle args = new Bundle();
                                        args.putInt("selectedAccount", selectedAccount);
                                        listener.openPage(Screen.ZONE_DEVICE_VIDEO_LIST, args);
                                        AppState.videoSettings.master_video_account = AppState.instance.accounts.get(selectedAccount).id;
                                        listener.reloadDevice(AppState.deviceIndex);
                                    }
                                });

                        builderInner.show();
                    }
                });

        builder.show();
    }

    /**
     * Tab strip bound to viewPager in onViewCreated.
     */
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * These accessors return null until onViewCreated has run.
     */
    public PagerAdapter getPagerAdapter () {
        return pagerAdapter;
    }

    public ChildIdViewPager getViewPager () {
        return viewPager;
    }

    public SlidingTabLayout getTabLayout () {
        return mSlidingTabLayout;
    }

    /**
     * Each command row opens its list screen. When the system has no entries of that kind, the row
     * is hidden together with its divider. Scenarios are counted in systemData, the other kinds
     * through TaskFragment.findEntriesByType.
     */
    public void setupOutputsPage (View view) {
        TextView t;

        /** outputs **/

        t = view.findViewById(R.id.cmd_outputs);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.OUTPUTS_LIST, null);
            }
        });

        // The listener is attached before the emptiness check, so a hidden row keeps a handler it
        // can never deliver.
        if (TaskFragment.findEntriesByType(SystemData.EventType.OUT).size() == 0) {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.cmd_div_out).setVisibility(View.GONE);
        }

        /** scenarios **/

        t = view.findViewById(R.id.cmd_scenarios);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.SCENARIOS_LIST, null);
            }
        });

        // Scenarios come from systemData.scenarios, not from the output entries used by the other
        // rows.
        if (AppState.systemData.scenarios.size() == 0) {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.cmd_div_sce).setVisibility(View.GONE);
        }

        /** event progs **/

        t = view.findViewById(R.id.cmd_eve_prog);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage(Screen.EV_PROG_LIST, null);
            }
        });

        if (TaskFragment.findEntriesByType(SystemData.EventType.EVPROG).size() == 0) {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.cmd_div_eve).setVisibility(View.GONE);
        }

        /** motors **/

        t = view.findViewById(R.id.cmd_motors);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.MOTORS_LIST, null);
            }
        });

        if (TaskFragment.findEntriesByType(SystemData.EventType.MOTOR).size() == 0) {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.cmd_div_motors).setVisibility(View.GONE);
        }

        /** smoke generators **/

        t = view.findViewById(R.id.cmd_smoke);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.SMOKE_GEN_LIST, null);
            }
        });

        if (TaskFragment.findEntriesByType(SystemData.EventType.SMOKEGEN).size() == 0) {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.cmd_div_smoke).setVisibility(View.GONE);
        }
    }

    /*
     * system page
     */
    public void setupSystemPage (View view) {
        // The GSM and zone rows always open their screens. The utility row appears only when some
        // utility feature is enabled or users exist.
        TextView t;

        /** --- GSM block --- **/

        t = view.findViewById(R.id.sys_gsm);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.GSM, null);
            }
        });

        /** --- zones and plants block --- **/

        t = view.findViewById(R.id.sys_zone);
        t.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage (Screen.ZONES, null);
            }
        });

        /** --- utility block --- **/

        t = view.findViewById(R.id.sys_utility);
        // Any single true flag, or a non-empty user list, keeps the utility row. Otherwise the row
        // and its divider are removed and no click handler is set.
        if (AppState.systemData.userPasswordEnabled ||
            !AppState.systemData.users.isEmpty() ||
             AppState.systemData.maintenanceEnabled ||
             AppState.systemData.sensorWalkEnabled ||
             AppState.systemData.sirenTestEnabled ||
             AppState.systemData.radiocomEnabled ||
             AppState.systemData.keypadCodeEnabled ||
             AppState.systemData.tagEnabled ||
             AppState.systemData.onDemandEnabled
        ) {

            t.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    listener.openPage(Screen.UTILITY, null);
                }
            });
        }
        else {
            t.setVisibility(View.GONE);
            view.findViewById(R.id.sys_div_utility).setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 is the code used for CALL_PHONE on the security company page. A grant places
     * the pending call as if the row were tapped again; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        if (requestCode == 1 && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // The listener is registered and awaitingCall set before dialling, so the following
            // OFFHOOK report is recognised as this call.
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            awaitingCall = true;
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone)));

        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // Marks home as the current page on every resume, including a return from another screen.
        AppState.currentPage = Screen.HOME;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The host is told the scenario is cancelled before the list positions are saved.
        listener.onScenarioCancelled();
        saveListPositions();
        // These keys match the ones read back in onCreateView.
        outState.putInt("pos_lv_comm", commListPosition);
        outState.putInt("pos_lv_photo", photoListPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        // Pager, adapter and tab strip are rebuilt on each view creation, so every page is
        // recreated from current AppState data.
        viewPager = view.findViewById(R.id.viewpager2);
        viewPager.setChildId(R.id.homeAreaButtHSV);
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        mSlidingTabLayout = view.findViewById(R.id.sliding_tabs2);
        mSlidingTabLayout.setViewPager(viewPager);
        // Page changes reach HomePageChangeListener through the tab strip rather than being set on
        // the pager directly.
        mSlidingTabLayout.setOnPageChangeListener(new HomePageChangeListener());
    }


    private void setupHistoryPage (View view) {
        TextView t;

        /** complete history **/

        t = view.findViewById(R.id.history_complete);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complete history request. The cancelable progress is shown, and the event state
                // is reset (inactive, no overflow, count 0) before sending. The kind C goes into
                // both ReqOrder and historyKind.
                if (listener.connectionState() == ConnectionState.isConnected) {
                    String waitMsg = getString(R.string.waitData);
                    listener.showProgress(waitMsg, 0, true, 0, 0);
                    AppState.systemData.active = false;
                    AppState.systemData.eventsOverflow = false;
                    AppState.systemData.eventCount = 0;
                    AppState.connect.ReqOrder = "C";
                    // The same historyReqValue is sent for every kind of history request.
                    AppState.connect.ReqValue = AppState.historyReqValue;
                    AppState.historyKind = "C";
                    AppState.connect.historyRequest();
                }
                else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        });

        /** system history **/

        t = view.findViewById(R.id.history_system);
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.connectionState() == ConnectionState.isConnected) {
                    String waitMsg = getString(R.string.waitData);
                    listener.showProgress(waitMsg, 0, true, 0, 0);
                    AppState.systemData.active = false;
                    AppState.systemData.eventsOverflow = false;
                    AppState.systemData.eventCount = 0;
                    // Differs from the complete history request only in the kind S.
                    AppState.connect.ReqOrder = "S";
                    AppState.connect.ReqValue = AppState.historyReqValue;
                    AppState.historyKind = "S";
                    AppState.connect.historyRequest();
                }
                else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        });

        /** areas history **/

        for (int ix = 0; ix < 15; ++ix) {
            // Area rows are looked up by the names history_area0 to history_area14. The loop stops
            // at the first missing row, and each divider uses the row name plus d.
            TextView t1;
            View divider;
            String htid = "history_area" + ix;
            t1 = view.findViewById(CommonUtils.getResourceId(getActivity(), htid, "id"));
            // Every row found must have a matching entry in AppState.systemData.areas.
            if (t1 == null) break;
            htid = htid + 'd';
            divider = view.findViewById(CommonUtils.getResourceId(getActivity(), htid, "id"));

            // Any other access state leaves the row and its divider as the layout defines them.
            switch (AppState.systemData.areas[ix].accessState) {
                case AREA_ACCESS_NO:
                    t1.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    break;

                case AREA_ACCESS_YES:
                    t1.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    t1.setText(AppState.systemData.areas[ix].name);
                    break;
                default:
                    break;
            }

            // The tag carries the zero-based area index. The request adds one, so the first area
            // sends order 1 and stores historyKind 1.
            t1.setTag (ix);
            t1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (listener.connectionState() == ConnectionState.isConnected) {
                        String waitMsg = getString(R.string.waitData);
                        listener.showProgress(waitMsg, 0, true, 0, 0);
                        AppState.systemData.active = false;
                        AppState.systemData.eventsOverflow = false;
                        AppState.systemData.eventCount = 0;
                        String areaOrder = Integer.toString((int)v.getTag() + 1);
                        AppState.connect.ReqOrder = areaOrder;
                        AppState.connect.ReqValue = AppState.historyReqValue;
                        AppState.historyKind = areaOrder;
                        AppState.connect.historyRequest();
                    }
                    else
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows up to 15 area buttons named idArea0 to idArea14 and hides those without access. When
     * no area is selected, the first accessible one becomes selected. A click switches the
     * selected area with a collapse and expand animation.
     */
    private void setupAreaButtons (View view) {

        for (int ix = 0; ix < 15; ++ix) {
            Button b;
            View divider;
            String areaId = "idArea" + ix;
            b = view.findViewById(CommonUtils.getResourceId(getActivity(), areaId, "id"));
            if (b == null) break;
            areaId = areaId + 'd';
            // The divider is expected to exist whenever its button does, since both are read
            // without a null check.
            divider = view.findViewById(CommonUtils.getResourceId(getActivity(), areaId, "id"));
            switch (AppState.systemData.areas[ix].accessState) {
                case AREA_ACCESS_NO:
                    b.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    break;

                case AREA_ACCESS_YES:
                    // -1 means no selection, so the first accessible index seen here becomes the
                    // default.
                    if (AppState.selectedAreaIndex == -1)
                        AppState.selectedAreaIndex = ix;
                    b.setVisibility(View.VISIBLE);
                    b.setText(" " + AppState.systemData.areas[ix].name + " ");
                    divider.setVisibility(View.VISIBLE);
                    // The selected area gets a transparent background and all others the
                    // background colour, so the highlight shows by contrast.
                    if (ix == AppState.selectedAreaIndex)
                        b.setBackgroundColor(Color.TRANSPARENT);
                    else
                        b.setBackgroundColor(getResources().getColor(R.color.background_color));
                    break;
                default:
                    break;
            }

            b.setTag (ix);
            b.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Button ab = (Button) v;
                    // Read from the tag because the loop counter changes and cannot be captured by
                    // the listener.
                    final int ix = (int) ab.getTag();
                    // Tapping the area that is already selected does nothing.
                    if (AppState.selectedAreaIndex != ix) {
                        animateArea (areaStatLayout, "collapse");
                        ab.setBackgroundColor(Color.TRANSPARENT);
                        // Here selectedAreaButton still holds the old highlight, which is reset
                        // before the tapped button takes its place.
                        selectedAreaButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                        selectedAreaButton = ab;

                        // selectedAreaIndex changes only inside this delayed runnable, after the
                        // 100 ms collapse, so the panel is refilled for the new area while it is
                        // out of view.
                        Runnable action = new Runnable() {
                            public void run() {
                                AppState.selectedAreaIndex = ix;
                                refreshAreas (null, ix);
                                animateArea(areaStatLayout, "expand");
                            }
                        };

                        // Posted on the handler created in onCreateView.
                        handler.postDelayed(action, 100);
                    }
                }
            });
        }
    }


    /**
     * Builds the home page: area buttons, the bookmark bar, the selected area panel and all status
     * icons. Lookups go through the new page view because it is not attached yet.
     */
    void setupHomePage (View view) {
        LinearLayout l;

        // Must be set before setupAreaButtons and refreshAreas, which show, hide and animate it.
        areaStatLayout = view.findViewById(R.id.layout_area_stat);

        /** --- area buttons --- **/

        setupAreaButtons (view);

        /*----------------------------------------------------*/

        if (AppState.selectedAreaIndex >= 0) {
            // Looked up after setupAreaButtons, which may have just picked the first accessible
            // area as selected.
            String btid = "idArea" + AppState.selectedAreaIndex;
            selectedAreaButton = view.findViewById(CommonUtils.getResourceId(getActivity(), btid, "id"));
        }

        /*----------------------------------------------------*/

        /** --- active scenarios bar --- **/

        l = view.findViewById(R.id.scenarios_bar);
        // A layout without the scenarios bar skips all bookmark buttons.
        if (l != null) {

            SystemData.Scenario e;
            for (int ix = 0; ix < AppState.systemData.scenarios.size(); ++ix) {

                e = AppState.systemData.scenarios.get(ix);
                if (isBookmarkEnabled(SystemData.EventType.SCENARIO, e.id)) {
                    Button btn = new Button(this.getContext());
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_scenario_generico_sel, 0, 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.FILL_PARENT);
                    params.setMargins(0, 0, 20, 0);
                    btn.setLayoutParams(params);
                    btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selector, null));
                    btn.setTransformationMethod(null);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // setBreakStrategy exists only from API 23, so older devices keep the default
                    // line breaking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        btn.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
                    }
                    btn.setEllipsize(TextUtils.TruncateAt.END);
                    btn.setSingleLine();
                    btn.setText(e.name);
                    btn.setTag(e);
                    // Taps go through ScenarioClickListener, which may ask for confirmation before
                    // calling runScenario.
                    btn.setOnClickListener(new ScenarioClickListener(this, e));

                    l.addView(btn);
                }
            }

            // Bookmarked event programs follow the scenarios in the same bar. They are keyed by
            // output number, styled the same way, and routed through EventProgClickListener.
            ArrayList<SystemData.Output> el = TaskFragment.findEntriesByType(SystemData.EventType.EVPROG);
            SystemData.Output ev;
            for (int ix = 0; ix < el.size(); ++ix) {
                ev = el.get(ix);
                if (isBookmarkEnabled(SystemData.EventType.EVPROG, ev.number)) {
                    Button btn = new Button(this.getContext());
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_eveprog_item, 0, 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.FILL_PARENT);
                    params.setMargins(0, 0, 20, 0);
                    btn.setLayoutParams(params);
                    btn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_selector, null));
                    btn.setTransformationMethod(null);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        btn.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
                    }
                    btn.setEllipsize(TextUtils.TruncateAt.END);
                    btn.setSingleLine();
                    btn.setText(ev.text);
                    btn.setTag(ev);
                    btn.setOnClickListener(new EventProgClickListener(this, ev));

                    l.addView(btn);
                }
            }
        }

        /*----------------------------------------------------*/

        refreshAreas (view, AppState.selectedAreaIndex);
        // The icons are looked up in the page view for the same reason as above; an icon missing
        // from the layout is skipped.
        updateBatteryIcon(view);
        updatePowerIcon(view);
        updateGsmIcon(view);
        updateConnectionIcon(view);
        updateMaintenanceIcon(view);
        updateMemAllIcon(view);
        updateAssistanceIcon(view);
        updateDisabledZonesIcon(view);
        updateExcludedZonesIcon(view);
        updateMessagesIcon(view);
    }


    /**
     * Reads a per-device alert flag. SCENARIO with id 4 reads AlertScenary4 and EVPROG with number
     * 4 reads AlertEventProg4. A missing key or any other type gives false.
     */
    public boolean isAlertEnabled (SystemData.EventType type, int idx) {
        SharedPreferences sp;
        String pkd = "device_data_" + AppState.deviceIndex;
        boolean res = false;

        sp = requireActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE);
        // pkd is reused: it held the preferences file name above and now becomes the key.
        switch (type) {
            case SCENARIO:
                pkd = "AlertScenary" + idx;
                break;
            case EVPROG:
                pkd = "AlertEventProg" + idx;
                break;
            default:
                return res;
        }

        res = sp.getBoolean(pkd, false);
        return res;
    }


    /**
     * Same lookup as isAlertEnabled with the prefixes BookmarkScenary and BookmarkEventProg. These
     * flags decide which buttons setupHomePage puts in the bar.
     */
    public boolean isBookmarkEnabled (SystemData.EventType type, int idx) {
        SharedPreferences sp;
        String pkd = "device_data_" + AppState.deviceIndex;
        boolean res = false;

        sp = requireActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE);
        switch (type) {
            case SCENARIO:
                pkd = "BookmarkScenary" + idx;
                break;
            case EVPROG:
                pkd = "BookmarkEventProg" + idx;
                break;
            default:
                return res;
        }

        res = sp.getBoolean(pkd, false);
        return res;
    }


    /**
     * Writes the flag under the same key isAlertEnabled reads. apply saves in the background;
     * other types return without writing.
     */
    public void setAlertEnabled (SystemData.EventType type, int idx, boolean val) {
        SharedPreferences.Editor editor;
        String pkd = "device_data_" + AppState.deviceIndex;

        // The editor is obtained before the type check, so an unsupported type just leaves it
        // unused.
        editor = requireActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE).edit();
        switch (type) {
            case SCENARIO:
                pkd = "AlertScenary" + idx;
                break;
            case EVPROG:
                pkd = "AlertEventProg" + idx;
                break;
            default:
                return;
        }

        editor.putBoolean(pkd, val);
        editor.apply();
    }


    /**
     * Bookmark counterpart of setAlertEnabled. A changed value shows in the home bar only when
     * setupHomePage runs again.
     */
    public void setBookmarkEnabled (SystemData.EventType type, int idx, boolean val) {
        SharedPreferences.Editor editor;
        String pkd = "device_data_" + AppState.deviceIndex;

        editor = requireActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE).edit();
        switch (type) {
            case SCENARIO:
                pkd = "BookmarkScenary" + idx;
                break;
            case EVPROG:
                pkd = "BookmarkEventProg" + idx;
                break;
            default:
                return;
        }

        editor.putBoolean(pkd, val);
        editor.apply();
    }


    /*
     * home fragment status icons
     */

    public void updateConnectionIcon (View head) {
        // With head null the icon is searched in the whole activity, for refreshes after the page
        // exists; otherwise it is searched in head while the page is built. A missing icon or an
        // unlisted state changes nothing.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusConnection) : head.findViewById(R.id.homeStatusConnection);
        if (img == null) return;

        switch (AppState.systemData.connectionState) {
            case CONNECTION_NO_ICON: img.setVisibility(View.GONE);    break;
            case CONNECTION_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updateDisabledZonesIcon (View head) {
        // Same lookup rules as the connection icon, driven by disabledDevicesState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusDisabledZones) : head.findViewById(R.id.homeStatusDisabledZones);
        if (img == null) return;

        switch (AppState.systemData.disabledDevicesState) {
            case DISABLED_DEVICES_NO_ICON: img.setVisibility(View.GONE   ); break;
            case DISABLED_DEVICES_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updateBatteryIcon (View head) {
        // Unlike the on/off icons, the battery icon is never hidden: it is made visible first and
        // then given a drawable by batteryState.
        ImageView img;
        int id = 0;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusBattery) : head.findViewById(R.id.homeStatusBattery);
        if (img == null) return;

        img.setVisibility(View.VISIBLE);
        switch (AppState.systemData.batteryState) {
            case BATT_ABSENT: id = R.drawable.ic_batt_off;    break;
            case BATT_LEV_1:  id = R.drawable.ic_batt_l1;     break;
            case BATT_LEV_2:  id = R.drawable.ic_batt_l2;     break;
            case BATT_LEV_3:  id = R.drawable.ic_batt_l3;     break;
            case BATT_GOOD :  id = R.drawable.ic_batt_l4;     break;
            case BATT_DEAD :  id = R.drawable.ic_batt_guasta; break;
            // An unlisted state returns here, leaving the icon visible with its previous image.
            default: return;
        }

        img.setImageResource(id);
    }


    public void updateMaintenanceIcon (View head) {
        // Same lookup rules, driven by maintenanceState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusMainitenance) : head.findViewById(R.id.homeStatusMainitenance);
        if (img == null) return;

        switch (AppState.systemData.maintenanceState) {
            case MAINTENANCE_NO_ICON: img.setVisibility(View.GONE   ); break;
            case MAINTENANCE_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updateMemAllIcon (View head) {
        // Same lookup rules, driven by memoryAlarmState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusMemAll) : head.findViewById(R.id.homeStatusMemAll);
        if (img == null) return;

        switch (AppState.systemData.memoryAlarmState) {
            case MEM_AL_NO_ICON: img.setVisibility(View.GONE   ); break;
            case MEM_AL_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updateMessagesIcon (View head) {
        // Same lookup rules, driven by messagesState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusMessage) : head.findViewById(R.id.homeStatusMessage);
        if (img == null) return;

        switch (AppState.systemData.messagesState) {
            case MESSAGES_NO_ICON: img.setVisibility(View.GONE   ); break;
            case MESSAGES_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updatePowerIcon (View head) {
        ImageView img;
        int id = 0;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusPower) : head.findViewById(R.id.homeStatusPower);
        if (img == null) return;

        // Always visible; OFF and ON pick the drawable, and any other state keeps the previous
        // image.
        img.setVisibility(View.VISIBLE);
        switch (AppState.systemData.powerState) {
            case OFF: id = R.drawable.ic_power_off; break;
            case ON : id = R.drawable.ic_power_on;  break;
            default: return;
        }

        img.setImageResource(id);
    }


    public void updateAssistanceIcon (View head) {
        // Same lookup rules, driven by assistanceState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusAssistance) : head.findViewById(R.id.homeStatusAssistance);
        if (img == null) return;

        switch (AppState.systemData.assistanceState) {
            case ASSISTANCE_NO_ICON: img.setVisibility(View.GONE   ); break;
            case ASSISTANCE_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    public void updateGsmIcon (View head) {
        ImageView img;
        int id = 0;

        // Unlike the other icons, this one also tolerates a detached fragment, where getActivity
        // returns null.
        img = (head == null) ? (getActivity() == null ? null : getActivity().findViewById(R.id.homeStatusGsm)) : head.findViewById(R.id.homeStatusGsm);
        if (img == null) return;

        switch (AppState.systemData.gsmState) {
            // GSM_NO_ICON returns at once without touching the image. GSM_1 shows the off icon,
            // and GSM_2 to GSM_6 show levels 1 to 5.
            case GSM_NO_ICON: img.setVisibility(View.GONE   ); return;
            case GSM_1      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_off;    break;
            case GSM_2      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_l1; break;
            case GSM_3      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_l2;    break;
            case GSM_4      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_l3;  break;
            case GSM_5      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_l4;  break;
            case GSM_6      : img.setVisibility(View.VISIBLE); id = R.drawable.ic_gsm_l5;    break;
            default: return;
        }

        img.setImageResource(id);
    }

    /**
     * Sets testMode only on position 5 and silent only on position 2. Arming users' pagers have at
     * most two pages, so for them both stay false. invalidateOptionsMenu makes the activity
     * rebuild its menu after each change.
     */
    class HomePageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

            AppState.systemData.testMode = position == 5;
            AppState.systemData.silent = position == 2;
            getActivity().invalidateOptionsMenu();
            saveListPositions();
        }
    }


    /**
     * Creates each page view from its position and the user's level; the view itself serves as the
     * page key.
     */
    private class HomePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            // Arming users see only home, plus commands once commands are enabled; everyone
            // else sees 6 pages. The page indices in the methods below follow this rule.
            if (AppState.systemData.userLevel == SystemData.UserLevel.ARMING)
                return AppState.systemData.commandsEnabled ? 2 : 1;

            // Positions 0 to 5 are the home, commands, images, history, system and security
            // company pages.
            return 6;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches instantiateItem, which returns the page view as its key object.
            return object == view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so each
            // page is rebuilt from current data.
            return POSITION_NONE;
        }


        @Override
        public CharSequence getPageTitle(int position) {


            if (AppState.systemData.userLevel == SystemData.UserLevel.ARMING) {

                // With commands enabled, only positions 0 and 1 have titles and any other position
                // gets an empty string.
                if (AppState.systemData.commandsEnabled)
                    switch (position) {
                        case 0:
                            return getString(R.string.barHome);
                        case 1:
                            return getString(R.string.barCommands);
                        default:
                            return "";
                    }
            }
            else {

                switch (position) {
                    case 0:
                        return getString(R.string.barHome);
                    case 1:
                        return getString(R.string.barCommands);
                    case 2:
                        return getString(R.string.barImages);
                    case 3:
                        return getString(R.string.barHistory);
                    case 4:
                        // The last two titles are uppercased at runtime, unlike the others.
                        return getString(R.string.history_system).toUpperCase();
                    case 5:
                        return getString(R.string.security_company).toUpperCase();
                    default:
                        return "";
                }
            }

            // arming user without commands page: only the home page
            return getString(R.string.barHome);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // view stays null for any position no branch handles, and then nothing is added to the
            // container.
            View view = null;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (AppState.systemData.userLevel == SystemData.UserLevel.ARMING) {
                // While commands are disabled, an arming user's single page is always the home page.
                if (!AppState.systemData.commandsEnabled || position == 0) {
                    view = inflater.inflate(R.layout.home_web_pager, container, false);
                    // The home page setup also refreshes every status icon and the selected area
                    // panel.
                    setupHomePage(view);
                }
                else if (position == 1) {
                    view = inflater.inflate(R.layout.outputs_web_pager, container, false);
                    setupOutputsPage(view);
                }
            }
            else if (position == 0) {
                view = inflater.inflate(R.layout.home_web_pager, container, false);
                setupHomePage(view);
            }
            else if (position == 1) {
                view = inflater.inflate(R.layout.outputs_web_pager, container, false);
                setupOutputsPage(view);
            }
            else if (position == 2) {
                view = inflater.inflate(R.layout.images_web_pager, container, false);
                setupImagesPage(view);
            }
            else if (position == 3) {
                view = inflater.inflate(R.layout.history_web_pager, container, false);
                setupHistoryPage(view);
            }
            else if (position == 4) {
                view = inflater.inflate(R.layout.system_web_pager, container, false);
                setupSystemPage(view);
            }
            else if (position == 5) {
                // Security company page. The cancel and on-demand rows are always hidden. The name
                // and phone come from the per-device preferences, with - shown when missing.
                view = inflater.inflate(R.layout.vigil_web_pager, container, false);

                TextView remotecen = view.findViewById(R.id.rem_center_cancel_id);
                LinearLayout remcenOnDemand = view.findViewById(R.id.rem_center_ondemand_ll);
                remotecen.setVisibility(View.GONE);
                view.findViewById(R.id.rem_center_ondemand_div).setVisibility(View.GONE);
                remcenOnDemand.setVisibility(View.GONE);

                String pkd = "device_data_" + AppState.deviceIndex;
                SharedPreferences sp = getActivity().getSharedPreferences(pkd, Context.MODE_PRIVATE);

                TextView t = view.findViewById(R.id.rem_center_subname);
                String vigil_name = sp.getString("vigil_name", "-");
                t.setText(vigil_name);

                t = view.findViewById(R.id.rem_center_phone_sub);
                // Kept in a field because the row click and onRequestPermissionsResult read it
                // later.
                vigilPhone = sp.getString("vigil_phone", "");
                if (vigilPhone.length() == 0)
                    t.setText("-");
                else
                    t.setText(vigilPhone);


                LinearLayout l = view.findViewById(R.id.rem_center_phone_ll);
                l.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // Without a stored number a toast is shown instead of dialling.
                        if (vigilPhone.length() > 0) {

                            // Without CALL_PHONE the fragment requests it with code 1 and stops;
                            // the call is then placed from onRequestPermissionsResult once
                            // granted.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                                return;
                            }
                            else {

                                // The same sequence as after a granted permission: listen for call
                                // state, flag the expected call, then dial.
                                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                                awaitingCall = true;
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                                startActivity(intent);
                            }
                        }
                        else
                            Toast.makeText(getContext(), R.string.sumPhoneNumber, Toast.LENGTH_LONG).show();
                    }
                });
            }
            if (view != null) {
                // Each page view is tagged with its position minus 100, for example -100 for home
                // and -95 for the security company page.
                view.setTag(position - 100);
                container.addView(view);
            }
            return view;
        }
    }

    public void updateExcludedZonesIcon (View head) {
        // Same lookup rules, driven by excludedZonesState.
        ImageView img;

        img = (head == null) ? getActivity().findViewById(R.id.homeStatusExcludedZones) : head.findViewById(R.id.homeStatusExcludedZones);
        if (img == null) return;

        switch (AppState.systemData.excludedZonesState) {
            case EXCLUDED_ZONES_NO_ICON: img.setVisibility(View.GONE   ); break;
            case EXCLUDED_ZONES_YES    : img.setVisibility(View.VISIBLE); break;
            default: return;
        }
    }


    /*
     * arm / disarm buttons of the selected area
     */
    public void refreshAreas (View view, int areaIndex) {
        // Redraws the arm/disarm panel only when areaIndex is the selected area. The anomaly,
        // alarm list, alarm memory and manage buttons are refreshed on every call that finds all
        // its buttons.
        Button armed;
        Button disarm;
        Button armPerim;
        Button armAll;
        Button zoneOk;
        Button exception;
        Button alarmList;
        Button memAlarm;
        Button manage;
        TextView emptyList;

        // view null means the home page already exists, so the buttons are searched in the
        // activity.
        if (view == null) {
            armed = getActivity().findViewById(R.id.homeArmed);
            disarm = getActivity().findViewById(R.id.homeDisarm);
            armPerim = getActivity().findViewById(R.id.homeArmPerim);
            armAll = getActivity().findViewById(R.id.homeArmAll);
            zoneOk = getActivity().findViewById(R.id.homeZoneOk);
            exception = getActivity().findViewById(R.id.homeException);
            alarmList = getActivity().findViewById(R.id.homeAlarmList);
            memAlarm = getActivity().findViewById(R.id.homeAreeMemAl);
            manage = getActivity().findViewById(R.id.homeManageId);
            emptyList = getActivity().findViewById(R.id.emptyListAreaId);
        }
        else {
            armed = view.findViewById(R.id.homeArmed);
            disarm = view.findViewById(R.id.homeDisarm);
            armPerim = view.findViewById(R.id.homeArmPerim);
            armAll = view.findViewById(R.id.homeArmAll);
            zoneOk = view.findViewById(R.id.homeZoneOk);
            exception = view.findViewById(R.id.homeException);
            alarmList = view.findViewById(R.id.homeAlarmList);
            memAlarm = view.findViewById(R.id.homeAreeMemAl);
            manage = view.findViewById(R.id.homeManageId);
            emptyList = view.findViewById(R.id.emptyListAreaId);
        }

        // If any button is missing, for example because the home page has not been created,
        // nothing is changed.
        if (armed == null || disarm == null || armPerim == null || armAll == null || zoneOk == null ||
            exception == null || alarmList == null || memAlarm == null || emptyList == null || manage == null)
            return;

        // Padding is in pixels; the armed status button and the zone button keep their layout
        // padding.
        armPerim.setPadding(4, 13, 4, 10);
        armAll.setPadding(4, 13, 4, 10);
        disarm.setPadding(4, 13, 4, 10);
        exception.setPadding(4, 13, 4, 10);
        alarmList.setPadding(4, 13, 4, 10);
        memAlarm.setPadding(4, 13, 4, 10);
        manage.setPadding(4, 13, 4, 10);

        // With no area selected the panel is hidden and the empty-area text is shown instead.
        if (AppState.selectedAreaIndex < 0) {
            areaStatLayout.setVisibility(View.GONE);
            emptyList.setText(R.string.emptyListArea);
        }
        else {
            areaStatLayout.setVisibility(View.VISIBLE);
            emptyList.setText(R.string.noText);
            // A refresh for an area other than the selected one leaves the panel's buttons as they
            // were.
            if (AppState.selectedAreaIndex == areaIndex) {
                armed.setVisibility(View.VISIBLE);
                disarm.setVisibility(View.VISIBLE);
                armPerim.setVisibility(View.VISIBLE);
                armAll.setVisibility(View.VISIBLE);
                zoneOk.setVisibility(View.VISIBLE);

                // Each status enables only the moves allowed from it. Armed allows only disarming;
                // disarmed allows perimeter and total arming; perimeter allows disarming and total
                // arming. Any other status keeps the old buttons.
                if (AppState.systemData.areas[areaIndex].status == SystemData.AreaStatus.AREA_ARMED) {
                    armed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_rosso_chiuso_big, 0, 0);
                    armed.setText(R.string.homeArmedTot);
                    disarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    disarm.setEnabled(true);
                    disarm.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (listener.connectionState() == ConnectionState.isConnected) {
                                // Listeners read selectedAreaIndex at tap time, not areaIndex.
                                // ReqOrder is the one-based area number, so index 2 sends "3", and
                                // ReqValue 0 disarms.
                                AppState.connect.ReqOrder = Integer.toString(AppState.selectedAreaIndex + 1);
                                AppState.connect.ReqValue = String.valueOf(0);
                                AppState.connect.armArea();
                            }
                            else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    armPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    armPerim.setEnabled(false);
                    armAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_disab, 0, 0);
                    armAll.setEnabled(false);
                }
                else if (AppState.systemData.areas[areaIndex].status == SystemData.AreaStatus.AREA_DISARMED) {
                    armed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_verde_aperto_big, 0, 0);
                    armed.setText(R.string.homeDisarmed);
                    disarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_disab, 0, 0);
                    disarm.setEnabled(false);
                    armPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_ab, 0, 0);
                    armPerim.setEnabled(true);
                    armPerim.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (listener.connectionState() == ConnectionState.isConnected) {
                                AppState.connect.ReqOrder = Integer.toString(AppState.selectedAreaIndex + 1);
                                AppState.connect.ReqValue = String.valueOf(1);
                                // Value 1 arms the perimeter. Arming, unlike disarming, also
                                // records pendingAreaIndex and copies order and value into auxText
                                // and auxName before armArea.
                                AppState.pendingAreaIndex = AppState.selectedAreaIndex;
                                Connect connect = AppState.connect;
                                connect.auxText = connect.ReqOrder;
                                connect.auxName = connect.ReqValue;
                                connect.armArea();
                            }
                            else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    armAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    armAll.setEnabled(true);
                    armAll.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (listener.connectionState() == ConnectionState.isConnected) {
                                AppState.connect.ReqOrder = Integer.toString(AppState.selectedAreaIndex + 1);
                                // Value 2 arms the whole area.
                                AppState.connect.ReqValue = String.valueOf(2);
                                AppState.pendingAreaIndex = AppState.selectedAreaIndex;
                                Connect connect = AppState.connect;
                                connect.auxText = connect.ReqOrder;
                                connect.auxName = connect.ReqValue;
                                connect.armArea();
                            }
                            else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else if (AppState.systemData.areas[areaIndex].status == SystemData.AreaStatus.AREA_PERIM) {
                    armed.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_perim_big, 0, 0);
                    armed.setText(R.string.homeArmedPer);
                    disarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    disarm.setEnabled(true);
                    disarm.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (listener.connectionState() == ConnectionState.isConnected) {
                                AppState.connect.ReqOrder = Integer.toString(AppState.selectedAreaIndex + 1);
                                AppState.connect.ReqValue = String.valueOf(0);
                                AppState.connect.armArea();
                            }
                            else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    armPerim.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    armPerim.setEnabled(false);
                    armAll.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    armAll.setEnabled(true);
                    armAll.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            if (listener.connectionState() == ConnectionState.isConnected) {
                                AppState.connect.ReqOrder = Integer.toString(AppState.selectedAreaIndex + 1);
                                AppState.connect.ReqValue = String.valueOf(2);
                                // Same request as total arming from the disarmed state, with
                                // pendingAreaIndex recorded after the aux copies instead of
                                // before.
                                Connect connect = AppState.connect;
                                connect.auxText = connect.ReqOrder;
                                connect.auxName = connect.ReqValue;
                                AppState.pendingAreaIndex = AppState.selectedAreaIndex;
                                AppState.connect.armArea();
                            }
                            else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // YES shows the open door with homeZoneNok and NO the closed door with homeZoneOk;
                // any other state keeps the previous look.
                if (AppState.systemData.areas[areaIndex].armedZonesState == SystemData.AreaArmedZonesState.AREA_ARMED_ZONES_YES) {
                    zoneOk.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_aperta_big, 0, 0);
                    zoneOk.setText(R.string.homeZoneNok);
                }
                else if (AppState.systemData.areas[areaIndex].armedZonesState == SystemData.AreaArmedZonesState.AREA_ARMED_ZONES_NO) {
                    zoneOk.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_chiusa_big, 0, 0);
                    zoneOk.setText(R.string.homeZoneOk);
                }
            }
        }

        /** --- anomalies --- **/

        int id;
        // Enabled only when retryCount is positive. The listener is attached in both cases, but a
        // disabled button receives no clicks.
        if (AppState.systemData.retryCount > 0) {
            exception.setEnabled(true);
            id = R.drawable.ic_exception;
        }
        else {
            exception.setEnabled(false);
            id = R.drawable.ic_exception_disab;
        }
        exception.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
        exception.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage(Screen.ANOMALIES, null);
            }
        });

        /** --- alarmed zones --- **/

        alarmList.setEnabled(true);
        // The alarmed zone list is always enabled, whatever the area state.
        alarmList.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage(Screen.INFO_ALARMED_ZONE, null);
            }
        });

        /** --- alarm memory --- **/

        boolean areaMemory = false;
        // Alarm memory looks at all 15 areas for a positive entryTime, whichever area is selected,
        // so areas must hold at least 15 entries.
        for (int ix = 0; ix < 15; ++ix) {
            if (AppState.systemData.areas[ix].entryTime > 0) {
                areaMemory = true;
                break;
            }
        }

        // Disabled only when readIndex is 0 or less and no area has memory; either condition alone
        // enables the button.
        if (AppState.systemData.messageBuffer.readIndex <= 0 && !areaMemory) {
            memAlarm.setEnabled(false);
            id = R.drawable.ic_bell_big_disab;
        }
        else {
            memAlarm.setEnabled(true);
            id = R.drawable.ic_bell_big;
        }
        memAlarm.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
        memAlarm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.openPage(Screen.MEM_ALARM, null);
            }
        });

        /** --- manage --- **/

        if ((TaskFragment.findEntriesByType(SystemData.EventType.SMOKEGEN).size() <= 0 && listener.getManageableCount() <= 0) ||
                AppState.systemData.userLevel == SystemData.UserLevel.ARMING)
            manage.setVisibility(View.GONE);
        else
            manage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    listener.openPage(Screen.MANAGE, null);
                }
            });
    }

    /***** Private fields *****/

    class CallStateListener extends PhoneStateListener {

        Context context;

        CallStateListener (Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged (int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);
            // Two flags track one outgoing call. awaitingCall is set when dialling, and the next
            // OFFHOOK turns it into callInProgress. The IDLE after that clears the flag and
            // unregisters the listener. An IDLE while still awaiting, such as the state reported
            // on registration, is ignored.
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:

                    if (callInProgress) {
                        callInProgress = false;
                        // Unregistering here means call-state updates stop as soon as the tracked
                        // call ends.
                        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (awaitingCall) {
                        awaitingCall = false;
                        callInProgress = true;
                    }
                    break;
            }
        }
    }

    /**
     * Host activity set in onAttach; commands, progress and navigation all go through it.
     */
    private OnHomeEventListener listener;
    /**
     * Created in onCreate and registered only while a call to the security company is expected or
     * running. onDestroy also unregisters it.
     */
    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;

    /**
     * Selected-area panel of the home page, animated on area switches and shown or hidden by
     * refreshAreas.
     */
    private LinearLayout areaStatLayout;
    private ListView listView;

    private ChildIdViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Saved list positions, restored in onCreateView and written in onSaveInstanceState.
     */
    private int commListPosition;
    private int photoListPosition;

    /**
     * Created in onCreateView, so posted area-switch steps run on the thread that built the view.
     */
    private Handler handler;

    /**
     * Phone number for the security company page; empty when none is stored.
     */
    private String vigilPhone;
    /**
     * Call tracking flags, changed when dialling and by CallStateListener.
     */
    private boolean awaitingCall = false;
    private boolean callInProgress = false;

    /***** Overloadable methods *****/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores positions saved under pos_lv_comm and pos_lv_photo; a fresh start begins at 0
        // for both.
        if (savedInstanceState != null) {
            commListPosition = savedInstanceState.getInt("pos_lv_comm", 0);
            photoListPosition = savedInstanceState.getInt("pos_lv_photo", 0);
        }
        else {
            commListPosition = 0;
            photoListPosition = 0;
        }

        handler = new Handler();

        return inflater.inflate(R.layout.home_web_fragment, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is checked. An activity without OnHomeEventListener fails here
        // with a message naming it, and any other context leaves listener unset.
        if (context instanceof Activity){
            Activity a = (Activity) context;

            try {
                listener = (OnHomeEventListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString() + " must implement OnHomeEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callStateListener = new CallStateListener(this.getContext());
        // The telephony manager comes from the activity, which is attached by the time onCreate
        // runs.
        telephonyManager = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Stops call-state updates so the listener does not outlive the fragment.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

}
