/*
 * Holds a list of DeviceDetail objects in a public field named emails.
 */
package app.net.model;

import com.syvoria.unica.DeviceDetail;

import java.util.ArrayList;

public class AccountsData {
    public ArrayList<DeviceDetail> emails;
}
