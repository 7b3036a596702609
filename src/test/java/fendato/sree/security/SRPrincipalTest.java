/*
 * Checks two round trips of security identities. An SRPrincipal written by writeXML and read back
 * by parseXML into a fresh instance must keep every field and compare equal to the first. A
 * DefaultTicket parsed from a "name:password" string must split at the first colon and print back
 * unchanged.
 */
package fendato.sree.security;

import static org.junit.jupiter.api.Assertions.*;

import fendato.sree.ClientInfo;
import fendato.util.Tool;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SRPrincipalTest {
   /**
    * A principal handed to another service as XML (the ad hoc wizard) is
    * read back with its user, roles, groups, properties and secure id.
    */
   @Test
   void xmlKeepsTheUser() throws Exception {
      // The IP address is asserted on the copy through getUser(), so the ClientInfo must survive
      // the XML as well as the name.
      SRPrincipal user = new SRPrincipal(new ClientInfo("ann", "10.0.0.5"),
         new String[] {"Designer", "Everyone"}, new String[] {"sales"}, 77L);
      user.setProperty("locale", "de_DE");

      StringWriter buf = new StringWriter();
      user.writeXML(new PrintWriter(buf, true));
      SRPrincipal user2 = new SRPrincipal();
      user2.parseXML(Tool.parseXML(new ByteArrayInputStream(
         buf.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement());

      assertEquals("ann", user2.getName());
      assertEquals("10.0.0.5", user2.getUser().getIPAddress());
      assertArrayEquals(new String[] {"Designer", "Everyone"}, user2.getRoles());
      assertArrayEquals(new String[] {"sales"}, user2.getGroups());
      assertEquals("de_DE", user2.getProperty("locale"));
      assertEquals(77L, user2.getSecureID());
      // Equality is asserted after the field checks, so a failure names the field that differs
      // before the whole-object comparison fails.
      assertEquals(user, user2);
   }

   @Test
   void ticketParsesNameAndPassword() {
      // Only the first colon separates: "admin:pa:ss" gives the name "admin" and the password
      // "pa:ss".
      DefaultTicket tk = DefaultTicket.parse("admin:pa:ss");
      assertEquals("admin", tk.getName());
      assertEquals("pa:ss", tk.getPassword());
      assertEquals("admin:pa:ss", tk.toString());
      // A string with no colon yields a null password, not an empty one.
      assertNull(DefaultTicket.parse("guest").getPassword());
   }
}
