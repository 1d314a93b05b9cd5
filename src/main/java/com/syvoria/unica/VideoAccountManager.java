/*
 * Manages the video accounts: it loads them from shared preferences, moving a single legacy
 * account over from a separate preferences file, saves them as Gson JSON, and drives a
 * step-by-step setup. selectDeviceList either rebuilds an account's devices and channels from its
 * cached copy or starts the device engine and requests the device list. That list arrives in
 * onResponse in one or two pages, and onResponse then calls processNextStep. processNextStep moves
 * stepIndex through the accounts, saves, and ends in finishSetup or in the installer account
 * prompt. Many methods reach the accounts through AppState.instance rather than this object's own
 * fields, and currentIndex must be set by initEngine before a response arrives.
 */
package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.mm.android.deviceaddmodule.CommonParam;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.mytertrais.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import videoapi.ApiClient;
import videoapi.ResponseCallback;
import app.net.model.AccountsData;
import app.net.model.KeymasterResponse;

public class VideoAccountManager implements ResponseCallback<DeviceDetailListData.Response> {
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	public static Boolean videoAccountsEnabled=null;
	private final String logTag = "Acme ConnectVideo";


	/**
	 * When true, selectDeviceList skips the cached path and always asks the server for the device
	 * list; editAccount resets it to false.
	 */
	public boolean loadFromCache;

	/**
	 * Account da eliminare al prossimo salvataggio.
	 */
	public ArrayList<DeviceDetail> pendingRemovals;

	/**
	 * Indice dell'account installatore selezionato, -1 se non valido
	 */
	public int selectedIndex;

	/**
	 * Passo del setup video: >=0 indice dell'account in configurazione, -1 termina, -2 modifica di un account
	 */
	public int stepIndex;

	/**
	 * Indice dell'account per cui si richiede la lista dispositivi
	 */
	public int currentIndex;

	private MainActivity activity;
	/**
	 * requestDeviceList sets it to 1, and onResponse sets it to 2 when a second page is needed;
	 * onResponse reads it to decide whether to replace or append devices.
	 */
	private int loadPhase=0;	// 0=stop, 1=1^, 2=2^
	/**
	 * editAccount stores a copy of the account before editing; processNextStep compares that copy
	 * with the stored account once the edit ends, then sets it back to null.
	 */
	private DeviceDetail pendingAccount;

	/**
	 * Account video configurati
	 */
	public ArrayList<DeviceDetail> accounts;

	VideoAccountManager(MainActivity activity) {
		this.activity=activity;
		loadPhase=0;

		// Must exist before loadAccounts, because the migration path calls saveAccounts, which
		// removes pendingRemovals from the accounts.
		this.pendingRemovals = new ArrayList<DeviceDetail>();
		this.loadAccounts();
		this.selectedIndex=-1;

	}

	/**
	 * The cached path needs all of these: no forced reload, no installer account selected, cached
	 * devices present, and deviceStatus equal to port (or port -1). onResponse sets deviceStatus
	 * to port, so a load made at port 5 is reused while port is still 5, but is fetched again if
	 * port becomes 6.
	 */
	public void selectDeviceList(int i){
		//Possibile caso di preferenza tra quelli già presenti senza nuova richiesta
		if (!loadFromCache && AppState.instance.selectedIndex<0 && AppState.instance.accounts.get(i).devices!=null && AppState.instance.accounts.get(i).deviceStatus>=0
				&&(AppState.instance.accounts.get(i).deviceStatus==AppState.instance.accounts.get(i).port
				|| AppState.instance.accounts.get(i).port==-1)){
			//Carica dal locale
			DeviceDetail account=AppState.instance.accounts.get(i);
			// The channels are rebuilt from the cached devices, so none from an earlier load
			// carry over.
			account.clearChannels();
			account.allDevices.clear();
			// The copy kept in devices refills allDevices, so the cached list itself is never
			// cleared.
			account.allDevices.addAll(account.devices);

			for (DeviceDetailListData.ResponseData.DeviceListBean device :
					account.allDevices) {
				//Sistema i canali
				account.addChannels(device.channels);
			}
			// No network request is made here, so the setup moves on at once.
			AppState.instance.processNextStep();
		}
		else{
			//Inizializza engine
			this.initEngine(i);


			//Prima richiesta
			this.requestDeviceList();
		}

	}

