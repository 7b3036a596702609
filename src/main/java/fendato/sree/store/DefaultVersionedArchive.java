package fendato.sree.store;

import fendato.sree.SreeLog;

/**
 * Default report archive implementation.
 * This archive will also store all versions of the 
 * reports beside the latest ones.
 */
public class DefaultVersionedArchive 
	extends DefaultReportArchive
	implements VersionedArchive
{

	/**
	 * Create the archive object with the default setting.
	 */
	public DefaultVersionedArchive() 
		throws Exception 
	{
		super();
		// The superclass index field is private, so this class keeps its own reference from
		// getIndex().
		index = getIndex();
	}
	
	/**
	 * Create the archive object.
	 * @param enableCVS <tt>Boolean.TRUE</tt> to make history of reports.
	 * 		 Either set this to null to use the default setting.
	 */
	public DefaultVersionedArchive(Boolean enableCVS) 
		throws Exception 
	{
		super(enableCVS);
		index = getIndex();
	}

	/**
	 * Remove all versions excepts the latest one.
	 * @param path file path in the archive.
	 */
	public void prune(String path)
		throws ArchiveException
	{
		String file = null;
		try 
		{
			file = index.get(path);
			if( file == null )
			{
				String msg = file + " is not in the FileIndex";
				SreeLog.print(msg);
				throw new ArchiveException(msg);
			}
		}
		catch(Exception e) 
		{
			SreeLog.print(path + ": " + e);
			throw new ArchiveException(path + ": " + e);
		}

		// 	check the version to decide if we need to delete file revisions
		VersionInfo[] versions = ((CVSStorage)storage).getVersions(file);
		if( versions == null )
		{
			String msg = file + " is not in the CVS system.";
			SreeLog.print(msg);
			throw new ArchiveException(msg);
		}
		
		// A single version needs no pruning; otherwise only one is kept.
		if( versions.length==1 )
		{
			return;
		}
		else
		{
			prune(path, 1);
		}
	}

	/**
	 * Keep the specifed number of versions.
	 * @param path file path in the archive.
	 * @param num number of versions to keep.
	 */
	public void prune(String path, int num)
		throws ArchiveException
	{
		String file = null;
		try 
		{
			file = index.get(path);
			if( file == null )
			{
				String msg = file + " is not in the FileIndex";
				SreeLog.print(msg);
				throw new ArchiveException(msg);
			}
		}
		catch(Exception e) 
		{
			SreeLog.print(path + ": " + e);
			throw new ArchiveException(path + ": " + e);
		}

		// 	check the version to decide if we need to delete file revisions
		VersionInfo[] versions = getVersions(path);
		if( versions == null )
		{
			String msg = file + " is not in the CVS system.";
			SreeLog.print(msg);
			throw new ArchiveException(msg);
		}
		// Asking to keep more versions than exist throws. Keeping exactly as many deletes nothing.
		if( versions.length<num )	
		{
			String msg = file + " has less versions than you want to" +
					" keep in the CVS system.";
			SreeLog.print(msg);
			throw new ArchiveException(
					file + " has less versions in the CVS system.");
		}

		// Entries are removed from the front of the list, so the last num stay. Removals done
		// before a failure are not undone.
		try 
		{
			//	delete unwanted revisions
			for( int i=0; i<versions.length-num; i++ )
			{
				((VersionedStorage)storage).remove(file, versions[i].getVersion());
			}		
		}
		catch(Exception e) 
		{
			SreeLog.print("prune(String, int) has failed.");
			throw new ArchiveException("prune(String int) has failed.");
		}
	}
	
	private FileIndex index = null;
}
