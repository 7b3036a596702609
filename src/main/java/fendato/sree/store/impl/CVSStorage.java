package fendato.sree.store.impl;

import fendato.report.internal.Util;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.CommandExecutor;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.store.VersionedStorage;
import fendato.util.OperatingSystem;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File storage implement archieve mechanism using cvs version control.
 */
public class CVSStorage implements VersionedStorage
{
   /**
    * rootpath is the module argument used when listing the archive root "/": an empty string on
    * Windows and "." elsewhere.
    */
   public CVSStorage()
   {
      if(OperatingSystem.isWindows()) {
         rootpath = "";
      }
      else {
         rootpath = ".";
      }
   }

   /**
    * Initialize the data storage.
    *
    * @param location the specified directory in local file system
    *                 used to store file in archigve.
    * @exception if initiailzation error happens, an exception is thrown.
    */
   @Override
   public void init(String location) throws Exception {
      // path of the cvs executable, without the ".exe" suffix
      cvspath = SreeEnv.getProperty("report.archive.CVSpath", "cvs").trim();
      // Only a trailing ".exe" is stripped, so "C:/cvs/cvs.exe" becomes "C:/cvs/cvs" and a plain
      // "cvs" stays as is.
      if(cvspath.endsWith(".exe")) {
         cvspath = cvspath.substring(0, cvspath.length()-4);
      }

      // location of the cvs repository
      String sreeHome      = SreeEnv.getProperty("sree.home"),
             repositoryPath = SreeEnv.getProperty("report.archive.CVSRepository", "");

      repositoryPath = Tool.replace(repositoryPath, "$(sree.home)", sreeHome);
      workpath = (location != null) ? location
                                    : SreeEnv.getPath("report.archive.root", ".");
      workpath = Tool.replace(workpath, "$(sree.home)", sreeHome);
      workdir = new File(workpath);

      // An existing local directory becomes a ":local:" CVSROOT. Any other value is used as the
      // root unchanged, and only the text after its last colon is written to CVS/Repository, so
      // ":pserver:u@h:/cvsroot" gives "/cvsroot".
      if(new File(repositoryPath).isDirectory()) {
         res = ":local:" + repositoryPath;
         configCVS(workpath, repositoryPath, res);
      }
      else {
         res = repositoryPath;
         configCVS(workpath, repositoryPath.substring(repositoryPath.lastIndexOf(":") + 1), res);
      }

      SreeLog.print("CVS: repository : " +
                       repositoryPath + " workdirpat : " + location,
                       SreeLog.INFO);
   }

