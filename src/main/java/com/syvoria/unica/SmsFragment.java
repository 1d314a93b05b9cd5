/*
 * Shows a device's saved SMS command buttons on swipeable tabs and turns a tap on a button into a
 * prefilled text message to the device's phone number. onCreateView loads the button lists from
 * the per-device preferences file into AppState.buttons, but only on a fresh create, and reads the
 * phone number, user name and code. onViewCreated then attaches a pager whose adapter builds the
 * home, output, photo and GSM pages, or only home and photo for model "One". A short tap goes
 * through sendCommand to openSmsComposer; a long press records AppState.selectedItem and offers
 * edit (through the host's openPage) or delete. The public save methods add or replace at
 * AppState.selectedItem, where -1 means append, and write the whole list back as JSON.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mytertrais.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsFragment extends Fragment 
{
	/**
	 * Selects the command sendCommand builds: HOME_SEND, OUT_SEND and PHOTO_REQ read the button at
	 * the given list position, while SIM ignores the position.
	 */
	public enum SmsSendType {HOME_SEND,
							 OUT_SEND,
							 SIM,
							 PHOTO_REQ}

    /**
     * Assigned in onViewCreated from the inflated layout; it is null before that.
     */
    public ViewPager viewPager;

	/**
	 * Used by confirmDelete both to rebuild every page after a removal and to reach the page that
	 * is currently visible.
	 */
	private SmsPagerAdapter pagerAdapter;
	private ButtonActionListener listener;
	/**
	 * A new adapter is created each time its page is built, replacing the previous one; each wraps
	 * the AppState.buttons list for its page. A field stays null until its page has been built at
	 * least once, which is why the save methods check it before refreshing.
	 */
	private HomeAdapter homeAdapter;
	private OutAdapter  outAdapter;
	private PhotoAdapter  photoAdapter;
    /**
     * Points to the per-device file "device_data_<deviceIndex>". It is assigned in onCreateView
     * and again in each save method, and confirmDelete writes through it, so it must already be
     * set when a delete is confirmed.
     */
    private SharedPreferences prefs;
    /**
     * Filled in onCreateView: phoneNumber comes from prefs (empty if missing), while userName and
     * deviceCode come from AppState lists at deviceIndex. sendCommand and openSmsComposer read
     * them.
     */
    private String userName, phoneNumber, deviceCode;
	/**
	 * Set to true by a short tap on any list item and reset to false on each onCreateView; outside
	 * code reads and clears it through the getter and setter.
	 */
	private boolean itemSelected;
	/**
	 * Written only by the page-change listener and only for the five listed models, where it
	 * becomes true exactly when tab 3 (GSM) is selected. For other models it keeps its previous
	 * value, false by default.
	 */
	public boolean onGsmPage;



    /**
     * Must be implemented by the host activity, which onAttach casts to it; every call in this
     * class passes a null bundle.
     */
    public interface ButtonActionListener 
    {
        public void openPage(Screen nextScreen, Bundle bundle);
    }


    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public SmsFragment() 
    {
    }


	/**
	 * Asks for a yes/no confirmation. On yes, it removes the long-pressed entry (index in
	 * AppState.selectedItem) from the list chosen by buttonType, stores that list's JSON under the
	 * matching key, commits, and refreshes the adapters and pages; no does nothing.
	 */
	private void confirmDelete(SmsButtonType buttonType) 
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	// Holds the list size after removal and decides whether the current page's empty
		    	// text is shown; it is only read in the positive branch.
		    	int size = 0;
		        switch (which)
		        {
		         case DialogInterface.BUTTON_POSITIVE:
		        	 SharedPreferences.Editor editor = prefs.edit();
		        	 Gson json = new Gson();
		        	 String jsonString;
		        	 switch(buttonType)
		        	 {
		        	 case HOME_SMS:
		        		 AppState.buttons.homeButtons.remove(AppState.selectedItem);
		        		 size = AppState.buttons.homeButtons.size();
		        		 jsonString =json.toJson(AppState.buttons.homeButtons);
		        		 editor.putString("HomeSmsButtonArray", jsonString);
		        		 homeAdapter.notifyDataSetChanged();
		        		 break;
		        	 case OUT_SMS:
			        	 AppState.buttons.outButtons.remove(AppState.selectedItem);
			        	 size = AppState.buttons.outButtons.size();
			        	 jsonString =json.toJson(AppState.buttons.outButtons);
			        	 editor.putString("OutSmsButtonArray", jsonString);
			        	 outAdapter.notifyDataSetChanged();
			        	 break;
		        	 case PHOTO_SMS:
			        	 AppState.buttons.photoButtons.remove(AppState.selectedItem);
			        	 size = AppState.buttons.photoButtons.size();
			        	 jsonString =json.toJson(AppState.buttons.photoButtons);
			        	 editor.putString("PhotoButtonArray", jsonString);
			        	 photoAdapter.notifyDataSetChanged();
			        	 break;
		        	 }
		        	 // commit writes synchronously, so the stored list matches the in-memory list
		        	 // before the pages are rebuilt.
		        	 editor.commit();
		        	 
		        	 // Because getItemPosition reports every page as gone, this destroys and
		        	 // re-instantiates the pages, so list views and adapters are rebuilt from
		        	 // AppState.buttons.
		        	 pagerAdapter.notifyDataSetChanged();
						
		        	 // currentView comes from setPrimaryItem, so the empty-text toggle applies to
		        	 // whichever page is shown. For example, deleting the only home button leaves
		        	 // size 0 and makes the empty text visible again, and that text is also the
		        	 // tap target that adds a new button.
		        	 View currentView = pagerAdapter.getCurrentView();
		        	 TextView empty = (TextView) currentView.findViewById(android.R.id.empty);
		        	 if (size > 0)
		        		 empty.setVisibility(View.GONE);
		        	 else
		        		 empty.setVisibility(View.VISIBLE);
           
		             break;
		         case DialogInterface.BUTTON_NEGATIVE:
		             //No button clicked
		             break;
		         }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.confirm_action_simple)).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
		    .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Offers edit or delete for the long-pressed item. Edit copies the item into the AppState slot
	 * for its type and opens that type's add screen. Because selectedItem still holds the index, a
	 * later save replaces the entry instead of appending. Delete goes through a second dialog in
	 * confirmDelete.
	 */
	private void showItemMenu(SmsButtonType buttonType) 
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        switch (which)
		        {
		         case DialogInterface.BUTTON_POSITIVE:
		        	 switch(buttonType)
		        	 {
		        	 case HOME_SMS:
		        		 AppState.homeSmsButton = AppState.buttons.homeButtons.get(AppState.selectedItem);
		        		 listener.openPage(Screen.ADD_HOME_SMS_BUTTON, null);
		        		 break;
		        	 case OUT_SMS:
		        		 AppState.outSmsButton = AppState.buttons.outButtons.get(AppState.selectedItem);
		        		 listener.openPage(Screen.ADD_OUT_SMS_BUTTON, null);
		        		 break;
		        	 case PHOTO_SMS:
		        		 // Photo buttons are held in AppState.phoneButton, which is the slot
		        		 // savePhotoButton reads back.
		        		 AppState.phoneButton = AppState.buttons.photoButtons.get(AppState.selectedItem);
		        		 listener.openPage(Screen.ADD_PHOTO_BUTTON, null);
		        		 break;
		        	 }
		             break;
		         case DialogInterface.BUTTON_NEGATIVE:
		        	 confirmDelete(buttonType);
		             break;
		         }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.deviceAction)).setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
		    .setNegativeButton(getString(R.string.deviceDelete), dialogClickListener).show();
	}


	/**
	 * Builds the command text for the chosen send type and hands it to the SMS composer; nothing
	 * is sent from here directly.
	 */
	private void sendCommand(SmsSendType sendType, final int itemPosition)
	{
		HomeSmsButton homeButton;
		OutSmsButton outButton;
		String sendString = "";
		StringBuilder commandBuilder = new StringBuilder(144);
		String callerId="";
		
		// For these models the command is prefixed with the user name and a colon, e.g. user
		// "Casa" and code "1234" give "Casa:1234 dis 1 2".
		if(AppState.model.equals("Unica") || AppState.model.equals("Dogma") || AppState.model.equals("Icon") || AppState.model.equals("SELENE") || AppState.model.equals("VEGA/HUB"))
			callerId = userName + ":";

		switch (sendType)
		{
		case HOME_SEND:
			// Home command layout: optional "user:" prefix, device code, one space, an action
			// word, then the area numbers separated by single spaces.
			commandBuilder.append(callerId + deviceCode + " ");
			homeButton = AppState.buttons.homeButtons.get(itemPosition);
			// A buttonType outside the four cases adds no action word, so only the prefix, code
			// and areas remain.
			switch (homeButton.buttonType)
			{
			case "arm_all":
				commandBuilder.append("tot ");
				break;
			case "disarm":
				commandBuilder.append("dis ");
				break;
			case "arm_perim":
				commandBuilder.append("per ");
				break;
			case "area_query":
				commandBuilder.append("? ");
				break;
			}
			if(homeButton.buttonAreas.size() > 0)
			{
				for(CharSequence numberString : homeButton.buttonAreas)
				{
					// Each area string goes through parseInt, so "03" is written as 3; a
					// non-numeric string throws NumberFormatException before any message is
					// composed.
					commandBuilder.append((Integer.parseInt(numberString.toString())));
					commandBuilder.append(" ");
				}
				// remove last blank
				commandBuilder.setLength(commandBuilder.length()-1);
			}
			break;
			
		case OUT_SEND:
			outButton = AppState.buttons.outButtons.get(itemPosition); 
					
			// Output command uses the same "user:code " start as the home command.
			commandBuilder.append(callerId + deviceCode + " ");
			// append command for action
			switch (outButton.type)
			{
			case "out_off":
				commandBuilder.append("off ");
				break;
			case "out_on":
				commandBuilder.append("on ");
				break;
			case "out_query":
				// The query has no trailing space and the numbers below are skipped for it, giving
				// for example "1234 out ?" without a user prefix.
				commandBuilder.append("out ?");
				break;
			}
			
			// append receiver's numbers
			if ((!outButton.type.equals("out_query")) && (outButton.phoneNumbers.size() > 0))
			{
				for(CharSequence numberString : outButton.phoneNumbers)
				{
					// Example: an "out_on" button with numbers "1" and "2" and code "1234" builds
					// "1234 on 1 2" once the last space is cut.
					commandBuilder.append((Integer.parseInt(numberString.toString())));
					commandBuilder.append(" ");
				}
				// remove last blank
				commandBuilder.setLength(commandBuilder.length()-1);
			}
			
			break;
		
		case SIM:
			// The SIM query carries no user name or code; createGsmPage passes position 0, which
			// is not read here.
			commandBuilder.append("INFO SIM");
			break;		
			
		case PHOTO_REQ:
			
			commandBuilder.append(callerId + deviceCode + " ");
			// Camera and mail numbers are appended as raw strings, without parsing, so zone "2"
			// and mail "1" with code "1234" give "1234 cam2 mail1".
			String cameraNumber = (AppState.buttons.photoButtons.get(itemPosition).zoneNumber);
			String mailNumber = (AppState.buttons.photoButtons.get(itemPosition).mailNumber);
			commandBuilder.append("cam");
			commandBuilder.append(cameraNumber);
			commandBuilder.append(" ");
			commandBuilder.append("mail");
			commandBuilder.append(mailNumber);
			
			break;
		}

		// Trims a single trailing '/' or space. For example, a home "arm_all" button with no areas
		// leaves "1234 tot ", which is sent as "1234 tot". Every case appends text first, so the
		// builder is never empty here.
		char lastChar = commandBuilder.charAt(commandBuilder.length() - 1);
		if ( (lastChar == '/') || (lastChar == ' ') )
			commandBuilder.deleteCharAt(commandBuilder.length() - 1);
	    
		sendString = commandBuilder.toString();
		
		openSmsComposer(sendString);
	}

	
	/**
	 * Builds the outputs tab. Tapping the empty text starts a new button with selectedItem -1, so
	 * saveOutButton appends it; a short tap on a row sends that row's command; a long press opens
	 * the edit/delete menu.
	 */
	private View createOutPage(ViewGroup container, LayoutInflater inflater)
	{
		View page = inflater.inflate(R.layout.outputs_sms_pager, container, false);
		TextView empty = (TextView) page.findViewById(android.R.id.empty);
		if (AppState.buttons.outButtons.size() > 0)
			empty.setVisibility(View.GONE);
		else
			empty.setVisibility(View.VISIBLE);
		empty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppState.outSmsButton = new OutSmsButton();
				AppState.selectedItem = -1;
				listener.openPage(Screen.ADD_OUT_SMS_BUTTON, null);
			}
		});
        
		// The adapter is given the AppState list itself, so additions and removals show after
		// notifyDataSetChanged without building a new adapter.
		outAdapter = new OutAdapter(getActivity(), R.layout.output_list_item, AppState.buttons.outButtons);
		ListView outListView = (ListView) page.findViewById(R.id.listViewOutputSms);
		outListView.setAdapter(outAdapter);

		outListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) 
			{
				itemSelected = true;
				sendCommand(SmsSendType.OUT_SEND, position);
			}
		});

		outListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
										   int position, long id)
			{
				AppState.selectedItem = position;
				showItemMenu(SmsButtonType.OUT_SMS);
				return true;
			}
        });
		
		return page;
	}
	
	
	/**
	 * The GSM tab has a single text view whose tap sends the SIM query; it has no list or adapter.
	 */
	private View createGsmPage(ViewGroup container, LayoutInflater inflater)
	{
		View page = inflater.inflate(R.layout.gsm_sms_pager, container, false);
		
		TextView receiver = (TextView)page.findViewById(R.id.smsGsmQuery);
		receiver.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendCommand(SmsSendType.SIM, 0);
			}
		});
		
		return page;
	}
	
	
	/**
	 * Builds the home tab in the same way as the outputs tab, with the home list, the home adapter
	 * and the ADD_HOME_SMS_BUTTON screen.
	 */
	private View createHomePage(ViewGroup container, LayoutInflater inflater)
	{
		View page = inflater.inflate(R.layout.home_sms_pager, container, false);
		
		TextView empty = (TextView) page.findViewById(android.R.id.empty);
		if (AppState.buttons.homeButtons.size() > 0)
			empty.setVisibility(View.GONE);
		else
			empty.setVisibility(View.VISIBLE);
		empty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A fresh button plus selectedItem -1 is the signal saveHomeButton uses to append
				// rather than replace.
				AppState.homeSmsButton = new HomeSmsButton();
				AppState.selectedItem = -1;
				listener.openPage(Screen.ADD_HOME_SMS_BUTTON, null);
			}
		});

		homeAdapter = new HomeAdapter(getActivity(), R.layout.output_list_item, AppState.buttons.homeButtons);
		ListView homeListView = (ListView) page.findViewById(R.id.listViewHomeSms);
		homeListView.setAdapter(homeAdapter);

		homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) 
			{
				itemSelected = true;
				sendCommand(SmsSendType.HOME_SEND, position);

			}
		});

		homeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
										   int position, long id)
			{
				AppState.selectedItem = position;
				showItemMenu(SmsButtonType.HOME_SMS);
				return true;
			}
        });

		return page;
	}
	
	
	/**
	 * Builds the photo tab in the same way as the other list tabs; new and edited items travel
	 * through AppState.phoneButton.
	 */
	private View createPhotoPage(ViewGroup container, LayoutInflater inflater)
	{
		View page = inflater.inflate(R.layout.photo_sms_pager, container, false);

		TextView empty = (TextView) page.findViewById(android.R.id.empty);
		if (AppState.buttons.photoButtons.size() > 0)
			empty.setVisibility(View.GONE);
		else
			empty.setVisibility(View.VISIBLE);
		empty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppState.phoneButton = new PhotoButton();
				AppState.selectedItem = -1;
				listener.openPage(Screen.ADD_PHOTO_BUTTON, null);
			}
		});

		photoAdapter = new PhotoAdapter(getActivity(), R.layout.output_list_item, AppState.buttons.photoButtons);
		ListView photoListView = (ListView) page.findViewById(R.id.listViewPhotoSms);
		photoListView.setAdapter(photoAdapter);

		photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id)
			{
				itemSelected = true;
				sendCommand(SmsSendType.PHOTO_REQ, position);

			}
		});

		photoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
										   int position, long id)
			{
				AppState.selectedItem = position;
				showItemMenu(SmsButtonType.PHOTO_SMS);
				return true;
			}
		});

		return page;
	}
	
	
	/**
	 * Opens a messaging app through an ACTION_VIEW "sms:" URI with the number as recipient and the
	 * command in the "sms_body" extra. The user still sends the message from that app.
	 */
	private void openSmsComposer(String sendString)
	{
		Intent smsComposer;
		
		smsComposer = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
		smsComposer.putExtra("sms_body", sendString);
		startActivity(smsComposer);
	}
	
	
	public boolean getItemSelected()
	{
		return itemSelected;
	}
	
	
	public void setItemSelected(boolean value)
	{
		itemSelected = value;
	}


    /**
     * Appends the edited home button when selectedItem is -1, otherwise replaces the entry at that
     * index. It then rewrites the whole list as JSON in the current device's file and refreshes
     * the list if its page has been built. getActivity must be non-null, so the fragment has to be
     * attached.
     */
    public void saveHomeButton()
    {
    	if (AppState.selectedItem == -1)
    	{
    		AppState.buttons.homeButtons.add(AppState.homeSmsButton);
    	}
    	else
    	{
    		AppState.buttons.homeButtons.set(AppState.selectedItem, AppState.homeSmsButton);
    	}

		String fileName = "device_data_" + AppState.deviceIndex;
    	prefs = getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson json = new Gson();
        editor.putString("HomeSmsButtonArray", json.toJson(AppState.buttons.homeButtons));
        editor.commit();
        if (homeAdapter != null)
        {
        	homeAdapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Same add-or-replace, persist and refresh steps as saveHomeButton, for the output list and
     * the "OutSmsButtonArray" key.
     */
    public void saveOutButton()
    {
    	if (AppState.selectedItem == -1)
    	{
    		AppState.buttons.outButtons.add(AppState.outSmsButton);
    	}
    	else
    	{
    		AppState.buttons.outButtons.set(AppState.selectedItem, AppState.outSmsButton);
    	}

		String fileName = "device_data_" + AppState.deviceIndex;
        prefs = getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson json = new Gson();
        editor.putString("OutSmsButtonArray", json.toJson(AppState.buttons.outButtons));
        editor.commit();
        if (outAdapter != null)
        {
        	outAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Same steps again for the photo list, reading the edited item from AppState.phoneButton and
     * storing it under "PhotoButtonArray".
     */
    public void savePhotoButton()
    {
    	if (AppState.selectedItem == -1)
    	{
    		AppState.buttons.photoButtons.add(AppState.phoneButton);
    	}
    	else
    	{
    		AppState.buttons.photoButtons.set(AppState.selectedItem, AppState.phoneButton);
    	}

		String fileName = "device_data_" + AppState.deviceIndex;
        prefs = getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson json = new Gson();
        editor.putString("PhotoButtonArray", json.toJson(AppState.buttons.photoButtons));
        editor.commit();
        if (photoAdapter != null)
        {
        	photoAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Binds listener to the host activity. A host that does not implement ButtonActionListener
     * fails here with a ClassCastException. A context that is not an Activity leaves listener
     * unset.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity)
        {
            Activity activity = (Activity) context;
            try 
            {
                listener = (ButtonActionListener) activity;
            } 
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement OnHomeSmsEventListener");
            }
        }
    }


    /**
     * On a fresh create, each stored key replaces the matching AppState list. When saved state
     * exists, the lists already in AppState are kept. It then reads the phone number, user name
     * and code, and returns the layout; the pager is set up later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
    	
		String fileName = "device_data_" + AppState.deviceIndex;
    	prefs = getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);

    	if(savedInstanceState == null)
    	{
            if (prefs.contains("PhotoButtonArray"))
            {
                String array = prefs.getString("PhotoButtonArray", null);
                // The JSON is decoded to an array and copied into an ArrayList, because
                // Arrays.asList returns a fixed-size list and the add, set and remove calls
                // elsewhere need a resizable one.
                PhotoButton[] buttons = new Gson().fromJson(array, PhotoButton[].class);
            	List<PhotoButton> photoList = Arrays.asList(buttons);
           		AppState.buttons.photoButtons = new ArrayList<PhotoButton>(photoList);
            }
            
            if (prefs.contains("OutSmsButtonArray"))
            {
                String array = prefs.getString("OutSmsButtonArray", null);
                OutSmsButton[] buttons = new Gson().fromJson(array, OutSmsButton[].class);
            	List<OutSmsButton> outList = Arrays.asList(buttons);
           		AppState.buttons.outButtons = new ArrayList<OutSmsButton>(outList);
            }
            
            if (prefs.contains("HomeSmsButtonArray"))
            {
                String array = prefs.getString("HomeSmsButtonArray", null);
                HomeSmsButton[] buttons = new Gson().fromJson(array, HomeSmsButton[].class);
            	List<HomeSmsButton> homeList = Arrays.asList(buttons);
           		AppState.buttons.homeButtons = new ArrayList<HomeSmsButton>(homeList);
            }
    	}
    	
    	// The preference key is itself a string resource. An empty default gives a composer with
    	// no recipient.
    	phoneNumber = prefs.getString(getActivity().getString(R.string.keyPhoneNumber), "");
        // deviceIndex must be a valid index into both userList and passwords.
        userName = AppState.userList.get(AppState.deviceIndex);
		deviceCode = AppState.passwords.get(AppState.deviceIndex);
		itemSelected = false;

		// Only the container layout with the tab strip and pager is inflated here; pages are
		// created on demand by SmsPagerAdapter.
		View header = inflater.inflate(R.layout.home_sms_fragment, container, false);
    	return header;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // Records this screen in the shared AppState each time the fragment becomes visible.
        AppState.currentPage = Screen.HOME_SMS;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
		// The pager can only be found once the view exists, so the adapter is attached here and
		// starts on tab 0.
		viewPager = (ViewPager)view.findViewById(R.id.viewpager_sms);

		pagerAdapter = new SmsPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(0);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)view.findViewById(R.id.sliding_tabs_sms);
        slidingTabLayout.setViewPager(viewPager);

        // The tab strip gets a listener that does nothing. The listener that tracks the GSM tab is
        // added directly to the pager below.
        slidingTabLayout.setOnPageChangeListener(new EmptyPageChangeListener());
        viewPager.addOnPageChangeListener
		(
        	new ViewPager.OnPageChangeListener()
			{
			    @Override
			    public void onPageScrollStateChanged(int state) { }

			    @Override
			    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			    @Override
			    public void onPageSelected(int position)
			    {
					// The else belongs to the inner position check, so for the listed models
					// onGsmPage becomes position == 3, and other models leave it unchanged. The
					// options menu is invalidated on every page change for every model.
					if(AppState.model.equals("Unica") || AppState.model.equals("Dogma") || AppState.model.equals("Icon") || AppState.model.equals("SELENE") || AppState.model.equals("VEGA/HUB"))
			    		if(position == 3)
			    			onGsmPage = true;
	    				else
	    					onGsmPage = false;

			    	getActivity().supportInvalidateOptionsMenu();
			    }
			}
        );
    }
	
	
    /* --- PAGER ADAPTER WITH RELATED PAGE DEFINITIONS --- */
    class SmsPagerAdapter extends PagerAdapter 
	{

    	/**
    	 * Holds the page the pager last reported as primary; confirmDelete reads it.
    	 */
    	private View currentView;


    	/**
    	 * Four tabs in the order home, outputs, photo, GSM, or two for model "One" (home, photo).
    	 * getPageTitle and instantiateItem use the same position mapping, and tab 3 is the one
    	 * onGsmPage checks.
    	 */
    	@Override
		public int getCount()
    	{
    		if(AppState.model.equals("One"))
        		return 2;
    		return 4;
		}


    	@Override
    	public CharSequence getPageTitle(int position) 
    	{
    		// Positions outside the mapping keep the empty title.
    		CharSequence title = "";
    		if(AppState.model.equals("One")) 
			{
    			switch (position)
    			{
    				case 0:
    					title = getString(R.string.barHome);
    					break;
    				case 1:
    					title = getString(R.string.barPhoto);
    					break;
    			}
			}
    		else
			{
    			switch (position)
    			{
    				case 0:
    					title = getString(R.string.barHome);
    					break;
    				case 1:
    					title = getString(R.string.barCommands);
    					break;
    				case 2:
    					title = getString(R.string.barPhoto);
    					break;
    				case 3:
    					title = getString(R.string.barGsm);
    					break;
    			}
			}
    		return title;
    	}
    	
    	
    	/**
    	 * Returns null when the fragment is detached. Otherwise it builds the page for the
    	 * position, adds it to the container and returns the View itself as the page key, which
    	 * isViewFromObject compares by identity.
    	 */
    	@Override
		public Object instantiateItem(ViewGroup container, int position)
    	{
    		Activity activity = getActivity();
        	if(activity==null)
        		return null;
    		
        	View page = null;
    		LayoutInflater inflater = activity.getLayoutInflater();
    		
			if(AppState.model.equals("One"))
			{
				switch (position)
				{
					case 0:
						page = createHomePage(container, inflater);
						break;
					case 1:
						page = createPhotoPage(container, inflater);
						break;
				}
			}
			else
			{
				switch (position)
				{
					case 0:
						page = createHomePage(container, inflater);
						break;
					case 1:
						page = createOutPage(container, inflater);
						break;
					case 2:
						page = createPhotoPage(container, inflater);
						break;
					case 3:
						page = createGsmPage(container, inflater);
						break;
				}
			}

    		if (page != null)
    			container.addView(page);
    		
    		return page;
    	}
    	
    	
    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		return (object == view);
    	}
    	
    	
    	/* Removes the page view from the container */
    	@Override
    	public void destroyItem(ViewGroup container, int position,
    			Object object) 
    	{
    		// The key object is the page View returned by instantiateItem, so it can be removed
    		// directly.
    		View view = (View) object;
    		container.removeView(view);
    	}


    	@Override 
    	public void setPrimaryItem(ViewGroup container, int position, Object object) 
    	{
    		// The pager calls this with the key of the visible page, which is that page's View.
    		currentView = (View) object;
    	}


    	@Override
    	public int getItemPosition(Object object) 
    	{
    		return PagerAdapter.POSITION_NONE;	// pages are recreated on every notifyDataSetChanged
    	}


    	/**
    	 * Returns null until the pager has reported a primary item.
    	 */
    	View getCurrentView() 
    	{
    		return currentView;
    	}
    	

    }
    
    
    /* Implementation of adapter for List view of button items on each page */
    private class HomeAdapter extends ArrayAdapter<HomeSmsButton>
    {
        /**
         * items is the same list passed to the superclass, and getCount reads its size directly.
         */
        Context context; 
        int layoutResourceId;    
        ArrayList<HomeSmsButton> items = null;
        /**
         * One holder field is reused across calls; the holder that belongs to each row is kept in
         * that row's tag and fetched again for recycled views.
         */
        HomeAdapterHolder holder;

        HomeAdapter(Context context, int layoutResourceId, ArrayList<HomeSmsButton> items) 
        {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }
        
        @Override
		public int getCount()
        {
        	return items.size();
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View item = convertView;
            
            // A null convertView means no recycled row is available, so a new row is inflated and
            // its child views are looked up once and cached in a holder.
            if(item == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                item = inflater.inflate(layoutResourceId, parent, false);
                    
                holder = new HomeAdapterHolder();
                holder.icon = (ImageView)item.findViewById(R.id.out_image_view);
                holder.text = (TextView)item.findViewById(R.id.out_text_view);
                
                item.setTag(holder);
            }
            else
            {
                holder = (HomeAdapterHolder)item.getTag();
            }
            
            HomeSmsButton homeSmsButton = items.get(position);

            // The icon is chosen from the same buttonType strings that sendCommand maps to command
            // words.
            switch (homeSmsButton.buttonType)
            {
            case "arm_all":
            	holder.icon.setImageResource(R.drawable.ic_ins_ab);
            	break;
            	
            case "disarm":
            	holder.icon.setImageResource(R.drawable.ic_disins_ab);
            	break;
            	
            case "arm_perim":
            	holder.icon.setImageResource(R.drawable.ic_ins_perim_ab);
            	break;
            
            case "area_query":
            	holder.icon.setImageResource(R.drawable.ic_ins_unk);
            	break;
            }
            
            holder.text.setText(homeSmsButton.buttonName);
            
            return item;
        }
        
        
        class HomeAdapterHolder
        {
            ImageView icon;
            TextView text;
        }
        
    }  

    /* Implementation of adapter for List view of button items on each page */
    private class OutAdapter extends ArrayAdapter<OutSmsButton>
    {
        /**
         * Same structure as HomeAdapter: items is the shared output list, and holder is reassigned
         * on each getView.
         */
        Context context; 
        int layoutResourceId;    
        ArrayList<OutSmsButton> items = null;
        OutAdapterHolder holder;

        OutAdapter(Context context, int layoutResourceId, ArrayList<OutSmsButton> items) 
        {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }
        
        @Override
		public int getCount()
        {
        	return items.size();
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View item = convertView;
            
            if(item == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                item = inflater.inflate(layoutResourceId, parent, false);
                    
                holder = new OutAdapterHolder();
                holder.icon = (ImageView)item.findViewById(R.id.out_image_view);
                holder.text = (TextView)item.findViewById(R.id.out_text_view);
                
                item.setTag(holder);
            }
            else
            {
                holder = (OutAdapterHolder)item.getTag();
            }
            
            OutSmsButton outSmsButton = items.get(position);

            // The icon follows the output type, which also decides the command word in
            // sendCommand.
            switch (outSmsButton.type)
            {
            case "out_on":
            	holder.icon.setImageResource(R.drawable.ic_lampa_accesa);
            	break;
            	
            case "out_off":
            	holder.icon.setImageResource(R.drawable.ic_lampa_spenta);
            	break;
            	
            case "out_query":
            	holder.icon.setImageResource(R.drawable.ic_lampa_unk);
            	break;
            }
            
            holder.text.setText(outSmsButton.name);
            
            return item;
        }
        
        
        class OutAdapterHolder
        {
            ImageView icon;
            TextView text;
        }
        
    }  

    /* Implementation of adapter for List view of button items on each page */
    private class PhotoAdapter extends ArrayAdapter<PhotoButton>
    {
        /**
         * Same structure as the other adapters, over the photo button list.
         */
        Context context; 
        int layoutResourceId;    
        ArrayList<PhotoButton> items = null;
        PhotoAdapterHolder holder;

        PhotoAdapter(Context context, int layoutResourceId, ArrayList<PhotoButton> items) 
        {
            super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }
        
        @Override
		public int getCount()
        {
        	return items.size();
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View item = convertView;
            
            if(item == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                item = inflater.inflate(layoutResourceId, parent, false);
                    
                holder = new PhotoAdapterHolder();
                holder.icon = (ImageView)item.findViewById(R.id.out_image_view);
                holder.text = (TextView)item.findViewById(R.id.out_text_view);
                
                item.setTag(holder);
            }
            else
            {
                holder = (PhotoAdapterHolder)item.getTag();
            }
            
            PhotoButton photoButton = items.get(position);
            // Every photo row gets the same icon; only the name differs.
            holder.icon.setImageResource(R.drawable.ic_foto);
            holder.text.setText(photoButton.name);
            
            return item;
        }
        
        
        class PhotoAdapterHolder
        {
            ImageView icon;
            TextView text;
        }
        
    }  

    /* Empty implementation of page change listener */
    private class EmptyPageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * Does nothing when a page is selected, so the tab strip's own listener has no effect on
         * state.
         */
        @Override
        public void onPageSelected(int position) { }       
    }


}
