/*
 * Checks that the ad hoc query handler answers a failed setBindingAttr with an unsuccessful reply
 * instead of letting the error escape. Dynamic proxies implement the repository, request and
 * response interfaces. The handler's engine is overridden to wrap the repository proxy, whose
 * setElementInfo throws. The response proxy returns the same byte stream for every call, so
 * whatever the handler writes lands in out, which is then searched for the failure flag.
 */
package fendato.analytic.web.adhoc;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.AnalyticAssistant;
import fendato.report.TableElement;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.info.TableElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.util.Tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AdHocQueryHandlerTest {
   /**
    * A binding that the repository fails to set is reported as a failure.
    */
   @Test
   void setBindingAttrReportsARemoteFailure() throws Exception {
      AnalyticRepository engine = (AnalyticRepository) stub(AnalyticRepository.class);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Every method of the response answers with out, so the stream the handler asks for is this
      // buffer.
      ServiceResponse res = (ServiceResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class[] {ServiceResponse.class}, (p, m, a) -> out);
      BindingAttr attr = new BindingAttr(TableElement.class);
      // Binds the table to a normal source named orders; the attribute's XML, wrapped in a body
      // element, is what the handler receives.
      attr.setSourceAttr(new SourceAttr(SourceAttr.NORMAL, null, "orders"));
      StringWriter xml = new StringWriter();
      PrintWriter writer = new PrintWriter(xml);
      writer.print("<body>");
      attr.writeXML(writer);
      writer.print("</body>");
      writer.flush();

      // Overriding getEngine points the handler at the stubbed repository instead of a real one.
      new AdHocQueryHandler() {
         public AnalyticAssistant getEngine() {
            return new AnalyticAssistant(engine);
         }
      }.process((ServiceRequest) stub(ServiceRequest.class), res,
                Map.of("__operation__", "setBindingAttr", "elementID", "Table1"),
                Tool.parseXML(new StringReader(xml.toString())).getDocumentElement());

      // The flag false shows the RemoteException was caught and turned into a reply.
      assertTrue(out.toString("UTF8").contains("<__successful__>false"), out.toString("UTF8"));
   }

   /**
    * A repository of one table, that grants each permission and fails to set
    * an element's info; a request of no principal.
    */
   private static Object stub(Class type) {
      // Matches by method name only. getElementInfo gives an empty table info for the handler to
      // change, and checkPermission grants everything. Every other method returns null, so the
      // request has no principal.
      return Proxy.newProxyInstance(AdHocQueryHandlerTest.class.getClassLoader(),
         new Class[] {type}, (p, m, a) -> {
            switch(m.getName()) {
            case "getElementInfo":
               return new TableElementInfo();
            case "checkPermission":
               return true;
            case "setElementInfo":
               // RemoteException is checked; it reaches the caller unchanged only because the
               // interface method declares it, otherwise the proxy would wrap it in
               // UndeclaredThrowableException.
               throw new RemoteException("connection lost");
            default:
               return null;
            }
         });
   }
}
