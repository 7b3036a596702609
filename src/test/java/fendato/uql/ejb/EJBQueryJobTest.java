package fendato.uql.ejb;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An EJB data source looks up the home interface in the JNDI context named
 * by its context properties and calls a finder; the found entities become
 * rows.
 */
public class EJBQueryJobTest {
   /**
    * The home interface of the bean.
    */
   public interface AccountHome {
      Collection findByOwner(String owner);
   }

   /**
    * The entity interface of the bean.
    */
   public interface Account {
      String getOwner();

      int getBalance();
   }

   /**
    * An entity object the home returns.
    */
   public static class Bean implements Account {
      Bean(String owner, int balance) {
         this.owner = owner;
         this.balance = balance;
      }

      @Override
      public String getOwner() {
         return owner;
      }

      @Override
      public int getBalance() {
         return balance;
      }

      private String owner;
      private int balance;
   }

   /**
    * The home object the container would bind.
    */
   public static class Home implements AccountHome {
      @Override
      public Collection findByOwner(String owner) {
         List list = new ArrayList();

         for(Bean bean : new Bean[] {new Bean("ann", 10), new Bean("bo", 20),
                                     new Bean("ann", 30)})
         {
            if(bean.getOwner().equals(owner)) {
               list.add(bean);
            }
         }

         return list;
      }
   }

   /**
    * The naming context of the container: one home under "ejb/Account".
    */
   public static class ContextFactory implements InitialContextFactory {
      @Override
      public Context getInitialContext(Hashtable env) {
         return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
            new Class[] {Context.class}, (proxy, method, args) -> {
               if(method.getName().equals("lookup")) {
                  if("ejb/Account".equals(args[0].toString())) {
                     return new Home();
                  }

                  throw new NameNotFoundException(args[0].toString());
               }

               return null;
            });
      }
   }

   @TempDir
   Path dir;

   @Test
   void finderOfHomeFoundThroughJNDIGivesRows() throws Exception {
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"accounts\"><ds_ejb jndiname=\"ejb/Account\"" +
         " homeclass=\"" + AccountHome.class.getName() + "\" entityclass=\"" +
         Account.class.getName() + "\" includeFields=\"false\">" +
         "<context property=\"" + Context.INITIAL_CONTEXT_FACTORY + "\" value=\"" +
         ContextFactory.class.getName() + "\"/>" +
         "<method name=\"findByOwner\"><intype><type name=\"_input_\">" +
         "<element name=\"parameter0\" type=\"string\"/></type></intype>" +
         "<outtype name=\"Account\"><type name=\"Account\"/></outtype><invalue><_input_>" +
         "<parameter0 variable=\"owner\"/></_input_></invalue></method>" +
         "</ds_ejb></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"),
         "<registry><query name=\"balances\" datasource=\"accounts\"><query_ejb>" +
         "<method>findByOwner</method>" +
         "<select><![CDATA[Owner, Balance]]></select></query_ejb></query></registry>");
      ReportEnv.setProperty("datasource.registry.file",
         dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      XRepository rep = XFactory.getRepository();
      VariableTable vars = new VariableTable();
      vars.put("owner", "ann");
      XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "balances", vars);

      assertEquals("Owner", table.getName(0));
      assertTrue(table.next());
      assertEquals("ann", table.getObject(0));
      assertEquals(10, table.getObject(1));
      assertTrue(table.next());
      assertEquals(30, table.getObject(1));
      assertFalse(table.next());
   }
}