	/**
	 * Ritorna true se vi è un account video funzionate
	 */
	public boolean hasValidAccount() {
		// A label of "OK" is what marks an account as working throughout this class.
		for(DeviceDetail account : accounts) {
			if(account.label.equals("OK")) return true;
		}
		return false;
	}

	/**
	 * Like hasValidAccount, but the working account must also have index 1.
	 */
	public boolean hasActiveAccount() {
		for(DeviceDetail account : accounts) {
			if(account.label.equals("OK"))
				if(account.index==1) return true;
		}
		return false;
	}

	/**
	 * Closes the setup by having the activity update its account lists and check for a waiting
	 * zone alarm. The setup ends here whenever it does not go on to the installer account choice.
	 */
	void finishSetup() {
		activity.onAccountDeleted();
		activity.refreshAccountList();

		activity.checkZoneAlarmWaiting();

		activity.updateSettingsAccountList();
	}

	public void saveAccounts(){
		//rimuove gli account contrassegnati prima di salvare
		this.accounts.removeAll(pendingRemovals);
		this.pendingRemovals.clear();

		AccountsData accountsData = new AccountsData();

		accountsData.emails = new ArrayList<DeviceDetail>();
		for (DeviceDetail account : this.accounts) {
			// Each account is cloned into the AccountsData wrapper, and the wrapper is written as
			// a single JSON string to the default preferences that loadAccounts reads back.
			accountsData.emails.add(account.clone());
		}
		Gson jsonConverter = new Gson();
		String res = jsonConverter.toJson(accountsData);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		sharedPref.edit().putString("device_video_accounts", res).apply();
	}

	public void editAccount(int i) {
		loadFromCache = false;
		// -2 tells processNextStep that this run is an edit.
		stepIndex=-2;
		pendingAccount=new DeviceDetail(accounts.get(i));
		activity.setupStep(i);
	}

