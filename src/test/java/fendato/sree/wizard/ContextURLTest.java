package fendato.sree.wizard;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.SreeEnv;

import org.junit.jupiter.api.Test;

class ContextURLTest {
   /**
    * The context of the web application named by application.url: a full URL
    * gives its path, and a bare context name that path with a slash.
    */
   @Test
   void contextOfTheApplicationURL() throws Exception {
      String old = SreeEnv.getProperty("application.url");

      try {
         SreeEnv.setProperty("application.url", "http://host:8080/sree");

         assertEquals("/sree", new WizardModel().getContextURL());
         assertEquals("/sree", new DeploymentModel().getContextURL());

         SreeEnv.setProperty("application.url", "sree");

         assertEquals("/sree", new WizardModel().getContextURL());
         assertEquals("/sree", new DeploymentModel().getContextURL());

         SreeEnv.setProperty("application.url", "host:8080/sree");

         assertEquals("/sree", new WizardModel().getContextURL());
         assertEquals("/sree", new DeploymentModel().getContextURL());
      }
      finally {
         SreeEnv.setProperty("application.url", old);
      }
   }
}
