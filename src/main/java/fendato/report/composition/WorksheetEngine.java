package fendato.report.composition;

import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.internal.BindableElement;
import fendato.report.internal.ElementIterator;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ConfirmException;
import fendato.uql.asset.DateCondition;
import fendato.uql.asset.DateRangeAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * WorksheetEngine opens and runs worksheets over an asset repository.
 */
public class WorksheetEngine implements WorksheetService {
   /**
    * Create a worksheet engine.
    * @param repository the asset repository the worksheets are read from.
    */
   public WorksheetEngine(AssetRepository repository) {
      this.repository = repository;
   }

   /**
    * Get the asset repository the worksheets are read from and saved to.
    */
   @Override
   public AssetRepository getAssetRepository() {
      return repository;
   }

   /**
    * Open a worksheet of the repository.
    * @param entry the entry of the worksheet.
    * @param user the user who opens the worksheet.
    * @return the id of the runtime worksheet.
    */
   @Override
   public String openWorksheet(AssetEntry entry, Principal user)
      throws Exception
   {
      AbstractSheet sheet = repository.getSheet(entry, user, true, true);

      if(!(sheet instanceof Worksheet)) {
         throw new Exception(Catalog.getCatalog().getString(
            "Worksheet not found: {0}", entry.getDescription()));
      }

      return addSheet(new RuntimeWorksheet(entry, (Worksheet) sheet, user));
   }

   /**
    * Open a new, empty worksheet that is not saved yet. Its entry is a user
    * worksheet entry named after the id it gets.
    * @param user the user who opens the worksheet.
    * @param id the id of the report the worksheet is made for, or null.
    * @return the id of the runtime worksheet.
    */
   @Override
   public String openTemporaryWorksheet(Principal user, String id)
      throws Exception
   {
      String name = user == null ? null : user.getName();
      AssetEntry entry = new AssetEntry(AssetRepository.USER_SCOPE, WORKSHEET,
                                        "Untitled-" + nextID(), name);

      if(id != null) {
         entry.setProperty("report.id", id);
      }

      return addSheet(new RuntimeWorksheet(entry, new Worksheet(), user));
   }

   /**
    * Open a copy of an open worksheet to preview one of its tables. The copy
    * has the table as its primary assembly.
    * @param id the id of the runtime worksheet.
    * @param table the name of the table to preview.
    * @param user the user who previews.
    * @return the id of the preview runtime worksheet.
    */
   @Override
   public String openPreviewWorksheet(String id, String table, Principal user)
      throws Exception
   {
      RuntimeWorksheet rws = getWorksheet(id, user);
      Worksheet ws = (Worksheet) rws.getWorksheet().clone();
      ws.setPrimaryAssembly(table);
      return addSheet(new RuntimeWorksheet(rws.getEntry(), ws, user));
   }

   /**
    * Get an open worksheet.
    * @param id the id of the runtime worksheet.
    * @param user the user who opened it.
    */
   @Override
   public RuntimeWorksheet getWorksheet(String id, Principal user)
      throws Exception
   {
      RuntimeSheet sheet = getSheet(id, user);

      if(!(sheet instanceof RuntimeWorksheet)) {
         throw new Exception(Catalog.getCatalog().getString(
            "Worksheet not found: {0}", id));
      }

      return (RuntimeWorksheet) sheet;
   }

   /**
    * Get an open worksheet or viewsheet.
    * @param id the id of the runtime sheet.
    * @param user the user who opened it.
    * @return the sheet, or null if none is open under the id for the user.
    */
   @Override
   public RuntimeSheet getSheet(String id, Principal user) throws Exception {
      RuntimeSheet sheet = id == null ? null : (RuntimeSheet) sheets.get(id);

      if(sheet == null || !isOwner(sheet, user)) {
         return null;
      }

      sheet.access();
      return sheet;
   }

   /**
    * Close an open worksheet.
    * @param id the id of the runtime worksheet.
    * @param user the user who opened it.
    */
   @Override
   public void closeWorksheet(String id, Principal user) throws Exception {
      closeSheet(id, user);
   }

   /**
    * Close an open sheet.
    * @param id the id of the runtime sheet.
    * @param user the user who opened it.
    */
   protected void closeSheet(String id, Principal user) {
      RuntimeSheet sheet = id == null ? null : (RuntimeSheet) sheets.get(id);

      if(sheet != null && isOwner(sheet, user)) {
         sheets.remove(id);
      }
   }

   /**
    * Close all the sheets a user opened.
    * @param user the user.
    */
   public void closeSheets(Principal user) {
      RuntimeSheet[] arr = getRuntimeSheets();

      for(int i = 0; i < arr.length; i++) {
         if(isOwner(arr[i], user)) {
            sheets.remove(arr[i].getID());
         }
      }
   }

   /**
    * Get the open sheets.
    */
   public RuntimeSheet[] getRuntimeSheets() {
      synchronized(sheets) {
         RuntimeSheet[] arr = new RuntimeSheet[sheets.size()];
         sheets.values().toArray(arr);
         return arr;
      }
   }

   /**
    * Keep an opened sheet under a new id, with its first check point.
    * @param sheet the runtime sheet.
    * @return the id.
    */
   protected String addSheet(RuntimeSheet sheet) {
      String id = sheet.getEntry().getPath() + "-" + nextID();
      sheet.setID(id);
      sheet.addCheckpoint();
      sheets.put(id, sheet);
      return id;
   }

