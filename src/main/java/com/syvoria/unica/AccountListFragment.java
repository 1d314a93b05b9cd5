/*
 * Shows every account in the shared list as a row whose level and status text come from the
 * device's state and index pair, with delete and phone-list controls. The delete button opens a
 * confirmation through DeleteButtonListener, and ConfirmDeleteListener then calls
 * accountPresenter.unregisterDevice with the row position. The presenter's reply returns through
 * onResult. There, an "unregister" result of "OK" or "accid_not_found" removes the entry at the
 * reported index from AppState, tells the activity and redraws the list. The host activity must
 * implement AccountListListener, which is also how the phone-list control opens the next screen.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.net.model.KeymasterResponse;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

/**
 * Lists the accounts in AppState.instance and handles the presenter's reply to an unregister
 * request.
 */
public class AccountListFragment extends ListFragment implements PhoneListPresenter.ResultCallback {

	/**
	 * Created in onCreate with this fragment as its callback; ConfirmDeleteListener reaches it
	 * directly through the fragment, so it stays package-visible.
	 */
	PhoneListPresenter accountPresenter;
	
	/**
	 * Shares the list object held by AppState, so removals made through AppState.instance show
	 * up in the adapter after notifyDataSetChanged.
	 */
	private ArrayList<DeviceDetail> accounts = AppState.instance.accounts;

	private AccountAdapter adapter;

	/**
	 * Set only in onAttach, and used by the phone-list click handler and onResult.
	 */
	private AccountListListener listener;

	public AccountListFragment() {
	}

   public interface AccountListListener {
        void openPage(Screen name, Bundle data);
        void onAccountDeleted();
    }

    /**
     * Needs adapter, which exists only after onCreate has run.
     */
    public void refreshList(){
    	adapter.notifyDataSetChanged();
    }
    
