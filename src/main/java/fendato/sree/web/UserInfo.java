/*
 * Wraps a principal to read and store its portal theme: getPortalTheme resolves the user's "theme"
 * property through the portal themes manager, and setPortalTheme writes that same property.
 */
package fendato.sree.web;

import fendato.sree.UserEnv;
import fendato.sree.portal.PortalTheme;
import fendato.sree.portal.PortalThemesManager;

import java.security.Principal;

/**
 * User information, specifically, webUI user.
 */
public class UserInfo {

	private UserInfo(Principal user) {
		this.user = user;
	}

	public static UserInfo getUserInfo(Principal user) {
		return new UserInfo(user);
	}

	public PortalTheme getPortalTheme() {
		String text = (String) UserEnv.getProperty(user, "theme");
		PortalThemesManager manager = PortalThemesManager.getManager();
		return manager.getTheme(text);
	}

	public void setPortalTheme(String text) {
		UserEnv.setProperty(user, "theme", text);
	}

	private Principal user;
}
