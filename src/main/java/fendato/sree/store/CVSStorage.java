/*
 * Keeps versioned copies of local files in a CVS repository. It does this by running the cvs
 * executable as a child process in each file's directory and parsing the text it prints. The
 * constructor builds the cvsroot prefix from the executable path and an optional -d :local:
 * repository, and cvsCommand combines that prefix with each operation's arguments into an argument
 * array. getVersions, backed by isDead, lists a file's raw CVS revisions, and checkout, remove,
 * log and add consult it first. Public versions such as 3.2 map to CVS revisions such as 1.22, at
 * ten minor steps per major. add and remove record their operation in the command field, which
 * commit reads and then clears.
 */
package fendato.sree.store;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <tt>CVSStorage</tt> is a storage archive for local files using Concurrent Versions System.
 */
public class CVSStorage implements DataStorage, VersionedStorage {
   /**
    * Create a CVSStorage.
    */
   public CVSStorage() {
      this(null);
   }

   /**
    * Create a CVSStorage.
    */
   public CVSStorage(String repos) {
      if(repos==null) {
	 repos = SreeEnv.getProperty("report.archive.CVSRepository", "");
      }

      // Only an existing directory becomes a local repository option; otherwise cvsroot keeps its
      // empty initial value and no -d option is passed.
      File f = new File(repos);
      if(f.isDirectory()) {
	 cvsroot = "-d :local:" + f.getAbsolutePath();
      }

      // additional cvs path
      String cfDir = SreeEnv.getProperty("report.archive.CVSPath", "").trim();
      // Example: an empty CVSPath gives cvs and /opt/bin gives /opt/bin/cvs; with repository /repo
      // the prefix becomes /opt/bin/cvs -d :local:/repo, which cvsCommand later splits on
      // whitespace.
      cfDir = cfDir + (cfDir.equals("") ? "cvs" : "/cvs");
      cvsroot = cfDir + " " + cvsroot; // add cvs path in front
   }

