/*
 * Shows the setting rows of one user and sends the matching user commands. refresh reads the user
 * at userIndex, shows or hides each row group from the user's view flags, picks icons and labels
 * from the current states, and binds a click handler to every row. Each handler first asks the
 * host for the connection state and shows a toast when not connected. Otherwise it fills
 * AppState.connect.ReqOrder and ReqValue and calls a command, either directly or after a yes/no
 * dialog that checks the connection again. userIndex is restored from "curr_user" and saved back
 * under the same key.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvoria.mytertrais.R;

/**
 * Shows one user's settings from AppState.systemData.users at userIndex, and sends user commands
 * over AppState.connect.
 */
public class UserDetailFragment extends Fragment {

	// Implemented by the host activity.
	public interface UserDetailListener {
		ConnectionState connectionState();
		void showProgress(String msg, int style, boolean cancelable, int cancelAction, int cancelValue);
	}


	/**
	 * Stays -1 unless saved state or arguments provide a value. refresh indexes the users list
	 * with it, so it must be valid by then.
	 */
	private int userIndex = -1;
	/**
	 * Host activity, set in onAttach. It stays null when the context is not an Activity, and every
	 * click path calls it.
	 */
	private UserDetailListener listener;

	/**
	 * Confirmation for the default-code command. Yes and no share one listener that acts only on
	 * BUTTON_POSITIVE, so no just closes the dialog. The connection is checked again on yes, since
	 * it can drop while the dialog is open. ReqOrder then gets the user index and ReqValue an
	 * empty string, ahead of the setUsrTastDefault call.
	 */
	private void confirmDefaultTask(){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(listener.connectionState() != ConnectionState.isConnected){
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
								.show();
					}else{
						AppState.connect.ReqOrder = Integer.toString(userIndex);
						AppState.connect.ReqValue = "";
						AppState.connect.setUsrTastDefault();
					}
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm)
				.setTitle(R.string.util_tast_default)
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Same flow as confirmDefaultTask, ending in setUsrTastDelete.
	 */
	private void confirmDeleteTask(){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(listener.connectionState() != ConnectionState.isConnected){
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
								.show();
					}else{
						AppState.connect.ReqOrder = Integer.toString(userIndex);
						AppState.connect.ReqValue = "";
						AppState.connect.setUsrTastDelete();
					}
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm)
				.setTitle(R.string.util_tast_delete)
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Same flow, for the default remote-access command setUsrRemAccDefault.
	 */
	private void confirmRemAccDefault(){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(listener.connectionState() != ConnectionState.isConnected){
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
								.show();
					}else{
						AppState.connect.ReqOrder = Integer.toString(userIndex);
						AppState.connect.ReqValue = "";
						AppState.connect.setUsrRemAccDefault();
					}
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm)
				.setTitle(R.string.util_rem_acc_default)
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Same flow, ending in setUsrRemAccDelete.
	 */
	private void confirmRemAccDelete(){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(listener.connectionState() != ConnectionState.isConnected){
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
								.show();
					}else{
						AppState.connect.ReqOrder = Integer.toString(userIndex);
						AppState.connect.ReqValue = "";
						AppState.connect.setUsrRemAccDelete();
					}
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm)
				.setTitle(R.string.util_rem_acc_delete)
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Confirmation for removing the user's tag. Unlike the other dialogs it sets only ReqValue, to
	 * "0". ReqOrder is set to the user index by the tag row handler before this method is called,
	 * so any other caller must set ReqOrder first.
	 */
	private void confirmTagDelete(){

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(listener.connectionState() != ConnectionState.isConnected){
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
								.show();
					}else{
						AppState.connect.ReqValue = "0";
						AppState.connect.setUsrTag();
					}
				}
			}
		};

		new AlertDialog.Builder(getActivity()).setMessage(R.string.op_confirm)
				.setTitle(R.string.util_tag_del)
				.setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
	}


	/**
	 * Fills the given view, or the activity's decor view when vOrg is null, and does nothing when
	 * the fragment has no activity. Every check indexes the users list with userIndex, so an index
	 * out of range throws. Click handlers are set again on each call. setOnClickListener replaces
	 * the previous handler, so repeated calls leave one handler per row.
	 */
	public void refresh(View vOrg) {
		View v;
		if (vOrg == null) {
			if (getActivity() == null) return;
			v = getActivity().getWindow().getDecorView();
		} else {
			v = vOrg;
		}

		// Item selected.
		TextView title = v.findViewById(R.id.idUsrDetailTitle);
		// The title is the user's name. A userIndex of -1, which is what remains when no state or
		// arguments were given, throws here.
		title.setText(AppState.systemData.users.get(userIndex).name);



		ImageView abil = v.findViewById(R.id.imgUserAbil);
		LinearLayout tastDef = v.findViewById(R.id.llTastDeafult);
		LinearLayout tastDel = v.findViewById(R.id.llTastDelete);
		View sepDel = v.findViewById(R.id.llUtilTastDeleteSep);
		View sepDef = v.findViewById(R.id.llUtilTastDefaultSep);

		LinearLayout remAccDef = v.findViewById(R.id.llRemAccDeafult);
		LinearLayout remAccDel = v.findViewById(R.id.llRemAccDelete);
		View sepRemAccDef = v.findViewById(R.id.llUtilRemAccDefaultSep);
		View sepRemAccDel = v.findViewById(R.id.llUtilRemAccDeleteSep);

		LinearLayout usrTag = v.findViewById(R.id.llUsrTag);
		View sepUsrTag = v.findViewById(R.id.llUtilUsrTagSep);
		TextView utilUsrTagTv = v.findViewById(R.id.utilUsrTagTv);

		ImageView usrTagIv = v.findViewById(R.id.utilUsrTagImg);


		LinearLayout radiocomSet = v.findViewById(R.id.llUsrRadiocomSet);
		View sepRadiocomSet = v.findViewById(R.id.llUtilUsrRadiocomSetSep);
		TextView utilUsrRadiocomSetTv = v.findViewById(R.id.utilUsrRadiocomSetTv);

		ImageView utilUsrRadiocomSetIv = v.findViewById(R.id.utilUsrRadiocomSetImg);

		// Each row is shown again when its flag allows it, as refresh may run on the same view.
		if (AppState.systemData.users.get(userIndex).radiocomView == SystemData.UserRadiocomViewState.USER_RADIOCOM_VIEW_NO) {
			radiocomSet.setVisibility(View.GONE);
			sepRadiocomSet.setVisibility(View.GONE);
		}else{
			radiocomSet.setVisibility(View.VISIBLE);
			sepRadiocomSet.setVisibility(View.VISIBLE);
		}

		if (AppState.systemData.users.get(userIndex).tagView == SystemData.UserTagViewState.USER_TAG_VIEW_NO) {
			usrTag.setVisibility(View.GONE);
			sepUsrTag.setVisibility(View.GONE);
		}else{
			usrTag.setVisibility(View.VISIBLE);
			sepUsrTag.setVisibility(View.VISIBLE);
		}

		//tag
		if (AppState.systemData.users.get(userIndex).tagRegistered == SystemData.UserTagRegisteredState.USER_TAG_REGISTERED_YES) {
			// A registered tag shows the closed icon with the remove label. The click handler
			// below makes the same test to choose between removing and adding.
			usrTagIv.setImageResource(R.drawable.ic_stato_zona_chiuso);
			utilUsrTagTv.setText(R.string.util_tag_del);
		}else{
			usrTagIv.setImageResource(R.drawable.ic_stato_zona_aperto);
			utilUsrTagTv.setText(R.string.util_tag_add);
		}

		//radiocom
		if (AppState.systemData.users.get(userIndex).radiocomEnable == SystemData.UserRadiocomState.USER_RC_ENABLE_YES) {
			// When radiocom is enabled the row shows the closed icon with the disable label, which
			// matches the value "0" the click sends in that state.
			utilUsrRadiocomSetIv.setImageResource(R.drawable.ic_stato_zona_chiuso);
			utilUsrRadiocomSetTv.setText(R.string.util_radiocom_disabil);
		}else{
			utilUsrRadiocomSetIv.setImageResource(R.drawable.ic_stato_zona_aperto);
			utilUsrRadiocomSetTv.setText(R.string.util_radiocom_abil);
		}

		// One flag governs both code rows and their two separators.
		if (AppState.systemData.users.get(userIndex).codeKeypadView == SystemData.UserCodeKeypadState.USER_COD_TAST_ENABLE_VIEW_NO) {
			tastDef.setVisibility(View.GONE);
			tastDel.setVisibility(View.GONE);
			sepDel.setVisibility(View.GONE);
			sepDef.setVisibility(View.GONE);
		}else{
			tastDef.setVisibility(View.VISIBLE);
			tastDel.setVisibility(View.VISIBLE);
			sepDel.setVisibility(View.VISIBLE);
			sepDef.setVisibility(View.VISIBLE);
		}

		// Likewise, one flag governs both remote-access rows and their separators.
		if (AppState.systemData.users.get(userIndex).remoteAccessView == SystemData.UserRemoteAccessState.USER_ACC_REM_VIEW_NO) {
			remAccDef.setVisibility(View.GONE);
			remAccDel.setVisibility(View.GONE);
			sepRemAccDef.setVisibility(View.GONE);
			sepRemAccDel.setVisibility(View.GONE);
		}else{
			remAccDef.setVisibility(View.VISIBLE);
			remAccDel.setVisibility(View.VISIBLE);
			sepRemAccDef.setVisibility(View.VISIBLE);
			sepRemAccDel.setVisibility(View.VISIBLE);
		}

		
		//Default code.
		tastDef.setOnClickListener(new View.OnClickListener() {
			// Row handlers test the connection before opening a dialog, so a dialog opens only
			// while connected, and the dialog tests it again on yes.
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					confirmDefaultTask();
				}
			}
		});

		//Delete code.
		tastDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					confirmDeleteTask();
				}
			}
		});

		//Default remote access.
		remAccDef.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					confirmRemAccDefault();
				}
			}
		});

		//Delete remote access.
		remAccDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					confirmRemAccDelete();
				}
			}
		});


		//tag
		usrTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					// ReqOrder is set here for both branches. confirmTagDelete relies on it,
					// because it sets only ReqValue.
					AppState.connect.ReqOrder = Integer.toString(userIndex);
					if (AppState.systemData.users.get(userIndex).tagRegistered == SystemData.UserTagRegisteredState.USER_TAG_REGISTERED_YES) {
						confirmTagDelete();
					}else{
						AppState.connect.ReqValue = "1";
						// Adding a tag shows progress with cancel action 2 and the user index as cancel value.
						// Removing it goes through confirmation first.
						listener.showProgress(getString(R.string.util_tag_add_box), 0, false, 2, userIndex);
						AppState.connect.setUsrTag();
					}
				}
			}
		});


		//Radiocomutator.
		radiocomSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					// The value sent is the opposite of the current state: enabled sends "0", and
					// any other state sends "1".
					AppState.connect.ReqOrder = Integer.toString(userIndex);
					if (AppState.systemData.users.get(userIndex).radiocomEnable == SystemData.UserRadiocomState.USER_RC_ENABLE_YES) {
						AppState.connect.ReqValue = String.valueOf(0);	// Disable.
					}else{
						AppState.connect.ReqValue = String.valueOf(1);	// Enable.
					}
					AppState.connect.setUsrRadiocomSet();
				}
			}
		});



		// Selectable ability.
		LinearLayout abilLl = v.findViewById(R.id.llUserAbil);
		// Same toggle rule as the radiocom row, applied to enableState and sent with usrAbilSet.
		abilLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(listener.connectionState() != ConnectionState.isConnected){
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT)
							.show();
				}else{
					AppState.connect.ReqOrder = Integer.toString(userIndex);
					if (AppState.systemData.users.get(userIndex).enableState == SystemData.UserEnableState.USER_ENABLE_YES) {
						AppState.connect.ReqValue = String.valueOf(0);	// Disable.
					}else{
						AppState.connect.ReqValue = String.valueOf(1);	// Enable.
					}
					AppState.connect.usrAbilSet();
				}
			}
		});

		// Enabled shows the closed icon, the same pairing the tag and radiocom rows use.
		if (AppState.systemData.users.get(userIndex).enableState == SystemData.UserEnableState.USER_ENABLE_YES) {
			abil.setImageResource(R.drawable.ic_stato_zona_chiuso);
		}else{
			abil.setImageResource(R.drawable.ic_stato_zona_aperto);
		}
	}


	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			Activity activity = (Activity) context;
			try{
				listener = (UserDetailListener) activity;
	        }catch(ClassCastException e){
	        	throw new ClassCastException(activity.toString() + " must implement UserDetailListener");
	        }
		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedState) {
		super.onCreate(savedState);
		// Recover last state.
		if (savedState == null) {             	// Fall back to the arguments.
			savedState = getArguments();
			// With neither saved state nor arguments userIndex stays -1, and a bundle without the
			// key gives 0.
			if (savedState == null) return;
		}
		userIndex = savedState.getInt("curr_user", 0);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.user_detail_fragment, container, false);
		return v;
	}



	// When the application returns to the front.
    @Override
	public void onResume()
    {
		super.onResume();
		// Records this screen as the current page each time the fragment returns to the front.
		AppState.currentPage = Screen.USER_DETAIL;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		// Same key onCreate reads, so a recreated fragment shows the same user.
		outState.putInt("curr_user", userIndex);
        super.onSaveInstanceState(outState);
    }


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// The view is filled once here. Later updates need refresh to be called again.
		refresh(view);
	}
}
