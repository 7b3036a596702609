package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.util.KeyRing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail settings page of the Enterprise Manager shows the mail server of
 * sree.properties and a posted form changes it.
 */
class ConfigurationHandlerTest {
   @TempDir
   Path home;

   @Test
   void mailPageShowsAndChangesTheSmtpHost() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("mail.smtp.host", "mail.old");
      ConfigurationHandler handler = new ConfigurationHandler();

      Response page = new Response();
      handler.process(request().proxy(), page.proxy());
      assertTrue(page.text().contains("name=\"mail.smtp.host\""), page.text());

      Response values = new Response();
      handler.process(request().param("action", "get").proxy(), values.proxy());
      assertTrue(values.text().contains("mail.old"), values.text());

      String form = "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">" +
         pair("mail.smtp.host", "mail.new") + pair("mail.smtp.auth", "false") +
         "</xmlContainer>";
      Response saved = new Response();
      handler.process(request().param("action", "edit")
         .body(form.getBytes(StandardCharsets.UTF_8)).proxy(), saved.proxy());
      assertFalse(saved.text().contains("<error>"), saved.text());
      assertEquals("mail.new", SreeEnv.getProperty("mail.smtp.host"));
   }

   private static String pair(String key, String value) {
      return "<pairEntry><key><![CDATA[" + key + "]]></key><value string=\"true\" " +
         "class=\"java.lang.String\"><![CDATA[" + value + "]]></value></pairEntry>";
   }

   private static Request request() {
      return new Request("POST", "/sree/EnterpriseManager").param("op", "config_mail");
   }
}
