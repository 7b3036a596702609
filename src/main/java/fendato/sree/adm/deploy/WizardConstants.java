/*
 * Names of the supported application servers, returned by getServers in a fixed display order.
 * getServerCount returns the constant 7, which matches the seven names getServers adds, so adding
 * a server means changing both.
 */
package fendato.sree.adm.deploy;

import java.util.Enumeration;
import java.util.Vector;

public class WizardConstants {
    final static String TOMCAT = "Tomcat";
    final static String JRUN = "JRun";
    final static String WEBLOGIC = "Weblogic";
    public final static String WEBSPHERE = "Websphere";
    final static String IPLANET = "iPlanet";
    final static String JWS = "Java Web Server";
    final static String INPRISE = "Inprise Application Server";

    public static Enumeration getServers() {
        Vector v = new Vector();
        v.addElement(WEBSPHERE);
        v.addElement(INPRISE);
        v.addElement(IPLANET);
        v.addElement(JRUN);
        v.addElement(JWS);
        v.addElement(TOMCAT);
        v.addElement(WEBLOGIC);

        return v.elements();
    }

    public static int getServerCount() {
        return 7;
    }
}
