/*
 * Sends a mail with an attachment through `Mailer` to a local Wiser SMTP server and inspects what
 * that server received. A free loopback port is found first. The Sree mail settings are then
 * pointed at that port, and the server is stopped however the test ends.
 */
package fendato.sree.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.util.KeyRing;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

class MailerTest {
   @TempDir
   Path home;

   /**
    * A report mailed with an attachment reaches the SMTP server of the
    * settings, for the recipients and the copy.
    */
   @Test
   void sendsThroughTheConfiguredServer() throws Exception {
      int port;

      // Binding port 0 lets the system pick a free port; the socket is closed at once so Wiser can
      // bind it.
      try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = socket.getLocalPort();
      }

      Wiser wiser = new Wiser();
      wiser.setPort(port);
      wiser.getServer().setBindAddress(InetAddress.getLoopbackAddress());
      wiser.start();

      try {
         KeyRing.setDefaultKey(home.toString());
         ReportEnv.setProperty("sree.home", home.toString());
         SreeEnv.setProperty("sree.home", home.toString());
         SreeEnv.setProperty("mail.smtp.host",
                             InetAddress.getLoopbackAddress().getHostAddress());
         SreeEnv.setProperty("mail.smtp.port", port + "");
         SreeEnv.setProperty("mail.from.address", "reports@example.com");
         File att = home.resolve("sales.pdf").toFile();
         Files.write(att.toPath(), "PDF".getBytes("UTF-8"));

         new Mailer().send("ann@example.com; bob@example.com", "cc@example.com", null,
                           null, "Sales", "See attached.", att);

         List<WiserMessage> msgs = wiser.getMessages();
         // Two to-addresses split at the semicolon plus one copy address make three recipients,
         // and Wiser keeps one message per recipient.
         assertEquals(3, msgs.size());
         MimeMessage msg = msgs.get(0).getMimeMessage();
         assertEquals("Sales", msg.getSubject());
         assertEquals("reports@example.com", msg.getFrom()[0].toString());
         // The first part is the body text and the second is the attached file.
         MimeMultipart parts = (MimeMultipart) msg.getContent();
         assertEquals("See attached.", parts.getBodyPart(0).getContent());
         assertEquals("sales.pdf", parts.getBodyPart(1).getFileName());
      }
      finally {
         // Stopped in finally so the port is released even when an assertion fails.
         wiser.stop();
      }
   }
}
