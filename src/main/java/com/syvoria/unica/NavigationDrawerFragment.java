package com.syvoria.unica;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.syvoria.mytertrais.R;

/**
 * The navigation drawer (static in main_activity): a list of the NavigationSection values. A
 * tap checks the item, closes the drawer and passes the section to the activity.
 */
public class NavigationDrawerFragment extends Fragment
{
	/**
	 * Implemented by the host activity. onAttach casts the context to it, so any other host throws
	 * ClassCastException.
	 */
	public interface NavigationDrawerCallbacks
	{
		void navigateTo(NavigationSection section);
	}

	private NavigationDrawerCallbacks callbacks;
	private ListView drawerListView;
	private DrawerLayout drawerLayout;
	private View fragmentContainerView;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		callbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The drawer toggle gets the action bar's home button through onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		drawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// The titles follow the order of NavigationSection.
		drawerListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1,
				new String[] {getString(R.string.barHome), getString(R.string.titSetup), getString(R.string.aboutTitle)}));
		// Item 0 is checked at start, matching HOME, the first NavigationSection value.
		drawerListView.setItemChecked(0, true);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectItem(position);
			}
		});
		return drawerListView;
	}

	/**
	 * Called by the activity once its layout is set; fragmentId is this fragment's place in
	 * drawerLayout. The action bar's home button then opens and closes the drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		// getActivity() is set only once the fragment is attached, so setUp must come after that.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		// The activity must have a support action bar here.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		// Posted, so the indicator follows the drawer state the layout restores.
		drawerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				drawerToggle.syncState();
			}
		});
	}

	/**
	 * position indexes NavigationSection.values(), so the list titles and the enum must keep the
	 * same order and count. Needs setUp first, for drawerLayout and fragmentContainerView.
	 */
	public void selectItem(int position)
	{
		drawerListView.setItemChecked(position, true);
		drawerLayout.closeDrawer(fragmentContainerView);
		callbacks.navigateTo(NavigationSection.values()[position]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Needs setUp first. The toggle consumes the home button, and other items go to the
		// default handling.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
