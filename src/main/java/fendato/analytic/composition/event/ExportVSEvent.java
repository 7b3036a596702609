/*
 * Exports a runtime viewsheet's current view and any selected bookmarks, either saved as an
 * archive in the repository or, for the "desktop" type, handed to the client as a request string
 * that performs the export. The constructor stores type, format info, name and folder as event
 * properties, and process reads them back. The repository path checks write permission and builds
 * the entry path. It then asks before overwriting, rejects duplicated paths, renders into a temp
 * file, saves it to an archive and indexes the newest version. Every run that is not cut short by
 * an early return ends with an OK message.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.ExportVSCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.io.viewsheet.AbstractVSExporter;
import fendato.report.io.viewsheet.VSExporter;
import fendato.sree.AnalyticRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.internal.IndexingEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.VersionInfo;
import fendato.sree.store.impl.DefaultFileData;
import fendato.uql.viewsheet.FileFormatInfo;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This event represents an export viewsheet action.
 *
 */
public class ExportVSEvent extends ViewsheetEvent {
   Catalog catalog = Catalog.getCatalog();
   
   /**
    * Default constructor.
    */
   public ExportVSEvent() {
   }

   /**
    * Constructor.
    * @param type export type.
    * @param info the export file format info.
    */
   public ExportVSEvent(String type, FileFormatInfo info, String name, String folder) {
      this();
      put("type", type);
      put("info", info);
      put("name", name);
      put("folder", folder);
   }

   /**
    * Get the name of this event.
    * @return the name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Export viewsheet");
   }

   /**
    * Check if this event is undoable.
    * @return undoable, always false.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of the assemblies the event contains.
    * @return the assemblies.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Get the assembly.
    * @return the assembly.
    */
   protected String getAssembly() {
      return null;
   }

