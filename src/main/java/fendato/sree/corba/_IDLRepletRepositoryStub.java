/*
 * Forwards each repository operation to a remote object through one generic path. Each public
 * method boxes its arguments into an Object array in declaration order and passes it, with the
 * operation name, to request, or to call when the operation declares no IDLRepletException.
 * request looks up the interface method of that name through getOperation. Its parameter types
 * choose how write marshals each argument, and its return type chooses how read unmarshals the
 * reply. The only shared state is the static name-to-method table, filled on the first lookup and
 * read by every later call.
 */
package fendato.sree.corba;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The client stub of IDLRepletRepository: each operation is sent as a
 * request of its name, its arguments written in the order and form the
 * skeleton (_IDLRepletRepositoryImplBase) reads them, and its result read as
 * the skeleton writes it. IDLRepletRepositoryHelper.narrow puts it over a
 * remote reference.
 */
public class _IDLRepletRepositoryStub extends ObjectImpl implements IDLRepletRepository {
   /**
    * Get the repository ids of the interface.
    */
   @Override
   public String[] _ids() {
      // A new one-element array is built on each call, so a caller that changes it does not affect
      // later calls.
      return new String[] {IDLRepletRepositoryHelper.id()};
   }

   public String getProperty(String name) {
      // Goes through call rather than request because getProperty declares no IDLRepletException;
      // the String cast matches read, which returns read_string output for a String return type.
      return (String) call("getProperty", new Object[] {name});
   }

   public byte[] getFolders(byte[] user, byte[] subfolder) {
      return (byte[]) call("getFolders", new Object[] {user, subfolder});
   }

   public byte[] getReplets(byte[] user, byte[] subfolder) {
      return (byte[]) call("getReplets", new Object[] {user, subfolder});
   }

   public String createReplet(byte[] rep, byte[] user, int appmod) throws IDLRepletException {
      // The int is boxed because the argument array holds objects; write unboxes it again because
      // the looked-up parameter type is int. Using request lets an IDLRepletException from the
      // server reach the caller unchanged.
      return (String) request("createReplet", new Object[] {rep, user, Integer.valueOf(appmod)});
   }

   public void generateReplet(String RepId, byte[] user) throws IDLRepletException {
      request("generateReplet", new Object[] {RepId, user});
   }

   public void generateReplet2(String RepID, byte[] user, int cubeQuery) throws IDLRepletException {
      request("generateReplet2", new Object[] {RepID, user, Integer.valueOf(cubeQuery)});
   }

   public void destroy(String RepId, int appmod) {
      // The null that read returns for a void operation is discarded.
      call("destroy", new Object[] {RepId, Integer.valueOf(appmod)});
   }

   public byte[] getRepletParameters(String RepId, String user) {
      return (byte[]) call("getRepletParameters", new Object[] {RepId, user});
   }

   public byte[] getRepletContext(String RepId) {
      return (byte[]) call("getRepletContext", new Object[] {RepId});
   }

   public int getEventMask(String RepId) {
      // read returns an Integer when the return type is int, and this cast unboxes it.
      return (Integer) call("getEventMask", new Object[] {RepId});
   }

   public byte[] getEventHandler(String RepId) {
      return (byte[]) call("getEventHandler", new Object[] {RepId});
   }

   public byte[] handleEvent(String RepId, byte[] event) {
      return (byte[]) call("handleEvent", new Object[] {RepId, event});
   }

   public byte[] getRegisteredSelections(String regSelections) {
      return (byte[]) call("getRegisteredSelections", new Object[] {regSelections});
   }

   public byte[] getHeadingTargets(String RepId) {
      return (byte[]) call("getHeadingTargets", new Object[] {RepId});
   }

   public byte[] getPage(String RepId, int page) {
      return (byte[]) call("getPage", new Object[] {RepId, Integer.valueOf(page)});
   }

   public int getPageCount(String RepId) {
      return (Integer) call("getPageCount", new Object[] {RepId});
   }

   public String export(String RepId, int format) throws IDLRepletException {
      return (String) request("export", new Object[] {RepId, Integer.valueOf(format)});
   }

   public int getResourceLength(String RepId) throws IDLRepletException {
      return (Integer) request("getResourceLength", new Object[] {RepId});
   }

   public byte[] nextBlock(String RepId) throws IDLRepletException {
      return (byte[]) request("nextBlock", new Object[] {RepId});
   }

   public byte[] find(String pattern, byte[] options, byte[] direction) {
      return (byte[]) call("find", new Object[] {pattern, options, direction});
   }