   /**
    * Return an OutputStream to add the file to CVS.
    */
   @Override
   public OutputStream add(String fname) throws IOException {
      if(fname==null) {
	 SreeLog.print("file name is null!");
	 throw new IOException("file name is null");
      }

      File wd = getWorkingDirectory(fname);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      // Marks a pending add for commit, which clears the mark in its finally block.
      command = "add";
      VersionInfo[] vi = getVersions(fname);
      BufferedReader r = null;
      // cmd is only the text written to the log; args is what actually runs, using the short name
      // because the process runs inside wd.
      String cmd = null, name = fname.substring(fname.lastIndexOf(File.separator)+1);
      String[] args = null;

      // No revision list means the file is unknown or dead to CVS, so it is scheduled with cvs
      // add, and the empty file is created first because cvs add needs the working file to exist.
      // A known file is instead brought up to date with update -A, which also drops any sticky tag
      // left by a versioned checkout.
      if(vi==null) {
	 cmd = cvsroot + " add " + name;
	 args = cvsCommand("add", "--", name);

	 // create the file
	 new FileOutputStream(fname).close();
      }
      else {
         cmd = cvsroot + " update -A " + name;
         args = cvsCommand("update", "-A", "--", name);
      }

      Process p;
      try {
         p = Runtime.getRuntime().exec(args, null, wd);
         int status = p.waitFor();
         if(status==0) {
	    SreeLog.print("command : \"" + cmd + "\" return 0, successful");
            // On success the caller writes the new content through a fresh stream that truncates
            // the file; the content reaches the repository only on a later commit.
            return new FileOutputStream(fname);
         }
         else {
	    SreeLog.print("command : \"" + cmd + "\" is not successful");
         }

         // From here the command has failed, so every path ends in an IOException; the first line
         // comes from stderr, or from stdout when stderr is empty.
         InputStream in = p.getErrorStream();
	 r = new BufferedReader(new InputStreamReader(in));

	 String line = r.readLine();
         if(line==null) {
	    r = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    if((line = r.readLine())==null) {
	       SreeLog.print("no output for command \"" + cmd + "\", it fails.");
	       throw new IOException("no output for command \"" + cmd + "\", it fails.");
            }
         }

	 // The checks use indexOf > 0 because cvs prefixes its messages with its own name, so a match
	 // at position 0 is not counted.
	 if(line.indexOf("has already been entered")>0) {
	    throw new IOException(fname+" has already been entered");
	 }
	 else if(line.indexOf("nothing known about")>0) {
	    throw new IOException("nothing known about "+fname);
	 }
	 else if(line.indexOf("already exists")>0) {
	    throw new IOException(fname+" already exists");
	 }

	 // Reads on to an abort marker only to choose between two failure messages; running out of
	 // lines gives the generic one.
	 while(line.indexOf("[add aborted]")<=0
	 && line.indexOf("[update aborted]")<=0)
	 {
	    line = r.readLine();
	    if(line==null) {
	       throw new IOException(fname+" can not be added.");
	    }
	 }

	 throw new IOException("CVS add has aborted, it fails...");
      }
      catch (IOException e) {
	 SreeLog.print(fname+" can not be added.");
	 throw e;
      }
      catch(InterruptedException e) {
	 SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	 throw new IOException("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
      }
   }

   /**
    * Checkout a file from the CVS system, from a file name. The version
    * number is not included in the file name.
    * @param fn file name. If null, an IOException will be thrown.
    * @return if the checkout is successful, return the file, null
    * otherwise.
    */
   @Override
   public File checkout(String fn) throws IOException {
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 throw new IOException("file name is null!");
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      // The revision list only confirms that the file is known and not dead; its contents are not
      // used here.
      Object oi[] = getVersions(fn);
      if(oi==null) {
	 SreeLog.print(fn+" is not in the CVS system. Can't checkout.");
	 throw new IOException(fn+" is not in the CVS system. Can't checkout.");
      }

      // The working copy is deleted first, so the file returned is the one cvs writes.
      File file = new File(fn);
      if(file.exists()) {
	 file.delete();
      }

      String cmd = cvsroot + " checkout " +
                fn.substring(fn.lastIndexOf(File.separator)+1);
      String[] args = cvsCommand("checkout", "--",
                fn.substring(fn.lastIndexOf(File.separator)+1));

      try {
         // Output is read to the end before waitFor; stdout is tried first and stderr only when
         // stdout has no line, and no output at all is an error.
         Process p = Runtime.getRuntime().exec(args, null, wd);
	 InputStream in = p.getInputStream();
	 BufferedReader r = new BufferedReader(new InputStreamReader(in));
	 String line = r.readLine();
	 if(line==null) {
	    r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	    if((line = r.readLine())==null) {
	       SreeLog.print("no output for command \"" + cmd + "\", it fails.");
	       throw new IOException("no output for command \"" + cmd + "\", it fails.");
            }
         }

	 // Any line holding [checkout aborted] fails the call at once; otherwise the exit status
	 // decides between the file and null.
	 do {
	    if(line.indexOf("[checkout aborted]")>0) {
	       SreeLog.print("the command \"" + cmd + "\" is aborted");
	       throw new IOException("the command \"" + cmd + "\" is aborted");
	    }
	 }while((line=r.readLine())!=null);

	 if(p.waitFor()!=0) {
	    SreeLog.print("command : \"" + cmd + "\" is not successful");
	    return null;
	 }
	 else {
	    SreeLog.print("command : \"" + cmd + "\" return 0, successful");
	    return file;
	 }
      }
      catch (IOException e) {
	 SreeLog.print(fn+" can not be checked out.");
         throw e;
      }
      catch (InterruptedException e) {
	 SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	 throw new IOException("Command is \""+cmd+"\", InterruptedException.");
      }
   }

   /**
    * Checkout a file from the CVS system, from a version number.
    * @param fn file name
    * @param v version, the version number will be transformed into the format
    * of the CVS system. For example, 3.2 -> 1.22, 2.2 -> 1.12, 3.3 -> 1.23...
    * @return if the checkout is successful, return the file you want to
    * checkout; null otherwise.
    */
   @Override
   public File checkout(String fn, String v) throws IOException {
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 throw new IOException("file name is null!");
      }

      try {
         // A null version means the head revision, handled by the one-argument checkout.
         if (v == null) {
	    return checkout(fn);
         }
      }
      catch (IOException e) {
	 SreeLog.print("IOException from checkout(String).");
	 throw e;
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      // Example: v 3.2 becomes 1.22, which must appear among the raw revisions from getVersions,
      // or the call fails before anything is deleted.
      String version = getCvsVersion(v);
      if(!contains(getVersions(fn), version)) {
         SreeLog.print("File \""+fn+"\" you want is not in the CVS system,"
	              +" it can't be checked out");
	 throw new IOException("File \""+fn+"\" you want is not in the CVS system,"
	                   +" it can't be checked out");
      }

      String cmd = cvsroot + " checkout -r " + version + " " +
                fn.substring(fn.lastIndexOf(File.separator)+1);
      String[] args = cvsCommand("checkout", "-r", version, "--",
                fn.substring(fn.lastIndexOf(File.separator)+1));

      // The local file is deleted only after the revision is confirmed to exist.
      File f = new File(fn);
      if(f.exists()) {
	 f.delete();
      }

      try {
         Process p = Runtime.getRuntime().exec(args, null, wd);
	 // Unlike the head checkout, output is examined only after a non-zero exit; that path returns
	 // null unless an abort marker turns it into an IOException.
	 if(p.waitFor()!=0) {
	    SreeLog.print("command : \"" + cmd + "\" is not successful");

	    InputStream in = p.getInputStream();
	    BufferedReader r = new BufferedReader(new InputStreamReader(in));
	    String line;
	    if((line = r.readLine())==null) {
	       r = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	       if((line = r.readLine())==null) {
		  SreeLog.print("no output for command \"" + cmd + "\", it fails.");
		  throw new IOException("no output for command \"" + cmd + "\", it fails.");
               }
            }

	    while(true) {
	       if(line.indexOf("[checkout aborted]")>0) {
		  SreeLog.print("the command \"" + cmd + "\" is aborted");
		  throw new IOException("the command \"" + cmd + "\" is aborted");
	       }
	       line = r.readLine();
	       if(line==null) {
		  break;
	       }
	    }

	    return null;
	 }
	 else {
	    SreeLog.print("command : \"" + cmd + "\" return 0, successful");
	    return f;
	 }
      }
      catch (IOException e) {
	 SreeLog.print(fn+" can not be checked out.");
         throw e;
      }
      catch (InterruptedException e) {
	 SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	 throw new IOException("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
      }
   }

   /**
    * Commit a file to CVS.
    */
   @Override
   public synchronized VersionInfo commit(String fn) throws IOException {
      // Passing no VersionInfo makes the result a fresh 1.1 record rather than one built from the
      // commit output.
      return commit(fn, null);
   }

   /**
    * Commit a file to CVS.
    */
   @Override
   public synchronized VersionInfo commit(String fn, VersionInfo vi) throws IOException {
      // A null name returns null here instead of throwing, unlike the other public methods.
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 return null;
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      // After remove(fn) the working file must stay absent for the pending removal to be
      // committed, so it is deleted again if present.
      if("remove".equals(command)) {
	 File file = new File(fn);
	 if(file.exists()) {
	    file.delete();
	 }
      }

      String name = fn.substring(fn.lastIndexOf(File.separator)+1);
      String cmd = cvsroot + " commit -m \"" + TAG + "\" " + name;
      try {
         // An update runs before the commit; its output is logged and its exit status is ignored.
         Process p = Runtime.getRuntime().exec(
            cvsCommand("update", "--", name), null, wd);
	 logOutput(p.getInputStream());
         p.waitFor();

         // exec passes each argument unchanged, so the quote characters become part of the log
         // message; getVersions strips a leading and trailing quote from log lines before matching
         // TAG.
         p = Runtime.getRuntime().exec(
            cvsCommand("commit", "-m", "\"" + TAG + "\"", "--", name), null, wd);
	 try {
	    if(p.waitFor()!=0) {
	       SreeLog.print("command : \"" + cmd + "\" is not successful");

	       InputStream in = p.getErrorStream();
	       BufferedReader r = new BufferedReader(new InputStreamReader(in));
	       String line;
	       if((line = r.readLine())==null) {
		  r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		  if((line = r.readLine())==null) {
		     SreeLog.print("no output for command \"" + cmd + "\".");
		     throw new IOException("no output for command \"" + cmd + "\".");
                  }
               }

	       while(true) {
		  if(line.indexOf("[commit aborted]")>0) {
		     SreeLog.print("the command \"" + cmd + "\" is aborted");
		     throw new IOException("the command \"" + cmd + "\" is aborted");
		  }
		  line = r.readLine();
		  if(line==null) {
		     break;
		  }
	       }

	       return null;
	    }
	    else {
	       // Without a caller record the result is a fresh 1.1; with one, the record gets the
	       // current time and the new revision read from the commit output. Example: revision 1.22
	       // gives n 22, so 22/10+1 = 3 and 22%10 = 2, which is version 3.2.
	       if(vi==null) {
		  vi = new VersionInfo("1.1", null, null, false, null);
	       }
	       else {
		  vi.setCreationDate(new Date());

                  String ver = getVersion(p);
		  int n = Integer.parseInt(ver.substring(ver.indexOf('.')+1));
		  ver = (n / VERSION_STEP + 1) + "." + (n % VERSION_STEP);
		  vi.setVersion(ver);
	       }

	       SreeLog.print("command : \"" + cmd + "\" return 0, successful");
	       return vi;
	    }
	 }
	 catch (InterruptedException e) {
	    SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	    throw new IOException("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	 }
      }
      catch (InterruptedException e) {
	 SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	 throw new IOException("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
      }
      finally {
         // Runs on every exit, including errors, so a failed commit still drops a pending add or
         // remove mark.
         this.command = null;
      }
   }

   /**
    * Return the version information of a file.
    */
   @Override
   public VersionInfo[] log(String fn) throws IOException {
      VersionInfo vi[] = getVersions(fn);
      if(vi==null) {
	 SreeLog.print(fn+" is not in the CVS system,"
	              +" no version information for "+fn);
	 throw new IOException(fn+" is not in the CVS system,"
	                      +" no version information for "+fn);
      }

      // Turns each raw revision into the public form: 1.9 stays 1.9, 1.10 becomes 2.0 and 1.22
      // becomes 3.2. The list arrives sorted ascending from getVersions.
      for(int i=0; i<vi.length; i++) {
	 String ver = vi[i].getVersion();
	 int n = Integer.parseInt(ver.substring(ver.indexOf('.')+1));
	 vi[i].setVersion((n / VERSION_STEP + 1) + "." + (n % VERSION_STEP));
      }

      return vi;
   }

   /**
    * Remove a file from the CVS system, from a version number.
    * @param fn file name
    * @param v version, the version number will be transformed into the format
    * of the CVS system. For example, 3.2 -> 1.22, 2.2 -> 1.12, 3.3 -> 1.23...
    * @return if the file is removed, return true; false otherwise.
    */
   @Override
   public boolean remove(String fn, String v) throws IOException {
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 throw new IOException("file name is null!");
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      // A null version removes the file as a whole through remove(String).
      if(v==null) {
	 try {
	    return remove(fn);
	 }
	 catch (IOException e) {
	    SreeLog.print("IOException from remove(String).");
	    throw e;
         }
      }

      String version = getCvsVersion(v);
      VersionInfo vis[] = getVersions(fn);
      if(!contains(vis, version)) {
	 SreeLog.print("CVS system does not contain version "+version+" for \""+fn+"\".");
	 throw new IOException("CVS system does not contain version "+version+" for \""+fn+"\".");
      }

      // Collects the target revision and every lower one, so removing 2.0, which is 1.10, also
      // deletes 1.1 through 1.9.
      Vector vv = new Vector();
      // compare the revision numbers after "1." as integers, so 1.10 > 1.9
      int vt = Integer.parseInt(version.substring(version.indexOf('.')+1));
      for(int i=0; i<vis.length; i++)
      {
	 String ver = vis[i].getVersion();
	 if(Integer.parseInt(ver.substring(ver.indexOf('.')+1)) <= vt){
	    vv.addElement(vis[i].getVersion());
	 }
      }

      String name = fn.substring(fn.lastIndexOf(File.separator)+1);
      boolean res = false;
      for(int i=0; i<vv.size(); i++) {
	 res = false;
	 version = (String)vv.elementAt(i);
	 // The stored revisions are already in 1.n form, and getCvsVersion maps 1.n back to 1.n
	 // because (1-1)*10 + n = n.
	 version = getCvsVersion(version);
	 String cmd = cvsroot + " admin -o " + version + " " + name;

	 try {
	    // cvs admin -o deletes the named revision from the repository file; a failure only logs
	    // stderr and moves on to the next revision.
	    Process p = Runtime.getRuntime().exec(
	       cvsCommand("admin", "-o", version, "--", name), null, wd);
	    if(p.waitFor()!=0) {
	       SreeLog.print("command : \"" + cmd + "\" is not successful");
	       InputStream in = p.getErrorStream();
	       BufferedReader r = new BufferedReader(new InputStreamReader(in));
	       String line = null;
	       while((line = r.readLine())!=null) {
		  SreeLog.print(line);
	       }
	    }
	    else {
	       // After a successful deletion, update -A refreshes the working copy and clears sticky
	       // tags; a failure there ends the whole loop with an IOException.
	       p = Runtime.getRuntime().exec(
		  cvsCommand("update", "-A", "--", name), null, wd);
	       if(p.waitFor()!=0) {
		  SreeLog.print("A sticky tag is added to "+fn);
		  throw new IOException("A sticky tag is added to "+fn);
	       }
	       res = true;
	    }
	 }
	 catch (IOException e) {
	    SreeLog.print("remove \""+fn+"\" is unsuccessful. because of the exception : "+e.toString());
	    throw e;
	 }
	 catch (InterruptedException e) {
	    SreeLog.print("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
	    throw new IOException("Command is \""+cmd+"\", InterruptedException...");
	 }
      }

      // res is reset each round, so the result reports only the last revision's outcome.
      return res;
   }

   /**
    * Remove a file from the CVS system.
    * @param fn file name. If null, an IOException will be thrown.
    * @return if the file is removed, return true; false otherwise.
    */
   @Override
   public boolean remove(String fn) throws IOException {
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 throw new IOException("file name is null!");
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 throw new IOException(wd.toString()+" is not a directory");
      }

      File file = new File(fn);
      // Marks a pending removal; commit sees the mark, deletes the working file again if present,
      // and then commits.
      command = "remove";
      BufferedReader r = null;
      String cmd = null;
      cmd = cvsroot + " remove " + fn;

      // cvs remove only schedules a file whose working copy is gone, so it is deleted before the
      // command runs.
      if(file.exists()) {
	 file.delete();
      }

      try {
         Process p = Runtime.getRuntime().exec(
            cvsCommand("remove", "--", fn.substring(fn.lastIndexOf(File.separator)+1)), null, wd);
	 if(p.waitFor()==0) {
	    SreeLog.print("command : \"" + cmd + "\" return 0, successful");
	    return true;
	 }
	 else {
	    SreeLog.print("command : \"" + cmd + "\" is not successful");
	    return false;
	 }
      }
      catch (IOException e) {
	 SreeLog.print(fn+" can not be removed.");
         throw e;
      }
      catch(InterruptedException e) {
	 SreeLog.print("Command is \""+cmd+"\", "
                           +"InterruptedException from Process.waitFor().");
	 throw new IOException("Command is \""+cmd+"\", InterruptedException from Process.waitFor().");
      }
   }

   /**
    * Get version from a file name.
    */
   VersionInfo[] getVersions(String fn) {
      // Returns null, not an empty array, when the name is null, its directory is missing, the
      // file is dead or unknown, any step throws, or cvs log exits non-zero; callers treat null as
      // not under version control.
      if(fn==null) {
	 SreeLog.print("file name is null!");
	 return null;
      }

      File wd = getWorkingDirectory(fn);
      if(!wd.isDirectory()) {
	 SreeLog.print(wd.toString()+" is not a directory");
	 return null;
      }
      String shortname = fn.substring(fn.lastIndexOf(File.separator)+1);
      Vector vers = new Vector();
      VersionInfo vi = null;

      try {
         // first we need check if the file is dead
         if(isDead(shortname, wd)) {
	    SreeLog.print(fn+" is not in the CVS system(dead).");
            return null;
	 }

	 // -N leaves out the symbolic tag list, so only the revision blocks are parsed.
	 String cmd = cvsroot + " log -N " + shortname;
	 File f = new File(fn);
         Process p = Runtime.getRuntime().exec(
            cvsCommand("log", "-N", "--", shortname), null, wd);
	 BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
	 String line = null;
	 int line_number = 0;

	 // Each revision line starts a new VersionInfo, and the date and TAG lines after it fill in
	 // that record, so their order in the output matters.
	 while((line = r.readLine())!=null) {
	    line_number++;
	    // Lines wrapped in quotes, such as the message commit writes with its literal quote
	    // characters, are unwrapped first so the TAG check below can match.
	    if(line.length()>0 && line.charAt(0) == '\"') {
	       line = line.substring(1, line.endsWith("\"") ? line.length()-1 : line.length());
	    }

	    if(line.indexOf("nothing known about")>0) {
	       throw new Exception("nothing known about "+fn);
            }

	    if(line.startsWith("revision ")) {
	       String ver = line.substring(9).trim();
	       vi = new VersionInfo(ver, null, null, false, null);

	       // Duplicates are detected with VersionInfo's equals and skipped.
	       if(!vers.contains(vi)) {
		  vers.addElement(vi);
	       }
            }
	    else if(line.startsWith("date:") && vi != null) {
	       // date: yyyy/MM/dd HH:mm:ss; author: ...; state: ...;
	       int index2;
	       if((index2=line.indexOf(';'))>0) {
		  // Index 6 skips the label date: and its space; the text up to the first semicolon is
		  // parsed as a GMT timestamp, and a parse failure only logs and leaves the date unset.
		  String date = line.substring(6, index2);
		  try {
		     // dateFmt is static and shared by all instances, and SimpleDateFormat keeps mutable
		     // state, so setting the zone and parsing both happen under its lock.
		     synchronized(dateFmt) {
			dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			vi.setCreationDate(dateFmt.parse(date));
		     }
		  }
		  catch (Exception e) {
		     // skip this date
		     SreeLog.print(e);
		  }
	       }
	    }
	    // --fendato--
	    else if(line.startsWith(TAG) && vi != null) {
	       // Text after TAG up to the first colon becomes the type, and the rest, with literal \n
	       // sequences turned into newlines, becomes the comment. With no colon, colon_idx is -1
	       // and the whole text becomes the comment with no type.
	       line = line.substring(line.indexOf(TAG)+TAG.length()).trim();
	       int colon_idx = line.indexOf(':');

	       if(colon_idx>0) {
		  String type = line.substring(0, colon_idx);
		  vi.setType(type);
	       }

	       line = line.substring(colon_idx+1);
	       line = Tool.replace(line, "\\n", "\n");
	       vi.setComment(line);
	    }
	 }

	 if(p.waitFor()!=0) {
	    return null;
	 }
      }
      catch(Exception e) {
	 SreeLog.print(e);
	 return null;
      }

      // Sorted ascending with comp, so the oldest revision comes first.
      sort(vers);
      VersionInfo versions[] = new VersionInfo[vers.size()];
      vers.copyInto(versions);

      return versions;
   }

   /**
    * Exchange sort in place: each pair i<j is swapped when comp says element i may not stay before
    * element j. This gives ascending order in n(n-1)/2 comparisons and leaves equal versions where
    * they are.
    */
   public void sort(Vector vs) {
      int size = vs.size();

      for(int i=0; i<size-1; i++) {
	 for(int j=i+1; j<size; j++) {
	    if(!comp(vs.elementAt(i), vs.elementAt(j))) {
	       Object tmp = vs.elementAt(i);
	       vs.setElementAt(vs.elementAt(j), i);
	       vs.setElementAt(tmp, j);
	    }
	 }
      }
   }

   /**
    * Returns true when ver1 may stay before ver2. Numeric parts are compared left to right and the
    * first difference decides, so 1.9 precedes 1.10; when all shared parts match, true is returned
    * unless ver1 has more parts. Example: 1.2 against 1.2.1 gives true, 1.2.1 against 1.2 gives
    * false, and equal strings give true.
    */
   public boolean comp(Object o1, Object o2) {
      String ver1 = ((VersionInfo)o1).getVersion();
      String ver2 = ((VersionInfo)o2).getVersion();

      StringTokenizer vs1 = new StringTokenizer(ver1.toString(), ".");
      StringTokenizer vs2 = new StringTokenizer(ver2.toString(), ".");
      boolean res = true;
      int size = vs1.countTokens();

      if(size>vs2.countTokens()) {
	 res = false;
	 size = vs2.countTokens();
      }

      for(int i=0; i<size; i++) {
	 int x = Integer.valueOf(vs1.nextToken()).compareTo(Integer.valueOf(vs2.nextToken()));
	 if(x==0) {
	    continue;
	 }
	 else if(x<0){
	    return true;
	 }
	 else {
	    return false;
	 }
      }

      return res;
   }


   /*
    * Return TRUE if the CVS file is dead. If the file is in
    * the Attic directory,then it is dead.
    * if the status is 'No revison control file',
    * then it is dead too
    */
   private boolean isDead(String name, File wd) throws IOException {
      String line;
      String cmd = cvsroot + " status " +name;
      // Any failure counts as dead: a non-zero exit, empty output or any other exception is caught
      // and turned into true, which getVersions reports as not in CVS.
      try {
         Process p = Runtime.getRuntime().exec(
            cvsCommand("status", "--", name), null, wd);
	 if(p.waitFor()!=0) {
	    throw new IOException(cmd+" is not successful...");
	 }

	 InputStream in = p.getInputStream();
	 BufferedReader r = new BufferedReader(new InputStreamReader(in));

	 line = r.readLine();
	 if(line.startsWith("File:") && (line.indexOf("Unknown")>0)) {
	    // file is not in cvs
	    return true;
	 }
	 do {
	    // Only the first Repository revision line decides; with no such line the file counts as
	    // alive.
	    if(line.indexOf("Repository revision:")>0){
	       if(line.indexOf("No revision control file")>0 ||
		  line.indexOf("/Attic/")>0) {
		  return true;
	       }
	       else {
		  return false;
	       }
	    }
	 } while( (line=r.readLine())!=null );

	 return false;
      }
      catch(Exception e) {
	 SreeLog.print("Can not read \""+name+"\"'s status.");
	 SreeLog.print(e);
	 return true;
      }
   }

   /**
    * Transform the version number into the format of the CVS system.
    */
   private String getCvsVersion(String ver) {
      // Example: 3.2 gives major 3 and minor 2, so 1.(2*10+2) = 1.22, and 1.0 gives 1.0. The input
      // needs a dot and integer parts, or parseInt or substring throws. Minors 0 to 9 keep the
      // mapping one-to-one with the versions log produces.
      int major = Integer.parseInt(ver.substring(0, ver.indexOf(".")));
      int minor = Integer.parseInt(ver.substring(ver.indexOf(".")+1));

      return "1." + ((major-1)*VERSION_STEP + minor);
   }

   private File getWorkingDirectory(String name) {
      File wd = null;
      // A separator after index 0 gives the file's parent path; a bare name, or one whose only
      // separator is at index 0, uses the report.archive.root property, defaulting to the current
      // directory.
      if(name.lastIndexOf(File.separator)>0){
         wd = new File(name.substring(0, name.lastIndexOf(File.separator)));
      }
      else {
         wd = new File( SreeEnv.getPath("report.archive.root", ".") );
      }

      return wd;
   }

   private boolean contains(VersionInfo[] vis, String version) {
      if(vis==null) {
	 return false;
      }

      // Compares exact strings against raw revisions, so the version must already be in 1.n form;
      // a null list contains nothing.
      for(int i=0; i<vis.length; i++) {
	 if(vis[i].getVersion().equals(version)) {
	    return true;
	 }
      }

      return false;
   }

   /**
    * Build the argument list of a cvs command, the cvs path and repository
    * options first, followed by the given arguments, each kept whole.
    */
   private String[] cvsCommand(String... args) {
      Vector list = new Vector();
      // Example: cvsroot cvs -d :local:/repo with update, -A, --, a.xml gives cvs, -d,
      // :local:/repo, update, -A, --, a.xml. The prefix is split on whitespace, but each given
      // argument stays whole, and the -- that callers pass ends option parsing so a name beginning
      // with - is read as a name.
      StringTokenizer tok = new StringTokenizer(cvsroot);
      while(tok.hasMoreTokens()) {
	 list.addElement(tok.nextToken());
      }

      for(int i=0; i<args.length; i++) {
	 list.addElement(args[i]);
      }

      String[] arr = new String[list.size()];
      list.copyInto(arr);
      return arr;
   }

   private void logOutput(InputStream in) throws IOException {
      String line = null;
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      // Reads until the end of the stream, writing one log entry per line.
      while((line = r.readLine())!=null) {
	 SreeLog.print(line);
      }
   }

   private String getVersion(Process p) {
      BufferedReader r = null;
      String line = null;

      try {
	 r = new BufferedReader(new InputStreamReader(p.getInputStream()));
	 while( (line=r.readLine()) != null) {
	    // Offset 10 skips revision plus the two characters after it, so new revision: 1.22;
	    // previous revision: 1.21 yields 1.22. A line with no semicolon, such as initial revision:
	    // 1.1, yields its trimmed tail. The first matching line wins, and with none 1.1 is
	    // returned.
	    int index1 = line.indexOf("revision"), index2 = -1;
	    if(index1>=0 && (index2=line.indexOf(';'))>index1+10) {
	       String ver = line.substring(index1+10, index2);
	       return ver;
	    }
	    else if(index1>=0 && index2==-1) {
	       // revision line without a ';' terminator
	       String ver = line.substring(index1+10);
	       return ver.trim();
	    }
	 }
      }
      catch (IOException e) {
	 SreeLog.print(e);
      }
      finally {
	 try {
	    r.close();
	 }
	 catch (IOException ignore) {
	 }
      }

      return "1.1";
   }

   /**
    * Command can be "add" or "remove"
    */
   String command = "";
   /**
    * Command prefix set by the constructor: the cvs executable path, then optionally -d :local:
    * and the repository path, separated by spaces.
    */
   String cvsroot = "";
   /**
    * Minor steps per public major version: public m.n corresponds to CVS revision 1.((m-1)*10+n).
    */
   final static int VERSION_STEP = 10;
   /**
    * Shared by all instances; getVersions synchronizes on it before use.
    */
   final static SimpleDateFormat dateFmt =
      new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
   /**
    * Log message marker written by commit and looked for at the start of log lines by getVersions.
    */
   final static String TAG = "--fendato--";
}
