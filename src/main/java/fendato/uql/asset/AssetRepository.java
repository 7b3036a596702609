package fendato.uql.asset;

import java.security.Principal;

/**
 * AssetRepository stores the sheets (worksheets and viewsheets) of the
 * product under their asset entries.
 */
public interface AssetRepository {
   /**
    * The scope of the assets shared by all users.
    */
   public static final int GLOBAL_SCOPE = 1;
   /**
    * The scope of the assets kept in a report.
    */
   public static final int REPORT_SCOPE = 2;
   /**
    * The scope of the assets owned by one user.
    */
   public static final int USER_SCOPE = 4;
   /**
    * The problems found in this thread while a sheet was read, a List of
    * messages, or null; whoever reports them clears the list.
    */
   public static final ThreadLocal ASSET_ERRORS = new ThreadLocal();

   /**
    * Get a sheet.
    * @param entry the asset entry of the sheet.
    * @param user the user who reads the sheet.
    * @param permission true to check that the user may read the sheet.
    * @param transform true to let the storage's transform listeners upgrade
    * the stored document before it is read.
    * @return the sheet, or null if the repository holds none at the entry.
    */
   public AbstractSheet getSheet(AssetEntry entry, Principal user,
                                 boolean permission, boolean transform)
      throws Exception;

   /**
    * Check if the repository holds an asset.
    * @param entry the asset entry.
    */
   public boolean containsEntry(AssetEntry entry) throws Exception;

   /**
    * Save a sheet.
    * @param entry the asset entry of the sheet.
    * @param sheet the sheet.
    * @param user the user who saves the sheet.
    * @param force true to overwrite without checking the user's permission.
    */
   public void setSheet(AssetEntry entry, AbstractSheet sheet, Principal user,
                        boolean force) throws Exception;

   /**
    * Get the entries of a folder.
    * @param folder the entry of the folder.
    * @param user the user who reads the folder.
    * @param permission the permission the user needs ("r"), or null.
    * @param selector the types of the entries wanted, a mask of type bits.
    */
   public AssetEntry[] getEntries(AssetEntry folder, Principal user, String permission,
                                  int selector) throws Exception;

   /**
    * Add a folder, and the folders above it that are missing.
    * @param folder the entry of the folder.
    * @param user the user who adds the folder.
    */
   public void addFolder(AssetEntry folder, Principal user) throws Exception;

   /**
    * Remove a folder with the assets and folders it holds.
    * @param force true to remove without checking the user's permission.
    */
   public void removeFolder(AssetEntry folder, Principal user, boolean force)
      throws Exception;

   /**
    * Remove the assets of a user.
    */
   public void removeUser(String user) throws Exception;

   /**
    * Give the assets of a user to the user's new name.
    */
   public void renameUser(String oname, String nname) throws Exception;

   /**
    * Remove a sheet.
    * @param entry the asset entry of the sheet.
    * @param user the user who removes the sheet.
    * @param force true to remove without checking the user's permission.
    */
   public void removeSheet(AssetEntry entry, Principal user, boolean force)
      throws Exception;

   /**
    * Move a sheet to another entry (rename it).
    * @param oentry the entry of the sheet.
    * @param nentry the new entry of the sheet.
    * @param user the user who moves the sheet.
    * @param force true to replace a sheet the new entry holds; false to
    * ask first (a ConfirmException).
    */
   public void changeSheet(AssetEntry oentry, AssetEntry nentry, Principal user,
                           boolean force) throws Exception;

   /**
    * Move a folder with the assets and folders it holds to another entry
    * (rename it).
    * @param oentry the entry of the folder.
    * @param nentry the new entry of the folder.
    * @param user the user who moves the folder.
    * @param force true to replace the sheets the new folder holds; false to
    * ask first (a ConfirmException).
    */
   public void changeFolder(AssetEntry oentry, AssetEntry nentry, Principal user,
                            boolean force) throws Exception;

   /**
    * Get the data session the repository reads data sources with, opened
    * when first asked for.
    */
   public Object getSession() throws Exception;

   /**
    * Check if a user may access an asset or a part of the product (such as
    * the worksheet or viewsheet module) by its permission.
    * @param user the user.
    * @param folder the folder of the resource, empty for a top resource.
    * @param name the name of the resource.
    * @param action the access wanted: r read, w write, d delete; each
    * letter of it must be granted.
    */
   public boolean checkPermission(Principal user, String folder, String name,
                                  String action) throws Exception;

   /**
    * Release the storage the repository has opened (as when the server's
    * registry is restarted); a repository that opens its storage on demand
    * opens it again when next used.
    */
   public void dispose();
}
