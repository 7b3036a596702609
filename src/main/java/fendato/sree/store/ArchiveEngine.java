/*
 * Builds one ReportArchive per user and hands it out through a shared cache. A lookup maps the
 * user to a cache key, and the cache's create method turns that key back into a user and calls
 * getReportArchive0. That method reads the archive properties to choose the storage type and
 * directory. The public static methods are synchronized on the class, so lookups and clear never
 * overlap.
 */
package fendato.sree.store;

import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.UserKey;
import fendato.sree.store.impl.CVSStorage;
import fendato.sree.store.impl.DefaultReportArchive;
import fendato.sree.store.impl.DefaultVersionedArchive;
import fendato.sree.store.impl.FileSystemStorage;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.ResourceCache;

import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * ArchiveEngine initializes a ReportArchive.
 */
public class ArchiveEngine {


		/**
		 * Get the local report archive. This method should not be used. please use 
		 * the getReportArchive(String user) instead.
		 * @throws Exception if the report archive can not be created.
		 */
		public synchronized static ReportArchive getReportArchive() throws Exception {
			// A null user selects the default archive.
			return getReportArchive(null);
		}

		/**
		 * Get the local report archive.
		 * @param user the user name, null for the default archive.
		 * @throws Exception if the report archive can not be created.
		 */
		public synchronized static ReportArchive getReportArchive(String user) 
			throws Exception 
		{
            Object lock = null;
                // A null user maps to the KeyRing key and any other user to a UserKey; create
                // below recovers a user only from a UserKey, so every other key builds the default
                // archive.
                ReportKey key = (user == null) ? KeyRing.getKey() : new UserKey(user);
                return (ReportArchive) archiveCache.get(key);
		}

		/**
		 * Clear the archive cache.
		 */
		public synchronized static void clear() {
			archiveCache.clear();
		}

		/**
		 * Get the report archive.
		 */
		private static ReportArchive getReportArchive0(String user) throws Exception	{
            String dir;

			// The default archive is rooted at report.archive.root, and a user's archive at
			// sree.home/portal/user. For example, with sree.home "/opt/sree" and user "u1", the
			// root is "/opt/sree/portal/u1" where the separator is '/'. An unset sree.home gives
			// "null/portal/u1" through string concatenation, so the empty-directory check below
			// does not catch it.
			if (user == null) {
                dir = SreeEnv.getProperty("report.archive.root");
			}
            else {
                dir = SreeEnv.getProperty("sree.home") +
                    File.separator + "portal" + File.separator + user;
            }

			String stype = SreeEnv.getProperty("report.archive.storage");

			// An unset, empty or "No Archive" storage type yields null rather than an error, so
			// callers must handle a null archive.
			if (stype == null || stype.length() == 0 ||	
					stype.equals(ArchiveConstants.NO_ARCHIVE)) {
				return null;
			}
			else if ((dir == null || dir.length() == 0) && 
					 (stype.equals(ArchiveConstants.VERSIONED_ARCHIVE) || 
					  stype.equals("cvs") ||
					  stype.equals(ArchiveConstants.DEFAULT_ARCHIVE) ||
					  stype.equals("file"))) {
				// A missing directory is rejected only for the built-in CVS and file storages; the
				// custom branch goes on with a null directory.
				throw new Exception(INVALID_WORKING_DIRECTORY);
			}
			else if (stype.equals(ArchiveConstants.VERSIONED_ARCHIVE) ||	stype.equals("cvs")) {
				// CVS storage also needs report.archive.CVSRepository, which is only tested for
				// null here.
				String cvspath = SreeEnv.getProperty("report.archive.CVSRepository");

				if (cvspath == null) {
					throw new Exception(INVALID_CVS_CONFIGURATION);
				}

				CVSStorage storage = new CVSStorage();

				return new DefaultVersionedArchive(dir, storage, user);
			}
			else if (stype.equals(ArchiveConstants.DEFAULT_ARCHIVE) || stype.equals("file")) {
				FileSystemStorage storage = new FileSystemStorage();

				return new DefaultReportArchive(dir, storage, user);
			}
			else if (stype.equals(ArchiveConstants.CUSTOM_ARCHIVE)) {
				// The custom class is tried first as a ReportArchive and then as a DataStorage,
				// which is wrapped in a versioned or plain default archive. Each failure is logged
				// as a warning, and CUSTOM_ARCHIVE_ERROR is thrown when both attempts fail or the
				// property is unset.
				String custom = SreeEnv.getProperty("report.archive.custom");

				// try to load the archive
				if (custom != null) {
					try {
						return (ReportArchive) Class.forName(custom).newInstance();
					}
					catch (Exception e) {
						SreeLog.print(e, SreeLog.WARNING);
					}

					// try loading the storage
					try {
						DataStorage storage = (DataStorage) 
							Class.forName(custom).newInstance();

						// create archive using the storage
						if (storage instanceof VersionedStorage) {
							return new DefaultVersionedArchive(dir, storage, user);
						}
						else if (storage instanceof DataStorage) {
							return new DefaultReportArchive(dir, storage, user);
						}
					}
					catch (Exception e) {
						SreeLog.print(e, SreeLog.WARNING);
					}
				}

				throw new Exception(CUSTOM_ARCHIVE_ERROR);
			}
			else {
				// Any other value, such as "jdbc", is rejected.
				throw new Exception(ARCHIVE_NOT_SPECIFIED);
			}
		}

		private static ResourceCache archiveCache = new ResourceCache() {
			/**
			 * Create the cached resource.
			 */
			public Object create(Object key) throws Exception {
				String user = null;

				if (key instanceof UserKey) {
					user = ((UserKey) key).getUser();
				}

				ReportArchive archive = getReportArchive0(user);

				// A built archive records its user, and it is registered with the replet
				// repository when that repository listens for property changes, so rename and
				// remove events reach it.
				if (archive != null) {
					archive.setUser(user);

					AnalyticRepository repository = SUtil.getRepletRepository();

					if (repository instanceof PropertyChangeListener) {
						archive.addPropertyChangeListener(
								(PropertyChangeListener) repository);
					}
				}

				return archive;
			}
		};

		/**
		 * These messages are resolved from the catalog once, at class initialization; the first
		 * three append the configuration hint.
		 */
		private final static String CONFIGURE_MESSAGE = 
                            Catalog.getCatalog().getString("common.sree.store.configArchiveUseEM");
		private final static String INVALID_WORKING_DIRECTORY = 
			Catalog.getCatalog().getString("common.sree.store.dirConfigureError") + 
                                " " + CONFIGURE_MESSAGE;
		private final static String INVALID_CVS_CONFIGURATION = 
			Catalog.getCatalog().getString("common.sree.store.CVSDirNotConfig") + 
                                " " + CONFIGURE_MESSAGE;
		private final static String ARCHIVE_NOT_SPECIFIED = 
			Catalog.getCatalog().getString("common.sree.store.specifyArchiveType") + 
                                " " + CONFIGURE_MESSAGE;
		private final static String CUSTOM_ARCHIVE_ERROR = 
			Catalog.getCatalog().getString("common.sree.store.initArchiveError");
}
