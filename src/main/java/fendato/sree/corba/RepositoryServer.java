/*
 * Serves an AnalyticEngine to CORBA clients: main initializes the engine, connects a servant over
 * it to the ORB, rebinds that servant in the naming service and then blocks serving requests. Each
 * IDL operation turns its byte[] arguments back into objects with read, which deserializes through
 * FILTER, calls the matching engine method with them and its string, int and boolean arguments,
 * and serializes any object result with write. Failures are logged, then raised as
 * IDLRepletException, carrying the exception text, by operations that declare it, and as the CORBA
 * system exception UNKNOWN by those that don't. Replet and resource handles cross as strings, an
 * absent one as the empty string.
 */
package fendato.sree.corba;

import fendato.report.internal.info.ElementInfo;
import fendato.sree.AnalyticRepository;
import fendato.sree.ClientInfo;
import fendato.sree.PageLocation;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.Permission;
import fendato.sree.store.ArchiveRule;

import java.awt.Image;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.EventObject;

import javax.swing.ImageIcon;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UNKNOWN;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * RepositoryServer is the replet repository served over CORBA. The Enterprise
 * Manager starts it as a child process:
 * <pre>java -Dsree.home=DIR fendato.sree.corba.RepositoryServer -ORBInitialPort PORT</pre>
 * It binds itself as RepletRepository in the naming service of the port and
 * runs each operation on the repository engine of this process. Objects
 * travel as serialized Java objects (the IDL type serializable); replet and
 * resource handles as strings.
 */
public class RepositoryServer extends _IDLRepletRepositoryImplBase {
   /**
    * Start the server and wait for requests.
    */
   public static void main(String[] args) {
      // Any failure while starting, such as no naming service on the given port, is logged and
      // ends the process with status 1.
      try {
         // The command line goes to the ORB, so -ORBInitialPort selects the naming service; the
         // product's properties are passed as ORB properties too.
         ORB orb = ORB.init(args, SreeEnv.getProperties());
         AnalyticEngine engine = new AnalyticEngine();
         // The engine is initialized before the servant is connected, so no request can reach it
         // half set up.
         engine.init();
         RepositoryServer server = new RepositoryServer(engine);
         // Connecting registers the servant with the ORB so it can take invocations; the reference
         // bound in the naming service next must already be live.
         orb.connect(server);

         // The naming service is found through the ORB's initial references; narrow throws
         // BAD_PARAM if the object found is not a naming context.
         NamingContext naming = NamingContextHelper.narrow(
            orb.resolve_initial_references("NameService"));
         // rebind replaces any object already bound under RepletRepository, where bind would fail
         // with AlreadyBound, so a new server takes over the name.
         naming.rebind(new NameComponent[] {new NameComponent("RepletRepository", "")},
                       server);
         SreeLog.print("RepletRepository bound in the naming service", SreeLog.INFO);
         // Blocks the main thread while the ORB dispatches requests to the servant, until the ORB
         // shuts down.
         orb.run();
      }
      catch(Exception ex) {
         SreeLog.print("RepositoryServer cannot start", SreeLog.ERROR);
         SreeLog.print(ex, SreeLog.ERROR);
         System.exit(1);
      }
   }

   /**
    * Create a server over a repository engine.
    */
   public RepositoryServer(AnalyticRepository engine) {
      // The engine is the only state of the server; every operation delegates to it, so all
      // clients share its replets and resources.
      this.engine = engine;
   }