   /**
    * Check if a sheet was opened by a user.
    */
   private static boolean isOwner(RuntimeSheet sheet, Principal user) {
      String name = user == null ? null : user.getName();
      String owner = sheet.getUser() == null ? null : sheet.getUser().getName();
      return Tool.equals(name, owner);
   }

   /**
    * Get a new number for an id.
    */
   private synchronized int nextID() {
      return ++counter;
   }

   /**
    * Process an event of a user: a grid event against the sheet its id
    * names (a check point is kept after an undoable one), a repository event
    * against the repository, any other by itself. A failure is given back as
    * an error message; a change that the user must confirm first, as a
    * confirm message carrying the event to send again confirmed. The command is completed when the processing ends.
    * @param event the event.
    * @param user the user who sent the event.
    * @return the command holding the replies.
    */
   @Override
   public AssetCommand process(AssetEvent event, Principal user) {
      AssetCommand command = new AssetCommand(event);
      event.setUser(user);
      event.setWorksheetEngine(this);
      event.setServer(true);

      try {
         if(event instanceof GridEvent) {
            RuntimeSheet sheet = getSheet(event.getID(), user);

            if(sheet == null) {
               throw new Exception(Catalog.getCatalog().getString(
                  "Sheet not found: {0}", event.getID()));
            }

            synchronized(sheet) {
               ((GridEvent) event).process(sheet, command);

               if(event.isUndoable()) {
                  sheet.addCheckpoint();
               }
            }
         }
         else if(event instanceof AssetRepositoryEvent) {
            ((AssetRepositoryEvent) event).process(repository, command);
         }
         else {
            event.process(command);
         }
      }
      catch(ConfirmException ex) {
         // ask the user; the event comes back confirmed
         MessageCommand msg = new MessageCommand(ex, MessageCommand.CONFIRM);
         msg.addEvent(event);
         command.addCommand(msg);
      }
      catch(Exception ex) {
         ReportLog.print(ex);
         command.addCommand(new MessageCommand(ex, MessageCommand.ERROR));
      }

      command.complete();
      return command;
   }

   /**
    * Get the date ranges a report's conditions may name: the built-in date
    * conditions and the date range assemblies of the worksheets the
    * report's elements are bound to. A range name found in two worksheets
    * is taken from the first.
    * @param engine the asset repository the worksheets are read from.
    * @param report the report, or null for the built-in conditions alone.
    */
   public static DateRangeProvider getDateRangeProvider(AssetRepository engine,
                                                        ReportSheet report)
      throws java.rmi.RemoteException
   {
      Vector ranges = new Vector();
      Set names = new HashSet();
      Iterator sheets = (engine == null || report == null) ? new Vector().iterator() :
         getBoundWorksheets(engine, report).values().iterator();

      while(sheets.hasNext()) {
         Assembly[] assemblies = ((Worksheet) sheets.next()).getAssemblies();

         for(int i = 0; i < assemblies.length; i++) {
            if(assemblies[i] instanceof DateRangeAssembly &&
               names.add(assemblies[i].getName()))
            {
               ranges.add(assemblies[i]);
            }
         }
      }

      DateRangeAssembly[] arr = new DateRangeAssembly[ranges.size()];
      ranges.copyInto(arr);
      return new DateRangeProvider(getBuiltinDateConditions(), arr);
   }

   /**
    * Get the worksheets the elements of a report are bound to, by their
    * entries in the order the elements name them. A worksheet bound by
    * several elements is read once.
    * @param engine the asset repository the worksheets are read from.
    * @param report the report.
    */
   public static Map getBoundWorksheets(AssetRepository engine, ReportSheet report)
      throws java.rmi.RemoteException
   {
      Map sheets = new LinkedHashMap();
      Set entries = new HashSet();
      Enumeration elems = ElementIterator.elements(report);

      while(elems.hasMoreElements()) {
         Object elem = elems.nextElement();
         SourceAttr source = elem instanceof BindableElement ?
            ((BindableElement) elem).getSourceAttr() : null;

         if(source == null || source.getType() != ASSET_SOURCE) {
            continue;
         }

         AssetEntry entry = AssetEntry.createAssetEntry(source.getSource());

         if(entry == null || !entries.add(entry)) {
            continue;
         }

         AbstractSheet sheet;

         try {
            sheet = engine.getSheet(entry, KeyRing.getContextPrincipal(), false, false);
         }
         catch(Exception ex) {
            throw new java.rmi.RemoteException("Worksheet not read: " + entry, ex);
         }

         if(sheet instanceof Worksheet) {
            sheets.put(entry, sheet);
         }
      }

      return sheets;
   }

   /**
    * The built-in date conditions: the current and the last year, quarter,
    * month, week and day.
    */
   public static DateCondition[] getBuiltinDateConditions() {
      String[] periods = {"Year", "Quarter", "Month", "Week", "Day"};
      DateCondition[] conds = new DateCondition[periods.length * 2];

      for(int i = 0; i < periods.length; i++) {
         conds[i * 2] = new DateCondition(i == 4 ? "Today" : "This " + periods[i], i, 0);
         conds[i * 2 + 1] =
            new DateCondition(i == 4 ? "Yesterday" : "Last " + periods[i], i, -1);
      }

      return conds;
   }

   /**
    * The source type of an element bound to a worksheet.
    */
   private static final int ASSET_SOURCE = 7;
   /**
    * The entry type of a worksheet.
    */
   private static final int WORKSHEET = 2;
   private AssetRepository repository;
   private Hashtable sheets = new Hashtable(); // id -> runtime sheet
   private int counter;
}
