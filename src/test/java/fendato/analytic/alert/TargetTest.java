package fendato.analytic.alert;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.Scheduler;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.FSUser;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.uql.ColumnSelection;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.wiser.Wiser;
import org.w3c.dom.Element;

class TargetTest {
   @TempDir
   static Path home;

   /**
    * The action of the target: it notes the target it was fired for.
    */
   static class NoteAction extends AbstractTargetAction {
      public String getDisplayName() { return "note"; }
      public String getDescription() { return "note"; }
      public BeanInfo getBeanInfo() { return null; }

      public void execute(Target target, Principal principal) {
         fired = target;
      }

      protected void writeMetaDataAttributes(PrintWriter writer) {}
      protected void writeMetaDataContent(PrintWriter writer) {}
      protected void parseMetaDataAttributes(Element element) {}
      protected void parseMetaDataContent(Element element) {}
      protected void writeReferenceAttributes(PrintWriter writer) {}
      protected void writeReferenceContent(PrintWriter writer) {}
      protected void parseReferenceAttributes(Element element) {}
      protected void parseReferenceContent(Element element) {}

      Target fired;
   }

   /**
    * A target whose condition the metric misses (sales of 40 against more
    * than 100) runs its actions, and keeps the metric's value with the
    * missed status.
    */
   @Test
   void missedConditionFiresTheAction() throws Throwable {
      Target target = salesTarget();
      NoteAction action = new NoteAction();
      target.addTargetAction(action);

      // the scheduler runs the target as a task of its owner
      target.run(new XPrincipal("admin"));

      assertSame(target, action.fired);
      assertEquals(3, target.getTargetValue().getStatus());
      assertEquals(40, target.getTargetValue().getActualValue(), 0);
   }

   /**
    * A target whose worksheet is not found ends in the error status and runs
    * no action.
    */
   @Test
   void missingWorksheetRunsNoAction() throws Throwable {
      Target target = salesTarget();
      target.getMetric().setAsset(new AssetEntry(AssetRepository.USER_SCOPE, 2, "gone",
                                                 "admin").toIdentifier());
      NoteAction action = new NoteAction();
      target.addTargetAction(action);
      target.run(new XPrincipal("admin"));

      assertNull(action.fired);
      assertEquals(4, target.getTargetValue().getStatus());
   }

   /**
    * The property sheet of the detail report action labels each field with
    * its own name.
    */
   @Test
   void detailReportFieldsHaveTheirOwnLabels() {
      PropertyDescriptor[] props =
         new DetailReportAction().getBeanInfo().getPropertyDescriptors();
      assertEquals("Subject", props[3].getDisplayName());
      assertEquals("File Formats", props[15].getDisplayName());
   }

   /**
    * The e-mail action of a missed target, started with the alert component,
    * mails the owner through the mail server of the settings when the
    * scheduler runs the target; a target whose owner has no address sends
    * nothing and does not fail.
    */
   @Test
   void missedTargetMailsItsOwner() throws Throwable {
      int port;

      try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = socket.getLocalPort();
      }

      Wiser wiser = new Wiser();
      wiser.setPort(port);
      wiser.getServer().setBindAddress(InetAddress.getLoopbackAddress());
      wiser.start();

      try {
         Target target = salesTarget();
         SreeEnv.setProperty("mail.smtp.host", InetAddress.getLoopbackAddress().getHostAddress());
         SreeEnv.setProperty("mail.smtp.port", port + "");
         SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
         SecurityEngine.clear();
         FSUser ann = new FSUser("ann");
         ann.setPassword(SUtil.hash("secret"));
         ann.setEmails(new String[] {"ann@example.com"});
         ann.setRoles(new String[] {"Everyone"});
         SUtil.getEditableAuthenticationProvider(
            SecurityEngine.getSecurity().getSecurityProvider()).addUser(ann);
         new AlertInitializer().init();

         EmailAction action = new EmailAction();
         action.setSubject("{0} missed");
         action.setBody("Sales are {2}.");
         target.addTargetAction(action);
         target.setOwner("admin");
         target.run(new XPrincipal("admin"));
         assertEquals(0, wiser.getMessages().size());

         // the scheduler runs the alert component's targets when they are due
         TimeTrigger due = new TimeTrigger();
         due.setCondition(TimeCondition.at(new Date(System.currentTimeMillis() + 1000)));
         target.addCondition(due);
         target.setOwner("ann");
         ScorecardManager.getScorecardManager().addTarget(target);
         Scheduler.start("test");

         try {
            for(int i = 0; i < 600 && wiser.getMessages().isEmpty(); i++) {
               Thread.sleep(100);
            }
         }
         finally {
            Scheduler.stop();
         }

         assertEquals(1, wiser.getMessages().size());
         MimeMessage msg = wiser.getMessages().get(0).getMimeMessage();
         assertEquals("ann@example.com", wiser.getMessages().get(0).getEnvelopeReceiver());
         assertEquals("east sales missed", msg.getSubject());
      }
      finally {
         wiser.stop();
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * A saved e-mail action with a message but no subject is read back
    * without a subject.
    */
   @Test
   void emailWithoutSubjectIsReadBackWithoutOne() throws Exception {
      EmailAction action = new EmailAction();
      action.setBody("Sales are {2}.");
      StringWriter out = new StringWriter();
      action.writeReferenceXML(new PrintWriter(out, true));

      EmailAction read = new EmailAction();
      read.parseReferenceXML(Tool.parseXML(new StringReader(out.toString())).getDocumentElement());
      assertNull(read.getSubject());
      assertEquals("Sales are {2}.", read.getBody());
   }

   /**
    * A target on the sales of a worksheet (40 for the east) that asks for
    * more than 100.
    */
   private static Target salesTarget() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());

      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 40}}));
      ColumnRef qty = new ColumnRef(new AttributeRef(null, "Qty"));
      qty.setDataType("integer");
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(qty);
      table.setColumnSelection(cols);
      ws.addAssembly(table);
      ws.setPrimaryAssembly("Sales");
      XPrincipal admin = new XPrincipal("admin");
      AssetEntry entry = new AssetEntry(AssetRepository.USER_SCOPE, 2, "sales", "admin");
      // stored where the metric reads it
      AssetUtil.getAssetRepository(false).setSheet(entry, ws, admin, false);

      Metric metric = new Metric();
      metric.setName("sales");
      metric.setAsset(entry.toIdentifier());
      metric.setMeasure(qty);

      Condition cond = new Condition("integer");
      cond.setOperation(XCondition.GREATER_THAN);
      cond.addValue(Integer.valueOf(100));
      ConditionList conds = new ConditionList();
      conds.append(new ConditionItem(qty, cond, 0));

      Target target = new Target("east sales");
      target.setMetric(metric);
      target.setConditionType(Target.GENERAL_CONDITION);
      target.setGeneralConditions(conds);
      return target;
   }
}
