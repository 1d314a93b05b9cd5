/*
 * Lists alarm zones from AppState.systemData.zones, skips those whose access is not
 * ZONE_ACCESS_SI, and lets the user enable or disable one zone after a confirmation. A row's
 * button reads the real zone index from the tag on its enable icon. It writes ReqOrder and
 * ReqValue into AppState.connect and picks the first or second group; showConfirmDialog then sends
 * the command on Yes. mapToZoneIndex translates list positions to zone indexes, and the same index
 * tag lets refreshZone redraw one row in place, while refreshZones rebuilds every row.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syvoria.mytertrais.R;

import java.util.ArrayList;

public class ZonesFragment extends ListFragment
{
	private ZoneAdapter adapter;
	private ZonesListener listener;
	/**
	 * Set by the last button click and read when the dialog is confirmed; true selects
	 * enableInputRf instead of enableInput.
	 */
	private boolean       secondGroup;

	public interface ZonesListener
	{
		ConnectionState connectionState ();
		void showProgress (String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
	}

	// mostra una finestra di conferma
	private void showConfirmDialog()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// The request fields were already set by the row click, so confirming only
					// shows progress and issues the command.
					listener.showProgress ("", 0, true, 0, 0);
					if (secondGroup) { AppState.connect.enableInputRf(); }
					else { AppState.connect.enableInput(); }
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					// On No, ReqOrder and ReqValue stay set but no command is sent.
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
		builder.setTitle (getString(R.string.titleZoneConfirm));
		builder.setMessage (getString(R.string.confirm_action)).setPositiveButton (getString(R.string.confirm_action_yes), dialogClickListener)
			.setNegativeButton (getString(R.string.confirm_action_no), dialogClickListener).show();
	}
	
	// Aggiornamento grafica pagina per 1 zona
	public void refreshZone (int idx)
	{
		ImageView    iconEnable, iconOpen, iconArmed;
		Button       toggleButton;
	
		// Only rows currently on screen are searched, so an off-screen zone is redrawn only when
		// getView next builds its row.
		for (int i = 0; i < getListView().getChildCount(); i++)
		{
			View        listItem = getListView().getChildAt (i);

			iconEnable = (ImageView) listItem.findViewById (R.id.zoneEnable);
			iconOpen = (ImageView) listItem.findViewById (R.id.zoneOpen);
			iconArmed = (ImageView) listItem.findViewById (R.id.zoneArmed);
			toggleButton = (Button) listItem.findViewById (R.id.bEnableDisable);
			// Rows are matched on the real zone index that getView stored, not on the list
			// position.
			if (((Integer) iconEnable.getTag()).intValue() == idx)
			{
				if (AppState.systemData.zones.get (idx).enable == SystemData.ZoneEnableState.ZONE_ENABLE_YES)
				{
					toggleButton.setText (R.string.strZoneDisable);
					iconEnable.setImageResource (R.drawable.ic_stato_zona_chiuso);
					if (AppState.systemData.zones.get (idx).level == SystemData.ZoneLevelState.ZONE_HIGH)
					{
						iconOpen.setImageResource (R.drawable.ic_porta_aperta);
						iconOpen.setVisibility (View.VISIBLE);
					}
					else if (AppState.systemData.zones.get (idx).level == SystemData.ZoneLevelState.ZONE_LOW)
					{
						iconOpen.setImageResource (R.drawable.ic_porta_chiusa);
						iconOpen.setVisibility (View.VISIBLE);
					}
					else
					{
						// A level that is neither high nor low hides the open icon.
						iconOpen.setVisibility (View.INVISIBLE);
					}
					if (AppState.systemData.zones.get (idx).active == SystemData.ZoneActiveState.ZONE_ACTIVE_YES)
					{
						iconArmed.setImageResource (R.drawable.ic_lucchetto_rosso_chiuso);
						iconArmed.setVisibility (View.VISIBLE);
					}
					else if (AppState.systemData.zones.get (idx).active == SystemData.ZoneActiveState.ZONE_ACTIVE_NO)
					{
						iconArmed.setImageResource (R.drawable.ic_lucchetto_verde_aperto);
						iconArmed.setVisibility (View.VISIBLE);
					}
					else
					{
						iconArmed.setVisibility (View.INVISIBLE);
					}
				}
				else
				{
					toggleButton.setText (R.string.strZoneEnable);
					iconEnable.setImageResource (R.drawable.ic_stato_zona_aperto);
					iconOpen.setImageResource (R.drawable.ic_disabled_zones);
					iconOpen.setVisibility (View.VISIBLE);
					iconArmed.setVisibility (View.INVISIBLE);
				}
				
				// Each zone has at most one visible row, so the search stops at the first match.
				break;
			}
		}
	}
	
	public void refreshZones()
	{
		// Rebuilds every row and recounts hidden zones, so changes to access take effect as well
		// as changes to state.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onAttach (Context context)
	{
		super.onAttach (context);
		// A Context that is not an Activity leaves listener unset.
		if (context instanceof Activity)
		{
			Activity activity = (Activity) context;
		
			try
			{
				listener = (ZonesListener) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException (activity.toString() + " must implement ZonesListener");
			}
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// creo l'array adapter per istanziare la ListView
		adapter = new ZoneAdapter (getActivity(), R.layout.zones_list_item, AppState.systemData.zones);
		setListAdapter (adapter);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate (R.layout.info_alarmed_zones_fragment, container, false);

		TextView infoText = (TextView) rootView.findViewById (R.id.infoTitleInt);
		infoText.setText (R.string.barZones);

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AppState.currentPage = Screen.ZONES;
	}
	
	//***************************************************************************************************
	// CLASSE ADAPTER
	//***************************************************************************************************
	public class ZoneAdapter extends ArrayAdapter <SystemData.Zone>
	{
		int           layoutResId;
		Context       context;
		ArrayList<SystemData.Zone> zones;
		
		ZoneAdapter (Context context, int layoutResourceId, ArrayList<SystemData.Zone> zones)
		{
			super (context, layoutResourceId, zones);
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.zones = zones;
		}

		/**
		 * Counts zones whose access is not ZONE_ACCESS_SI; these are left out of the list.
		 */
		private int countHiddenZones()
		{
			int nhidden = 0;

			for (int i=0; i<zones.size(); i++)
			{
				if (zones.get(i).access != SystemData.ZoneAccessState.ZONE_ACCESS_SI)
					nhidden++;
			}

			return nhidden;
		}

		// restituisce il numero di zone nascoste comprese tra 0,1,...,index
		private int countHiddenUpTo(int index)
		{
			int nhidden = 0;

			for (int i=0; i<=index; i++)
			{
				if (zones.get(i).access != SystemData.ZoneAccessState.ZONE_ACCESS_SI)
					nhidden++;
			}

			return nhidden;
		}

		// restituisce l'indice della zona (nascosta o meno) che occupa la posizione index nella lista delle zone visibili
		private int mapToZoneIndex(int index)
		{
			// Example: with access [SI, not, not, SI], position 1 counts one hidden zone up to
			// index 1. The loop moves delta to 1, finds zone 2 hidden too and moves again, ending
			// at zone 3.
			int nhidden = countHiddenUpTo(index);
			int delta = 0;

			// i is wound back for each extra hidden zone met, so delta ends past every hidden zone
			// that lies before the target.
			for (int i=0; i<nhidden; i++)
			{
				delta++;
				if (zones.get(index + delta).access != SystemData.ZoneAccessState.ZONE_ACCESS_SI)
					i--;
			}

			return index + delta;
		}

		@Override
		public int getCount()
		{
			// Only visible zones are rows, e.g. 10 zones with 2 hidden give 8 rows.
			return (zones.size() - countHiddenZones());
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			
			ZoneViewHolder holder = null;
			
			// The click listener is attached only when a row is inflated; recycled rows keep it
			// and read their zone from the tag at click time.
			if (row == null)
			{
				row = ((Activity) context).getLayoutInflater().inflate (layoutResId, parent, false);
				
				row.findViewById (R.id.bEnableDisable).setOnClickListener (new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						if (listener.connectionState() == ConnectionState.isConnected)
						{
							// Climbs two parents from the button to the row, so the button must
							// stay nested two levels below the item root of zones_list_item.
							ViewGroup row = (ViewGroup) v.getParent().getParent();
							ImageView icon = (ImageView) row.findViewById (R.id.zoneEnable);
							int index = (Integer) icon.getTag();
							int order;
							// Indexes below 104 go to the first group unchanged; from 104 up, they
							// count from 0 in the second group, e.g. index 105 gives order 1 and
							// ReqOrder "2".
							if (index < 104)
							{
								secondGroup = false;
								order = index;
							}
							else
							{
								secondGroup = true;
								order = index - 104;
							}
							
							// se la zona è abilitata la disabilito, altrimenti la abilito
							
							if (AppState.systemData.zones.get (index).enable == SystemData.ZoneEnableState.ZONE_ENABLE_YES)
							{
								// The request asks for the opposite state, ReqValue "0" for an
								// enabled zone and "1" otherwise, with a 1-based ReqOrder.
								AppState.connect.ReqOrder = Integer.toString (order + 1);
								AppState.connect.ReqValue = String.valueOf (0);
							}
							else
							{
								AppState.connect.ReqOrder = Integer.toString (order + 1);
								AppState.connect.ReqValue = String.valueOf (1);
							}
							// Nothing is sent yet; the command goes out only if the dialog is
							// confirmed.
							showConfirmDialog ();
						}
						else
						{
							Toast.makeText (getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
						}
					}
				});

				holder = new ZoneViewHolder();
				holder.openIcon = (ImageView) row.findViewById (R.id.zoneOpen);
				holder.armedIcon = (ImageView) row.findViewById (R.id.zoneArmed);
				holder.enableIcon = (ImageView) row.findViewById (R.id.zoneEnable);
				holder.nameText = (TextView) row.findViewById (R.id.zoneName);
				holder.toggleButton = (Button) row.findViewById (R.id.bEnableDisable);

				row.setTag (holder);
			}
			else
			{
				holder = (ZoneViewHolder) row.getTag();
			}

			// Hidden zones are skipped by mapping the position to the real index, e.g. position 1
			// maps to zone 2 when zone 1 is hidden.
			int idx = mapToZoneIndex(position);

			SystemData.Zone zone = zones.get (idx);
			holder.nameText.setText (zone.label);
			if (zone.enable == SystemData.ZoneEnableState.ZONE_ENABLE_YES)
			{
				holder.toggleButton.setText (R.string.strZoneDisable);
				if (zone.level == SystemData.ZoneLevelState.ZONE_HIGH)
				{
					holder.openIcon.setImageResource (R.drawable.ic_porta_aperta);
					holder.openIcon.setVisibility (View.VISIBLE);
				}
				else if (zone.level == SystemData.ZoneLevelState.ZONE_LOW)
				{
					holder.openIcon.setImageResource (R.drawable.ic_porta_chiusa);
					holder.openIcon.setVisibility (View.VISIBLE);
				}
				else
				{
					// The image is reset even though it is hidden, so a recycled row never carries
					// another zone's icon.
					holder.openIcon.setImageResource (R.drawable.ic_porta_chiusa);
					holder.openIcon.setVisibility (View.INVISIBLE);
				}
				if (zone.active == SystemData.ZoneActiveState.ZONE_ACTIVE_YES)
				{
					holder.armedIcon.setImageResource (R.drawable.ic_lucchetto_rosso_chiuso);
					holder.armedIcon.setVisibility (View.VISIBLE);
				}
				else if (zone.active == SystemData.ZoneActiveState.ZONE_ACTIVE_NO)
				{
					holder.armedIcon.setImageResource (R.drawable.ic_lucchetto_verde_aperto);
					holder.armedIcon.setVisibility (View.VISIBLE);
				}
				else
				{
					holder.armedIcon.setImageResource (R.drawable.ic_lucchetto_verde_aperto);
					holder.armedIcon.setVisibility (View.INVISIBLE);
				}
				holder.enableIcon.setImageResource (R.drawable.ic_stato_zona_chiuso);				
			}
			else
			{
				// A disabled zone shows the disabled icon and hides the armed icon, whatever its
				// level or active state.
				holder.toggleButton.setText (R.string.strZoneEnable);
				holder.openIcon.setImageResource (R.drawable.ic_disabled_zones);
				holder.openIcon.setVisibility (View.VISIBLE);
				holder.armedIcon.setImageResource (R.drawable.ic_lucchetto_verde_aperto);
				holder.armedIcon.setVisibility (View.INVISIBLE);
				holder.enableIcon.setImageResource (R.drawable.ic_stato_zona_aperto);
			}
			
			// The real zone index is stored here for the click handler and for refreshZone.
			holder.enableIcon.setTag (Integer.valueOf (idx));

			return row;
		}
		
		/**
		 * Keeps a row's views so recycled rows skip the findViewById lookups.
		 */
		class ZoneViewHolder
		{
			ImageView openIcon;
			ImageView armedIcon;
			ImageView enableIcon;
			TextView  nameText;
			Button    toggleButton;
		}
	}
}
