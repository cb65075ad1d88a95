package com.syvavex.base.httpserver;

import com.syvavex.base.BaseApplication;
import com.grebenetz.mahjongsolitaire.R;

/**
 * The player. No sign-in service exists here: the current user is the local player.
 */
public class User {
	private static final User currentUser = new User();

	public static User getCurrentUser() {
		return currentUser;
	}

	public String getUser() {
		return BaseApplication.getInstance().getString(R.string.local_player);
	}
}
