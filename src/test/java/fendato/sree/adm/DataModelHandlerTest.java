/*
 * Checks that DataModelHandler saves the roles and priority of a virtual private model. The test
 * saves a registry with model "orders" and its VPM "east", runs two handler requests with
 * save=true under the file security provider, and then clears the registry so the values are
 * looked up again through getRegistry. The security provider is reset and SecurityEngine cleared
 * in a finally block, before the assertions run.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.uql.erm.VirtualPrivateModel;
import fendato.uql.erm.XDataModel;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager assigns roles and a priority to a virtual private
 * model of a data model; both are saved with the data source registry.
 */
class DataModelHandlerTest {
   @TempDir
   Path home;

   @Test
   void rolesAndPriorityOfAVPMAreSaved() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // Handler requests run under the file security provider; the finally block below puts back
      // an empty provider and clears the engine.
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      DataSourceRegistry.clear();
      XDataModel model = new XDataModel("orders");
      model.addVirtualPrivateModel(new VirtualPrivateModel("east"));
      DataSourceRegistry.getRegistry().setDataModel(model);
      DataSourceRegistry.getRegistry().save();

      try {
         new DataModelHandler().process(request("datamodel_roles")
            .param("roles", Tool.byteEncode("sales:audit")).proxy(), new Response().proxy());
         new DataModelHandler().process(request("datamodel_priority").param("priority", "3")
            .proxy(), new Response().proxy());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }

      // Clearing makes the lookup below go through the registry again, so the values checked are
      // those the handler saved.
      DataSourceRegistry.clear();
      VirtualPrivateModel vpm =
         DataSourceRegistry.getRegistry().getDataModel("orders").getVirtualPrivateModel("east");
      // getRoles answers an iterator, which is copied into a list so it can be compared in order.
      List roles = new ArrayList();
      vpm.getRoles().forEachRemaining(roles::add);
      assertEquals(Arrays.asList("sales", "audit"), roles);
      assertEquals(3, vpm.getPriority());
   }

   /**
    * Model and VPM names are byte-encoded the same way as the roles.
    */
   private static Request request(String op) {
      return new Request("POST", "/sree/EnterpriseManager").param("op", op)
         .param("save", "true").param("model", Tool.byteEncode("orders"))
         .param("vpm", Tool.byteEncode("east"));
   }
}
