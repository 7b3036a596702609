/*
 * Checks license key strings and turns on licensed add-on components. verify and getLicenseCount
 * pass a comma-separated key list through verify2, which picks verifyVer or verifyVer2 for each
 * key by its first letter and needs every key to pass; counts are then read from fixed hex fields
 * of the distinct keys. initComponents gets keys from getLicenseKeys, fills the shared comps
 * vector from a flag field in each key, runs each component's initializer by reflection, and
 * records the outcome in registryMap under KeyRing.getKey(), which isInited and
 * isInitingComponents read. Results use -1 for valid and 0 for invalid.
 */
package fendato.report.internal;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * KeyUtil verifies the registration key.
 *
 */
public class KeyUtil {
   /**
    * Sums the character codes and keeps the low 24 bits, so the value fits the six hex digits
    * parsed from keys; for example "AB" gives 65 + 66 = 131.
    */
   private static int checksum(String str) {
      int c = 0;

      for(int i = 0; i < str.length(); i++) {
         c += (int) str.charAt(i);
      }

      return (c & 0x00FFFFFF);
   }
   
   /**
    * Returns lowercase hex without leading zeros, so the code's length varies with the checksum
    * value.
    */
   public static String getMessageCode(String cmac) {
      return Integer.toString(checksum("message" + cmac + "code"), 16);
   }
   
   /**
    * Verify the registration key.
    * @return -1 if a valid license is found, 0 otherwise.
    */
   public static int verify(String key) {
      // a valid trial key is accepted directly
      if((key.startsWith("D") || key.startsWith("T")) &&
         verify2(key, key.charAt(0)) != 0)
      {
         return -1;
      }
      else if (key.startsWith("N")) {
         // A key starting with N always yields 0 here, even though verify1 accepts only such keys.
         return 0;
      }

      // A D or T key that failed verify2 also reaches this point; getCPUs and getSessions run
      // verify2 again with type 'E' over the whole list.
      if(getCPUs(key) > 0) {
         return -1;
      }

      if(getSessions(key) > 0) {
         return -1;
      }

      return 0;
   }

   public static int verify1(String key) {
      key = key.trim();

      try {
         // The six hex digits after the first character must equal the checksum of the first
         // character joined to everything from index 8; a short key or bad hex throws and is
         // caught as 0.
         int crc1 = Integer.parseInt(key.substring(1, 7), 16);
         int crc2 = checksum(key.charAt(0) + key.substring(8));

         if(crc1 != crc2) {
            return 0;
         }

         if(key.charAt(0) != 'N') {
            return 0;
         }

         return -1;
      }
      catch(Exception e) { // format error or hex string
         return 0;
      }
   }

   public static int verifyVer(String key, char type, String version1) {
      key = key.trim();

      try {
         // The stored checksum is split around index 4, and the digits at 13 to 18 must match the
         // checksum of the version string, so a key passes only for that version.
         int crc1 = Integer.parseInt(key.substring(1, 4) + key.substring(5, 8), 16);
         int crc2 = checksum(key.charAt(0) + key.substring(9));
         int crc3 = Integer.parseInt(key.substring(13, 19), 16);
         int crc4 = checksum(version1);

         if(crc1 != crc2 || crc3 != crc4) {
            return 0;
         }

         // key format version 2, need to check type
         if(key.substring(9, 12).indexOf(type) < 0) {
            return 0;
         }

         // D and V keys return valid without an expiry check.
         if(key.charAt(0) == 'D' || key.charAt(0) == 'V') {
            return -1;
         }

         // The expiry is the hex text after the last dash, XORed with the fixed mask and then
         // compared with the current time in milliseconds.
         long expiretime = Long.valueOf(
            key.substring(key.lastIndexOf("-") + 1), 16).longValue();

         return (expiretime ^ 0xf383920abcdeL) > System.currentTimeMillis() ? -1 : 0;
      }
      catch(Exception e) { // format error or hex string
         return 0;
      }
   }

