/*
 * Names the application servers the wizard supports and lists them in a fixed display order.
 * getServerCount returns the literal 8, which matches the eight names that getServers adds, so the
 * two have to be changed together.
 */
package fendato.sree.wizard;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Constants for the Wizard classes
 *
 */
public class WizardConstants {
	final static String TOMCAT = "Tomcat";
	final static String JRUN = "JRun";
	final static String WEBLOGIC = "Weblogic";
	public final static String WEBSPHERE = "Websphere";
	final static String IPLANET = "iPlanet";
	final static String JWS = "Java Web Server";
	final static String INPRISE = "Inprise Application Server";
	final static String SILVERSTREAM = "Silverstream";

	/**
	 * Get all supported application server list.
	 */
	public static Enumeration getServers() {
		// Each call builds a new Vector, so every caller gets its own fresh enumeration.
		Vector<String> vec = new Vector<String>();
		vec.addElement(WEBSPHERE);
		vec.addElement(INPRISE);
		vec.addElement(IPLANET);
		vec.addElement(JRUN);
		vec.addElement(JWS);
		vec.addElement(SILVERSTREAM);
		vec.addElement(TOMCAT);
		vec.addElement(WEBLOGIC);
		return vec.elements();
	}

	public static int getServerCount() {
		return 8;
	}
}
