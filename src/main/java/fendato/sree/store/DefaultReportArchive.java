package fendato.sree.store;

import fendato.report.Common;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Default report archive implementation.
 */
public class DefaultReportArchive implements ReportArchive {
	public DefaultReportArchive() throws Exception {
		this(null);
	}
	
	/**
	 * With a null flag, report.archive.storage decides, defaulting to CVS. Only an exact "CVS" or
	 * "cvs" selects CVS storage. Any other value selects file system storage.
	 */
	public DefaultReportArchive(Boolean enableCVS) throws Exception {
		boolean useCVS = true;

		if(enableCVS == null) {
			String fsType = SreeEnv.getProperty("report.archive.storage", "CVS");
			useCVS = fsType.equals("CVS") || fsType.equals("cvs");
		}
		else {
			useCVS = enableCVS.booleanValue();
		}
		
		index = FileIndex.getFileIndex();
		
		if(useCVS) {
			storage = new CVSStorage();
		}
		else {
			storage = new FileSystemStorage();
		}
	}

	/**
	 * Set the archive rule for the specified report.
	 * @param path the path to the report in the archive.
	 * @param rule the specified archive rule.
	 */
	public void setArchiveRule(String path, ArchiveRule rule) {
		try {
			index.put(path, rule);
			index.save();
		}
		catch(Exception e) {
			SreeLog.print(e);
			// Callers get only e.toString() in the RuntimeException; the full trace goes to the
			// log.
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Get the archive rule for the specified report.
	 * @param path the path to the report in the archive.
	 * @return the archive rule of the report.
	 */
	public ArchiveRule getArchiveRule(String path) {
		try {
			return index.getArchiveRule(path);
		}
		catch(Exception e) {
			SreeLog.print(e);
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 *  Get the stored data.
	 * @param path the path to the report in the archive.
	 * @param version the specified report version.
	 * @return the report data.
	 */
	public ReportData get(String path, String version) {
		try {
			// Returns null for an unknown path, a path with no file, missing version info, or any
			// exception.
			if(!index.isExist(path)) {
				return null;
			}
			
			VersionInfo[] versions = getVersions(path);
			String file = index.get(path);
			String type = null;
			int versionNum = 0;

			if(file == null) {
				return null;
			}
			
			if(versions == null || versions.length == 0) {
				SreeLog.print(
					"Version information missing: " + path);
				return null;
			}
			
			// If no entry matches, including a null version, the first entry's type is used. The
			// requested version string is still passed on unchanged.
			for(int i = 0; i < versions.length; i++) {
				if(versions[i].getVersion().equals(version)) {
					versionNum = i;
					break;
				}
			}
			
			type = versions[versionNum].getType();
			
			// "xgm" content is read back as page data; every other type becomes file data.
			if(type.equals("xgm")) {
				return new XMLPageData(storage, file, version);
			}

			return new StorageFileData(storage, file, version, type);
		}
		catch(Exception e) {
			SreeLog.print(e);
			return null;
		}
	}

	/**
	 * Get all reports in the specified folder.
	 * @param folder the specified folder.
	 * @return the children of this folder.
	 */
	public String[] getFiles(String folder) {
		try {
			Vector report_names = index.getReportNames(folder);
			String[] ret = new String[report_names.size()];
			
			report_names.copyInto(ret);

			return ret;
		}
		catch(Exception e) {
			SreeLog.print(e);
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Get all folders in the archive.
	 * @return the folder names.
	 */
	public String[] getFolders() {
		try {
			Enumeration ekeys = index.getFolderNames();
			Vector keys = new Vector();

			while(ekeys.hasMoreElements()) {
				keys.addElement(ekeys.nextElement());
			}

			String[] ret = new String[keys.size()];
			
			keys.copyInto(ret);

			return ret;
		}
		catch(Exception e) {
			SreeLog.print(e);
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Remove the data from the archive.
	 * @param path the path to the report in the archive.
	 * @param version the version to remove.
	 */
	public boolean remove(String path, String version) {
		String rfile = null;
		boolean isRemoved = false;

		try
		{
			// For versioned storage, each report in the folder is only flagged deleted and moved
			// to the deleted map. Its storage file stays. Otherwise each report goes through this
			// method again with the same version, stopping at the first failure.
			if(index.isFolder(path)) {
				Vector names = index.getReportNames(path);
				boolean failed = false;

				for(int i = 0; i < names.size(); i++) 
				{
					String name = (String)names.elementAt(i);
					if( storage instanceof VersionedStorage )
					{
						Vector v = new Vector();
						VersionInfo[] infos = index.getVersionInfo(name);
						int count = infos.length;
						for( int j=0; j<count; j++ )
						{
							VersionInfo newer = infos[j];
							newer.setDeletedVersion(true);
							v.addElement(newer);
						}
						VersionInfo[] newinfos = new VersionInfo[v.size()];
						v.copyInto(newinfos);
						index.addToDeletedMap(name);
						// Version flags are saved before the index entry is removed.
						index.setVersionInfo(name, newinfos);
						index.save();
						index.remove(name);
						index.save();
						isRemoved = true;
					}
					else
					{
						isRemoved = remove(name, version);
						if( !isRemoved)	
						{
							failed = true;
							break;
						}
					}
				}

				if(!failed) {
					isRemoved = true;

					index.remove(path);
					index.save();

					return isRemoved;
				}
			}
			else if(version == null || storage instanceof FileSystemStorage) {
				VersionInfo[] versionInfos = index.getVersionInfo(path);
				if(versionInfos != null && versionInfos.length > 0) {
					Vector v = new Vector();
					for( int i=0; i<versionInfos.length; i++ )
					{
						VersionInfo info = versionInfos[i];
						info.setDeletedVersion(true);
						v.addElement(info);
					}
					VersionInfo[] newinfos = new VersionInfo[v.size()];
					v.copyInto(newinfos);
					index.addToDeletedMap(path);
					index.setVersionInfo(path, newinfos);
				}
				index.remove(path);
				index.save();

				isRemoved = true;

				return isRemoved;
			}

			// the given version and all older ones are marked as deleted;
			// a folder whose reports could not all be removed ends up here too
			rfile = (String)index.get(path);

			// The finally block unlocks only when version is non-null and storage is not
			// FileSystemStorage.
			Common.lock(rfile);
			
			VersionInfo[] versionInfos = index.getVersionInfo(path);

			if(versionInfos != null && versionInfos.length > 0) {
				Vector v = new Vector();
				for(int i=0; i<versionInfos.length; i++) {
					VersionInfo info = versionInfos[i];
					// Versions compare number by number, so "1.3" marks "1.1", "1.2" and "1.3"
					// deleted, and "1.10" counts as newer than "1.9". A non-numeric version throws
					// and the method returns false.
					if( info.getVersion().equals(version) ||
						isOlderVersion(info.getVersion(), version) )
					{
						info.setDeletedVersion(true);
					}
					v.addElement(info);
				}
				VersionInfo[] newinfos = new VersionInfo[v.size()];
				v.copyInto(newinfos);
				index.addToDeletedMap(path);
				index.setVersionInfo(path, newinfos);
				index.save();
			}

			isRemoved = true;
		}
		catch(Exception e) {
			isRemoved = false;
			SreeLog.print(path + ": " + e);
			SreeLog.print(e);
		}
		finally
		{
			// When the whole report was removed but a later step failed, index.unremove restores
			// its entry.
			if( version!=null && !(storage instanceof FileSystemStorage) )
			{
				Common.unlock(rfile);
			}
			else if( !isRemoved )
			{
				index.unremove(path);
			}
		}

		return isRemoved;
	}

	/**
	 * Remove a version of the report, or the report itself from the trash.
	 * @param path the path to the report in the archive.
	 * @param version the version to remove.
	 * @param trash true to remove the report from the trash can.
	 */
	public boolean remove(String path, String version, boolean trash) {
		boolean isRemoved = false;
		String rfile = null;

		// With a version given, the trash flag plays no part.
		if( version != null )
		{
			try 
			{
				rfile = index.get(path);
				
				VersionInfo[] v = null;
				if( storage instanceof CVSStorage )
				{
					v = ((CVSStorage)storage).log(rfile);
				}
				// If the requested version is the last entry of the CVS log, the whole report is
				// dropped from the index instead of removing one revision.
				if( v != null &&
						(version==null || v[v.length-1].getVersion().equals(version)) )
				{
					index.removeP(path);
					index.setVersionInfo(path, null);
					index.save();
					isRemoved = true;
				}
				else
				{
					Common.lock(rfile);
					// This path requires CVSStorage.
					isRemoved = ((CVSStorage)storage).remove(rfile, version);
					if( isRemoved )
					{
						VersionInfo[] versionInfos = index.getVersionInfo(path);
						if( versionInfos != null && versionInfos.length>0 )
						{
							Vector v1 = new Vector();
							for( int i=0; i<versionInfos.length; i++ )
							{
								VersionInfo info = versionInfos[i];
								// Only entries with exactly this version string leave the cached
								// list.
								if( !info.getVersion().equals(version) )
								v1.addElement(info);
							}
							VersionInfo[] newinfos = new VersionInfo[v1.size()];
							v1.copyInto(newinfos);
							index.setVersionInfo(path, newinfos);
							index.save();
						}						
					}
				}
			}
			catch(Exception e) 
			{
				isRemoved = false;
				SreeLog.print(path + ": " + e);
				SreeLog.print(e);
			}
			finally
			{
				Common.unlock(rfile);
			}

			return isRemoved;
		}

		// Without a version or the trash flag, this is the same as remove(path, null).
		if( !trash )
		{
			return remove(path, null);
		}

		ArchiveRule rule = null;

		try 
		{
			rfile = index.get(path);
			if( rfile == null ) 
			{
				SreeLog.print("Warning: "+"Report missing in trash can: "+path);
				// A report already missing from the index counts as removed.
				return true;
			}

			// The rule is read before removeP so rollback1 can reinstate the entry with it.
			rule = index.getArchiveRule(path);
			Common.lock(rfile);
			// The index change is saved before the storage file is deleted. If that deletion fails
			// or throws, rollback1 restores the entry.
			index.removeP(path);
			index.save();
			isRemoved = storage.remove(rfile);
		}
		catch(Exception e) 
		{
			isRemoved = false;
			SreeLog.print(path + ": " + e);
			SreeLog.print(e);
		}
		finally
		{
			if( !isRemoved )
			{
				rollback1(path, rule, rfile);
			}			
			if( rfile != null )
			{
				Common.unlock(rfile);
			}
		}

		return isRemoved;
	}

	public boolean unremove(String path, String version) {
		boolean isRemoved = false;

		try 
		{
			VersionInfo[] versionInfos = index.getVersionInfo(path);
			if( versionInfos!=null && versionInfos.length>0 )
			{
				Vector v = new Vector();
				for( int i=0; i<versionInfos.length; i++ )
				{
					VersionInfo info = versionInfos[i];
					// Only the matching version is unflagged, but the whole path returns to the
					// report map. Returns false when the report has no version info.
					if( info.getVersion().equals(version) )
					{
						info.setDeletedVersion(false);
					}
					v.addElement(info);
				}
				VersionInfo[] newinfos = new VersionInfo[v.size()];
				v.copyInto(newinfos);
				index.addToReportMap(path);
				index.setVersionInfo(path, newinfos);
				index.save();
				isRemoved = true;
			}

		}
		catch(Exception e) 
		{
			isRemoved = false;
			SreeLog.print(path + ": " + e);
			SreeLog.print(e);
		}
		return isRemoved;
	}

	public boolean removeFolder(String folder) {
		// Always returns true; failures are only logged.
		boolean isRemoved = true;

		try 
		{
			index.removeP(folder);
			index.save();
		}
		catch(Exception e) 
		{
			SreeLog.print(folder + ": " + e);
			SreeLog.print(e);
		}		

		return isRemoved;
	}

	/**
	 * Save data to the specified path.
	 * @param path the path to the report in the archive.
	 * @param data the report data.
	 * @param comment file comment.
	 */
	public boolean save(String path, ReportData data, String comment) throws Exception {
		if(path == null) {
			SreeLog.print("Archive report path not specified!");
			return false;
		}

		if(data == null) {
			SreeLog.print("Report data is empty!");
			return false;
		}

		// Backslashes become '/', so the folder split on the last '/' also works for Windows-style
		// paths.
		path = path.replace('\\', '/');

		String parent = null;
		String file = null;
		boolean isNew = true;

		try {
			// A deleted report at the same path reuses its existing storage file. index.put below
			// brings it back.
			if(index.isReport(path) || index.isDeletedReport(path)) {
				parent = index.get(path);
				isNew = false;
			}
			else {
				isNew = true;
				file = null;

				String folder = null;
		    	
				if(path.lastIndexOf('/')== -1)
				{
					// A path without '/' goes into the report.archive.root folder, "." by default.
					folder = SreeEnv.getProperty("report.archive.root", ".");
				}
				else
				{
					folder = path.substring(0, path.lastIndexOf('/'));
				}
		    	
				if(!index.isFolder(folder)) {
					SreeLog.print("Folder does not exist: " + folder);
					return false;
				}

				parent = index.get(folder);
			}
		}
		catch(Exception e) {
			SreeLog.print(path + ": " + e);
			SreeLog.print(e);
			return false;
		}
		
		// make sure xml file does not have \n,\r in the comment
		if(comment!=null) {
			comment = Tool.replace(comment, "\n", "\\n");
		}

		int index1 = comment == null ? -1 : comment.indexOf('\r');

		if(index1 >= 0) {
			comment = comment.substring(0, index1) + comment.substring(index1+1);
		}

		// Name = parent dir + "p" + hash of the path with '/' turned to '_' + current millis +
		// ".dat". A hash of 12345 at time 1000 gives "p123451000.dat". A negative hash adds a '-'.
		file = isNew ? (parent + File.separator + "p" + 
			path.replace('/', '_').hashCode() +
			new Date().getTime() + ".dat") : parent;

		// Every save starts from "1.1"; storage.commit returns the info actually recorded.
		VersionInfo info = new VersionInfo("1.1", null, data.getType(), false, comment);

		try {
			// Writing, commit and the index update run under the index's monitor as one step.
			synchronized(index) {
				// Page data must also be RepletPageData, and file data must be DefaultFileData,
				// for the casts below.
				if(data instanceof PageReportData) {
					Common.lock(file);
					
					OutputStream out = storage.add(file);
					
					try {
						((RepletPageData)data).write(out);
					}
					finally {
						out.close();
					}
				}
				else if(data instanceof FileReportData) {
					Common.lock(file);
					
					OutputStream out = storage.add(file);
					FileInputStream in = null;

					try {
						in = new FileInputStream(((DefaultFileData)data).getFile());
						byte[] bytes = new byte[4096];
						int length;

						// Copies in 4096-byte chunks until read returns 0 or -1.
						while((length = in.read(bytes, 0, bytes.length)) > 0) {
							out.write(bytes, 0, length);
						}
					}
					finally {
						try {
							out.close();
						}
						finally {
							if(in != null) {
								in.close();
							}
						}
					}
				}
				else {
					// Nothing is written, and save returns false.
					SreeLog.print("Unknown report type: " + data);
				}
					 	
				if(data instanceof PageReportData || data instanceof FileReportData) {
					int oldLength = 0;
					
					// The log length before commit lets isNewVersionAdded tell whether CVS
					// actually added a revision.
					if(!isNew && (storage instanceof CVSStorage)) {
						oldLength = ((CVSStorage)storage).log(file).length;
					}
					
					info = storage.commit(file, info);
					
					// New or previously deleted reports are entered into the index. An ordinary
					// CVS overwrite that adds no revision throws ArchiveException.
					if(isNew || this.index.isDeletedReport(path)) {
						this.index.put(path, file);
					}
					else if(storage instanceof CVSStorage) {
						isNewVersionAdded(file, oldLength);
					}
			  	
					VersionInfo[] infos = this.index.getVersionInfo(path);
					VersionInfo[] newinfos = null;
				
					// An existing report with no cached versions rebuilds the list from the
					// storage log first.
					if(!isNew && (infos==null || (infos!=null&&infos.length==0)) ) {
						infos = getVersions(path);
					}
					// Versioned storage appends the new info. Other storage keeps a one-entry list
					// holding only the latest.
					if( storage instanceof VersionedStorage &&
						(infos!=null && infos.length>0) )
					{
						newinfos = new VersionInfo[infos.length+1];
						System.arraycopy(infos, 0, newinfos, 0, infos.length);
					}
					else
					{
						newinfos = new VersionInfo[1];
					}						
					newinfos[newinfos.length-1] = info;
					this.index.setVersionInfo(path, newinfos);
					this.index.save();
			  	
					return true;
				}
			
				return false;
			}
		}
		catch(Exception e) {
			// Only a new report on file system storage rolls back, dropping the index entry and
			// the written file.
			if(isNew && storage instanceof FileSystemStorage ) {
				rollback0(path, file);
			}

			String msg = e.getMessage();

			// Messages containing "Report name is the same" skip the logged trace; every exception
			// is still rethrown.
			if(msg == null || msg.indexOf("Report name is the same") < 0) {
				SreeLog.print(e);
			}

			throw e;
		}
		finally {
			Common.unlock(file);
		}
	}

	/**
	 * rollback all the changes
	 */
	private void rollback0(String path, String file) {
		// Rollback errors are ignored so the original exception reaches the caller.
		try {
			index.removeP(path);
			index.save();
			storage.remove(file);
			storage.commit(file, null);
		}
		catch(Exception e) {
		}
	}

	/**
	 * rollback all the changes
	 */
	private void rollback1(String path, ArchiveRule rule, String file) {
		try {
			// Puts the entry back with its rule, then removes it again, leaving the state
			// remove(path, null) produces.
			index.put(path, file, rule, false);
			index.remove(path);
			index.save();
		}
		catch(Exception e) {
		}
	}
	
	private static boolean isOlderVersion(String v1, String v2) {
		StringTokenizer t1 = new StringTokenizer(v1, ".");
		StringTokenizer t2 = new StringTokenizer(v2, ".");

		while(t1.hasMoreTokens() && t2.hasMoreTokens()) {
			int n1 = Integer.parseInt(t1.nextToken().trim());
			int n2 = Integer.parseInt(t2.nextToken().trim());

			if(n1 != n2) {
				return n1 < n2;
			}
		}

		return !t1.hasMoreTokens() && t2.hasMoreTokens();
	}

	private boolean isNewVersionAdded(String file, int oldLength)
		throws Exception {
		try {
			int newLength = ((CVSStorage)storage).log(file).length;
			
			// Equal log lengths before and after commit mean no revision was added.
			if(oldLength == newLength) {
				throw new ArchiveException("Report content is the same, no new version is added.");
			}
			
			return true;
		}
		catch(IOException e) {
			throw e;
		}
	}

	/**
	 * Get versioning information.
	 *
	 * @param path the path to the report in the archive.
	 * @return the version information of the report.
	 */
	public VersionInfo[] getVersions(String path) {
		// Returns null only when the path has no file; otherwise the result is never null,
		// possibly empty. A list read from the storage log is cached in the index but not saved
		// here.
		VersionInfo[] versions = null;

		try {
			String file = index.get(path);

			if(file == null) {
				SreeLog.print("The file name for " + path + " is null!");
				return null;
			}
			
			versions = index.getVersionInfo(path);
			if(versions==null || (versions!=null && versions.length==0)) {
				versions = storage.log(file);
				if( versions != null && versions.length>0 )
				{
					index.setVersionInfo(path, versions);
				}
			}
			if(versions == null) {
				versions = new VersionInfo[0];
			}
		}
		catch(Exception e) {
			SreeLog.print(path + ": " + e);
			SreeLog.print(e);
			versions = new VersionInfo[0];
		}

		return versions;
	}

	/**
	 * Get FileIndex.
	 *
	 * @return FileIndex used in this archive.
	 */
	FileIndex getIndex() {
		return index;
	}

	protected DataStorage storage;
	private Hashtable folders = new Hashtable();
	private FileIndex index = null;
	private ReportData data;
}
