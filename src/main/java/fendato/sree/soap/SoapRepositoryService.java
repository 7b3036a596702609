/*
 * Declares a remote service for sessions, for running replets and printing, mailing or exporting
 * them, for browsing and deleting repository entries, for archiving, and for managing scheduled
 * tasks. Each method can throw RemoteException. Apart from login, which takes three strings and
 * returns a String, every method takes a session id string as its first argument. Calls that act
 * on a running replet also take a repletId, and the two resource reads take a resourceId, so a
 * caller keeps these strings between calls.
 */
package fendato.sree.soap;

import fendato.sree.soap.schedule.ScheduleTaskStruct;
import fendato.sree.soap.security.PermissionStruct;
import fendato.sree.soap.store.ArchiveRuleStruct;

import java.rmi.RemoteException;

public interface SoapRepositoryService
{
	// session
   public String login(String sheetId,String pwd,String org)
      throws RemoteException;

   public void logout(
      String sessionId
   ) throws RemoteException;

   // replet, print and export
   public String executeReplet(String sessionId, String name, String navigation,
                                     RepletRequestStruct req)

      throws RemoteException;

   public void destroyReplet(
      String sessionId, String repletId
   )  throws RemoteException;

   public int getPageCount(
      String sessionId, String repletId
   )  throws RemoteException;

   public void print(
      String sessionId, String repletId,
      String printerName, int[] options
   )  throws RemoteException;

   /**
    * Reports its outcome as a boolean, so a failed mail need not surface as a RemoteException.
    */
   public boolean mailTo(
      String sessionId, String repletId,
      String printRange, String from, String to,
      String subject, String content
   ) throws RemoteException;

   public String export(
      String sessionId, String repletId, String type
   )  throws RemoteException;

   public long getResourceLength(
      String sessionId, String resourceId
   )  throws RemoteException;

   /**
    * Hands back the resource as a series of byte arrays, one per call. getResourceLength gives the
    * total as a long, which a caller can compare with the bytes read so far to know when to stop.
    */
   public byte[] nextBlock(
      String sessionId, String resourceId
   )  throws RemoteException;

   public String[] getPrinters(String sessionId)
   	throws RemoteException;

   // repository
   public RepositoryEntryStruct[] getFolders(String sessionId, String dir)
      throws RemoteException;

   public RepositoryEntryStruct[] getReplets(String sessionId, String dir)
      throws RemoteException;

   /**
    * Unlike getFolders and getReplets, this also takes a user name and an int permission alongside
    * the directory.
    */
   public RepositoryEntryStruct[] getRepositoryEntries(String sessionId, String dir,
                                          String user, int permission)
      throws RemoteException;

   public boolean deleteRepletByName(String sessionId, String repletName)
      throws RemoteException;

   /**
    * A second way to delete, by a RepositoryEntryStruct rather than by a name string. Like
    * deleteRepletByName, it reports a boolean.
    */
   public boolean deleteReplet(String sessionId, RepositoryEntryStruct entry)
      throws RemoteException;

   public RepletParametersStruct getRepletParameters(String sessionId,
      String name) throws RemoteException;

   // archive
   public String getArchiveOption(String sessionId)
      throws RemoteException;

   public void saveInArchive(String sessionId, String repletId,
              String path, String cmt, PermissionStruct perm,
              ArchiveRuleStruct rule, String format)
      throws RemoteException;

   public String getArchiveReport(String sessionId,
      String entrypath, String location) throws RemoteException;

   // scheduled tasks
   public ScheduleTaskStruct getScheduledTask(String sessionId,
      String name) throws RemoteException;

   public String[] getScheduleTasks(String sessionId)
      throws RemoteException;

   public void setScheduleTask(String sessionId,
      String name, ScheduleTaskStruct task) throws RemoteException;

   /**
    * Has the same parameters as setScheduleTask, but is kept as a separate call.
    */
   public void updateScheduledTask(String sessionId,
      String name, ScheduleTaskStruct task) throws RemoteException;

   public void removeScheduleTask(String sessionId,
      String name) throws RemoteException;

   public String[] getPrototypes(String sessionId)
      throws RemoteException;
}