   public byte[] getPageLocation(String rep, String user, byte[] anchor) {
      return (byte[]) call("getPageLocation", new Object[] {rep, user, anchor});
   }

   public String[] getPrinters() {
      // An empty argument array makes request write nothing before invoking, so only the operation
      // name goes out.
      return (String[]) call("getPrinters", new Object[0]);
   }

   public void print(String RepId, String printer) throws IDLRepletException {
      request("print", new Object[] {RepId, printer});
   }

   public void mailTo(String repId, String user, String recipients, String subject,
      String message, String attachmentName, String from, String format) throws IDLRepletException {
      // The array order must follow the interface method's parameter order, because write pairs
      // args[i] with types[i]; a swapped pair would be marshalled with the wrong type.
      request("mailTo", new Object[] {repId, user, recipients, subject, message,
         attachmentName, from, format});
   }

   public void mailTo2(String repId, String user, String recipients, String subject,
      String message, String attachmentName, String from, String format, boolean manual)
      throws IDLRepletException
   {
      request("mailTo2", new Object[] {repId, user, recipients, subject, message,
         attachmentName, from, format, Boolean.valueOf(manual)});
   }

   public void mailTo3(String repId, String user, String recipients, String subject,
      String message, String type, String data, String format, boolean manual,
      String template) throws IDLRepletException
   {
      request("mailTo3", new Object[] {repId, user, recipients, subject, message, type, data,
         format, Boolean.valueOf(manual), template});
   }

   public byte[] getQuery(String RepId, String user) {
      return (byte[]) call("getQuery", new Object[] {RepId, user});
   }

   public byte[] getLogicalModel(String RepId, byte[] user) {
      return (byte[]) call("getLogicalModel", new Object[] {RepId, user});
   }

   public byte[] authenticate(byte[] user, byte[] adminLogin) {
      return (byte[]) call("authenticate", new Object[] {user, adminLogin});
   }

   public void logout(byte[] user) {
      call("logout", new Object[] {user});
   }

   public void changePassword(byte[] user, String pword) throws IDLRepletException {
      request("changePassword", new Object[] {user, pword});
   }

   public boolean checkPermission(byte[] user, String name, char type) {
      // The char is boxed as a Character and written with write_char; the Boolean reply is unboxed
      // by the cast.
      return (Boolean) call("checkPermission", new Object[] {user, name, Character.valueOf(type)});
   }

   public void setPermission(byte[] model, String name, byte[] type) throws IDLRepletException {
      request("setPermission", new Object[] {model, name, type});
   }

   public int getArchiveOption() {
      return (Integer) call("getArchiveOption", new Object[0]);
   }

   public String getArchiveReport(String RepId, String group,
      byte[] schedule) throws IDLRepletException {
      return (String) request("getArchiveReport", new Object[] {RepId, group, schedule});
   }

   public void saveInArchive(String RepId, String user, int option, byte[] period,
      byte[] schedule, String struts) throws IDLRepletException {
      request("saveInArchive", new Object[] {RepId, user, Integer.valueOf(option), period,
         schedule, struts});
   }

   public String[] getScheduleTasks(byte[] user) throws IDLRepletException {
      return (String[]) request("getScheduleTasks", new Object[] {user});
   }

   public byte[] getScheduleTask(String task) {
      return (byte[]) call("getScheduleTask", new Object[] {task});
   }

   public void setScheduleTask(byte[] task, String user,
      byte[] reportTask) throws IDLRepletException {
      request("setScheduleTask", new Object[] {task, user, reportTask});
   }

   public void removeScheduleTask(byte[] task, String user) throws IDLRepletException {
      request("removeScheduleTask", new Object[] {task, user});
   }

   public byte[] getPrototypes() {
      return (byte[]) call("getPrototypes", new Object[0]);
   }

   public String[] getElementQueries(String RepId) {
      return (String[]) call("getElementQueries", new Object[] {RepId});
   }

   public String[] getQueryNames(byte[] user, String folder) {
      return (String[]) call("getQueryNames", new Object[] {user, folder});
   }

   public byte[] getQueryMetaData(String folder, int option, String theme, byte[] metaData) {
      // For option 2 the array is {folder, Integer 2, theme, metaData}, written in that order as a
      // string, a long 2, a string, then a byte array through serializableHelper.
      return (byte[]) call("getQueryMetaData", new Object[] {folder, Integer.valueOf(option),
         theme, metaData});
   }

   public String[] getDataModelNames() {
      return (String[]) call("getDataModelNames", new Object[0]);
   }

   public String[] getTableStyles(String RepId) {
      return (String[]) call("getTableStyles", new Object[] {RepId});
   }

