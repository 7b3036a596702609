/*
 * Describes a web extension named "Alert" and shown as "My Alerts"; it supplies no nodes.
 */
package fendato.analytic.web.alert;

import fendato.sree.RepletRepository;
import fendato.sree.web.WebExt;

import java.security.Principal;
import java.util.Vector;

public class AlertWebExt implements WebExt
{
	public String getName()
	{
		return "Alert";
	}
	
	public String getDisplayName()
	{
		return "My Alerts";
	}

	public Vector getNodes(RepletRepository rep, Principal user) throws Exception
	{
		// Ignores the repository and user, so every caller gets a new, empty Vector.
		return new Vector();
	}
}
