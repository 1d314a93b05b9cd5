/*
 * Shows the system users from AppState.systemData.users as a sorted list of names and opens the
 * detail page for the tapped user. onCreate copies the map entries, sorts them and hands them to
 * UserListAdapter, which puts each entry's map key on its name view as a tag. The click handler
 * set in onViewCreated reads that tag back and passes it to the hosting activity, which must
 * implement OnUsersListEventListener.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class UsersListFragment extends ListFragment {

	public interface OnUsersListEventListener {
		public void openPage(Screen screen, Bundle params);
	}
	
	/**
	 * Draws one user name per row and reuses recycled rows through the ItemHolder kept in each
	 * row's tag; items is the same list the base adapter was built with.
	 */
	public static class UserListAdapter extends ArrayAdapter<Map.Entry<Integer, SystemData.User>> {
		
		/**
		 * Holder di una riga. Campi visuali.
		 *
		 */
		class ItemHolder {
			TextView nameView;
		}
		
		ItemHolder holder;
		int layoutResId;
		Context context;
		ArrayList<Map.Entry<Integer, SystemData.User>> items;

		public UserListAdapter(Context ctx, int layoutResourceId, ArrayList<Map.Entry<Integer, SystemData.User>> objects) {
			super(ctx, layoutResourceId, objects);
			
			layoutResId = layoutResourceId;
			context = ctx;
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
				holder = new ItemHolder();
				holder.nameView = (TextView) row.findViewById(R.id.user_name_tv);
				row.setTag(holder);
			} else {
				holder = (ItemHolder)row.getTag();
			}

			// The tag is the user's map key, not the row position, and the click handler relies on
			// it.
			holder.nameView.setTag(items.get(position).getKey());
			holder.nameView.setText(items.get(position).getValue().name);
			
			return row;
		}
	}

	private OnUsersListEventListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// listener stays unset when the context is not an Activity.
		if(context instanceof Activity){
			final Activity activity = (Activity) context;
			try {
				listener = (OnUsersListEventListener) activity;
			} catch (final ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnUsersListEventListener");
			}
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no users there is no first entry, and the list is shown empty.
		Map.Entry<Integer, SystemData.User> firstUser = AppState.systemData.users.isEmpty() ? null : AppState.systemData.users.entrySet().iterator().next();
		ArrayList<Map.Entry<Integer, SystemData.User>> users = new ArrayList<>(AppState.systemData.users.entrySet());
		// The ordering depends on the first entry in the map's iteration order. With no users, or
		// when that first user's index is 0, entries sort by map key. Otherwise they sort by each
		// user's index field: for example, indexes 5, 2 and 9 come out as 2, 5, 9.
		Comparator<Map.Entry<Integer, SystemData.User>> comparator = (firstUser == null || firstUser.getValue().index == 0) ?
				new Comparator<Map.Entry<Integer, SystemData.User>>() {

					@Override
					public int compare(Map.Entry<Integer, SystemData.User> o1, Map.Entry<Integer, SystemData.User> o2) {
						return o1.getKey().compareTo(o2.getKey());
					}
				} : new Comparator<Map.Entry<Integer, SystemData.User>>() {

					@Override
					public int compare(Map.Entry<Integer, SystemData.User> o1, Map.Entry<Integer, SystemData.User> o2) {
						return o1.getValue().index - o2.getValue().index;
					}
				};
		Collections.sort(users, comparator);
		UserListAdapter adapter = new UserListAdapter(getActivity(), R.layout.users_list_item, users);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.users_list_fragment, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		AppState.currentPage = Screen.USERS_LIST;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				TextView nameTV = (TextView) view.findViewById(R.id.user_name_tv);
				
				Bundle params = new Bundle();
				// The value stored under "position" is the map key taken from the adapter tag, not
				// the position of the clicked row.
				params.putInt("position", (Integer) nameTV.getTag());
				listener.openPage(Screen.USER_DETAIL, params);
			}
		});
	}
}
