package fendato.uql.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;
import fendato.report.ReportEnv;
import fendato.uql.VariableTable;
import fendato.uql.XFactory;
import fendato.uql.XRepository;
import fendato.uql.XTableNode;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A CORBA data source calls an operation of a server object found in a
 * naming service on loopback. The interface below is the IDL interface
 * "interface Quotes { sequence&lt;string&gt; symbols(in string prefix); }"
 * with the stub, helper and skeleton an IDL compiler writes.
 */
public class CorbaQueryJobTest {
   public interface QuotesOperations {
      String[] symbols(String prefix);
   }

   public interface Quotes extends QuotesOperations, org.omg.CORBA.Object,
      org.omg.CORBA.portable.IDLEntity
   {
   }

   public static final class QuotesHelper {
      static final String ID = "IDL:Quotes:1.0";

      public static Quotes narrow(org.omg.CORBA.Object obj) {
         if(obj instanceof Quotes) {
            return (Quotes) obj;
         }

         _QuotesStub stub = new _QuotesStub();
         stub._set_delegate(((ObjectImpl) obj)._get_delegate());
         return stub;
      }
   }

   public static class _QuotesStub extends ObjectImpl implements Quotes {
      @Override
      public String[] _ids() {
         return new String[] {QuotesHelper.ID};
      }

      @Override
      public String[] symbols(String prefix) {
         OutputStream out = _request("symbols", true);
         out.write_string(prefix);
         InputStream in = null;

         try {
            in = _invoke(out);
            String[] arr = new String[in.read_long()];

            for(int i = 0; i < arr.length; i++) {
               arr[i] = in.read_string();
            }

            return arr;
         }
         catch(org.omg.CORBA.portable.ApplicationException ex) {
            throw new org.omg.CORBA.MARSHAL(ex.getId());
         }
         catch(org.omg.CORBA.portable.RemarshalException ex) {
            return symbols(prefix);
         }
         finally {
            _releaseReply(in);
         }
      }
   }

   static class QuotesServant extends Servant implements QuotesOperations, InvokeHandler {
      @Override
      public String[] symbols(String prefix) {
         List<String> list = new ArrayList<>();

         for(String sym : new String[] {"IBM", "INTC", "MSFT", "ORCL"}) {
            if(sym.startsWith(prefix)) {
               list.add(sym);
            }
         }

         return list.toArray(new String[0]);
      }

      @Override
      public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
         String[] arr = symbols(in.read_string());
         OutputStream out = rh.createReply();
         out.write_long(arr.length);

         for(String s : arr) {
            out.write_string(s);
         }

         return out;
      }

      @Override
      public String[] _all_interfaces(POA poa, byte[] oid) {
         return new String[] {QuotesHelper.ID};
      }
   }

   @TempDir
   Path dir;

   @Test
   void operationOfNamedServerObjectGivesRows() throws Exception {
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      Properties props = new Properties();
      props.put("org.omg.CORBA.ORBInitialPort", "" + port);
      props.put("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
      props.put("com.sun.corba.ee.ORBServerPort", "" + port);
      ORB server = ORB.init(new String[0], props);

      try {
         new TransientNameService((com.sun.corba.ee.spi.orb.ORB) server);
         POA poa = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
         poa.the_POAManager().activate();
         org.omg.CORBA.Object ref = poa.servant_to_reference(new QuotesServant());
         NamingContext naming =
            NamingContextHelper.narrow(server.resolve_initial_references("NameService"));
         naming.rebind(new NameComponent[] {new NameComponent("Quotes", "")}, ref);

         Files.writeString(dir.resolve("datasource.xml"),
            "<registry><datasource name=\"quotes\"><ds_corba nameservice=\"NameService\"" +
            " serverclass=\"" + Quotes.class.getName() + "\" namehost=\"127.0.0.1\"" +
            " nameport=\"" + port + "\"><namecomponent>Quotes</namecomponent>" +
            "<method name=\"symbols\"><intype><type name=\"_input_\">" +
            "<element name=\"parameter0\" type=\"string\"/></type></intype>" +
            "<outtype><type name=\"_output_\"/></outtype><invalue><_input_>" +
            "<parameter0 variable=\"prefix\"/></_input_></invalue></method>" +
            "</ds_corba></datasource></registry>");
         Files.writeString(dir.resolve("query.xml"),
            "<registry><query name=\"symbols\" datasource=\"quotes\"><query_corba>" +
            "<method>symbols</method><path><![CDATA[_output_._return_]]></path>" +
            "<select><![CDATA[_return_ as symbol]]></select></query_corba></query>" +
            "</registry>");
         ReportEnv.setProperty("datasource.registry.file",
            dir.resolve("datasource.xml").toString());
         ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
         DataSourceRegistry.clear();
         QueryRegistry.clear();
         XFactory.clear();

         XRepository rep = XFactory.getRepository();
         VariableTable vars = new VariableTable();
         vars.put("prefix", "I");
         XTableNode table = (XTableNode) rep.execute(rep.bind("u"), "symbols", vars);

         assertEquals("symbol", table.getName(0));
         assertTrue(table.next());
         assertEquals("IBM", table.getObject(0));
         assertTrue(table.next());
         assertEquals("INTC", table.getObject(0));
         assertFalse(table.next());
      }
      finally {
         server.shutdown(false);
      }
   }
}
