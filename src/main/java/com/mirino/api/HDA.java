package com.mirino.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * User data of the device: "email" is the first Google account's name, or null when none is
 * signed in.
 */
public class HDA {

	public static Map<String, String> getUserData(Context context) {
		Map<String, String> data = new HashMap<String, String>();
		String email = null;
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts.length > 0) {
				email = accounts[0].name;
			}
		} catch (SecurityException e) {
			// no permission to read accounts: no email
		}
		data.put("email", email);
		return data;
	}
}
