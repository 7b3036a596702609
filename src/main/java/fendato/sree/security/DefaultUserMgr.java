package fendato.sree.security;

import fendato.util.Encoder;
import fendato.report.internal.Util;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * DefaultUserMgr defines the user credentials and default security implementation.
 *
 */
public class DefaultUserMgr {
   /**
    * Get the user manager instance.
    */
   public static synchronized DefaultUserMgr getDefaultUserMgr() {
      if(self == null) {
	 self = new DefaultUserMgr();
      }

      return self;
   }

   /**
    * Construct the default user manager.
    */
   private DefaultUserMgr() {
      try {
	 String fname = SreeEnv.getPath("security.password.file",
				      "passwd.properties");
         Properties props = new Properties();
	 InputStream fis = SUtil.getInputStream(fname);

	 if(fis == null) {
	    SreeLog.print("Password file not found: " + fname);
	    return;
         }

	 try {
	    props.load(fis);
	 }
	 finally {
	    fis.close();
	 }

	 Enumeration keys = props.propertyNames();

	 // key: password.??  --> user id password (encoded)
	 // key: group.??  --> list of user ids
	 while(keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    String val = props.getProperty(key);

	    if(key.startsWith("password.")) {
	       String[] keyarr = Util.split(key, '.');

	       if(keyarr.length == 2) {
		  addUser(keyarr[1], val);
               }
            }
	    else if(key.startsWith("group.")) {
	       String[] keyarr = Util.split(key, '.');

	       if(keyarr.length == 2) {
                  String group = keyarr[1];
		  String[] users = Util.split(val, ',');

		  for(int i = 0; i < users.length; i++) {
		     addToGroup(group, users[i]);
                  }
               }
	    }
         }
      }
      catch(Throwable ex) {
	 SreeLog.print(ex);
      }
   }

   /**
    * Add a user, if the user password has been encoded.
    * @param user the specified user name.
    * @param epassword the specified password.
    */
   public void addUser(String user, String epassword) {
      Credential cred = (Credential) usermap.get(user);

      if(cred == null) {
	 usermap.put(user, new Credential(user, epassword));
      }
      else {
	 cred.setPassword(epassword);
      }
   }

   /**
    * Add a user to a group.
    * @param group the specified group name.
    * @param user the specified user name.
    */
   public void addToGroup(String group, String user) {
      Credential cred = (Credential) usermap.get(user);

      if(cred == null) {
	 usermap.put(user, cred = new Credential(user, null));
      }

      cred.addGroup(group);
   }

   /**
    * Get a credential by name.
    */
   public Credential getCredential(String user) {
      return (Credential) usermap.get(user);
   }

   public static class Credential {
      public Credential(String name, String passwd) {
	 this.name = name;
	 this.passwd = passwd;
      }

      /**
       * Add a group to the user.
       */
      public void addGroup(String group) {
	 groups.addElement(group);
      }

      /**
       * Set the password for the user.
       */
      public void setPassword(String passwd) {
	 this.passwd = passwd;
      }

      /**
       * Check permission for this credential.
       */
      public boolean checkPermission(String passwd, Permission perm, char action) {
	 if(this.passwd == null || this.passwd.length() == 0 ||
	    !this.passwd.equals(DefaultUserMgr.hash(passwd))) {
	    return false;
         }

	 if(perm.checkUser(name, action)) {
	    return true;
         }

	 for(int i = 0; i < groups.size(); i++) {
	    if(perm.checkGroup((String) groups.elementAt(i), action)) {
	       return true;
            }
         }

	 return false;
      }

      String name;
      String passwd;
      Vector groups = new Vector();
   }

   /**
    * Encode the source password as an ASCII85 encoded MD5 digest.
    */
   public static String hash(String password) {
      try {
	 MessageDigest md = MessageDigest.getInstance("MD5");
	 ByteArrayOutputStream bout = new ByteArrayOutputStream();
	 FilterOutputStream certOut = new DigestOutputStream(bout, md);
	 certOut.write(password.getBytes());
	 certOut.close();
	 return new String(Encoder.encodeAscii85(md.digest()));
      }
      catch(Throwable ex) {
	 SreeLog.print(ex);
	 return null;
      }
   }

   public static void main(String[] args) {
      for(int i = 0; i < args.length; i++) {
         System.err.println(args[i] + " = " + hash(args[i]));
      }
   }

   static DefaultUserMgr self = null;
   private Hashtable usermap = new Hashtable();
}
