/*
 * Declares the replet repository's remote operations as plain Java methods, in the
 * operations-interface form of the CORBA IDL mapping, which IDLRepletRepository joins with
 * org.omg.CORBA.Object. Report ids, names and folders pass as strings, while users, entries,
 * schedules, events and most results pass as byte arrays whose layout this interface does not fix.
 * Only methods that declare IDLRepletException report a checked failure; the rest can fail only
 * with unchecked exceptions such as CORBA system exceptions.
 */
package fendato.sree.corba;

public interface IDLRepletRepositoryOperations
{
    String getProperty (
        String name
    );
    /**
     * getFolders and getReplets take the same user and subfolder pair and both return raw bytes,
     * so each caller decodes the result itself.
     */
    byte[] getFolders (
        byte[] user,
        byte[] subfolder
    );
    byte[] getReplets (
        byte[] user,
        byte[] subfolder
    );
    /**
     * Returns a String, while the operations below name a replet by a String RepId; appmod is an
     * int here and also on destroy.
     */
    String createReplet (
        byte[] rep,
        byte[] user,
        int appmod
    )
        throws IDLRepletException;
    void generateReplet (
        String RepId,
        byte[] user
    )
        throws IDLRepletException;
    /**
     * Takes the same first two parameters as generateReplet plus an int cubeQuery, and declares
     * the same exception.
     */
    void generateReplet2 (
        String RepID,
        byte[] user,
        int cubeQuery
    )
        throws IDLRepletException;
    void destroy (
        String RepId,
        int appmod
    );
    /**
     * The user is a String here but a byte array in generateReplet and getLogicalModel, so the two
     * forms are not interchangeable at a call site.
     */
    byte[] getRepletParameters (
        String RepId,
        String user
    );   
    byte[] getRepletContext (
        String RepId
    );
    int getEventMask (
        String RepId
    );
    byte[] getEventHandler (
        String RepId
    );
    byte[] handleEvent (
        String RepId,
        byte[] event
    );
    byte[] getRegisteredSelections (
        String regSelections
    );
    byte[] getHeadingTargets (
        String RepId
    );
    byte[] getPage (
        String RepId,
        int page
    );
    int getPageCount (
        String RepId
    );
    String export (
        String RepId,
        int format
    )
        throws IDLRepletException;
    /**
     * getResourceLength and nextBlock take only a RepId and both declare IDLRepletException.
     */
    int getResourceLength (
        String RepId
    )
        throws IDLRepletException;
    byte[] nextBlock (
        String RepId
    )
        throws IDLRepletException;
    /**
     * find takes no RepId, only a pattern plus byte-array options and direction.
     */
    byte[] find (
        String pattern,
        byte[] options,
        byte[] direction);
    byte[] getPageLocation (
        String rep,
        String user,
        byte[] anchor
    );
    String[] getPrinters ();
    void print (
        String RepId,
        String printer
    )
        throws IDLRepletException;
    void mailTo (
        String repId,
        String user,
        String recipients,
        String subject,
        String message,
        String attachmentName,
        String from,
        String format
    )
        throws IDLRepletException;
    /**
     * Repeats the eight String parameters of mailTo and appends boolean manual.
     */
    void mailTo2 (
        String repId,
        String user,
        String recipients,
        String subject,
        String message,
        String attachmentName,
        String from,
        String format,
        boolean manual
    )
        throws IDLRepletException;
    /**
     * Keeps repId, user, recipients, subject, message and format from mailTo, replaces
     * attachmentName and from with type and data, keeps manual and appends template.
     */
    void mailTo3 (
        String repId,
        String user,
        String recipients,
        String subject,
        String message,
        String type,
        String data,
        String format,
        boolean manual,
        String template
    )
        throws IDLRepletException;
    byte[] getQuery (
        String RepId,
        String user
    );
    byte[] getLogicalModel (
        String RepId,
        byte[] user
    );
    byte[] authenticate (
        byte[] user,
        byte[] adminLogin
    );
    void logout (
        byte[] user
    );
    void changePassword (
        byte[] user,
        String pword
    )
        throws IDLRepletException;
    /**
     * The type here is a single char, while setPermission takes its type as a byte array and also
     * declares IDLRepletException, which checkPermission does not.
     */
    boolean checkPermission (
        byte[] user,
        String name,
        char type
    );
    void setPermission (
        byte[] model,
        String name,
        byte[] type
    )
        throws IDLRepletException;
    int getArchiveOption ();
    String getArchiveReport (
        String RepId,
        String group,
        byte[] schedule
    )
        throws IDLRepletException;
    void saveInArchive (
        String RepId,
        String user,
        int option,
        byte[] period,
        byte[] schedule,
        String struts
    )
        throws IDLRepletException;
    /**
     * Returns a String array, while getScheduleTask takes one String task, and setScheduleTask and
     * removeScheduleTask take the task as a byte array.
     */
    String[] getScheduleTasks (
        byte[] user
    )
        throws IDLRepletException;
    byte[] getScheduleTask (
        String task
    );
    void setScheduleTask (
        byte[] task,
        String user,
        byte[] reportTask
    )
        throws IDLRepletException;
    void removeScheduleTask (
        byte[] task,
        String user
    )
        throws IDLRepletException;
    byte[] getPrototypes ();
    String[] getElementQueries (
        String RepId
    );
    String[] getQueryNames (
        byte[] user,
        String folder
    );
    byte[] getQueryMetaData (
        String folder,
        int option,
        String theme,
        byte[] metaData
    );
    String[] getDataModelNames ();
    String[] getTableStyles (
        String RepId
    );
    byte[] getElementList (
        String repElem,
        boolean option
    );
    byte[] getElementInfo (
        String RepId,
        String repElem,
        byte[] option
    );
    byte[] getObject (
        String rep,
        String user,
        String folder
    );
    byte[] getSourceTreeModel (
        String rep,
        String source,
        byte[] provider,
        byte[] locale,
        byte[] options
    );
    void setElementInfo (
        byte[] rep,
        String user,
        String info
    );
    void setObject (
        String rep,
        String elemType,
        String object,
        byte[] data
    );
    void changeElement (
        String rep,
        int type,
        String info,
        String elem
    );
    /**
     * Reports its outcome as a boolean and declares no checked exception, unlike most other write
     * operations here.
     */
    boolean save (
        byte[] rep,
        String name,
        String folder,
        String user,
        String description,
        String fileType,
        int saveOption,
        boolean saveData
    );
    /**
     * Takes the report as a byte array, unlike getPage, which takes a String RepId and a single
     * int page.
     */
    byte[] getPrintPages (
        byte[] rep,
        int[] pages,
        int selectedUnit
    );
    byte[] getSingleStylePage (
        byte[] rep
    );
    byte[] getAvailableDataViews (
        String RepId
    );
    byte[] getReportProperty (
        String rep,
        String option
    );
    boolean isParameterSheet (
        String rep
    );
    boolean containsParameterSheet (
        String rep
    );
    void disableParameterSheet (
        String rep
    );
    void resetReplet (
        String rep
    );
    /**
     * addToQueue returns an int and removeFromQueue returns a boolean; both take the user as a
     * byte array and declare IDLRepletException.
     */
    int addToQueue (
        String rep,
        String name,
        byte[] user
    )
        throws IDLRepletException;
    boolean removeFromQueue (
        String name,
        byte[] user
    )
        throws IDLRepletException;
    byte[] getQueuedReplets (
        byte[] user
    )
        throws IDLRepletException;
    byte[] getActiveReplets (
        String user
    )
        throws IDLRepletException;
    /**
     * getRepositoryEntries, removeRepositoryEntry and renameRepositoryEntry handle entries as byte
     * arrays, and rename also passes the old name as a String.
     */
    byte[] getRepositoryEntries (
        String baseFolder,
        byte[] user,
        String model,
        int type
    );
    void changeFolder (
        byte[] user,
        String newFolder,
        byte[] name
    );
    void removeRepositoryEntry (
        byte[] entry,
        byte[] user
    );
    void renameRepositoryEntry (
        byte[] entry,
        String oldName,
        byte[] newEntry
    );
    byte[] getReportSize (
        String rep,
        String compressedInfo,
        byte[] context
    );
    byte[] createThumbnail (
        String rep,
        String compressedInfo,
        byte[] context
    );
    /**
     * Returns an int status for a RepId and declares IDLRepletException.
     */
    int getProcessStatus (
        String RepId
    )
        throws IDLRepletException;
}