    @Override
	public void onAttach(Context activity) {
        super.onAttach(activity);

        // A Context that is not an Activity is skipped, leaving listener null.
        if (activity instanceof Activity){
    		Activity a = (Activity) activity;

	        try {
	            // A host that does not implement the interface fails here, at attach time, with a
	            // message naming the missing interface, rather than at the first click.
	            listener = (AccountListListener) a;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(a.toString()
	                    + " must implement OnAccountListListener");
	        }
	    }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	accountPresenter = new PhoneListPresenter(this);
    	// The adapter is given the shared accounts list itself, so it reads whatever AppState
    	// currently holds.
    	adapter = new AccountAdapter(getActivity(), R.layout.account_list_item, accounts);
    	setListAdapter(adapter);
    }
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.phone_list_fragment, container, false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this screen as current each time it comes back to the foreground.
		AppState.currentPage = Screen.VIDEO_ACCOUNT_LIST;
	}
		    	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	class AccountAdapter extends ArrayAdapter<DeviceDetail> {

		int layoutResourceId;
		/**
		 * The same list object passed to super, so get(position) and the adapter's count agree.
		 */
		ArrayList<DeviceDetail> phones;
		Context context;

		public AccountAdapter(Context context, int layoutResourceId, ArrayList<DeviceDetail> phones) {
			super(context, layoutResourceId, phones);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.phones = phones;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AccountViewHolder holder = null;

			// Rows are recycled: a new row is inflated and its views cached in a holder tag, while
			// a reused row takes its holder back from the tag.
			if(row == null){
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new AccountViewHolder();

				holder.accountName=(TextView)row.findViewById(R.id.accountName);
	            holder.accountStatus=(TextView)row.findViewById(R.id.accountStatus);
	            holder.deleteButton=(ImageButton)row.findViewById(R.id.deleteAccount);
	            holder.goToPhoneList=(TextView)row.findViewById(R.id.accountGoToPhoneList);

				row.setTag(holder);

			}
			else{
				holder = (AccountViewHolder)row.getTag();
			}

			final DeviceDetail d = phones.get(position);

			holder.accountName.setText(d.id);
			
			// Reset on every bind because a recycled row may still have the button hidden from an
			// earlier loan or installer row.
			holder.deleteButton.setVisibility(View.VISIBLE);
			
		    // Admin and installer rows leave sStatus empty and show only the level, and any
		    // state/index pair other than the four below leaves both strings empty.
		    String sLevel = "";
		    String sStatus = "";
			if (d.state == 1 && d.index == 1) {
                // admin
                holder.goToPhoneList.setVisibility(View.VISIBLE);
			    sLevel = getString(R.string.video_setup_level) + " " + getString(R.string.video_setup_admin);
			} else if (d.state == 1 && d.index == 0) {
                // loan
			    sLevel = getString(R.string.video_setup_level) + " " + getString(R.string.video_setup_loan);
                holder.deleteButton.setVisibility(View.GONE);
                holder.goToPhoneList.setVisibility(View.VISIBLE);
			    // Any label but "suspended", null included, shows as enabled.
			    if ("suspended".equals(d.label)) {
				    sStatus = " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_disabled);
                } else {
				    sStatus = " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_enabled);
                }
            } else if (d.state == 0 && d.index == 1) {
			    // installer
                holder.deleteButton.setVisibility(View.GONE);
                holder.goToPhoneList.setVisibility(View.GONE);
		        sLevel = getString(R.string.video_setup_level) + " " + getString(R.string.video_setup_installer);
            } else if (d.state == 0 && d.index == 0) {
		        // user
			    sLevel = getString(R.string.video_setup_level) + " " + getString(R.string.video_setup_user);
                holder.goToPhoneList.setVisibility(View.GONE);
                // The null check comes first so the equals calls below can't be made on a null
                // label. For example, a user with label "pending" shows the level text followed by
                // the status and pending strings.
                if (d.label == null || d.label.equals("?")) {
                    sStatus = " " + getString(R.string.video_setup_status) + " ?";
                } else if (d.label.equals("pending")) {
                    sStatus = " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_pending);
                } else if (d.label.equals("suspended")) {
			        sStatus = " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_disabled);
                } else {
				    sStatus = " " + getString(R.string.video_setup_status) + " " + getString(R.string.video_setup_enabled);
                }
            }
            holder.accountStatus.setText(sLevel + sStatus);
			
			// A new listener is bound each time so that a recycled row deletes the device and
			// position it now shows, not those of its earlier item.
			holder.deleteButton.setOnClickListener(new DeleteButtonListener(AccountListFragment.this, this, d, position));

            holder.goToPhoneList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    // The row position is the only data handed to the phone-list screen, under the
                    // key "selectedAccount".
                    b.putInt("selectedAccount", position);
                    listener.openPage(Screen.PHONE_LIST, b);
                }
            });

			return row;
		}

		class AccountViewHolder{
			TextView accountName;
            TextView accountStatus;
            ImageButton deleteButton;
            TextView goToPhoneList;
        }
	}

	/**
	 * Runs off the UI thread, so the work is posted to the UI thread. getActivity() is null once
	 * the fragment is detached, and the answer is dropped then.
	 */
	@Override
	public void onResult(final String response, String role, final String operation, final int index, final String error) {
		
		final Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // A null response, a null parse result or a null result field all end without any
                // message.
                KeymasterResponse emailResponse = response == null ? null : KeymasterResponse.fromJson(response);
                if (emailResponse != null) {
                    if (emailResponse.result != null){
                        // Replies to any other operation are ignored here.
                        if (operation.equals("unregister")){
                            // Both results are handled alike, so the local entry is removed even
                            // when the server reports the account id as not found.
                            if (emailResponse.result.equals("OK") || emailResponse.result.equals("accid_not_found")) {
                                // Removes the device from the local list of devices
                                AppState.instance.removeAccount(index);
                                // The activity is told before the list redraws.
                                listener.onAccountDeleted();
                                // Refreshes ListView
                                refreshList();
                            } else {
                                // Any other result string is shown to the user as it came.
                                Toast.makeText(getActivity(), emailResponse.result, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }			
			}
		});
	}
}
