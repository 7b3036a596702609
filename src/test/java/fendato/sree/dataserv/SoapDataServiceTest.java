/*
 * Builds a web app folder under a temp install folder with web.xml, the services, file security,
 * an XML data source and a query. It then starts SreeLauncher in a second JVM on a free port. Once
 * the WSDL answers, the test drives the data service through DataServiceConnector and a raw Axis2
 * RPC client. The child's output goes to out.txt, which is shown if the query list check fails.
 * The process is destroyed in finally whatever the outcome.
 */
package fendato.sree.dataserv;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.VariableTable;
import fendato.uql.XTable;
import fendato.util.SreeLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SoapDataServiceTest {
   /**
    * The report server started with the web app's home as sree.home serves
    * the data service at /services/DataService; the SOAP client as the public
    * connector makes it lists the queries, runs one with a parameter and
    * reads its rows in blocks, an empty value as null, and its metadata, a
    * column without a name (the file security on); a wrong password and an
    * unknown query reach the client as faults.
    */
   @Test
   void clientRunsQueryOfServedDataService(@TempDir Path dir) throws Exception {
      Files.createFile(dir.resolve("sree_pro.jar"));
      // The launcher's install folder is dir, and the web app sits at Tomcat/webapps/sree under
      // it; its WEB-INF is used as the home.
      Path home = Files.createDirectories(dir.resolve("Tomcat/webapps/sree/WEB-INF"));
      Files.writeString(home.resolve("web.xml"), Files.readString(
         Paths.get("src/main/webapp/WEB-INF/web.xml")).replace("@sree.home@", home.toString()));
      Path services = Paths.get("src/main/webapp/WEB-INF/services");

      // Files.walk gives each directory before its contents, so createDirectories runs before
      // files are copied into it.
      try(Stream<Path> files = Files.walk(services)) {
         for(Path file : (Iterable<Path>) files::iterator) {
            // Each file keeps its relative place, converted through a string, under home/services.
            Path to = home.resolve("services").resolve(services.relativize(file).toString());

            if(Files.isDirectory(file)) {
               Files.createDirectories(to);
            }
            else {
               Files.copy(file, to);
            }
         }
      }

      // Turns on file security, under which the test logs in as admin.
      Files.writeString(home.resolve("sree.properties"),
         "security.provider=fendato.sree.security.FileSecurityProvider\n");
      Path file = home.resolve("emp.xml");
      // Four of the five employees are in sales; the last one's name is empty.
      Files.writeString(file, "<employees>" +
         "<employee><name>ann</name><dept>sales</dept><salary>100</salary></employee>" +
         "<employee><name>bob</name><dept>it</dept><salary>200</salary></employee>" +
         "<employee><name>cy</name><dept>sales</dept><salary>300</salary></employee>" +
         "<employee><name>di</name><dept>sales</dept><salary>400</salary></employee>" +
         "<employee><name></name><dept>sales</dept><salary>500</salary></employee>" +
         "</employees>");
      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"emp\"><ds_xml url=\"" + file.toUri() + "\">" +
         "<request encode=\"UTF8\"><name>all</name></request></ds_xml></datasource></registry>");
      // The query keeps employees whose dept equals the dept parameter and returns name and
      // salary, with salary renamed pay and typed integer.
      Files.writeString(home.resolve("query.xml"), "<registry>" +
         "<query name=\"sales\" datasource=\"emp\"><query_xml request=\"all\">" +
         "<path><![CDATA[employees.employee[dept = $(dept)]]]></path>" +
         "<select><![CDATA[name, salary as pay {integer}]]></select>" +
         "</query_xml></query></registry>");
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      // a login while the server is down doesn't leave a connector that never logs in
      DataServiceConnector.getDataService("http://localhost:" + port + "/services/DataService",
                                          "admin", "admin");
      // Uses the same Java and class path as the test, headless, with sree.home set to the
      // prepared WEB-INF.
      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-Dsree.home=" + home,
         "-cp", System.getProperty("java.class.path"),
         SreeLauncher.class.getName(), "-installdir", dir.toString(),
         "-url", "http://localhost:" + port + "/")
         .redirectErrorStream(true)
         .redirectOutput(dir.resolve("out.txt").toFile()).start();

      try {
         String url = "http://localhost:" + port + "/services/DataService";

         // Up to 300 tries 100 ms apart, about 30 seconds; the loop ends at the first WSDL that
         // opens. If none opens, the loop just runs out and the calls below fail.
         for(int i = 0; i < 300; i++) {
            try {
               HttpURLConnection conn = (HttpURLConnection) new URL(url + "?wsdl").openConnection();

               try(InputStream in = conn.getInputStream()) {
                  break;
               }
            }
            catch(IOException ex) {
               Thread.sleep(100);
            }
         }

         AssetDataService service = DataServiceConnector.getDataService(url, "admin", "admin");
         assertTrue(Arrays.asList(service.getPaths()).contains("emp:sales"),
                    Files.readString(dir.resolve("out.txt")));

         VariableTable vars = new VariableTable();
         vars.put("dept", "sales");
         // The returned id names the running query, and nextBlock fetches up to two rows per call
         // until it returns null.
         String id = service.execute("emp:sales", vars);
         List<String> rows = new ArrayList<>();
         XTable block;

         while((block = service.nextBlock(id, 2)) != null) {
            for(int r = 0; r < block.getRowCount(); r++) {
               rows.add(block.getObject(r, 0) + "=" + block.getObject(r, 1));
            }
         }

         // The header row comes first; bob is left out as not in sales, and the empty name arrives
         // as null, giving "null=500".
         assertEquals(List.of("name=pay", "ann=100", "cy=300", "di=400", "null=500"), rows);
         // the data source declares no output, so the query's column has no name
         assertNull(service.getMetaData("emp:sales").getColumnName(0));

         // mistakes reach the client as faults with their messages
         Exception ex = null;

         // Each of the three calls names a query that does not exist and must fail with the
         // server's message.
         for(Executable call : List.<Executable>of(() -> service.getParameters("emp:none"),
            () -> service.getMetaData("emp:none"), () -> service.execute("emp:none", vars)))
         {
            ex = assertThrows(Exception.class, call);
            assertTrue(ex.getMessage().contains("Query not found: emp:none"), ex.getMessage());
         }

         // Calls login directly, so the fault from the server is seen without the connector in
         // between.
         RPCServiceClient client = new RPCServiceClient();
         client.getOptions().setTo(new EndpointReference(url));
         ex = assertThrows(AxisFault.class, () -> client.invokeBlocking(new QName(
            "DataService", "login"), new Object[] {"admin", "wrong"}, new Class[] {String.class}));
         assertTrue(ex.getMessage().contains("Invalid username/password"), ex.getMessage());
         // another password doesn't get the connector logged in as admin
         AssetDataService other = DataServiceConnector.getDataService(url, "admin", "wrong");
         // A different password must not return the connector already logged in as admin.
         assertNotSame(service, other);
         assertThrows(Exception.class, () -> other.getPaths());
         service.close();
      }
      finally {
         // Waits up to 20 seconds for the child to exit after it is told to stop.
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }
}
