package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The integration servlet forwards a page's posted form to the page's own
 * server.
 */
class IntegrationServletTest {
   /**
    * A posted value with an ampersand, an equals sign and a space is
    * forwarded as the one value it is.
    */
   @Test
   void forwardedBodyKeepsEachValueWhole() {
      ServletFixture.Request req = new ServletFixture.Request("POST", "/sree/integration")
         .param("dept", "R&D = lab 2");
      assertEquals("dept=R%26D+%3D+lab+2",
                   IntegrationServlet.getPostContent(req.proxy(), null));
   }
}
