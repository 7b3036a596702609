/*
 * Stand-in for com.essbase.api.session.IEssbase of the Essbase Java API (the DB2 OLAP Server's client API), which no Maven
 * registry serves. Only what fendato.analytic.olap.db2.DB2OlapConnector calls; a plain class that
 * holds the outline and cells a caller gives it (IEssbase.Home.addDomain) and answers from them.
 */
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.domain.IEssDomain;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of the API, signed on to a domain.
 */
public class IEssbase {
   public enum EEssOrbPluginType { TCPIP, HTTP }

   /**
    * Makes instances of the API, and keeps the domains they sign on to.
    */
   public static class Home {
      public static IEssbase create(String version) {
         return new IEssbase();
      }

      /**
       * Serve a domain (the outline and cells of its cubes) to sign on to.
       */
      public static void addDomain(IEssDomain domain) {
         domains.put(domain.getName(), domain);
      }

      private static Map domains = new HashMap();
   }

   public void setNetRetryCount(int count) {
   }

   /**
    * Sign on to a domain with its login.
    */
   public IEssDomain signOn(String user, String password, String domain, String server,
                            EEssOrbPluginType type, int port) throws EssException
   {
      IEssDomain edomain = (IEssDomain) Home.domains.get(domain);

      if(edomain == null || !edomain.isLogin(user, password)) {
         throw new EssException("Sign on to " + domain + " failed");
      }

      signedOn = true;
      return edomain;
   }

   public boolean isSignedOn() {
      return signedOn;
   }

   public void signOff() {
      signedOn = false;
   }

   private boolean signedOn;
}