   public byte[] getElementList(String repElem, boolean option) {
      return (byte[]) call("getElementList", new Object[] {repElem, Boolean.valueOf(option)});
   }

   public byte[] getElementInfo(String RepId, String repElem, byte[] option) {
      return (byte[]) call("getElementInfo", new Object[] {RepId, repElem, option});
   }

   public byte[] getObject(String rep, String user, String folder) {
      return (byte[]) call("getObject", new Object[] {rep, user, folder});
   }

   public byte[] getSourceTreeModel(String rep, String source, byte[] provider, byte[] locale,
      byte[] options) {
      return (byte[]) call("getSourceTreeModel", new Object[] {rep, source, provider, locale,
         options});
   }

   public void setElementInfo(byte[] rep, String user, String info) {
      call("setElementInfo", new Object[] {rep, user, info});
   }

   public void setObject(String rep, String elemType, String object, byte[] data) {
      call("setObject", new Object[] {rep, elemType, object, data});
   }

   public void changeElement(String rep, int type, String info, String elem) {
      call("changeElement", new Object[] {rep, Integer.valueOf(type), info, elem});
   }

   public boolean save(byte[] rep, String name, String folder, String user, String description,
      String fileType, int saveOption, boolean saveData) {
      return (Boolean) call("save", new Object[] {rep, name, folder, user, description,
         fileType, Integer.valueOf(saveOption), Boolean.valueOf(saveData)});
   }

   public byte[] getPrintPages(byte[] rep, int[] pages, int selectedUnit) {
      // The page numbers go through intListHelper, which writes the length and then the values, so
      // {1, 4} is sent as long 2, then 1 and 4; a null array is sent as length 0.
      return (byte[]) call("getPrintPages", new Object[] {rep, pages,
         Integer.valueOf(selectedUnit)});
   }

   public byte[] getSingleStylePage(byte[] rep) {
      return (byte[]) call("getSingleStylePage", new Object[] {rep});
   }

   public byte[] getAvailableDataViews(String RepId) {
      return (byte[]) call("getAvailableDataViews", new Object[] {RepId});
   }

   public byte[] getReportProperty(String rep, String option) {
      return (byte[]) call("getReportProperty", new Object[] {rep, option});
   }

   public boolean isParameterSheet(String rep) {
      return (Boolean) call("isParameterSheet", new Object[] {rep});
   }

   public boolean containsParameterSheet(String rep) {
      return (Boolean) call("containsParameterSheet", new Object[] {rep});
   }

   public void disableParameterSheet(String rep) {
      call("disableParameterSheet", new Object[] {rep});
   }

   public void resetReplet(String rep) {
      call("resetReplet", new Object[] {rep});
   }

   public int addToQueue(String rep, String name, byte[] user) throws IDLRepletException {
      // The Integer that read builds from read_long is unboxed here.
      return (Integer) request("addToQueue", new Object[] {rep, name, user});
   }

   public boolean removeFromQueue(String name, byte[] user) throws IDLRepletException {
      return (Boolean) request("removeFromQueue", new Object[] {name, user});
   }

   public byte[] getQueuedReplets(byte[] user) throws IDLRepletException {
      return (byte[]) request("getQueuedReplets", new Object[] {user});
   }

   public byte[] getActiveReplets(String user) throws IDLRepletException {
      return (byte[]) request("getActiveReplets", new Object[] {user});
   }

   public byte[] getRepositoryEntries(String baseFolder, byte[] user, String model, int type) {
      return (byte[]) call("getRepositoryEntries", new Object[] {baseFolder, user, model,
         Integer.valueOf(type)});
   }

   public void changeFolder(byte[] user, String newFolder, byte[] name) {
      call("changeFolder", new Object[] {user, newFolder, name});
   }

   public void removeRepositoryEntry(byte[] entry, byte[] user) {
      call("removeRepositoryEntry", new Object[] {entry, user});
   }

   public void renameRepositoryEntry(byte[] entry, String oldName, byte[] newEntry) {
      call("renameRepositoryEntry", new Object[] {entry, oldName, newEntry});
   }

   public byte[] getReportSize(String rep, String compressedInfo, byte[] context) {
      return (byte[]) call("getReportSize", new Object[] {rep, compressedInfo, context});
   }

   public byte[] createThumbnail(String rep, String compressedInfo, byte[] context) {
      return (byte[]) call("createThumbnail", new Object[] {rep, compressedInfo, context});
   }

   public int getProcessStatus(String RepId) throws IDLRepletException {
      return (Integer) request("getProcessStatus", new Object[] {RepId});
   }