   /**
    * Add a file on local file system to the archive.
    * If some backup info is in the given file, it may return the outputstream of this file,
    * on the other hand, if the file is empty, it may return the outputstream of
    * the given file based on the version no that this archive use, when closing this stream,
    * the new version of this file will be in the archive.
    * @param fileName the specified name of the file to be added in the local file system
    *                 which will corresed with the version.
    * @exception When the file is a directory or cannot be added to the archive.
    */
   @Override
   public OutputStream add(String fileName) throws IOException {
      String command;
      // The parent directories are registered with cvs first, and an empty file is created,
      // because "cvs add" needs the file to already exist in the working directory.
      File f = new File(workpath + sep + fileName);
      if(f.exists() && f.isDirectory()) {
         throw new IOException("Can not add file to cvs because " +
                  fileName + "is a directory" );
      }

      if(!mkDirs(fileName, false)) {
         throw new IOException("Can not add directories to cvs for " + fileName);
      }

      FileOutputStream fileOutputStream = null;
      if(!f.exists()) {
         fileOutputStream = new FileOutputStream(f);
         fileOutputStream.close();
      }

      // "-kb" marks the file binary, so cvs applies no keyword expansion or line-ending conversion
      // to report data.
      command = getCommand(new String[] {cvspath, "-d", res, "add", "-kb", fileName});
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      CommandExecutor ce  = new CommandExecutor(
         new String[] {cvspath, "-d", res, "add", "-kb", fileName}
         , workdir
      );
      ce.exec();
      String retval = getErrorMsg(ce.getErrorInfo());

      // The outcome is read from the cvs stderr text. A newly scheduled file, or an already
      // versioned one after "update -A" clears any sticky revision, gets a truncating stream.
      // Closing that stream only writes the local file, so the caller must still call commit().
      if(retval.indexOf("use 'cvs commit' to add this file permanently") != -1) {
         return new FileOutputStream(f);
      }
      else if(retval.indexOf("already exists, with version number") != -1) {
         command = getCommand(new String[] {cvspath, "-d", res, "update", "-A", fileName});
         SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);
         ce = new CommandExecutor(
            new String[] {cvspath, "-d", res, "update", "-A", fileName}
            , workdir
         );
         ce.exec();
         retval = getErrorMsg(ce.getErrorInfo());
         if(ce.getExitValue() == 0) {
            return new FileOutputStream(f);
         }
         else {
            SreeLog.print(retval, SreeLog.ERROR);
            throw new IOException(retval);
         }
      }
      else {
         SreeLog.print(retval, SreeLog.ERROR);
         throw new IOException(retval);
      }
   }

   /**
    * Checkout the latest version of a file from the storage to local file system.
    * This is usually used in the extracting the copy of the file which already existed
    * in the archive to a local file when someone open the file.
    * @param fileName the specified file name which will be extracted to the local file system
    * @exception If the file does not exist in the archive.
    */
   @Override
   public Object checkout(String fileName) throws IOException {
      return checkout(fileName, null);
   }

   @Override
   public Object checkout(String fileName, String version) throws IOException {
      String command;
      String[] args;
      File f = new File(workpath + sep + fileName);

      if(!mkDirs(fileName, false)) {
         throw new IOException("Can not add directories to cvs for " + fileName);
      }

      // With no version, "up -A" fetches the head and drops any sticky tag. With a version, "-r"
      // leaves the working file sticky to that revision until a later "-A".
      if(version == null) {
         args = new String[] {cvspath, "-d", res, "up", "-A", fileName};
      }
      else {
         args = new String[] {cvspath, "-d", res, "up", "-r", version, fileName};
      }

      command = getCommand(args);
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      CommandExecutor ce  = new CommandExecutor(args, workdir);
      ce.exec();
      String retval;
      if(ce.getExitValue() == 0) {
         // A zero exit status does not prove the revision exists, so the file itself is checked.
         if(f.exists() && f.isFile()){
            return f;
         }
         else{
            throw new IOException("File \"" + f + "\\ version " + version +
                 " you want is not in the CVS system," + " it can't be checked out");
         }
      }
      else {
         retval = getErrorMsg(ce.getErrorInfo());
         throw new IOException(retval);
      }
   }

   /**
    * Get the versions of a file, when we open some history report,
    * the version will be used in the archive to represent that copy of the file.
    * Each archive may use different strategy to name a version of a file.
    * @param fileName the specified file name which have the versions we want.
    * @return the name of versions of the file.
    * @exception If there is an error happes, it operates
    */
   @Override
   public String[] log(String fileName) throws IOException {
      // Builds the visible version list from "cvs log". Each "state: dead;" line refers to the
      // revision just read, which is dropped. Everything older than the highest dead revision is
      // dropped too. Example: log lists 1.3, 1.2 (dead), 1.1, and the result is [1.3].
      if(!mkDirs(fileName, false)) {
         throw new IOException("Can not add directories to cvs for " + fileName);
      }

      String[] inputinfo, retval = null;
      Vector versions = new Vector();
      String j, earliestdeadversion="0", version="0";

      String command;
      command = getCommand(new String[] {cvspath, "-d", res, "log", "-N", fileName});
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      CommandExecutor ce  = new CommandExecutor(
         new String[] {cvspath, "-d", res, "log", "-N", fileName}
         , workdir
      );
      ce.exec();
      if(ce.getExitValue() == 0) {
         inputinfo = ce.getInputInfo();

         for(int cnt = 0; cnt < inputinfo.length; cnt++) {
            j = inputinfo[cnt];

            // Strips one pair of surrounding quotes from a line, if present.
            if(j.length() > 0 && j.charAt(0) == '\"') {
               j = j.substring(1, j.endsWith("\"") ? j.length() - 1
                                                   : j.length());
            }

            if(j.indexOf("nothing known about") > 0) {
               throw new IOException("nothing known about " + fileName);
            }
            else if(j.startsWith("revision ")) {
               j = j.substring(9).trim();
               version = j;
               if(!versions.contains(version)) {
                  versions.addElement(version);
               }
            }
            else if(j.indexOf("state: dead;") != -1){
               // Keeps the highest dead revision seen, whatever the variable name suggests.
               earliestdeadversion = (comparator.compare(earliestdeadversion, version) > 0)?
                                     earliestdeadversion : version;
               versions.removeElement(version);
            }

         }

         // removing some versions before the latest delete operation
         for(int i = versions.size() - 1; i >= 0; i--) {
            if(comparator.compare(versions.get(i), earliestdeadversion) < 0) {
               versions.remove(i);
            }
         }

         // Sorted ascending by numeric revision, so the last element is the newest.
         Collections.sort(versions, comparator);
         retval = new String[versions.size()];
         versions.copyInto(retval);
         return retval;
      }
      else {
         String msg = getErrorMsg(ce.getErrorInfo());
         SreeLog.print(msg, SreeLog.ERROR);
         throw new IOException(msg);
      }
   }

   /**
    * This method is used to store the added file specified by name name into
    * the real archive.
    * @param filename the specified name of the file will be stored.
    * @exception if the operation does not success for any reason,
    *            an exception will be thrown.
    */
   @Override
   public String commit(String filename) throws IOException {
      if(filename == null){
         SreeLog.print("CVSStorage:commit()--file name is null!",
                          SreeLog.ERROR);
         throw new IOException("CVSStorage:commit()--file name is null!");
      }

      // "-f" forces a new revision even when the content is unchanged; TAG is the log message.
      String command = getCommand(new String[] {cvspath, "-d", res, "commit", "-f", "-m", TAG, filename});
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      CommandExecutor ce  = new CommandExecutor(
         new String[] {cvspath, "-d", res, "commit", "-f", "-m", TAG, filename}
         , workdir
      );
      ce.exec();
      if(ce.getExitValue() != 0) {
         String msg = getErrorMsg(ce.getErrorInfo());
         SreeLog.print(msg, SreeLog.ERROR);
         throw new IOException(msg);
      }

      String[] err = ce.getInputInfo();
      String version = null;
      int     pos, pos2;

      // Parses lines such as "new revision: 1.2; previous revision: 1.1". pos + 10 skips
      // "revision: ", giving "1.2". "initial revision: 1.1" has no ';' and is trimmed instead.
      for(int i = 0, n = err.length; i < n; i++) {
         pos = err[i].indexOf("revision");

         if(pos >=0 ) {
            pos2 = err[i].indexOf(';');

            if(pos2 > pos + 10) {
               version = err[i].substring(pos + 10, pos2);
               break;
            }
            else if(pos2 == -1) {
               version = err[i].substring(pos + 10).trim();
               break;
            }
         }
      }

      // Null means no new revision was reported, including a commit of a deletion.
      if(version == null || version.indexOf("delete") >=0) {
         SreeLog.print("command : \"" + command + "\" return 0, no change",
                          SreeLog.TRACE);
         version = null;
      }

      return version;
   }

   /**
    * Copy all versions of a file to a new name and remove the old file.
    */
   @Override
   public boolean rename(String oldname, String newname)
      throws IOException
   {
      String[] versions = log(oldname);

      // Each remaining version is replayed in ascending order as its own commit, so the new name
      // gets fresh revision numbers in the same order. A failure part way leaves the new file
      // partly filled and the old one untouched.
      for(int i = 0; i < versions.length; i++) {
         File    oldFile = (File) checkout(oldname, versions[i]);
         OutputStream out = add(newname);
         try {
            InputStream file = new FileInputStream(oldFile);

            try {
               Tool.copyTo(file, out);
            }
            finally {
               file.close();
            }
         }
         finally {
            out.close();
         }

         commit(newname);
      }

      remove(oldname);
      return true;
   }

   /**
    * Get a list of report descriptor files or report folders in the archive directory.
    * @param name the name of this directory in the file system.
    * @param folders true to list the folders, false to list the files.
    * @exception when there any I/O exception happens.
    */
   @Override
   public String[] list(String name, boolean folders) throws IOException {
      if(name == null) {
         SreeLog.print("CVSStorage:list()--file name is null!",
                          SreeLog.ERROR);
         throw new IOException("CVSStorage:list()--file name is null!");
      }
      if(folders) {
         return listFolders(name);
      }
      else {
         return list(name);
      }
   }

   /**
    * Remove the older verions of the file which have the specified version
    * by some files system such as CVS.
    */
   @Override
   public boolean remove(String fileName, String version) throws IOException {
      // Deletes, via "admin -o", every revision older than the given one; that revision itself is
      // kept. It stops at the first failing admin call and returns false, and revisions already
      // deleted stay deleted.
      if(version == null) {
         return remove(fileName);
      }

      String[] versions = log(fileName);
      String ver;

      if(!contains(versions, version)) {
         throw new IOException(
            "CVS system does not contain version " + version +
            " for \"" + fileName + "\".");
      }

      Vector oldversions = new Vector();

      for(int i = 0; i < versions.length; i++) {
         if(comparator.compare(versions[i], version) < 0) {
            oldversions.addElement(versions[i]);
         }
      }

      for(int i = 0; i < oldversions.size(); i++) {
         ver = (String) oldversions.elementAt(i);

         CommandExecutor ce = null;
         String command;
         String[] cmd = new String[] {
            cvspath, "-d", res, "admin", "-o", ver, fileName};
         command = getCommand(cmd);
         SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

         ce  = new CommandExecutor(cmd, workdir);
         ce.exec();
         if(ce.getExitValue() != 0) {
            SreeLog.print(getErrorMsg(ce.getErrorInfo()), SreeLog.ERROR);
            return false;
         }
      }

      return true;
   }

   /**
    * Remove the given file from the archive.
    * @param fileName the specified file name.
    * @exception when the file cannot be checked out, removed or committed,
    *            an exception is thrown
    * @return true when operation successes.
    */
   @Override
   public boolean remove(String fileName) throws IOException {
      // The file is checked out first so it exists locally. "remove -f" deletes the working file,
      // and the commit creates the dead revision that log() uses to hide all earlier versions.
      checkout(fileName);

      String command;
      CommandExecutor ce;
      command = getCommand(new String[] {cvspath, "-d", res, "remove", "-f", fileName});
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      ce  = new CommandExecutor(
         new String[] {cvspath, "-d", res, "remove", "-f", fileName}
         , workdir
      );

      ce.exec();

      if(ce.getExitValue() != 0) {
         String msg = getErrorMsg(ce.getErrorInfo());
         SreeLog.print(msg, SreeLog.ERROR);
         throw new IOException(msg);
      }

      ce = new CommandExecutor(
         new String[] {cvspath, "-d", res, "commit", "-m", TAG, fileName}
         , workdir
      );

      ce.exec();

      if(ce.getExitValue() != 0) {
         String msg = getErrorMsg(ce.getErrorInfo());
         SreeLog.print(msg, SreeLog.ERROR);
         throw new IOException(msg);
      }

      return true;
   }

   /**
    * Update/Synchronize the file or the local dir between local file system and
    * the archive system.
    * @param fileName the file name that you want to update.
    * @exception if the directories cannot be added, an exception will be thrown.
    */
   @Override
   public boolean update(String fileName) throws IOException {
      if(!mkDirs(fileName, false)) {
         throw new IOException("Can not add directories to cvs for " + fileName);
      }

      CommandExecutor ce;

      // "/" means the whole working directory. "-d" fetches new directories and "-P" prunes empty
      // ones.
      if("/".equals(fileName)) {
         fileName = "";
      }

      String command;
      String[] cmd = new String[] {cvspath, "-d", res, "up", "-dP", fileName};
      command = getCommand(cmd);
      SreeLog.print("command : \"" + command + "\"", SreeLog.TRACE);

      ce  = new CommandExecutor(cmd, workdir);
      ce.exec();
      if(ce.getExitValue() == 0) {
         return true;
      }

      SreeLog.print(getErrorMsg(ce.getErrorInfo()), SreeLog.ERROR);
      return false;
   }

   private boolean contains(String[] vers, String ver) {
      if(vers == null) {
         return false;
      }
      for(int i = 0; i < vers.length; i++) {
         if(vers[i].equals(ver)) {
            return true;
         }
      }
      return false;
   }

   private String[] list(String fileName) throws IOException {
      if(!mkDirs(fileName, false)) {
         throw new IOException("Can not add directories to cvs for " + fileName);
      }

      // "log -R -l" prints only RCS file paths for this one directory. A line such as ".../x,v"
      // yields "x", and names under Attic belong to removed files and are skipped.
      if("/".equals(fileName)) {
         fileName = rootpath;
      }

      String[] lines;
      CommandExecutor ce = null;
      String command;
      String[] cmd = new String[] {cvspath, "-d", res, "log", "-R", "-l", fileName};
      command = getCommand(cmd);
      SreeLog.print("command : \"" + command + "\" ", SreeLog.TRACE);

      ce  = new CommandExecutor(cmd, workdir);
      ce.exec();
      if(ce.getExitValue() == 0) {
         lines = ce.getInputInfo();

         int pos;
         String line, fname;
         List list = new ArrayList();
         // The root listing gets no prefix; other names are returned relative to the working
         // directory, such as "dir/x".
         String prefix = fileName.equals(rootpath) ? "" : fileName + "/";
         for(int i = 0; i < lines.length; i++) {
            line = lines[i];

            if(line.indexOf("cvs server: Logging") == -1 &&
               line.indexOf("/Attic/") == -1 && line.indexOf(",v") != -1) {
               pos = line.lastIndexOf("/");
               int end = line.indexOf(",v");

               fname = line.substring(pos + 1, end);

               if(ReportDataDescriptor.isReportDataFile(fname)) {
                  list.add(prefix + fname);
               }
            }
         }

         String[] files = new String[list.size()];
         list.toArray(files);
         return files;
      }

      SreeLog.print(getErrorMsg(ce.getErrorInfo()), SreeLog.ERROR);
      return new String[0];
   }

   private String[] listFolders(String fileName) throws IOException {
      if(fileName == null) {
         SreeLog.print("file name is null!", SreeLog.ERROR);
         throw new IOException("file name is null");
      }

      // Folders are read from the local CVS/Entries file, so only directories known to this
      // working copy are listed. No Entries file gives an empty array.
      File file = new File(workpath + sep + fileName + sep + "/CVS/Entries");

      if(!file.exists()) {
         return new String[0];
      }

      BufferedReader in  = new BufferedReader(new FileReader(file));
      String         line, filename = null;
      int            sIndex;

      List list = new ArrayList();
      String prefix = fileName.equals("/") ? "" : fileName + "/";

      try {
         while((line = in.readLine()) != null) {
            if(line.indexOf("D/") != -1 && line.indexOf("CVSROOT") == -1) {
               sIndex = line.indexOf("/");
               // A directory entry such as "D/sales////" yields "sales".
               filename = line.substring(sIndex, line.indexOf("/", sIndex+1));
               filename = Tool.replaceAll(filename, "/", "");

               if(ReportDataDescriptor.isReportDataFolder(filename)) {
                  list.add(prefix + filename);
               }
            }
         }

         String[] folders = new String[list.size()];
         list.toArray(folders);
         return folders;
      }
      finally {
         if(in != null) {
            in.close();
         }
      }
   }

   private void createFile(String path, String content) throws IOException {
      FileOutputStream os = null;
      try {
         os = new FileOutputStream(path);
         os.write(content.getBytes());
         os.close();
      }
      finally {
         if(os != null) {
            os.close();
         }
      }
   }

   private void makeDirectory(String path) throws IOException {
      try {
         File f = new File(path);

         if(f.isFile()) {
            throw new IOException(path + " is an existing file name," +
               " creating new directory fails...");
         }

         Util.verifyDirectory(path, ".");
      }
      catch(Exception ex) {
         throw new IOException(ex.toString());
      }
   }

   /**
    * Writes content unless an existing line already starts with it, comparing with backslashes
    * turned into slashes. Returns true only when the file was written. An existing file is
    * rewritten with the normalized content.
    */
   private boolean overwrite(String fileName, String content) throws IOException {
      File f = new File(fileName);

      if(f.isDirectory()) {
         throw new IOException(fileName + " is a directory...");
      }

      if(!f.exists()) {
         createFile(fileName, content);
         return true;
      }

      BufferedReader reader = null;
      String         str;
      content = normalize(content);
      boolean overwrite = true;

      try {
         reader = new BufferedReader(new InputStreamReader(
             new FileInputStream(f)));

         while((str = reader.readLine()) != null) {
            if(normalize(str).startsWith(content)) {
               overwrite = false;
               break;
            }
         }

         if(overwrite) {
            createFile(fileName, content);
            return true;
         }
      }
      finally {
         if(reader != null) {
            reader.close();
         }
      }

      return false;
   }

   private String normalize(String str) {
      return Tool.replaceAll(str, "\\", "/");
   }

   /**
    * Writes the CVS admin files so that workpath acts as a checkout without running "cvs
    * checkout".
    */
   private void configCVS(String workpath, String dirpath, String res) throws IOException {
      makeDirectory(workpath);
      makeDirectory(workpath + sep + "CVS");

      boolean     regenerate;
      regenerate = overwrite(workpath + sep + "CVS" + sep + "Repository", dirpath);
      // overwrite() is the first operand, so Root is always written. Entries is reset only when
      // both Repository and Root were rewritten.
      regenerate = overwrite(workpath + sep + "CVS" + sep + "Root", res) && regenerate;

      if(regenerate) {
         createFile(workpath + sep + "CVS" + sep + "Entries", "");
      }
   }

   /**
    * Used only for logging; arguments are joined with spaces and not quoted.
    */
   private String getCommand(String[] cmds) {// for debugging purpose
      StringBuffer str = new StringBuffer();
      for (int i=0; i < cmds.length; i++) {
        str.append(" " + cmds[i] + " ");
      }

      return str.toString();
   }

   private String getParentPath(String fileName) {
      int pos;
      if((pos = fileName.lastIndexOf("/")) != -1){
         return fileName.substring(0, pos);
      }
      return "/";
   }

   /**
    * Registers the directory part of a path with cvs: "a/b/c" gives "a/b" unless isDir is set. A
    * name without '/' and "/" itself need nothing and return true.
    */
   private boolean mkDirs(String dir, boolean isDir) throws IOException {
      if(dir == null) {
         SreeLog.print("file name is null!", SreeLog.ERROR);
         throw new IOException("file name is null!");
      }

      if(!dir.equals("/") && (dir.indexOf("/") != -1 || isDir)) {
         if(!isDir) {
            dir = dir.substring(0, dir.lastIndexOf("/"));
         }

         File parent = new File(workpath + sep + dir);
         parent.mkdirs();

         if(!parent.exists()) {
            return false;
         }

         String command = getCommand(new String[] {cvspath, "-d", res, "add", dir});
         SreeLog.print("command : \"" + command + "\" ", SreeLog.TRACE);

         CommandExecutor ce  = new CommandExecutor(
            new String[] {cvspath, "-d", res, "add", dir}, workdir);
         ce.exec();
         getErrorMsg(ce.getErrorInfo());
         // On failure the parent is added recursively, then the same command is run once more.
         if(ce.getExitValue() != 0) {
            // add the parent directory first, then retry
            if(dir.lastIndexOf("/") != -1) {
               if(mkDirs(dir.substring(0, dir.lastIndexOf("/")), true)) {
                  ce.exec();
                  if(ce.getExitValue() == 0) {
                     return true;
                  }
               }
            }

            return false;
         }
         return true;
      }
      return true;
   }

   private class VersionComparator implements Comparator {
      @Override
      public int compare(Object o1, Object o2) {
         StringTokenizer tok1 = new StringTokenizer((String) o1, ".");
         StringTokenizer tok2 = new StringTokenizer((String) o2, ".");
         int n1 = tok1.countTokens();
         int n2 = tok2.countTokens();
         int n = (n1 < n2) ? n1 : n2;
         int result = 0;

         for(int i = 0; i < n; i++) {
            if((result = (Integer.valueOf(tok1.nextToken())).compareTo(
               Integer.valueOf(tok2.nextToken()))) == 0)
            {
               continue;
            }

            if(result < 0) {
               return -1;
            }
            else {
               return 1;
            }
         }

         if(n1 == n2) {
            return 0;
         }
         else if(n1 > n2) {
            return 1;
         }
         else {
            return -1;
         }
      }
   }

   /**
    * Returns the first stderr line that contains a known cvs message, or "" when none matches.
    * add() branches on this text.
    */
   private String getErrorMsg(String[] lines) {
      for(int i = 0; i < lines.length; i++) {
         if(lines[i].indexOf("there is a version") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("already exists, with version number") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("No such file or directory") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("use 'cvs commit' to add this file permanently") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("cannot find module") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("has already been entered") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("nothing known about") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("already exists") != -1) {
            return lines[i];
         }
         else if(lines[i].indexOf("[add aborted]") != -1 ||
            lines[i].indexOf("[update aborted]") != -1)
         {
            return lines[i];
         }
      }
      return "";
   }

   private static final String sep = File.separator;
   private static final String TAG = "--fendato--";
   private String  cvspath, res;
   private File workdir = null;
   private String workpath = null, rootpath = ".";
   private VersionComparator comparator = new VersionComparator();
}