   /**
    * Same checks as verifyVer, except that C and S keys skip the expiry test.
    */
   public static int verifyVer2(String key, char type, String version1) {
      key = key.trim();

      try {
         int crc1 = Integer.parseInt(key.substring(1, 4) + key.substring(5, 8), 16);
         int crc2 = checksum(key.charAt(0) + key.substring(9));
         int crc3 = Integer.parseInt(key.substring(13, 19), 16);
         int crc4 = checksum(version1);

         if(crc1 != crc2 || crc3 != crc4) {
            return 0;
         }

         // key format version 2, need to check type
         if(key.substring(9, 12).indexOf(type) < 0) {
            return 0;
         }

         if(key.charAt(0) == 'C' || key.charAt(0) == 'S') {
            return -1;
         }

         long expiretime = Long.valueOf(
            key.substring(key.lastIndexOf("-") + 1), 16).longValue();

         return (expiretime ^ 0xf383920abcdeL) > System.currentTimeMillis() ? -1 : 0;
      }
      catch(Exception e) { // format error or hex string
         return 0;
      }
   }

   public static int verify2(String key, char type) {
      // A null or empty list is invalid.
      if(key == null || key.length() == 0) {
         return 0;
      }

      key = key.toUpperCase();
      key = key.trim();

      String[] pkeys = Tool.split(key, ',');

      int result;

      for(int i = 0; i < pkeys.length; i++) {
         result = 0;
         key = pkeys[i];
         // format verification
         key = key.trim();

         // A key whose first letter is none of V, D, T, S, C or L leaves result at 0 and rejects
         // the whole list.
         if(key.charAt(0) == 'V' || key.charAt(0) == 'D' || key.charAt(0) == 'T') {
            result = verifyVer(key, type, version);
         }
         else if(key.charAt(0) == 'S' ||
            key.charAt(0) == 'C' || key.charAt(0) == 'L')
         {
            result = verifyVer2(key, type, version);
         }

         // The first failing key ends the loop, so one bad key invalidates all the others.
         if(result == 0) {
            return result;
         }
      }

      return -1;
   }

   /**
    * Get number of days left.
    */
   public static int getDays(String key) {
      long expiretime;
      int pos = key.startsWith("T") ? 8 :
         (key.startsWith("L") ? 13 : 4);

      // This parse has no try block, so a malformed expiry throws NumberFormatException to the
      // caller.
      expiretime = Long.valueOf(key.substring(key.lastIndexOf("-") + 1), 16).longValue();
      expiretime = (expiretime ^ 0xf383920abcdeL) - System.currentTimeMillis();
      // The remaining time is negative once the key has expired.
      return Util.getDays(expiretime);
   }

   /**
    * Get number of cpu licenses.
    */
   public static int getCPUs(String key) {
      return getLicenseCount(key, 'C');
   }

   /**
    * Get number of session licenses.
    */
   public static int getSessions(String key) {
      // do not use the session count if CPU licenses are present
      if(getCPUs(key) > 0) {
         return 0;
      }

      return getLicenseCount(key, 'S');
   }

   public static int getLicenseCount(String key, char type) {
      // The whole list must pass with type 'E' before anything is counted.
      int result = verify2(key, 'E');

      if(result == 0) {
         return result;
      }

      String[] pkeys = Tool.split(key, ',');
      String pkey;
      Hashtable keys = new Hashtable();
      int count = 0;

      for(int i = 0; i < pkeys.length; i++) {
         pkey = pkeys[i].trim();

         // Duplicate keys are counted once.
         if(keys.get(pkey) != null) {
            continue;
         }

         keys.put(pkey, pkey);

         try {
            if(pkey.charAt(0) == type) {
               // A key of the requested letter adds the hex count at 19 to 21; for example "010"
               // adds 16.
               count += Integer.parseInt(pkey.substring(19, 22), 16);
            }
            else if((type == 'C' || type == 'L') && pkey.charAt(0) != 'S') {
               count++;
            }
         }
         catch(Throwable ex) { /* ignore */ }
      }

      return count;
   }

