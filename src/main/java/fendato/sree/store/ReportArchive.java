package fendato.sree.store;

import java.beans.PropertyChangeListener;
import java.security.Principal;

/**
 * ReportArchive manages report persistence. It sits on top of a data storage and
 * has added functionalities of rule based archiving.
 *
 * The report id given to a ReportArchive should be independent of the underlying
 * storage implementations.
 *
 * Report names are defined as /path/to/name. Each part of the path should be a
 * an entry into the storage and done so independently. This is needed since certain
 * storage implementation may use directories on disk for each path part and deal
 * with locking directly.
 *
 * To obtain report data back, ReportData is used, where applies.
 *
 * @visibility Internal
 */
public interface ReportArchive {
    /**
     * Event fired when an archive file is renamed.
     */
    String RENAME_ARCHIVE_EVENT = "rename_archive";
    /**
     * Event fired when an archive file is removed.
     */
    String REMOVE_ARCHIVE_EVENT = "remove_archive";
    /**
     * Event fired when an archive file is unremoved.
     */
    String UNREMOVE_FOLDER_EVENT = "unremove_folder";
	
    /**
     * Add PropertyChangeListener to this model.
     * Property for Archive creation, modification and deletion,
     * property change type is String value:
     * RENAME_ARCHIVE_EVENT 
     * REMOVE_ARCHIVE_EVENT
     * UNREMOVE_FOLDER_EVENT
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Remove PropertyChangeListener from this model.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Archives created by this should be versioned.
     *
     * @return true if archive is versioned.
     */
    public boolean isVersioned();

    /**
     * Set the archive rule for a path.
     *
     * @arg path the archive location.
     * @arg rule the archive rule or null to delete a rule.
     */
    public void setArchiveRule(String path, ArchiveRule rule);

    /**
     * Get the archive rule for a path.
     *
     * @return the rule of the path, null if not exist.
     */
    public ArchiveRule getArchiveRule(String path);

    /**
     * Get the archive rule paths.
     *
     * @return all the rule paths in an array.
     */
    public String[] getRulePaths();
	
    /**
     * Get the archive location or entry names stored at path.
     *
     * @arg path the archive location.
     * @arg onlyLeaf true to get concrete files only, false to get both files and
     * folders except the empty folders.
     *
     * @return a list of files under the path.
     */
    public String[] getFiles(String path, boolean onlyLeaf);

    /**
     * Get the folders under the path.
     *
     * @arg path the archive location.
     * @arg recursive true to return nested path child folders.
     *
     * @return a list of folders under one path.
     */
    public String[] getFolders(String path, boolean recursive);

    /**
     * Remove file from report archive.
     *
     * @return true if removed.
     */
    public boolean removeFile(String path, String version, boolean permanent);

    /**
     * Unremove the file.
     */
    public boolean unremoveFile(String path, String version);

    /**
     * Get all the removed files.
     */
    public ArchiveIdentity[] getRemovedFiles();

    /**
     * Remove folder from report archive.
     *
     * @return true if removed.
     */
    public boolean removeFolder(String path, boolean permanent);

    /**
     * Unremove the folder.
     */
    public boolean unremoveFolder(String path);

    /**
     * Get all the removed folders.
     */
    public ArchiveIdentity[] getRemovedFolders();

    /**
     * Change file.
     */
    public boolean changeFile(String newName, String oldName);

    /**
     * Change folder.
     */
    public boolean changeFolder(String newName, String oldName);
	
    /**
     * Save some data to an entry.
     *
     * @arg path the path of the entry.
     * @arg data the data to be saved.
     * @arg comment the comment associated with the version.
     * @arg user the user associated with the version.
     *
     * @return true if saved.
     */
    public boolean save(String path, ReportData data, String comment, Principal user)
	throws Exception;

    /**
     * Get the versions of an entry.
     *
     * @arg path the path of the report entry.
     *
     * @return the versions.
     */
    public VersionInfo[] getVersions(String path, boolean latest);

    /**
     * Get whether an entry exists.
     */
    public boolean fileExists(String path, String version);

    /**
     * Get whether a folder exists.
     */
    public boolean folderExists(String path);

    /**
     * Get the content associated with an entry and version.
     *
     * @arg path the path of the entry.
     * @arg version the version of the report entry.
     *
     * @return the content.
     */
    public ReportData get(String path, String version);

    /**
     * Mount file path, all the ancestors of this path will be mounted.
     * @param path the file path.
     * @return whether success.
     */
    public boolean mountFile(String path);

    /**
     * Unmount file path, all the ancestors of this path will be
     * unmounted automatically.
     * @param path the file path.
     * @return whether success.
     */
    public boolean unmountFile(String path);

    /**
     * Mount folder, all sub folders and files will be mounted if not.
     * @param path the folder path.
     * @return whether success.
     */
    public boolean mountFolder(String path);

    /**
     * Unmount folder, all sub folders and files will be unmounted
     * automatically.
     * @param path the folder path.
     * @return whether success.
     */
    public boolean unmountFolder(String path);

    /**
     * Set the user of this model.
     */
    public void setUser(String user);

    /**
     * Get the user of this model.
     */
    public String getUser();
}
