/*
 * Checks that the color page HTMLComponentService renders for a GET of /sree/reports names that
 * same request path as its form's action.
 */
package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTMLComponentServiceTest {
   /**
    * The color page's form posts back to the servlet that served it.
    */
   @Test
   void colorPagePostsToItsServlet() throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      new HTMLComponentService().processRequest(new HttpServiceRequest(
         new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "component_color").param("name", "c1").proxy()),
         new HttpServiceResponse(res.proxy()));

      // The whole page is the failure message, so a wrong action shows in context.
      assertTrue(res.text().contains("action=\"/sree/reports\""), res.text());
   }
}
