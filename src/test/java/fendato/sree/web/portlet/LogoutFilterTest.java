/*
 * Drives LogoutFilter directly. It is initialised through an anonymous FilterConfig backed by a
 * map that holds the trigger parameter and sree.home. It is then given a fixture request that
 * carries the trigger and a principal in its session, and a lambda chain that records that it was
 * called.
 */
package fendato.sree.web.portlet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.ServletFixture;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogoutFilterTest {
   @TempDir
   Path home;

   /**
    * The filter whose init parameters name the home besides its trigger logs
    * the user out on a request that carries the trigger, and the request
    * goes on down the chain.
    */
   @Test
   void logsOutOnTheTriggerWithTheHomeGiven() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The same op=logout pair is also set on the request below, so the request matches the
      // trigger the filter was given.
      Map<String, String> params = Map.of("op", "logout", "sree.home", home.toString());
      LogoutFilter filter = new LogoutFilter();
      filter.init(new FilterConfig() {
         public String getFilterName() {
            return "Logout";
         }

         public ServletContext getServletContext() {
            // No servlet context is supplied; the home reaches the filter only through the init
            // parameters.
            return null;
         }

         public String getInitParameter(String name) {
            return params.get(name);
         }

         public java.util.Enumeration getInitParameterNames() {
            return Collections.enumeration(params.keySet());
         }
      });

      ServletFixture.Request req = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "logout")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                           new SRPrincipal("ann", new String[0], -1L));
      // A one-element array, because the chain lambda cannot assign a local variable.
      boolean[] chained = {false};
      filter.doFilter(req.proxy(), new ServletFixture.Response().proxy(),
                      (request, response) -> chained[0] = true);

      // The principal stored in the request's session at setup must have been removed.
      assertNull(req.proxy().getSession(true).getAttribute(RepletRepository.PRINCIPAL_COOKIE));
      assertTrue(chained[0]);
   }
}
