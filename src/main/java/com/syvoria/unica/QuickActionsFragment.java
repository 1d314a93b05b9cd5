package com.syvoria.unica;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

/**
 * The "manage" page of a connected panel: the smoke generators and the zone photos when the
 * panel has any (the home page hides its manage button when it has neither), and the way back
 * to the home page.
 */
public class QuickActionsFragment extends ListFragment
{
	/**
	 * Implemented by the host activity, which onAttach casts to it.
	 */
	public interface QuickActionsListener
	{
		void openPage(Screen page, Bundle bundle);
		int getManageableCount();
		void showHomeTab(int position);
	}

	private QuickActionsListener listener;
	// the page each row opens; HOME is the home page's first tab
	private final ArrayList<Screen> targets = new ArrayList<>();

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		listener = (QuickActionsListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		((TextView) view.findViewById(R.id.infoTitleInt)).setText(R.string.homeManage);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppState.currentPage = Screen.MANAGE;

		// Rebuilt on each resume. targets and titles are filled in step, so a row's position
		// indexes both.
		targets.clear();
		ArrayList<String> titles = new ArrayList<>();
		if (TaskFragment.findEntriesByType(SystemData.EventType.SMOKEGEN).size() > 0)
		{
			targets.add(Screen.SMOKE_GEN_LIST);
			titles.add(getString(R.string.cmdSmoke));
		}
		if (listener.getManageableCount() > 0)
		{
			targets.add(Screen.PHOTO_LIST);
			titles.add(getString(R.string.barPhoto));
		}
		// The home row is always present and always last, so the list is never empty.
		targets.add(Screen.HOME);
		titles.add(getString(R.string.barHome));
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// HOME does not open as a page. It switches the home page to its first tab.
		if (targets.get(position) == Screen.HOME)
			listener.showHomeTab(0);
		else
			listener.openPage(targets.get(position), null);
	}
}