   /**
    * Check if all components are initialized.
    */
   public static boolean isInited() {
      // No entry reads as false, so this stays false until initComponents finishes.
      Boolean rc = (Boolean) registryMap.get(KeyRing.getKey());
      return rc == null ? false : rc.booleanValue();
   }

   public static boolean isInitingComponents() {
      // The entry is null before the first run and during a run, because initComponents removes it
      // at the start.
      return registryMap.get(KeyRing.getKey()) == null;
   }

    /**
     * Initialize license for components.
     */
    public static void initComponents() throws LicenseException {
        if(isInited()) {
            return;
        }

        // Removing a stored false entry makes isInitingComponents report a run in progress.
        registryMap.remove(KeyRing.getKey());
        String keys = getLicenseKeys();
        StringTokenizer st = new StringTokenizer(keys, ",");

        // collect the components flagged in each key
        while(st.hasMoreTokens()) {
            String key = st.nextToken();
            int dashIndex = key.lastIndexOf("-");

            // The flags are the six hex digits just before the last dash. For example, 0x12
            // enables DASHBOARD (2) and OLAP (16). The contains checks keep comps free of
            // duplicates across keys, and comps is never cleared between calls.
            int flags = Integer.parseInt(key.substring(dashIndex-6, dashIndex), 16);

            if((flags & DASHBOARD_FLAG) == DASHBOARD_FLAG && !comps.contains(DASHBOARD)) {
                comps.add(DASHBOARD);
            }

            if((flags & OLAP_FLAG) == OLAP_FLAG && !comps.contains(OLAP)) {
                comps.add(OLAP);
            }

            if((flags & DATAWORKSHEET_FLAG) == DATAWORKSHEET_FLAG && !comps.contains(DATAWORKSHEET)) {
                comps.add(DATAWORKSHEET);
            }

	    if((flags & ADHOC_FLAG) == ADHOC_FLAG && !comps.contains(ADHOC)) {
                comps.add(ADHOC);
            }

            if((flags & ALERT_FLAG) == ALERT_FLAG && !comps.contains(ALERT)) {
                comps.add(ALERT);
            }
        }

        for(String comp : (Vector<String>) comps) {
            String name = getInitializerClass(comp);

            if(name != null) {
                // Holding the registryMap lock runs one initializer at a time, and notifyAll wakes
                // any thread waiting on the map.
                synchronized(registryMap) {
                    try {
                        Class clazz = Class.forName(name);
                        Object initializer = clazz.newInstance();
                        Method method = clazz.getMethod("init");
                        method.invoke(initializer);
                    } catch(Throwable ex) {
                        // Only a LicenseException thrown inside init stores false and aborts the
                        // loop, so later components are skipped. Any other failure is logged and
                        // the loop goes on.
                        if(ex instanceof InvocationTargetException) {
                        Throwable cause = ((InvocationTargetException)ex).getCause();
                            if(cause instanceof LicenseException) {
                                registryMap.put(KeyRing.getKey(), new Boolean(false));
                                throw (LicenseException) cause;
                            }
                        }

                        ReportLog.print("Error occured while initializing component: "
                            + comp, ReportLog.ERROR);
                        ReportLog.print(ex, ReportLog.DEBUG);
                    } finally {
                        registryMap.notifyAll();
                    }
                }
            }
        }

        // Reached only when no LicenseException was thrown, and only then does isInited become
        // true.
        registryMap.put(KeyRing.getKey(), new Boolean(true));
    }

   private static String getInitializerClass(String comp) {
      if(comp.equals(DATAWORKSHEET)) {
         return DWINITIALIZER;
      }
      else if(comp.equals(DASHBOARD)) {
         return DBINITIALIZER;
      }
      else if(comp.equals(ADHOC)) {
         return ADHOCINITIALIZER;
      }
      else if(comp.equals(ALERT)) {
         return ALERTINITIALIZER;
      }
      else if(comp.equals(OLAP)) {
         return OLAPINITIALIZER;
      }

      return null;
   }