	/**
	 * With no ready accounts the setup ends. If every account is ready, the choice opens directly.
	 * Otherwise a dialog lists the ready ids and lets the user use or ignore them. For example,
	 * with 3 accounts and 1 ready the dialog is shown; with 2 accounts and 2 ready it goes
	 * straight to selectInstallerAccount.
	 */
	void promptInstallerAccount() {
		AppState.instance.selectedIndex=-1;

		ArrayList<DeviceDetail> list=AppState.instance.getReadyAccounts();
		if(list.size()>0) {
			if(AppState.instance.accounts.size()>list.size()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.titInstallerAccount);
				String mails="";
				for(DeviceDetail acc : list) mails+=acc.id+"\n";
				builder.setMessage(mails);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.titInstallerAccountUse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						selectInstallerAccount();
					}
				});
				builder.setNegativeButton(R.string.titInstallerAccountIgnore, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// "No"
						AppState.instance.selectedIndex=-1;
						finishSetup();
					}
				});
				builder.create().show();
			} else selectInstallerAccount();
		} else finishSetup();
	}

	@Override
	public void onResponse(DeviceDetailListData.Response responseData) {

		// currentIndex comes from initEngine, so the response fills the account whose engine was
		// set up last.
		DeviceDetail account=AppState.instance.accounts.get(this.currentIndex);

		// Phase 1 rebuilds the account's device and channel lists from scratch, so channels from
		// an earlier load never carry over. If data is null, the list stays empty.
		if (loadPhase == 1) {
			account.clearChannels();
			account.allDevices.clear();
			//anche senza risposta
			if (responseData.data != null) {
				// The response's own list becomes allDevices, so a second page is appended to that
				// same list.
				account.allDevices = responseData.data.deviceList;
			}
		}

		//Oltre 20 dispositivi richiede la seconda pagina
		if(loadPhase==1&&responseData.data!=null&&responseData.data.count>20) {
			loadPhase=2;
			ApiClient.getInstance().getDeviceService().loadDeviceList(loadPhase,this);
			return;
		}

		if (loadPhase == 2) {
			//anche senza risposta
			if (responseData.data != null) {
				account.allDevices.addAll(responseData.data.deviceList);
			}
		}

		// Uses the same condition under which requestDeviceList showed progress, so it applies
		// only when no connection is under way.
		if(activity.connectionState()!=ConnectionState.isCloudConnecting && activity.connectionState()!=ConnectionState.isConnecting)
			activity.onScenarioCancelled();

		// Devices are ordered by name, ignoring case, before their channels are added, so the
		// channels follow the same order.
		Collections.sort(account.allDevices, new Comparator<DeviceDetailListData.ResponseData.DeviceListBean>() {
			@Override
			public int compare( final DeviceDetailListData.ResponseData.DeviceListBean o1,  final DeviceDetailListData.ResponseData.DeviceListBean o2) {
				return o1.name.compareToIgnoreCase(o2.name);
			}
		});

		//Inserisce  channels in cache
		for (final DeviceDetailListData.ResponseData.DeviceListBean bean : account.allDevices) {
			// Each device is tagged with its account id and each channel with its device id, so a
			// channel can be traced back to its device and account.
			bean.account=account.id;
			for( DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean b: bean.channels) {
				b.deviceId=bean.deviceId;
			}
			account.addChannels(bean.channels);
		}
		// Records which port this load belongs to; selectDeviceList compares it with port before
		// reusing the cache.
		account.deviceStatus=account.port;
		// devices keeps a copy of the list, so the local-cache path can clear allDevices and refill
		// it from devices.
		account.devices=new ArrayList<>(account.allDevices);
		processNextStep();
	}

	public void markForRemoval(int i) {
		// The account stays in the list until saveAccounts runs.
		pendingRemovals.add(accounts.get(i));
	}

	public void requestDeviceList() {
		if(activity.connectionState()!=ConnectionState.isCloudConnecting && activity.connectionState()!=ConnectionState.isConnecting)
			activity.showProgress("", 0,false, 0, 0);

		// Always starts again from the first page.
		loadPhase=1;
		ApiClient.getInstance().getDeviceService().loadDeviceList(loadPhase,this);
	}

	public boolean hasValidAccountNamed(String accountId) {
		for(DeviceDetail account : accounts) {
			if(account.label.equals("OK")&&account.id.equals(accountId)) return true;
		}
		return false;
	}

	/**
	 * Returns the first account whose loaded devices include the id, or null if none do.
	 */
	public DeviceDetail findAccountByDeviceId(String deviceId) {
		for (final DeviceDetail account : accounts) {
			for (DeviceDetailListData.ResponseData.DeviceListBean bean : account.allDevices) {
				if (bean.deviceId.equals(deviceId))
					return account;
			}
		}
		return null;
	}

	public DeviceDetail findAccountByName(String accountId) {
		for(DeviceDetail account : accounts) {
			if (account.id.equals(accountId)) return account;
		}
		return null;
	}

	public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannels(int index) {
		return accounts.get(index).getChannels();
	}

	public ArrayList<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> findChannelsByDeviceId(String deviceId) {
		// Searches AppState.instance.accounts, not this object's own list.
		for ( DeviceDetail account: AppState.instance.accounts) {
			for (DeviceDetailListData.ResponseData.DeviceListBean bean : account.allDevices) {
				if (bean.deviceId.equals(deviceId))
					return bean.channels;
			}
		}
		return null;
	}

	public DeviceDetailListData.ResponseData.DeviceListBean findDeviceById(String deviceId) {
		for ( DeviceDetail account: AppState.instance.accounts) {
			for (DeviceDetailListData.ResponseData.DeviceListBean bean : account.allDevices) {
				if (bean.deviceId.equals(deviceId))
					return bean;
			}
		}
		return null;
	}

	public List<DeviceDetailListData.ResponseData.DeviceListBean> getDeviceList(int index) {
		// Returns null only when there are no accounts; otherwise index is not checked.
		if (AppState.instance.accounts.size() > 0) {
			return AppState.instance.accounts.get(index).allDevices;
		}
		return null;
	}

	public List<DeviceDetailListData.ResponseData.DeviceListBean> getAllDevices() {
		List<DeviceDetailListData.ResponseData.DeviceListBean> result=new ArrayList<DeviceDetailListData.ResponseData.DeviceListBean>();
		for (DeviceDetail account : AppState.instance.accounts) {
			// Skips any account with state 0 and index 1, whatever its label; that is the same
			// state and index pair getReadyAccounts looks for.
			if((account.state==0)&&account.index==1) continue;
			result.addAll(account.allDevices);
		}
		return result;
	}

	public int getDeviceIconRes(String deviceModel) {
		// Matching is by substring, checked in order, and the first match wins. G42, F42 and the
		// 4108 recorder reuse the icons of G22, F22 and the 4104. Any other model gets the generic
		// icon.
		if (deviceModel.contains("IPC-C22E")) {
			return R.drawable.ic_ipc_c22e;
		} else if (deviceModel.contains("IPC-A22E")) {
			return R.drawable.ic_ipc_a22e_a;
		} else if (deviceModel.contains("IPC-T26E")) {
			return R.drawable.ic_ipc_t26e;
		} else if (deviceModel.contains("IPC-G22")) {
			return R.drawable.ic_ipc_g22;
		} else if (deviceModel.contains("IPC-G42")) {
			return R.drawable.ic_ipc_g22;
		} else if (deviceModel.contains("IPC-F22")) {
			return R.drawable.ic_ipc_f22;
		} else if (deviceModel.contains("IPC-F42")) {
			return R.drawable.ic_ipc_f22;
		} else if (deviceModel.contains("DHI-NVR4104-4KS2")) {
			return R.drawable.ic_dhi_nvr4104_4ks2;
		} else if (deviceModel.contains("DHI-NVR4108-4KS2")) {
			return R.drawable.ic_dhi_nvr4104_4ks2;
		} else if (deviceModel.equals("generic")) {
			return R.drawable.ic_generic_camera;
		}
		return R.drawable.ic_generic_camera;
	}


	/**
	 * Ritorna indice del modem valido
	 * @param labelId	Identificativo
	 */
	public int indexOfAccount(String labelId) {
		for(int i=0;i<accounts.size();i++) {
			DeviceDetail account = accounts.get(i);
			// Accounts labelled "?" count as well as "OK"; the index of the first match is
			// returned.
			if(account.label.equals("OK") || account.label.equals("?"))
				if(account.id.equals(labelId)) return i;
		}
		return -1;
	}


	@Override
	public void onError(Throwable responseErr) {
		// Falls back to toString when the exception has no message.
		activity.showMessage(responseErr.getMessage() != null ? responseErr.getMessage() : responseErr.toString(), 0);
	}

	public DeviceDetail getSelectedAccount() {
		// Callers must make sure selectedIndex is at least 0 first; -1 means no selection.
		return accounts.get(selectedIndex);
	}


	public KeymasterResponse.ChannelInfo getSelectedSettings() {
		return accounts.get(selectedIndex).selectedZone;
	}

	public ArrayList<KeymasterResponse.ChannelInfo> getSelectedSettingsList() {
		return accounts.get(selectedIndex).zoneList;
	}

	public String getVendorModel(String deviceModel) {

		// Same matching order as getDeviceIconRes. An empty string means the model is not known.
		if (deviceModel.contains("IPC-C22E")) {
			return "EV-C12W";
		} else if (deviceModel.contains("IPC-A22E")) {
			return "EV-R12W";
		} else if (deviceModel.contains("IPC-T26E")) {
			return "EV-D12W";
		} else if (deviceModel.contains("IPC-G22")) {
			return "EV-B12W";
		} else if (deviceModel.contains("IPC-G42")) {
			return "EV-B14W";
		} else if (deviceModel.contains("IPC-F22")) {
			return "EV-B22W";
		} else if (deviceModel.contains("IPC-F42")) {
			return "EV-B24W";
		} else if (deviceModel.contains("DHI-NVR4104-4KS2")) {
			return "EV-N104";
		} else if (deviceModel.contains("DHI-NVR4108-4KS2")) {
			return "EV-N108";
		} else  {
			return "";
		}
	}

	/**
	 * Passa allo step successivo del setup degli account video.
	 * Al termine salva gli account e chiude il setup.
	 */
	public void processNextStep() {
		// Moves forward while stepIndex is a real index before the last account. With 3 accounts
		// it goes 0→1→2; at 2, which is size-1, the setup ends.
		if(stepIndex >= 0 && stepIndex < accounts.size() - 1) {
			// Siamo in elenco account
			stepIndex++;
			activity.setupStep(stepIndex);
		} else {
			// Tutti gli account sono stati configurati

			AppState.instance.saveAccounts();

			// Negative steps other than -4 end the setup here, after the edit check for -2. A
			// finished account pass, or -4, goes on to the installer prompt instead.
			if (stepIndex < 0&&stepIndex != -4) {
				if(stepIndex == -2){
					//Verifica se è una modifica
					if(pendingAccount!=null){
						stepIndex= -1;
						DeviceDetail oldAccount = this.findAccountByName(pendingAccount.id);
						// If the stored account is gone, or its state, index or label now differs
						// from the copy taken in editAccount, a dialog is shown that closes the
						// activity. Otherwise the device type alert is shown for that account.
						if(oldAccount == null || (pendingAccount.state != oldAccount.state || pendingAccount.index != oldAccount.index || !pendingAccount.label.equals(oldAccount.label))) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.titModifiedAccount);
							builder.setMessage(R.string.titModifiedAccount2);
							builder.setCancelable(false);
							builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {activity.finish();}
							});
							builder.create().show();

						} else  {
							int i =this.indexOfAccount(oldAccount.id);
							activity.alertVideoDeviceType(i);
						}
						pendingAccount=null;
						return;
					}

				}
				stepIndex=-1;
				finishSetup();
			} else {
				stepIndex =-1;
				this.promptInstallerAccount();
			}

		}

	}

	/**
	 * Quando si vuole ConnectVideo init dell'engine
	 */
	public void initEngine(int i) {
		// Set before the engine starts, so onResponse fills this account even if the engine setup
		// throws.
		currentIndex = i;
		try {


				CommonParam commonParam = new CommonParam();
				// The host can be replaced with the "keymaster.host" system property.
				commonParam.setEnvirmentKeymaster(System.getProperty("keymaster.host", "https://keymaster.vendor.example:9043"));
				commonParam.setEnvirmentEasy4Ip("https://openapi.easy4ip.com:443");
				commonParam.setContext(activity.getApplication());
				// The account's deviceSerial field is what gets passed as the engine token.
				commonParam.setToken(AppState.instance.accounts.get(i).deviceSerial);
				LCDeviceEngine.newInstance().init(commonParam);

		} catch (Throwable th) {
			// Any failure is only shown to the user; selectDeviceList still goes on to request the
			// device list.
			activity.showMessage(th.getMessage(),0);

		}
	}

	/**
	 * Carica gli account dallo storage.
	 */
	public void loadAccounts() {
		// Legacy single-account keys live in this separate private file; the current list lives in
		// the default preferences.
		SharedPreferences prefs = activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE);

		//Codice di compatibilità: migra il vecchio account singolo
		if(!prefs.getString(activity.getString(R.string.keyEmailAccid), "").isEmpty()) {
			DeviceDetail account = new DeviceDetail();
			account.deviceName = prefs.getString(activity.getString(R.string.keyEmailAccid), "");
			account.id = prefs.getString(activity.getString(R.string.keyEmailValue), "");
			account.deviceSerial = prefs.getString(activity.getString(R.string.keyEmailToken), "");
			account.deviceType = prefs.getInt(activity.getString(R.string.keyEmailTokenExpire), 0);
			account.description=prefs.getString("new_video_inst_mail", "");
			account.index=0;
			account.state=0;
			account.label="";
			// Port -1 lets selectDeviceList reuse cached devices whatever deviceStatus holds.
			account.port=-1;
			account.zoneList=new ArrayList<KeymasterResponse.ChannelInfo>();

			//Migrazione vecchio account
			accounts = new ArrayList<DeviceDetail>();
			accounts.add(account);
			// Removing the legacy keys makes the migration run only once; saveAccounts then writes
			// the account in the new format.
			prefs.edit().remove("new_video_inst_mail").apply();
			prefs.edit().remove(activity.getString(R.string.keyEmailAccid)).apply();
			prefs.edit().remove(activity.getString(R.string.keyEmailValue)).apply();
			prefs.edit().remove(activity.getString(R.string.keyEmailToken)).apply();
			prefs.edit().remove(activity.getString(R.string.keyEmailTokenExpire)).apply();
			saveAccounts();
		} else {
			//Carica nuovo
			accounts = new ArrayList<DeviceDetail>();
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
			String json = sharedPref.getString("device_video_accounts", "");
			//Crea l'oggetto dati
			if(json.length() > 0) {
				Gson jsonConverter = new Gson();
				AccountsData accountsData = jsonConverter.fromJson(json, AccountsData.class);

				for(DeviceDetail acc : accountsData.emails) {
					// Entries without a deviceName are dropped while loading.
					if(acc.deviceName != null && acc.deviceName.length() > 0)
						accounts.add(acc);
				}
			}
		}
	}

	/**
	 * Cancella l'account con quel nome
	 */
	public void removeAccountsNamed(String accountName) {
		// Matches are collected first and removed afterwards, so the list is not changed while it
		// is being iterated.
		ArrayList<DeviceDetail> toRemove=new ArrayList<DeviceDetail>();
		for(DeviceDetail acc : AppState.instance.accounts) {
			if(acc.id.equals(accountName)) toRemove.add(acc);
		}
		AppState.instance.accounts.removeAll(toRemove);
		saveAccounts();
	}

	public void removeAccount(int index) {
		// Removes the account and saves straight away, not through pendingRemovals.
		AppState.instance.accounts.remove(index);
		saveAccounts();
	}

	/**
	 * Ritorna gli account OK con index==1 e state==0.
	 */
	public ArrayList<DeviceDetail> getReadyAccounts() {
		ArrayList<DeviceDetail> result = new ArrayList<DeviceDetail>();
		for (DeviceDetail account : accounts) {
			// Requires all three conditions: label "OK", index 1 and state 0.
			if (account.label.equals("OK") && (account.index == 1) && (account.state == 0))
				result.add(account);
		}
		return result;
	}

	void selectInstallerAccount() {
		ArrayList<DeviceDetail> list=AppState.instance.getReadyAccounts();
		// A single ready account is chosen without asking.
		if(list.size()==1) {
			AppState.instance.selectedIndex = AppState.instance.indexOfAccount(list.get(0).id);
			AppState.instance.initEngine(AppState.instance.selectedIndex);
			finishSetup();
		} else {
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
			builderSingle.setTitle(R.string.installer_selection);
			builderSingle.setCancelable(false);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
			for (DeviceDetail acc : list) adapter.add(acc.id);
			// Cancel is offered only when some accounts are not ready, and it goes back to
			// promptInstallerAccount.
			if(list.size()<accounts.size()) {
				builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						promptInstallerAccount();
						dialog.dismiss();
					}
				});
			}

			builderSingle.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list shows account ids, so the chosen id is turned back into its
							// position in the accounts through indexOfAccount.
							AppState.instance.selectedIndex = AppState.instance.indexOfAccount(adapter.getItem(which));
							AppState.instance.initEngine(AppState.instance.selectedIndex);
							finishSetup();
						}

					});
			builderSingle.show();
		}
	}
}
