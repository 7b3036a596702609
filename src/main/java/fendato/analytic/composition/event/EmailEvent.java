/*
 * Exports the current view and any chosen bookmarks into one temporary file and sends it as an
 * email attachment, reporting the outcome as message commands. The format info picks the exporter
 * and the file extension: format 0 gives "xls", any other value "ppt". Each bookmark is exported
 * from its own sandbox. A send failure is logged and reported rather than thrown.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.ReportLog;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.io.viewsheet.AbstractVSExporter;
import fendato.report.io.viewsheet.VSExporter;
import fendato.sree.internal.Mailer;
import fendato.uql.viewsheet.FileFormatInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Email viewsheet event.
 */
public class EmailEvent extends ViewsheetEvent {
   public EmailEvent() {
   }

   /**
    * Recipients, sender, subject, body and format info are stored under keys that process reads
    * back.
    */
   public EmailEvent(String to, String cc, String from, String subject, String body,
      FileFormatInfo info)
   {
      this();
      put("toaddrs", to);
      put("ccaddrs", cc);
      put("from", from);
      put("subject", subject);
      put("body", body);
      put("info", info);
   }

   /**
    * Get the name.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Email viewsheet");
   }

   /**
    * Check if this event processing is undoable, and needs to do copy.
    */
   @Override
   public boolean isUndoable() {
      // Nothing in the viewsheet changes, so no undo copy is needed.
      return false;
   }

   /**
    * Get the name of the assemblies changed by the event.
    * @return the assemblies added by the event.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @throws Exception if cannot process the event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      rvs.getViewsheet();
      FileFormatInfo info = (FileFormatInfo) get("info");
      boolean matchLayout = info.isMatchLayout();
      String extension = (info.getFormat() == 0) ? "xls" : "ppt";
      String[] selectedBookmarks = info.getSelectedBookmarks();
      File tfile = Tool.getCacheTempFile("temp", extension);

      // The exporter is picked by the format code and the color scheme from VSEventUtil, and obeys
      // the match-layout flag.
      VSExporter exporter = AbstractVSExporter.getVSExporter(
         info.getFormat(), VSEventUtil.getColorScheme());
      exporter.setMatchLayout(matchLayout);

      OutputStream stream = new FileOutputStream(tfile);

      try {
         // export the current view
         if(info.isIncludingCurrent()) {
            exporter.export(box, catalog.getString("Current View"));
         }

         // export selected bookmarks
         for(int i = 0; selectedBookmarks != null && i < selectedBookmarks.length; i++) {
            // Each bookmark is exported from a fresh sandbox over that bookmark, with position i +
            // 1, so the first bookmark gets 1.
            ViewsheetSandbox sb = new ViewsheetSandbox(rvs.getBookmark(selectedBookmarks[i]),
               2, getUser());
            exporter.export(sb, selectedBookmarks[i], i + 1);
         }

         exporter.write(stream);
      }
      finally {
         // The stream is closed even when an export fails; the exception then propagates and no
         // mail is sent.
         stream.close();
      }

      Mailer mailer = new Mailer();

      String toaddrs = (String) get("toaddrs");
      String ccaddrs = (String) get("ccaddrs");
      String from = (String) get("from");
      String subject = (String) get("subject");
      String body = (String) get("body");

      try {
         // On success an OK message plus a level-3 success message are queued. On failure the
         // exception is logged as a warning and a level-5 message is queued instead.
         mailer.send(toaddrs, ccaddrs, null, from, subject, body, tfile);
         command.addCommand(new MessageCommand("", MessageCommand.OK));
         command.addCommand(new MessageCommand(
            catalog.getString("viewer.viewsheet.email.successful"), 3));
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.WARNING);
         command.addCommand(new MessageCommand(
            catalog.getString("viewer.viewsheet.email.failed"), 5));
      }
   }

   /**
    * The catalog is fetched when the event is constructed and supplies the labels and messages
    * used in process.
    */
   Catalog catalog = Catalog.getCatalog();
}
