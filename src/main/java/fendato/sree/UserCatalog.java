/*
 * Turns a locale string into a Locale and, once at construction, copies every key of the
 * SreeBundle resource bundle for that locale into a Properties table. Lookups by name then map
 * spaces, newlines and tabs to underscores before reading that table.
 */
package fendato.sree;

import fendato.report.ReportLog;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class UserCatalog {
  public UserCatalog(String locale) {
	  loc = Locale.getDefault();
    if(locale != null) {
      // "fr" becomes Locale("fr", "") and "fr_CA" becomes language "fr" with country "CA", while
      // null or any other shape keeps the default locale.
      if(locale.length() == 2) {
	      loc = new Locale(locale, "");
      }
      else if(locale.indexOf('_') == 2) {
	      loc = new Locale(locale.substring(0, 2),
				 locale.substring(3));
      }
    }

    loadResourceBundle(loc);
  }

  public String getString(String name) {
    if(name == null || name.equals("")) {
      return null;
    }

    // "Save As" is looked up as "Save_As".
    String name2 = name.replace(' ', '_');
    name2 = name2.replace('\n', '_');
    name2 = name2.replace('\t', '_');

    Object val = prop.size() > 0 ? prop.get(name2) : null;
    return val == null ? null : (String) val;
  }

  public void loadResourceBundle(Locale loc) {
    ResourceBundle bundle = null;

    try {
      bundle = ResourceBundle.getBundle(baseName, loc);
    }
    catch(MissingResourceException e) {
      // Without a bundle, prop stays empty and getString returns null for every name.
      return;
    }
    catch(Exception e) {
      ReportLog.print(e);
      return;
    }

    for(Enumeration keys=bundle.getKeys(); keys.hasMoreElements();) {
      try {
	String key = (String) keys.nextElement();
	prop.put(key, bundle.getObject(key));
      }
      catch(Exception e) {
	ReportLog.print(e);
      }
    }
  }

  private String baseName = "SreeBundle";
  private Locale loc;
  private Properties prop = new Properties();
}