   /**
    * Process the event.
    * @param rvs the specified runtime viewsheet.
    * @param command the command container.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      rvs.getViewsheet();
      String type = (String) get("type");
      String folder = (String) get("folder");
      FileFormatInfo info = (FileFormatInfo) get("info");
      // Read once, then passed to the exporter here or placed in the desktop request string.
      boolean match = info.isMatchLayout();

      if("repository".equals(type)) {
         AnalyticRepository repository = (AnalyticRepository) getAssetRepository();

         // Nothing is built or written if the user lacks 'w' permission on the target folder.
         if(!repository.checkPermission(rvs.getUser(), folder, 'w')) {
            command.addCommand(new MessageCommand(catalog.getString("common.composition.writeAuthority",
               folder)));
            return;
         }

         String entry = (String) get("name");
         // The extension is "xls" only when the format is 0; any other format gets "ppt". It is
         // used for the entry name and for the temp file alike, so a name "sales" in folder "a/b"
         // becomes "a/b/sales.xls".
         String ext = info.getFormat() == 0 ? "xls" : "ppt";
         entry += "." + ext;

         // Entries in the root folder keep the bare file name without a "/" prefix.
         if(!"/".equals(folder)) {
            entry = folder + "/" + entry;
         }

         // Paths of the archive entries in the folder are gathered so the new entry path can be
         // matched against them.
         RepositoryEntry[] entries = repository.getRepositoryEntries(folder, getUser(),
            "w", RepositoryEntry.ARCHIVE);
         Vector v = new Vector();

         for(int i = 0; i < entries.length; i++) {
            v.add(entries[i].getPath());
         }

         // if conflict
         if(v.contains(entry) && !isConfirmed() &&
            repository.getArchiveOption() != AnalyticRepository.VERSIONED_ARCHIVE)
         {
            MessageCommand cmd = new MessageCommand(entry + " " +
               catalog.getString("common.alreadyExists") + ", " +
               catalog.getString("common.overwriteIt") + "?",
               6);
            cmd.addEvent(this);
            command.addCommand(cmd);
            return;
         }

         // Checked even after confirmation, so a confirmed overwrite can still be refused here.
         if(SUtil.isDuplicatedRepositoryPath(entry, getUser().getName(), 4)) {
            MessageCommand cmd = new MessageCommand(
               catalog.getString("em.schedule.action.archiveDup", entry));
            cmd.addEvent(this);
            command.addCommand(cmd);
            return;
         }

         String[] bookmarks = info.getSelectedBookmarks();
         // Folders that SUtil.isMyReport accepts go to the user's own archive; all others go to
         // the shared archive.
         ReportArchive arc = SUtil.isMyReport(folder) ?
            ArchiveEngine.getReportArchive(getUser().getName()) :
            ArchiveEngine.getReportArchive();
         File file = Tool.getCacheTempFile("temp", ext);
         VSExporter exporter =
            AbstractVSExporter.getVSExporter(info.getFormat(), VSEventUtil.getColorScheme());
         exporter.setMatchLayout(match);
         exporter.setAssetEntry(rvs.getEntry());
         // The stream is opened before the try block and is closed in finally even if an export
         // throws. The exported content is therefore complete in the file only after write
         // succeeds.
         OutputStream output = new FileOutputStream(file);
         Vector sandboxes = new Vector();

         try {
            // The current view is exported first when requested. Its sandbox is kept so that
            // indexing later covers the same views that went into the file.
            if(info.isIncludingCurrent()) {
               exporter.export(box, catalog.getString("Current View"));
               sandboxes.add(box);
            }

            int mode = 2;
            exporter.setLogExecution(true);

            // Each bookmark gets its own sandbox built from the stored bookmark. Its position,
            // counted from 1, is passed to the exporter along with its name; a null bookmark array
            // skips the loop.
            for(int i = 0; bookmarks != null && i < bookmarks.length; i++) {
               ViewsheetSandbox vsbox =
                  new ViewsheetSandbox(rvs.getBookmark(bookmarks[i]), mode, getUser());
               exporter.export(vsbox, bookmarks[i], i + 1);
               sandboxes.add(vsbox);
            }

            exporter.setLogExecution(false);
            exporter.write(output);
         }
         finally {
            output.close();
         }

         DefaultFileData data = new DefaultFileData(file, ext);

         // A null archive or a failed save ends the run with the failure message, without indexing
         // and without the final OK message.
         if(arc == null || !arc.save(entry, data, "", getUser())) {
            command.addCommand(new MessageCommand(
               catalog.getString("viewer.viewsheet.exportFail", entry),
               5));
            return;
         }

         VersionInfo[] infos = arc.getVersions(entry, true);
         // The last element returned by getVersions is taken as the version just saved, which
         // needs at least one version to exist after the save.
         String version = infos[infos.length - 1].getVersion();
         IndexingEngine engine = IndexingEngine.getIndexingEngine();

         ViewsheetSandbox[] boxes = new ViewsheetSandbox[sandboxes.size()];
         sandboxes.toArray(boxes);

         // Indexing is skipped when there is no indexing engine, and the saved archive is kept
         // either way.
         if(engine != null) {
            engine.indexViewsheets(entry, version, boxes, arc.getUser());
         }
      }
      else if("desktop".equals(type)) {
         // The client receives the export parameters instead of a file. Only bookmarks and the
         // viewsheet id are byte-encoded; format, match and current are appended as plain values.
         StringBuilder sb = new StringBuilder();

         sb.append("op=viewsheetweb");
         sb.append("&operation=exportViewsheet");
         sb.append("&format=");
         sb.append(info.getFormat());
         sb.append("&match=");
         sb.append(match);
         sb.append("&current=");
         sb.append(info.isIncludingCurrent());
         sb.append("&bookmarks=");
         sb.append(Tool.byteEncode(Tool.arrayToString(info.getSelectedBookmarks())));
         sb.append("&vid=");
         sb.append(Tool.byteEncode(getID()));

         command.addCommand(new ExportVSCommand(sb.toString()));
      }

      // Also sent when the type is neither "repository" nor "desktop", in which case nothing else
      // happens.
      command.addCommand(new MessageCommand("", MessageCommand.OK));
   }
}
