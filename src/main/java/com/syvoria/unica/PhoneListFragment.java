/*
 * Shows the phone clients registered on one account and lets the user approve pending phones or
 * remove phones, with the requests made by a presenter. onCreate reads the account index, shows
 * progress and asks for the client list. The presenter answers through onResult. A "clientauth"
 * answer triggers a fresh list request, and a "clientlist" answer refills the clients list and
 * redraws the adapter. Progress is started on the host activity before a request and ended with
 * onScenarioCancelled once an answer arrives. The adapter and onResult share the same clients list
 * object.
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.common.CommonUtils;
import com.syvoria.mytertrais.R;
import app.net.model.KeymasterResponse;

import java.util.ArrayList;

/**
 * A fragment representing a phone List.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link PhoneListListener} interface.
 */
public class PhoneListFragment extends ListFragment implements PhoneListPresenter.ResultCallback {

	/**
	 * The current account selected for this fragment
	 */
    int accountIndex;	
    /**
     * The current list of phones to be displayed
     */
    private ArrayList<KeymasterResponse.PhoneClient> clients = new ArrayList<>();
    /**
     * Callback to the activity
     */
    private PhoneListListener listener;
    /**
     * Adapter for validating/deleting phone
     */
    private PhoneListAdapter phoneAdapter;
    /**
     * Instance of the Keymaster API proxy
     */
    private PhoneListPresenter presenter;
    
    // Container Activity must implement this interface
    public interface PhoneListListener {
        /**
         * Called before each request this fragment starts. onScenarioCancelled is the call that
         * ends that progress again.
         */
        void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
		void onScenarioCancelled();
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof Activity) {
            Activity myact = (Activity) activity;
            try {
                // If the context is not an Activity, no cast is attempted and listener stays null.
                listener = (PhoneListListener) myact;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnPhoneListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
	    if (args != null) {
	    	// A missing "selectedAccount" key gives -1. With no arguments at all, the field keeps
	    	// its default of 0.
	    	accountIndex = args.getInt("selectedAccount", -1);
	    }
        presenter = new PhoneListPresenter(this);
	    // Without a network no request is sent, so the list stays empty, but the adapter below is
	    // still installed.
	    if(CommonUtils.isNetworkAvailable(getActivity()))	{
	    	//Initial list of phones
	    	listener.showProgress("", 0, false,0,0);
	    	presenter.listClients(AppState.instance.accounts.get(accountIndex).deviceName,accountIndex);
	    }
	    else {
			Toast.makeText(getActivity(), R.string.noInternetConnection,
					Toast.LENGTH_LONG).show();
		}
        // The adapter wraps the clients list itself, so onResult can refill that list in place and
        // only needs to notify the adapter.
        phoneAdapter = new PhoneListAdapter(getActivity(), R.layout.phone_list_item, clients);
        setListAdapter(phoneAdapter);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.phone_list_fragment, container, false);
       
        return root;
    }

    @Override
    public void onResume() {
     	super.onResume();
    	AppState.currentPage=Screen.PHONE_LIST;
    }

	private class PhoneListAdapter extends ArrayAdapter<KeymasterResponse.PhoneClient> {
		Context context;
		int layoutResourceId;
		ArrayList<KeymasterResponse.PhoneClient> data;

		public PhoneListAdapter(Context context, int layoutResourceId,
				ArrayList<KeymasterResponse.PhoneClient> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			PhoneViewHolder holder;
			
			if (convertView == null) {
				LayoutInflater inflater =((Activity) context).getLayoutInflater();
				convertView = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new PhoneViewHolder();
				holder.name = convertView.findViewById(R.id.phoneName);
				holder.deleteButton = convertView.findViewById(R.id.deletePhone);
				holder.switchView = convertView.findViewById(R.id.switchPhone);

				convertView.setTag(holder);
			} else {
				holder = (PhoneViewHolder) convertView.getTag();
			}
			
			// Listeners are set again on every bind because rows are recycled, so each click uses
			// the position of the row's latest bind. Only a "pending" client reacts to the switch,
			// and it is authorized with true.
			holder.switchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    KeymasterResponse.PhoneClient client = data.get(position);
                    if(client.status.equals("pending")) {
                    	if(CommonUtils.isNetworkAvailable(getActivity()))	{
        			    	listener.showProgress("", 0, false,0,0);
                    		presenter.authorizeClient(AppState.instance.accounts.get(accountIndex).deviceName,client.id, accountIndex, true);
        			    }
        			    else {
        					Toast.makeText(getActivity(), R.string.noInternetConnection,
        							Toast.LENGTH_LONG).show();
        				}
                    }
                }
            });
			// Removal goes through the same authorizeClient call, but with false.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    KeymasterResponse.PhoneClient client = data.get(position);
                    if(CommonUtils.isNetworkAvailable(getActivity()))	{
    			    	listener.showProgress("", 0, false,0,0);
                		presenter.authorizeClient(AppState.instance.accounts.get(accountIndex).deviceName,client.id, accountIndex, false);
    			    }
    			    else {
    					Toast.makeText(getActivity(), R.string.noInternetConnection,
    							Toast.LENGTH_LONG).show();
    				}
                }
            });
			KeymasterResponse.PhoneClient phone = data.get(position);
			holder.name.setText(phone.descr);
			// The row is chosen by status. "pending" shows an unchecked switch plus delete, and
			// "allow" shows only delete. Any other status hides both controls, so such a row
			// cannot be changed.
			if(phone.status.equals("pending")) {
				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setChecked(false);
				holder.deleteButton.setVisibility(View.VISIBLE);
			}
			else if (phone.status.equals("allow")) {
				holder.switchView.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.switchView.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		class PhoneViewHolder {
			TextView name;
			Switch switchView;
			ImageButton deleteButton;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	}

	/**
	 * Callbacks can come from a background thread, so handling moves to the UI thread.
	 * getActivity() is null once the fragment is detached, and the answer is dropped then. An
	 * answer with no result only ends the progress.
	 */
	@Override
	public void onResult(final String json, String role, final String operation, final int index, String error) {
	    // Here we have the response in json from the server
	    final Activity activity = getActivity();
	    if (activity == null) return;
	    activity.runOnUiThread(new Runnable(){	
	        @Override
	        public void run() {
	        	// A null json gives a null response, which falls to the else branch and only ends
	        	// the progress.
	        	KeymasterResponse response=json == null ? null : KeymasterResponse.fromJson(json);
	        	
				if(response!=null && response.result!=null) {
					// After an authorize answer the list is requested again and the progress is
					// left showing until the "clientlist" answer ends it. Without a network the
					// progress is ended at once and a toast is shown.
					if(operation.equals("clientauth")){
	        			if(CommonUtils.isNetworkAvailable(activity)) presenter.listClients(AppState.instance.accounts.get(index).deviceName,index);
					    else {
					    	listener.onScenarioCancelled();
					    	Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
					    }
					}
					if(operation.equals("clientlist")) {
						// The progress shown before each request ends with the list's answer.
						listener.onScenarioCancelled();
						// The list is replaced only when the result is "OK" and a client list is
						// present. Any other result leaves the phones already shown unchanged. For
						// example, an answer with three clients, one of them "owner", leaves two
						// rows.
						if(response.result!=null && response.result.equals("OK") && response.clientlist!=null) {
							clients.clear();
							for(KeymasterResponse.PhoneClient client:response.clientlist) {
								//Skip the owner entry
								if(!client.status.equals("owner")) clients.add(client);
							}
							phoneAdapter.notifyDataSetChanged();
						}
					}
				} else {
					listener.onScenarioCancelled();
				}
	        }
	    });
	}
}
