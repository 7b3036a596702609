/*
 * Registers a replet and saves a schedule task whose action runs it, then calls the partial
 * deployment handler directly for each step. It deploys both, downloads the jar, deletes both from
 * the server, uploads the jar as multipart form data and imports it with overwriting on. Each step
 * uses a new handler, and the steps are linked through shared request sessions: downloadJar joins
 * deploy, and import joins upload. The registry is fetched anew and the task read back to check
 * that alias, priority, owner and action came back through the jar.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A replet and a schedule task that runs it are deployed into a jar through
 * the Enterprise Manager's partial deployment, and imported back into a
 * server that lost them.
 */
class PartialDeploymentHandlerTest {
   @TempDir
   Path home;

   @Test
   void repletAndTaskGoOutInAJarAndComeBack() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      RepletRegistry reg = RepletRegistry.getRegistry();
      // Replet Sales/Q1 gets the alias Q1 and priority 3, the values checked after the import.
      reg.register("Sales/Q1", RepletRegistry.TEMPLATE_REPLET, "Q1", "quarter", "default",
                   3, null, null);
      // The registry and the task list are both saved before the deploy step runs.
      reg.save();
      ScheduleTask task = new ScheduleTask("nightly");
      task.setOwner("admin");
      task.addAction(new RepletAction("Sales/Q1", null));
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager mgr = ScheduleManager.getScheduleManager();
      // The schedule manager saves a task list given as an enumeration, hence the Vector.
      mgr.save(tasks.elements());

      // the replet's dependents: the task
      Request deploy = request("partialdeployment_deploy", "deploy").body(deployXML());
      // The deploy response is not read; downloadJar then joins this request's session to fetch
      // the jar built from it.
      new PartialDeploymentHandler().process(deploy.proxy(), new Response().proxy());
      Request download = request("partialdeployment_deploy", "downloadJar").session(deploy);
      Response jar = new Response();
      new PartialDeploymentHandler().process(download.proxy(), jar.proxy());
      // Only that some bytes came back is checked here, and the import below shows what they held.
      assertTrue(jar.bytes().length > 0);

      reg.remove("Sales/Q1");
      reg.save();
      // Saving an empty enumeration leaves no tasks, so nightly is gone before the import.
      mgr.save(new Vector().elements());
      assertNull(mgr.getScheduleTask("nightly"));

      // The jar travels in a multipart body under the field jarFilePath.
      Request upload = request("partialdeployment_import", "setJarFile").body(upload(jar.bytes()));
      // The request is wrapped so the handler sees a multipart content type whose boundary matches
      // the body.
      new PartialDeploymentHandler().process(multipart(upload.proxy()), new Response().proxy());
      Request imp = request("partialdeployment_import", "import").session(upload)
         .param("overwriting", "true");
      new PartialDeploymentHandler().process(imp.proxy(), new Response().proxy());

      // The registry is cleared and fetched again, so the checks go through a new registry
      // instance.
      RepletRegistry.clear();
      RepletRegistry reg2 = RepletRegistry.getRegistry();
      assertTrue(reg2.isReplet("Sales/Q1"));
      assertEquals("Q1", reg2.getRepletAlias("Sales/Q1"));
      assertEquals(3, reg2.getPriority("Sales/Q1"));
      // The task comes back with its owner, and its first action still names the replet.
      ScheduleTask task2 = mgr.getScheduleTask("nightly");
      assertEquals("admin", task2.getOwner());
      assertEquals("Sales/Q1", ((RepletAction) task2.getAction(0)).getRepletName());
   }

   /**
    * Every handler request is a POST to the manager path with op and action parameters.
    */
   private static Request request(String op, String action) {
      return new Request("POST", "/sree/EnterpriseManager").param("op", op)
         .param("action", action);
   }

   /**
    * This is the deploy request body: the jar name part, overwriting on, one entries row for the
    * replet and one assets row for the task, each row written by writeArray2DXML.
    */
   private static byte[] deployXML() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(out);
      writer.println("<deploy><name>part</name><overwriting>true</overwriting><entries>");
      Tool.writeArray2DXML(writer, new String[][] {{"replet", "Sales/Q1", "", "__NULL__"}});
      writer.println("</entries><assets>");
      Tool.writeArray2DXML(writer,
         new String[][] {{"nightly", "SCHEDULETASK", "", "__NULL__"}});
      writer.println("</assets></deploy>");
      writer.flush();
      return out.toByteArray();
   }

   /**
    * Builds a one-part multipart body: the boundary line, the part headers, a blank line, the jar
    * bytes, then the closing boundary ending in two dashes. XyZ must match the boundary named in
    * multipart().
    */
   private static byte[] upload(byte[] jar) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"jarFilePath\"; " +
         "filename=\"part.jar\"\r\nContent-Type: application/jar\r\n\r\n")
         .getBytes(StandardCharsets.UTF_8));
      out.write(jar);
      out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
      return out.toByteArray();
   }

   /**
    * A dynamic proxy over the request: getContentType returns the multipart type, and every other
    * call is passed to the wrapped request.
    */
   private static HttpServletRequest multipart(HttpServletRequest req) {
      return (HttpServletRequest) Proxy.newProxyInstance(
         PartialDeploymentHandlerTest.class.getClassLoader(),
         new Class[] {HttpServletRequest.class}, (p, m, a) ->
            m.getName().equals("getContentType") ? "multipart/form-data; boundary=XyZ" :
            m.invoke(req, a));
   }
}