   /**
    * Send an operation that declares no IDLRepletException.
    */
   private Object call(String op, Object[] args) {
      // Any IDLRepletException raised on this path becomes an unchecked MARSHAL whose text names
      // the operation and carries the exception's message, since the callers of call declare no
      // checked exception.
      try {
         return request(op, args);
      }
      catch(IDLRepletException ex) {
         throw new MARSHAL(op + " does not raise " + ex.message);
      }
   }

   /**
    * Send an operation and read its reply, again when the ORB asks to
    * remarshal it.
    */
   private Object request(String op, Object[] args) throws IDLRepletException {
      // If op matches no interface method, getOperation returns null and the next line throws
      // NullPointerException before anything is sent.
      Method method = getOperation(op);
      // The parameter types drive marshalling; args must not have more entries than types, or the
      // write loop indexes past this array.
      Class[] types = method.getParameterTypes();

      // Each pass builds a fresh request, so a remarshal restarts from the first argument instead
      // of resuming.
      while(true) {
         InputStream input = null;

         try {
            // The true flag asks for a reply, which the read below depends on.
            OutputStream output = _request(op, true);

            // With parameter types {String, int}, as getPage declares, a call getPage("r1", 3)
            // writes write_string("r1") then write_long(3).
            for(int i = 0; i < args.length; i++) {
               write(output, types[i], args[i]);
            }

            // _invoke waits for the reply; a user exception surfaces as ApplicationException and a
            // request that must be sent again as RemarshalException, both handled below.
            input = _invoke(output);
            return read(input, method.getReturnType());
         }
         catch(ApplicationException ex) {
            // Storing the exception's stream in input lets the finally block release it after the
            // exception body has been read.
            input = ex.getInputStream();

            // The repository id alone tells which user exception was raised; the
            // IDLRepletException is unmarshalled from the same stream and rethrown to the caller.
            if(IDLRepletExceptionHelper.id().equals(ex.getId())) {
               throw IDLRepletExceptionHelper.read(input);
            }

            // Any other user exception id is reported as MARSHAL carrying that id, because the
            // stub declares no other checked exception.
            throw new MARSHAL(ex.getId());
         }
         catch(RemarshalException ex) {
            // send it again
         }
         finally {
            // Runs on every exit, including the remarshal retry, so each reply stream is released
            // before the next request; input is still null when the failure came before _invoke
            // returned.
            _releaseReply(input);
         }
      }
   }

   /**
    * Write an argument as its IDL type.
    */
   private static void write(OutputStream output, Class type, Object value) {
      // Only the declared parameter type is tested, not the value's runtime class, so each value
      // must already be the matching wrapper or the cast throws ClassCastException.
      if(type == String.class) {
         output.write_string((String) value);
      }
      else if(type == int.class) {
         // A Java int is written as an IDL long, which is 32 bits wide.
         output.write_long(((Integer) value).intValue());
      }
      else if(type == boolean.class) {
         output.write_boolean(((Boolean) value).booleanValue());
      }
      else if(type == char.class) {
         output.write_char(((Character) value).charValue());
      }
      else if(type == int[].class) {
         intListHelper.write(output, (int[]) value);
      }
      else {
         // Every type not matched above lands here and is cast to byte[], which covers the
         // byte-array parameters.
         serializableHelper.write(output, (byte[]) value);
      }
   }

   /**
    * Read a result as its IDL type.
    */
   private static Object read(InputStream input, Class type) {
      // A void operation reads no body and yields null, which the caller ignores.
      if(type == void.class) {
         return null;
      }
      else if(type == String.class) {
         return input.read_string();
      }
      else if(type == int.class) {
         return Integer.valueOf(input.read_long());
      }
      else if(type == boolean.class) {
         return Boolean.valueOf(input.read_boolean());
      }
      else if(type == String[].class) {
         return stringListHelper.read(input);
      }

      // Every other return type, byte[] among them, is read through serializableHelper.
      return serializableHelper.read(input);
   }

   /**
    * Get the operation of a name (each IDL name is one operation).
    */
   private static synchronized Method getOperation(String op) {
      // The table is filled only while it is empty; because the method is synchronized, concurrent
      // first calls neither fill it twice nor see it half built.
      if(operations.isEmpty()) {
         Method[] methods = IDLRepletRepositoryOperations.class.getMethods();

         for(int i = 0; i < methods.length; i++) {
            // Keyed by simple name, so methods sharing a name would keep only whichever one
            // getMethods lists last.
            operations.put(methods[i].getName(), methods[i]);
         }
      }

      return (Method) operations.get(op);
   }

   /**
    * Shared by all stub instances and never cleared after the first fill.
    */
   private static Hashtable operations = new Hashtable();
}