    /**
     * Check if a component is licensed.
     */
    public static boolean isComponentLicensed(String comp) {
      return comps.contains(comp);
    }

    /**
     * Get the license keys. If in a cluster, choose the one for this server.
     */
    public static String getLicenseKeys() {
      String keys = "";

      // At runtime in cluster mode, the license list is paired by position with the host list.
      if(!ReportEnv.isDesignTime() && "server_cluster".equals(ReportEnv.getProperty("server.type")))
      {
         String ips = ReportEnv.getProperty("cluster.servers.hosts", "");
         String licenses = ReportEnv.getProperty("cluster.servers.licenses", "");

	 // If both cluster properties are empty, the plain license.key is used.
	 if(ips.equals("") && licenses.equals("")) {
	   keys = ReportEnv.getProperty("license.key", "");
	 }
	 else {
	    StringTokenizer iptokens = new StringTokenizer(ips, ",", false);
	    StringTokenizer licensetokens = new StringTokenizer(licenses, ",", false);

	    String hostname = null, hostaddr = null;

	    try {
	       // get host name and host address for the ip
	       hostname = InetAddress.getLocalHost().getHostName();
	       hostaddr = InetAddress.getLocalHost().getHostAddress();
	    }
	    catch(Exception e) {
	       ReportLog.print("Could not get localhost to instantiate cluster license: " + e, ReportLog.ERROR);
	       // If the local host lookup fails, an empty string is returned without falling back to
	       // license.key.
	       return keys;
	    }

	    while(iptokens.hasMoreTokens() && licensetokens.hasMoreTokens()) {
	       String token = iptokens.nextToken();
	       String license = licensetokens.nextToken();
               // A port after a colon is dropped before the host is compared.
               String server = token.indexOf(':') != -1 ?
                  token.substring(0, token.indexOf(':')) : token;

	       // The first entry that matches the host name (ignoring case), the address, or localhost
	       // wins.
	       if(server.equalsIgnoreCase(hostname) || server.equals(hostaddr)
               || server.equalsIgnoreCase("localhost")) {
		  keys = license;
		  break;
	       }
	    }
	 }
      }

      // If no entry matched, or the matched license was empty, the plain license.key is used.
      if(keys == null || keys.length() == 0) {
	keys = ReportEnv.getProperty("license.key", "");
      }

      return keys;
    }

   /**
    * Filled by initComponents and read by isComponentLicensed; shared by all callers.
    */
   private static Vector comps = new Vector();
   private static String home = null;

   /**
    * Holds a Boolean per KeyRing.getKey() value and also serves as the lock for initializer runs.
    */
   private static Hashtable registryMap = new Hashtable();

   // Components
   private static String DATAWORKSHEET = "dataworksheet";
   private static String DASHBOARD = "dashboard";
   private static String ADHOC = "adhoc";
   private static String ALERT = "alert";
   private static String OLAP = "olap";
   private static String ALL = "all";

   /**
    * The flag values are distinct powers of two, so each one tests a separate bit of a key's flag
    * field.
    */
   private static int DATAWORKSHEET_FLAG = 1;
   private static int DASHBOARD_FLAG = 2;
   private static int ADHOC_FLAG = 4;
   private static int ALERT_FLAG = 8;
   private static int OLAP_FLAG = 16;

   private static String ADHOCINITIALIZER = "fendato.analytic.adhoc.AdhocInitializer";
   private static String ALERTINITIALIZER = "fendato.analytic.alert.AlertInitializer";
   private static String OLAPINITIALIZER = "fendato.analytic.olap.OlapInitializer";
   private static String DBINITIALIZER = "fendato.sree.web.dashboard.DashboardInitializer";
   private static String DWINITIALIZER = "fendato.analytic.composition.DWInitializer";

   /**
    * Its checksum must match the version field of V, D, T, S, C and L keys in verify2.
    */
   private static String version = "10.0";
}