   /**
    * The IDL operation declares no user exception, so a failure reaches the client as UNKNOWN.
    */
   public String getProperty(String arg0) {
      try {
         String val = engine.getProperty(arg0);
         // an IDL string can't be null: the client reads "" as unset
         return val == null ? "" : val;
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The principal and folder arrive serialized; an empty array reads back as null, and a wrong
    * type fails the cast and is reported as UNKNOWN.
    */
   public byte[] getFolders(byte[] arg0, byte[] arg1) {
      try {
         return write(engine.getFolders((Principal) read(arg0), (String) read(arg1)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getReplets(byte[] arg0, byte[] arg1) {
      try {
         return write(engine.getReplets((Principal) read(arg0), (String) read(arg1)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The replet source is passed to the engine as it deserializes, with no cast; the handle goes
    * back as its string form, or "" for none, which the client CorbaRepository turns back into
    * null.
    */
   public String createReplet(byte[] arg0, byte[] arg1, int arg2) throws IDLRepletException {
      try {
         Object result = engine.createReplet(read(arg0), (Principal) read(arg1), arg2);
         return result == null ? "" : result.toString();
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * Declares IDLRepletException, so a replet failure reaches the client as a RepletException with
    * the text of the engine's exception.
    */
   public void generateReplet(String arg0, byte[] arg1) throws IDLRepletException {
      try {
         engine.generateReplet(arg0, (RepletRequest) read(arg1));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The numbered name stands for an overload in IDL; CorbaRepository finds it by trying name,
    * name2 and name3 with the same argument count.
    */
   public void generateReplet2(String arg0, byte[] arg1, int arg2) throws IDLRepletException {
      try {
         engine.generateReplet2(arg0, (RepletRequest) read(arg1), arg2);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The handle must be one returned by createReplet or getArchiveReport; the int is passed to the
    * engine unchanged.
    */
   public void destroy(String arg0, int arg1) {
      try {
         engine.destroy(arg0, arg1);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getRepletParameters(String arg0, String arg1) {
      try {
         return write(engine.getRepletParameters(arg0, arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getRepletContext(String arg0) {
      try {
         return write(engine.getRepletContext(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public int getEventMask(String arg0) {
      try {
         return engine.getEventMask(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getEventHandler(String arg0) {
      try {
         return write(engine.getEventHandler(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The event is deserialized, handled by the engine on the named replet, and its response
    * serialized back; a null response goes as an empty array.
    */
   public byte[] handleEvent(String arg0, byte[] arg1) {
      try {
         return write(engine.handleEvent(arg0, (EventObject) read(arg1)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getRegisteredSelections(String arg0) {
      try {
         return write(engine.getRegisteredSelections(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getHeadingTargets(String arg0) {
      try {
         return write(engine.getHeadingTargets(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The page is sent serialized; the page number is passed unchanged, so its range is whatever
    * the engine accepts.
    */
   public byte[] getPage(String arg0, int arg1) {
      try {
         return write(engine.getPage(arg0, arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public int getPageCount(String arg0) {
      try {
         return engine.getPageCount(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The exported resource's handle goes back as a string like a replet handle; it is then read
    * with getResourceLength and nextBlock.
    */
   public String export(String arg0, int arg1) throws IDLRepletException {
      try {
         Object result = engine.export(arg0, arg1);
         return result == null ? "" : result.toString();
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The engine's long length is cast to the IDL int; a length above Integer.MAX_VALUE wraps, e.g.
    * 3,000,000,000 arrives as -1,294,967,296, and the client widens the int back to long.
    */
   public int getResourceLength(String arg0) throws IDLRepletException {
      try {
         return (int) engine.getResourceLength(arg0);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The block goes out as raw bytes, not serialized: CorbaRepository deserializes a byte[] result
    * only when the interface method itself doesn't return byte[].
    */
   public byte[] nextBlock(String arg0) throws IDLRepletException {
      try {
         return engine.nextBlock(arg0);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] find(String arg0, byte[] arg1, byte[] arg2) {
      try {
         return write(engine.find(arg0, (SearchCondition) read(arg1), (PageLocation) read(arg2)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getPageLocation(String arg0, String arg1, byte[] arg2) {
      try {
         return write(engine.getPageLocation(arg0, arg1, (Point) read(arg2)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * A String array maps directly onto an IDL string sequence, so it needs no serializing.
    */
   public String[] getPrinters() {
      try {
         return engine.getPrinters();
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The IDL operation carries two strings; the engine's third argument is always passed as null.
    */
   public void print(String arg0, String arg1) throws IDLRepletException {
      try {
         engine.print(arg0, arg1, null);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The three mailTo operations map by argument count onto the engine's mailTo overloads: eight
    * strings here.
    */
   public void mailTo(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) throws IDLRepletException {
      try {
         engine.mailTo(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * Nine arguments: the eight strings and a boolean.
    */
   public void mailTo2(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, boolean arg8) throws IDLRepletException {
      try {
         engine.mailTo(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * Ten arguments: the eight strings, the boolean and one more string.
    */
   public void mailTo3(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, boolean arg8, String arg9) throws IDLRepletException {
      try {
         engine.mailTo(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getQuery(String arg0, String arg1) {
      try {
         return write(engine.getQuery(arg0, arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getLogicalModel(String arg0, byte[] arg1) {
      try {
         return write(engine.getLogicalModel(arg0, (Principal) read(arg1)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] authenticate(byte[] arg0, byte[] arg1) {
      try {
         return write(engine.authenticate((ClientInfo) read(arg0), read(arg1)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * A missing principal arrives as an empty array and is passed to the engine as null.
    */
   public void logout(byte[] arg0) {
      try {
         engine.logout((Principal) read(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void changePassword(byte[] arg0, String arg1) throws IDLRepletException {
      try {
         engine.changePassword((Principal) read(arg0), arg1);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The IDL char carries the permission letter unchanged to the engine.
    */
   public boolean checkPermission(byte[] arg0, String arg1, char arg2) {
      try {
         return engine.checkPermission((Principal) read(arg0), arg1, arg2);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void setPermission(byte[] arg0, String arg1, byte[] arg2) throws IDLRepletException {
      try {
         engine.setPermission((Principal) read(arg0), arg1, (Permission) read(arg2));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public int getArchiveOption() {
      try {
         return engine.getArchiveOption();
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The archived report is opened like a replet and its handle returned as a string, "" for none.
    */
   public String getArchiveReport(String arg0, String arg1, byte[] arg2) throws IDLRepletException {
      try {
         Object result = engine.getArchiveReport(arg0, arg1, (Principal) read(arg2));
         return result == null ? "" : result.toString();
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public void saveInArchive(String arg0, String arg1, int arg2, byte[] arg3, byte[] arg4, String arg5) throws IDLRepletException {
      try {
         engine.saveInArchive(arg0, arg1, arg2, (Permission) read(arg3), (ArchiveRule) read(arg4), arg5);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * The task names go back as a string sequence; failures are declared, so they reach the client
    * as RepletException.
    */
   public String[] getScheduleTasks(byte[] arg0) throws IDLRepletException {
      try {
         return engine.getScheduleTasks((Principal) read(arg0));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getScheduleTask(String arg0) {
      try {
         return write(engine.getScheduleTask(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void setScheduleTask(byte[] arg0, String arg1, byte[] arg2) throws IDLRepletException {
      try {
         engine.setScheduleTask((Principal) read(arg0), arg1, (ScheduleTask) read(arg2));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public void removeScheduleTask(byte[] arg0, String arg1) throws IDLRepletException {
      try {
         engine.removeScheduleTask((Principal) read(arg0), arg1);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getPrototypes() {
      try {
         return write(engine.getPrototypes());
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public String[] getElementQueries(String arg0) {
      try {
         return engine.getElementQueries(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public String[] getQueryNames(byte[] arg0, String arg1) {
      try {
         return engine.getQueryNames((Principal) read(arg0), arg1);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getQueryMetaData(String arg0, int arg1, String arg2, byte[] arg3) {
      try {
         return write(engine.getQueryMetaData(arg0, arg1, arg2, (Principal) read(arg3)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public String[] getDataModelNames() {
      try {
         return engine.getDataModelNames();
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public String[] getTableStyles(String arg0) {
      try {
         return engine.getTableStyles(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getElementList(String arg0, boolean arg1) {
      try {
         return write(engine.getElementList(arg0, arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getElementInfo(String arg0, String arg1, byte[] arg2) {
      try {
         return write(engine.getElementInfo(arg0, arg1, (Principal) read(arg2)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getObject(String arg0, String arg1, String arg2) {
      try {
         // the client sends a null id as "", as an IDL string can't be null
         return write(engine.getObject(arg0, arg1, "".equals(arg2) ? null : arg2));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The last two arguments can be any serializable values, but read still accepts only the
    * classes FILTER admits.
    */
   public byte[] getSourceTreeModel(String arg0, String arg1, byte[] arg2, byte[] arg3, byte[] arg4) {
      try {
         return write(engine.getSourceTreeModel(arg0, arg1, (Principal) read(arg2), (Serializable) read(arg3), (Serializable) read(arg4)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void setElementInfo(byte[] arg0, String arg1, String arg2) {
      try {
         engine.setElementInfo((ElementInfo) read(arg0), arg1, arg2);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void setObject(String arg0, String arg1, String arg2, byte[] arg3) {
      try {
         engine.setObject(arg0, arg1, arg2, (Serializable) read(arg3));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void changeElement(String arg0, int arg1, String arg2, String arg3) {
      try {
         engine.changeElement(arg0, arg1, arg2, arg3);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public boolean save(byte[] arg0, String arg1, String arg2, String arg3, String arg4, String arg5, int arg6, boolean arg7) {
      try {
         return engine.save((Principal) read(arg0), arg1, arg2, arg3, arg4, arg5, arg6, arg7);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The page numbers travel as an IDL long sequence; the first argument is deserialized without a
    * cast.
    */
   public byte[] getPrintPages(byte[] arg0, int[] arg1, int arg2) {
      try {
         return write(engine.getPrintPages(read(arg0), arg1, arg2));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The engine returns an Enumeration, which need not be serializable; Collections.list copies
    * its elements into an ArrayList, which is.
    */
   public byte[] getSingleStylePage(byte[] arg0) {
      try {
         return write(Collections.list(engine.getSingleStylePage(read(arg0))));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getAvailableDataViews(String arg0) {
      try {
         return write(engine.getAvailableDataViews(arg0));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getReportProperty(String arg0, String arg1) {
      try {
         return write(engine.getReportProperty(arg0, arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public boolean isParameterSheet(String arg0) {
      try {
         return engine.isParameterSheet(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public boolean containsParameterSheet(String arg0) {
      try {
         return engine.containsParameterSheet(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void disableParameterSheet(String arg0) {
      try {
         engine.disableParameterSheet(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void resetReplet(String arg0) {
      try {
         engine.resetReplet(arg0);
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public int addToQueue(String arg0, String arg1, byte[] arg2) throws IDLRepletException {
      try {
         return engine.addToQueue(arg0, arg1, (Principal) read(arg2));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public boolean removeFromQueue(String arg0, byte[] arg1) throws IDLRepletException {
      try {
         return engine.removeFromQueue(arg0, (Principal) read(arg1));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getQueuedReplets(byte[] arg0) throws IDLRepletException {
      try {
         return write(engine.getQueuedReplets((Principal) read(arg0)));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getActiveReplets(String arg0) throws IDLRepletException {
      try {
         return write(engine.getActiveReplets(arg0));
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   public byte[] getRepositoryEntries(String arg0, byte[] arg1, String arg2, int arg3) {
      try {
         return write(engine.getRepositoryEntries(arg0, (Principal) read(arg1), arg2, arg3));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void changeFolder(byte[] arg0, String arg1, byte[] arg2) {
      try {
         engine.changeFolder((RepositoryEntry) read(arg0), arg1, (Principal) read(arg2));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void removeRepositoryEntry(byte[] arg0, byte[] arg1) {
      try {
         engine.removeRepositoryEntry((RepositoryEntry) read(arg0), (Principal) read(arg1));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public void renameRepositoryEntry(byte[] arg0, String arg1, byte[] arg2) {
      try {
         engine.renameRepositoryEntry((RepositoryEntry) read(arg0), arg1, (Principal) read(arg2));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   public byte[] getReportSize(String arg0, String arg1, byte[] arg2) {
      try {
         return write(engine.getReportSize(arg0, arg1, (Principal) read(arg2)));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * java.awt.Image is not serializable, so the thumbnail is wrapped in a serializable ImageIcon;
    * the client receives the ImageIcon.
    */
   public byte[] createThumbnail(String arg0, String arg1, byte[] arg2) {
      try {
         Image image = engine.createThumbnail(arg0, arg1, (Principal) read(arg2));
         return write(image == null ? null : new ImageIcon(image));
      }
      catch(Exception ex) {
         throw systemFailure(ex);
      }
   }

   /**
    * The status int is passed back unchanged; a failure is declared and reaches the client as
    * RepletException.
    */
   public int getProcessStatus(String arg0) throws IDLRepletException {
      try {
         return engine.getProcessStatus(arg0);
      }
      catch(Exception ex) {
         throw failure(ex);
      }
   }

   /**
    * Read a serialized object; null for no bytes. Only the types the
    * operations carry are read (see FILTER), any other class is refused.
    */
   private static Object read(byte[] data) throws Exception {
      // An empty array stands for null, mirroring write, since an IDL sequence can't be null.
      if(data == null || data.length == 0) {
         return null;
      }

      ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));
      // The filter must be set before readObject. Its patterns are checked in order and the first
      // match decides: fendato.** takes every subpackage, java.util.* only that package, and the
      // closing !* rejects the rest. A rejected class raises InvalidClassException, which the
      // operation reports like any other failure.
      input.setObjectInputFilter(FILTER);

      try {
         return input.readObject();
      }
      finally {
         // Closing in finally releases the stream whether reading succeeds or throws.
         input.close();
      }
   }

   /**
    * Serialize an object; no bytes for null.
    */
   private static byte[] write(Object obj) throws Exception {
      // Null goes as an empty array because an IDL sequence can't be null; read maps it back to
      // null.
      if(obj == null) {
         return new byte[0];
      }

      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ObjectOutputStream output = new ObjectOutputStream(buf);
      output.writeObject(obj);
      // Closing flushes the stream's buffered block data; calling toByteArray before that could
      // return incomplete bytes.
      output.close();
      return buf.toByteArray();
   }

   /**
    * The message is the exception's toString, class name and text, e.g. "java.io.IOException: disk
    * full"; CorbaRepository throws it again as RepletException with that message.
    */
   private static IDLRepletException failure(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      return new IDLRepletException(ex.toString());
   }

   /**
    * UNKNOWN is an unchecked CORBA system exception, so operations declaring no user exception can
    * raise it; CorbaRepository turns it into a RemoteException.
    */
   private static RuntimeException systemFailure(Exception ex) {
      SreeLog.print(ex, SreeLog.ERROR);
      return new UNKNOWN(ex.toString());
   }

   // the classes of the product, and the values, collections, dates, formats and
   // geometry of the JDK (and the compiled pattern of a search) that they hold
   private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
      "fendato.**;java.lang.*;java.util.*;java.text.*;java.math.*;java.sql.*;" +
      "java.awt.*;java.awt.geom.*;java.awt.font.*;sun.util.calendar.ZoneInfo;" +
      "org.apache.oro.text.regex.Perl5Pattern;!*");

   /**
    * Set once by the constructor and never changed.
    */
   private AnalyticRepository engine;
}
