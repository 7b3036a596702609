/*
 * Serves the administration console's configuration pages. Each request carries an op parameter,
 * and the text after its first seven characters picks a section handler; most handlers then switch
 * on an action parameter, showing an HTML page when it is absent and otherwise reading or writing
 * settings as AJAX XML. Posted XMLContainer values flow into SreeEnv, DBConfig or service
 * singletons and are saved, and some changes are announced through firePropertyChange to this same
 * object, which restarts the scheduler when the cache age flag changes. The constructor captures
 * Java runtime details and loads the navigation tree once, and processNavtree later serves that
 * tree level by level. Data space handling also copies files and assets between file and database
 * storage, records conflicts per path, and backs both up to zip and asset files.
 */
package fendato.sree.adm;

import fendato.common.dep.XAssetDAO;
import fendato.report.LibManager;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.internal.Common;
import fendato.report.internal.LicenseException;
import fendato.report.io.Builder;
import fendato.report.io.ExportType;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpXMLSerializable;
import fendato.sree.internal.Mailer;
import fendato.sree.internal.QueuedRepletInfo;
import fendato.sree.internal.QuotaManager;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.Scheduler;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.RepletService;
import fendato.sree.web.WebExtManager;
import fendato.uql.XFactory;
import fendato.uql.XPrincipal;
import fendato.uql.XRepository;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.internal.AssetFolder;
import fendato.uql.erm.XDataModel;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.AbstractIndexedStorage;
import fendato.util.Catalog;
import fendato.util.DBIndexedStorage;
import fendato.util.DataSpace;
import fendato.util.FileIndexedStorage;
import fendato.util.GroupedThread;
import fendato.util.IndexedStorage;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.VirtualAuditDAO;
import fendato.util.dataspace.DBDataSpace;
import fendato.util.dataspace.FileSystemDataSpace;
import fendato.util.db.DBConfig;
import fendato.util.db.DBConnectionPool;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handler of servlet for handle admin configuration.
 * 
 */
class ConfigurationHandler extends AdmHandler {
	/**
	 * Registers itself as a listener so the firePropertyChange calls made by the handlers reach
	 * propertyChange below. The class path is reformatted once for the Java info page, and the
	 * navigation tree is loaded only here, so later changes to tree.xml or component registration
	 * are not seen by this handler instance.
	 */
	public ConfigurationHandler() {
        addPropertyChangeListener(this);
        classPath = parsePathSeperator(System.getProperty("java.class.path"));
        javaVer = System.getProperty("java.version");
        jdkLocation = System.getProperty("java.home");
        tempClassPath = new String(classPath);
        loadTreeData();
    }

	/**
	 * Process HTTP request of admin.
	 * 
	 */
	@Override
    public void process(HttpServletRequest req, HttpServletResponse res) {
        // The servlet path comes from the replet.adm.servlet property, falling back to this
        // request's URI; it is kept in a field and handed to every page as SERVLET.
        uri = SreeEnv.getProperty("replet.adm.servlet", req.getRequestURI());
        Hashtable table = new Hashtable();
        try {
            String name = req.getParameter("op");
            // The op value carries a seven-character prefix in front of the section name, as
            // processLog shows when it writes back config_ plus the name, so config_pdfFonts gives
            // pdfFonts. A null op, or one shorter than seven characters, throws here and ends in
            // the catch below as an error response.
            name = name.substring(7);

            table.put("SERVLET", uri);
            table.put("sessionID", HTMLUtil.getSessionID(req));
            String enc = SreeEnv.getProperty("html.character.encode", "UTF-8");
			table.put("html.character.encode", enc);

			WebExtManager man = WebExtManager.getWebExtManager();

			// ANALYTIC is empty when the Olap extension is registered and none otherwise, so every
			// page receives the same flag to test.
			if(man.isRegistered("Olap")) {
				table.put("ANALYTIC", "");
			}
			else {
				table.put("ANALYTIC", "none");
			}

			// The prefix tests for pdf, log, dhtml and presentation come before the exact matches,
			// so names such as pdfFonts, logJava or dhtmlToolbar all reach those handlers, which
			// split the name again themselves. A name that matches nothing writes no response at
			// all.
			if("auditReports".equalsIgnoreCase(name)) {
				showPage("/fendato/sree/adm/markup/audit_reports.html", res,
						 table);
			}
			else if("auditDesc".equalsIgnoreCase(name)) {
				table.put("error.msg", catalog.getString("em.audit.desc"));
				showPage("/fendato/sree/adm/markup/audit_desc.html", res,
						 table);
			}
			else if("server".equalsIgnoreCase(name)) {
				showPage("/fendato/sree/adm/markup/server_tab.html", res,
						 table);
			}
            else if("navTree".equalsIgnoreCase(name)) {
                processNavtree(req, res);
            }
            else if(name.startsWith("pdf")) {
                processPDF(req, res, table);
            }
            else if(name.startsWith("log")) {
                processLog(req, res, table);
            }
            else if(name.startsWith("dhtml")) {
                processDHTML(req, res, table);
            }
            else if(name.startsWith("presentation")) {
                processPresentation(req, res, table);
            }
            else if(name.equals("quota")) {
                processQuota(req, res, table);
            }
            else if(name.equals("cache")) {
                processCache(req, res, table);
            }
            else if(name.equals("completedList")) {
                processCompletedList(req, res, table);
            }
            else if(name.equals("activeList")) {
                processActiveList(req, res, table);
            }
            else if(name.equals("audit")) {
                processAudit(req, res, table);
            }
            else if(name.equals("assetsDep")) {
                processAssetsDep(req, res, table);
            }
            else if(name.equals("datasource")) {
                processDatasource(req, res, table);
            }
            else if(name.equals("database")) {
                processDatabase(req, res, table);
            }
            else if(name.equals("dataspace")) {
                processDataspace(req, res, table);
            }
            else if(name.equals("archive")) {
                processArchive(req, res, table);
            }
            else if(name.equals("mail")) {
                processMail(req, res, table);
            }
            else if(name.equals("server_printers")) {
                processPrinter(req, res, table);
            }
            else if(name.equals("localization")) {
                processLocalization(req, res, table);
            }
            else if(name.equals("performance")) {
                processPerformance(req, res, table);
            }
        }
        catch(Exception ex) {
            // Any exception from a section handler lands here: AJAX callers receive the exception
            // through writeAJAXResult, while page requests get an HTML error page built from the
            // message.
            SreeLog.print(ex, SreeLog.ERROR);
            if(isAJAXRequest(req)) {
                writeAJAXResult(ex, res);
            }
            else {
                HTMLUtil.showError(ex.getMessage(), res);
            }
        }
    }

    private void processPerformance(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		// With no action the page shell is shown; getPerformance and setPerformance then move the
		// same nineteen settings in both directions, using the property names themselves as
		// container keys.
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/performance.html", res,
				table);
		}
		else if("getPerformance".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();

			// Unset settings go out as empty strings, except security.cache and query.cache.data,
			// which default to false, and replet.optimize.generation, which defaults to memory, so
			// the form always receives every key.
			xmlCont.put("replet.cache.concurrency",
				SreeEnv.getProperty("replet.cache.concurrency", ""));
			xmlCont.put("query.preview.timeout",
				SreeEnv.getProperty("query.preview.timeout", ""));
			xmlCont.put("query.preview.maxrow",
				SreeEnv.getProperty("query.preview.maxrow", ""));
			xmlCont.put("query.adhoc.timeout",
				SreeEnv.getProperty("query.adhoc.timeout", ""));
			xmlCont.put("query.adhoc.maxrow",
				SreeEnv.getProperty("query.adhoc.maxrow", ""));

			xmlCont.put("replet.cache.entries",
				SreeEnv.getProperty("replet.cache.entries", ""));
			xmlCont.put("replet.cache.interval",
				SreeEnv.getProperty("replet.cache.interval", ""));

			xmlCont.put("replet.cache.max.age",
				SreeEnv.getProperty("replet.cache.max.age", ""));
			xmlCont.put("replet.cache.workset",
				SreeEnv.getProperty("replet.cache.workset", ""));
			xmlCont.put("html.session.max.report",
				SreeEnv.getProperty("html.session.max.report", ""));
			xmlCont.put("cube.cache.max.age",
				SreeEnv.getProperty("cube.cache.max.age", ""));
			xmlCont.put("security.cache",
				SreeEnv.getProperty("security.cache", "false"));
			xmlCont.put("replet.optimize.generation",
				SreeEnv.getProperty("replet.optimize.generation", "memory"));
			xmlCont.put("query.cache.data",
				SreeEnv.getProperty("query.cache.data", "false"));
			xmlCont.put("query.cache.limit",
				SreeEnv.getProperty("query.cache.limit", ""));
			xmlCont.put("query.cache.timeout",
				SreeEnv.getProperty("query.cache.timeout", ""));
			xmlCont.put("table.paging.threshold",
				SreeEnv.getProperty("table.paging.threshold", ""));
			xmlCont.put("replet.streaming",
				SreeEnv.getProperty("replet.streaming", ""));
			xmlCont.put("replet.streaming.min",
				SreeEnv.getProperty("replet.streaming.min", ""));

			writeAJAXResult(xmlCont, res);
		}
		else if("setPerformance".equals(action)) {
			// Each posted value is stored as it arrives, with no range or format check; a key
			// missing from the post passes null to setProperty. SreeEnv.save then persists the
			// whole set in one step.
			XMLContainer xmlCont = createContainer(req);

			SreeEnv.setProperty("replet.cache.concurrency", (String)
				xmlCont.get("replet.cache.concurrency"));
			SreeEnv.setProperty("query.preview.timeout", (String)
				xmlCont.get("query.preview.timeout"));
			SreeEnv.setProperty("query.preview.maxrow", (String)
				xmlCont.get("query.preview.maxrow"));
			SreeEnv.setProperty("query.adhoc.timeout", (String)
				xmlCont.get("query.adhoc.timeout"));
			SreeEnv.setProperty("query.adhoc.maxrow", (String)
				xmlCont.get("query.adhoc.maxrow"));

			SreeEnv.setProperty("replet.cache.entries", (String)
				xmlCont.get("replet.cache.entries"));
			SreeEnv.setProperty("replet.cache.interval", (String)
				xmlCont.get("replet.cache.interval"));

			SreeEnv.setProperty("replet.cache.max.age", (String)
				xmlCont.get("replet.cache.max.age"));
			SreeEnv.setProperty("replet.cache.workset", (String)
				xmlCont.get("replet.cache.workset"));
			SreeEnv.setProperty("html.session.max.report", (String)
				xmlCont.get("html.session.max.report"));
			SreeEnv.setProperty("cube.cache.max.age", (String)
				xmlCont.get("cube.cache.max.age"));
			SreeEnv.setProperty("security.cache", (String)
				xmlCont.get("security.cache"));
			SreeEnv.setProperty("replet.optimize.generation", (String)
				xmlCont.get("replet.optimize.generation"));
			SreeEnv.setProperty("query.cache.data", (String)
				xmlCont.get("query.cache.data"));
			SreeEnv.setProperty("query.cache.limit", (String)
				xmlCont.get("query.cache.limit"));
			SreeEnv.setProperty("query.cache.timeout", (String)
				xmlCont.get("query.cache.timeout"));
			SreeEnv.setProperty("table.paging.threshold", (String)
				xmlCont.get("table.paging.threshold"));
			SreeEnv.setProperty("replet.streaming", (String)
				xmlCont.get("replet.streaming"));
			SreeEnv.setProperty("replet.streaming.min", (String)
				xmlCont.get("replet.streaming.min"));

			SreeEnv.save();
			writeAJAXResult(null, res);
		}
		else if("clearCubeCache".equals(action)) {
			// Clears the cached model of every data source that has one. A failure on any source
			// stops the loop and is returned to the caller in place of the null success result,
			// leaving later sources uncleared.
			try {
				XRepository rep = XFactory.getRepository();
				String[] sources = rep.getDataSourceNames();

				for(int i = 0; i < sources.length; i++) {
					XDataModel model = rep.getDataModel(sources[i]);

					if(model != null) {
						model.clearCache();
					}
				}
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				writeAJAXResult(ex, res);
				return;
			}

			writeAJAXResult(null, res);
		}
		else {
			// Unknown actions become exceptions, which process reports through its catch as an
			// error response.
			throw new Exception("Undefined action: " + action);
		}
	}

    private void processDataspace(HttpServletRequest req,
        HttpServletResponse res, Hashtable table)
        throws Exception {
        String action = req.getParameter("action");
        // The class of the current data space decides currType, which get reports and set compares
        // with the new type to decide whether a notice is returned.
        DataSpace dspace = DataSpace.getDataSpace();
        int currType;

        // 0: file system, 1: database, 2: user defined
        if(dspace instanceof FileSystemDataSpace) {
            currType = 0;
        }
		else if(dspace instanceof DBDataSpace) {
            currType = 1;
        }
		else {
			currType = 2;
		}

        // The page for the data space is shared with asset configuration, so the operation name
        // and title tell the markup which section it is showing.
        if(action == null) {
            table.put("operation", "config_dataspace");
            table.put("config_title", catalog.getString("Data Space Configuration"));
            showPage("/fendato/sree/adm/markup/dataspace_asset_config.html",
				res, table);
        }
        else if("get".equals(action)) {
            XMLContainer xmlCont = new XMLContainer();

            // placed.type carries currType as text, and userDefined.class always carries the
            // running data space class name, even when the type is not user defined.
            xmlCont.put("placed.type", "" + currType);
            xmlCont.put("userDefined.class", dspace.getClass().getName());
            // The asset file path comes from DBConfig's asset.path; when that is unset, asset.dat
            // resolved by the file system data space is reported instead.
            String filePath = DBConfig.getDBConfig().get("asset.path", null);
            if(filePath == null) {
                filePath = FileSystemDataSpace.getAbsolutePath(null, "asset.dat");
            }

			xmlCont.put("file.path", filePath);
            writeAJAXResult(xmlCont, res);
        }
        else if("set".equals(action)) {
            DBConfig config = DBConfig.getDBConfig();
            XMLContainer xmlCont = createContainer(req);
            // placed.type must be numeric, otherwise parseInt throws before anything is changed. A
            // number other than 0, 1 or 2 matches none of the three branches but is still written
            // as dataspace.type below.
            int type = Integer.parseInt((String) xmlCont.get("placed.type"));

            if(type == 2) {
                String cls = (String) xmlCont.get("userDefined.class");

                try {
                    // The class is loaded without running static initializers, checked to be a
                    // DataSpace and instantiated once as a trial. Any failure, such as a missing
                    // class, a wrong type or no usable no-arg constructor, is returned to the page
                    // before dataspace.class is set.
                    Class spaceClass = Class.forName(cls, false,
						ConfigurationHandler.class.getClassLoader());

                    if(!DataSpace.class.isAssignableFrom(spaceClass)) {
                        throw new ClassCastException(cls + " is not a DataSpace");
                    }

                    DataSpace space = (DataSpace) spaceClass.newInstance();
                }
				catch(Exception ex) {
                    writeAJAXResult(ex, res);
                    return;
                }

                config.set("dataspace.class", cls);
            }
            else if(type == 0) {
                // File system storage sets both the data space class and the indexed storage
                // class, and takes the asset file path from the form.
                config.set("dataspace.class",
					"fendato.util.dataspace.FileSystemDataSpace");
                config.set("storage.class", "fendato.util.FileIndexedStorage");
                config.set("asset.path", (String) xmlCont.get("file.path"));
            }
            else if(type == 1) {
				// Database storage needs a configured database first; without one the error text
				// is returned and config.save is never reached.
				if(config.getDatabase() == null) {
                    writeAJAXResult(catalog.getString("em.config.dataspace.databaseErr"),
						res);
					return;
				}

				// After dataspace.class is set, the database data space is fetched and its tables
				// are created with setUp when not yet available; the indexed storage gets the same
				// treatment, so the switch points at usable schemas.
				config.set("dataspace.class",
					"fendato.util.dataspace.DBDataSpace");
				DBDataSpace dbsp = DataSpace.getDBDataSpace();

				if(dbsp == null) {
					writeAJAXResult(catalog.getString("em.database.config"),
						res);
					return;
				}

				if(!dbsp.isAvailable()) {
					dbsp.setUp();
				}

				config.set("storage.class", "fendato.util.DBIndexedStorage");
				DBIndexedStorage storage =
					AbstractIndexedStorage.getDBIndexedStorage();

				if(!storage.isAvailable()) {
					storage.setUp();
				}
			}

            // After saving, DataSpace.clear drops the cached instance and getIndexedStorage is
            // called again under the new settings. Listeners then receive the old and new type
            // codes as text.
            config.set("dataspace.type", "" + type);
            config.save();
            DataSpace.clear();
            AbstractIndexedStorage.getIndexedStorage();
			firePropertyChange(this, "dataspace.type",
				"" + currType, "" + type);
            // montAlert stays null when the type is unchanged; any change of type returns the
            // catalog notice text to the page.
            String montAlert = currType == type ?
				null : catalog.getString("config.streaming.effectNote");

            // In a cluster, the database settings, data space class and type and the admin login
            // are joined into one query-style string, with user, password and URL byte-encoded and
            // the isolation level URL-encoded, and posted to every cluster node.
            if("server_cluster".equals(SreeEnv.getProperty("server.type"))) {

                StringBuffer p = new StringBuffer();
                p.append("&login=" + config.getRequiresLogin());
                p.append("&user=" + Tool.byteEncode(config.getUser()));
                p.append("&pw=" + Tool.byteEncode(config.getPassword()));
                p.append("&database=" + config.getDatabase());
                p.append("&url=" + Tool.byteEncode(config.getURL()));
                p.append("&ilevel=" + Tool.encodeURL(config.getIsolationLevel()));
                p.append("&driver=" + config.getDriver());
                p.append("&class=" + config.get("dataspace.class", "fendato.util.dataspace.FileSystemDataSpace"));
                p.append("&type=" + config.get("dataspace.type", "0&"));
                p.append("&" + AdmController.getAdminLogin(req));
                resetClusterNodes(p.toString());
            }

            writeAJAXResult(montAlert, res);
        }
		else if("create".equals(action)) {
			// create builds the database schemas for both the data space and the indexed storage,
			// and reports the database configuration message when no database data space can be
			// obtained.
			DBDataSpace dbsp = DataSpace.getDBDataSpace();
			if(dbsp != null) {
				dbsp.setUp();
				DBIndexedStorage storage =
					AbstractIndexedStorage.getDBIndexedStorage();
				storage.setUp();
				writeAJAXResult(null, res);
			}
			else {
				writeAJAXResult(catalog.getString("em.database.config"), res);
			}
		}
		else if("checkImport".equals(action)) {
			// checkImport confirms, in order, that a database data space exists, that its schema
			// is available and that the indexed storage schema is available. The first failing
			// check decides the message, and a null result means an import may proceed.
			DBDataSpace dbsp = DataSpace.getDBDataSpace();

			if(dbsp == null) {
				writeAJAXResult(catalog.getString("em.database.config"), res);
				return;
			}

			if(!dbsp.isAvailable()) {
				writeAJAXResult(catalog.getString("em.config.noSchema"), res);
				return;
			}

			DBIndexedStorage storage =
				AbstractIndexedStorage.getDBIndexedStorage();

			if(!storage.isAvailable()) {
				writeAJAXResult(catalog.getString("em.config.noSchema"), res);
				return;
			}

			writeAJAXResult(null, res);
		}
		else if("showImportExceptions".equals(action)) {
			// Shows the page that lists the conflicts gathered by a later import call.
			table.put("operation", "config_dataspace");
			showPage("/fendato/sree/adm/markup/" +
				"dataspace_asset_config_dbImport.html", res, table);
		}
		else if("import".equals(action)) {
            // import copies the whole file data space into the database one and then every asset
            // from the file indexed storage into the database storage. Targets whose size differs
            // are not overwritten; each skipped or failed path is collected with its reason and
            // returned as a grid from which the user can pick overwrites.
            DBDataSpace dbsp = DataSpace.getDBDataSpace();

            if(dbsp == null) {
                writeAJAXResult(catalog.getString("em.database.config"), res);
                return;
            }

			FileSystemDataSpace space =
				DataSpace.getFSDataSpace();
			HashMap spaceExceptions = new HashMap();
			HashMap assetExceptions = new HashMap();
			importFiles(null, space, dbsp, spaceExceptions);
			DBIndexedStorage storage = AbstractIndexedStorage
				.getDBIndexedStorage();
			importAssets(AbstractIndexedStorage.getFileIndexedStorage(),
				storage, assetExceptions);
			writeImportExceptions(res, spaceExceptions, assetExceptions);
		}
        else if("import2".equals(action)) {
            // import2 receives the rows the user chose to overwrite. Each key is the grid's File
            // value, which writeImportExceptions prefixed with Asset$ or Space$, both six
            // characters long, so substring(6) restores the plain path.
            DataSpace dbsp = DataSpace.getDBDataSpace();
            DBIndexedStorage storage = AbstractIndexedStorage.getDBIndexedStorage();

            if(dbsp == null) {
                writeAJAXResult(catalog.getString("em.database.config"), res);
                return;
            }

            DataSpace space = DataSpace.getFSDataSpace();
            FileIndexedStorage fileStorage =
				AbstractIndexedStorage.getFileIndexedStorage();

			XMLContainer xmlCont = createContainer(req);
			String[] files = xmlCont.keys();

			for(int i=0; i<files.length; i++) {
				String name = files[i].substring(6);
				try  {
					// An asset is first recorded in its parent folder in the database storage and
					// its object is then copied over, replacing what was there. The folder holding
					// the source entry is read from the file storage to obtain the full entry.
					if(files[i].startsWith("Asset$")) {
						AssetEntry entry = AssetEntry.createAssetEntry(name);
						AssetFolder root = (AssetFolder) fileStorage
							.getXMLSerializable(
							entry.getParent().toIdentifier(), false);
						saveAssetFolder(storage, root.getEntry(entry));
						storage.putXMLSerializable(name,
							fileStorage.getXMLSerializable(name, false));
					}
					else {
						// A directory is deleted and recreated empty, and a file is copied over
						// its old contents. The first exception aborts the loop and is returned,
						// leaving the items before it already written.
						if(space.isDirectory(name)) {
							dbsp.delete(null, name);
							dbsp.makeDirectories(name);
						}
						else {
							copyFile(name, space, dbsp);
						}
					}
				}
				catch(Exception ex) {
					SreeLog.print(ex, SreeLog.ERROR);
					writeAJAXResult(ex, res);
					return;
				}
			}
			writeAJAXResult(null, res);
		}
		else if("clear".equals(action)) {
			// clear drops the database data space and indexed storage schemas with tearDown, or
			// reports the database configuration message when no database data space exists.
			DBDataSpace dbsp = DataSpace.getDBDataSpace();

			if(dbsp != null) {
				dbsp.tearDown();
				DBIndexedStorage storage =
					AbstractIndexedStorage.getDBIndexedStorage();
				storage.tearDown();
				writeAJAXResult(null, res);
			}
			else {
				writeAJAXResult(catalog.getString("em.database.config"), res);
			}
		}
		else if("showBackup".equals(action)) {
			table.put("operation", "config_dataspace");
			table.put("backup", catalog.getString("Data Space Backup"));
			table.put("datafile", "data.zip");
			table.put("assetfile", "asset.dat");
			// The backup page is shared with the archive section; the default file names suggested
			// here are data.zip and asset.dat.
			showPage("/fendato/sree/adm/markup/backup.html", res, table);
		}
        else if("backup".equals(action)) {
            // zipDataSpace reads assetpath to leave the asset file out, so it must be set before
            // zipping. Like get, it falls back to asset.dat under the file system data space.
            assetpath = DBConfig.getDBConfig().get("asset.path", null);
			if(assetpath == null) {
				assetpath = FileSystemDataSpace.getAbsolutePath(null, "asset.dat");
			}

			// A database data space without its schema cannot be backed up; this exception goes to
			// process's catch instead of the msg container used below.
			if(dspace instanceof DBDataSpace) {
				if(!((DBDataSpace) dspace).isAvailable()) {
					throw new Exception(catalog.getString("em.dataspace.backup.databaseErr"));
				}
			}

			XMLContainer xmlCont = createContainer(req);
			XMLContainer retCont = new XMLContainer();

			try {
				// The data zip is written first and its stream is closed even on failure. The
				// listing starts at the root, and the zip's own absolute path is passed along so a
				// zip created inside the data space is not added to itself.
				File file = getBackFile((String) xmlCont.get("datafile"),
					"data", ".zip");
				ZipOutputStream out = null;

				try {
					out = new ZipOutputStream(new FileOutputStream(file));
					zipDataSpace(null, dspace, out, file.getAbsolutePath());
				}
				finally {
					try {
						if(out != null) out.close();
					}
					catch(IOException ex) {
					}
				}

				// The asset backup is a new file indexed storage filled by importAssets from the
				// current indexed storage; the conflict map from that copy is discarded.
				file = getBackFile((String) xmlCont.get("assetfile"),
					"asset", ".dat");

				IndexedStorage dbstorage =
					AbstractIndexedStorage.getIndexedStorage();
				FileIndexedStorage storage =
					new FileIndexedStorage(file, true);
				importAssets((AbstractIndexedStorage)dbstorage, storage,
					new HashMap());

				writeAJAXResult(null, res);
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				retCont.put("msg", ex.toString());
				writeAJAXResult(retCont, res);
			}
		}
	}

	/**
	 * Inserts a timestamp before the extension: year, month counted from 1, day, hour, minute and
	 * second are concatenated without padding. A null name uses dflt, and the text before the
	 * first occurrence of ext is kept, so backup.zip becomes backup, the digits and .zip, while
	 * data with no extension becomes data, the digits and .zip. Relative names resolve under
	 * sree.home.
	 */
	private File getBackFile(String name, String dflt, String ext) {
		if(name == null) {
			name = dflt;
		}

		int ind = name.indexOf(ext);
		Calendar now = Calendar.getInstance();
		String str = "" + now.get(Calendar.YEAR) +
			(now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH) +
			now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) +
			now.get(Calendar.SECOND);
		String fname = null;

		if(ind < 0) {
			fname = name + str + ext;
		}
		else {
			fname = name.substring(0, ind);
			fname += str + ext;
		}

		File file = new File(fname);

		if(!file.isAbsolute()) {
			file = new File(SreeEnv.getProperty("sree.home"), fname);
		}

		return file;
	}

	/**
	 * Utility method: reset cluster nodes status.
	 * When dataspace is changed, reset the cluster server group.
	 */
	private void resetClusterNodes(String p) {
		String uris = SreeEnv.getProperty("cluster.servers.hosts", "");
		String host[] = uris.split(",");

		for(int i = 0; !uris.equals("") && i < host.length; i++) {
			StringBuffer url = new StringBuffer();
			url.append("http://");
			url.append(host[i]);
			url.append(SreeEnv.getProperty("cluster.servlet.uri", "/sree/Examples"));
			url.append("?op=resetcluster");
			resetClusterNode(url.toString(), p);
		}

	}

	/**
	 * Utility method: reset cluster node status.
	 *	when dataspace is changed, reset the cluster server.
	 * @param params the data space settings and the login of the
	 * administrator, posted in the request body so that the logins stay out
	 * of the address.
	 */
	private void resetClusterNode(String uri, String params) {
		// Posts params to one node and logs a reply other than 200, then reads the reply line by
		// line until a line that is exactly ok or the end. Each other line has its markup cut out
		// from each < to the next >, so <p>x</p> becomes x, and any text left is logged as the
		// node not being started. Errors are logged, not thrown, so one unreachable node does not
		// stop the rest.
		String p = new String();
		InputStream in = null;
		Catalog catalog = Catalog.getCatalog();
		HttpURLConnection conn = null;

		try {
			URL url = new URL(uri);
			conn = (HttpURLConnection) url.openConnection();
			AdmController.post(conn, params);
			conn.connect();

			if(conn.getResponseCode() != 200) {
				SreeLog.print("Can not connect to cluster server: " +
					uri, SreeLog.ERROR);
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}

		try {
			BufferedReader buf = new BufferedReader(
				new InputStreamReader(conn.getInputStream()));

			p = buf.readLine();

			while(p != null && !p.equals("ok")) {
				while(p.indexOf("<") >= 0) {
					p = p.substring(0, p.indexOf("<")) +
						p.substring(p.indexOf(">")+1);
				}

				if(!p.equals("")) {
					SreeLog.print("Cluster server is not started",
						SreeLog.ERROR);
				}

				p = buf.readLine();
			}

			buf.close();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
	}

    private void processArchive(HttpServletRequest req,
        HttpServletResponse res, Hashtable table)
        throws Exception {
        String action = req.getParameter("action");

        if(action == null) {
            // putArchiveInfo fills the page table with the current archive settings before the
            // page is rendered.
            putArchiveInfo(table);
            showPage("/fendato/sree/adm/markup/archive_config.html", res, table);
        }
        else if(action.equals("showBackup")) {
            // The archive backup reuses the shared backup page, suggesting archive.zip as the file
            // name.
            table.put("backup", catalog.getString("Archive Backup"));
            table.put("example", "archive.zip");
            table.put("operation", "config_archive");
            showPage("/fendato/sree/adm/markup/backup.html", res, table);
        }
        else if(action.equals("backup")) {
            XMLContainer xmlCont = createContainer(req);
			XMLContainer retCont = new XMLContainer();

			try {
				// The archive root directory is zipped into a name with the same unpadded
				// timestamp inserted before .zip. A name not ending in .zip gets the timestamp and
				// .zip appended, so archive becomes archive, the digits and .zip. Relative names
				// resolve under sree.home.
				String fname = (String) xmlCont.get("fileName");

				if(fname == null) {
					fname = "archive";
				}

				Calendar now = Calendar.getInstance();
				String str = "" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) +
					now.get(Calendar.DAY_OF_MONTH) + now.get(Calendar.HOUR_OF_DAY) +
					now.get(Calendar.MINUTE) + now.get(Calendar.SECOND);

				String realName = null;

				if(!fname.endsWith(".zip")) {
					realName = fname + str + ".zip";
				}
				else {
					int ind = fname.indexOf(".zip");
					String temp0 = fname.substring(0, ind);
					String temp1 = fname.substring(ind);
					realName = temp0 + str + temp1;
				}

				String dir = SreeEnv.getProperty("report.archive.root");
				File file = new File(realName);

				if(!file.isAbsolute()) {
					realName = new File(SreeEnv.getProperty("sree.home"),
						realName).getAbsolutePath();
				}

				Tool.zipDirectory(dir, realName, true);
				writeAJAXResult(null, res);
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				retCont.put("msg", ex.toString());
				writeAJAXResult(retCont, res);
			}
        }
        else if(action.equals("apply")) {
			XMLContainer xmlCont = createContainer(req);
			String msg = null;

			try {
				// isArchive false turns archiving off: the archive engine is cleared, and only
				// report.archive.storage is taken from the form and saved.
				if("false".equals(xmlCont.get("isArchive"))) {
					ArchiveEngine.clear();
					processNode(xmlCont, "report.archive.storage");
					SreeEnv.save(SreeEnv.getProperty("sree.home", ".")
						+ "/sree.properties");
				}
				else {
					// Otherwise the general archive properties are saved first, then the chosen
					// storage kind is validated and stored by its own handler. msg is the catalog
					// notice only when the storage kind changed, and an unknown kind throws.
					String preStore = SreeEnv.getProperty("report.archive.storage", "No Archive").trim();
					String curStore = (String) xmlCont.get("report.archive.storage");
					XMLContainer resContainer = saveProperties(xmlCont);
					msg = preStore.equals(curStore) ? null : catalog.getString("em.archive.incorrect");

					if("File System".equals(curStore)) {
						handleFileSystemConfig(xmlCont);
					}
					else if("CVS".equals(curStore)) {
						handleCVSConfig(xmlCont);
					}
					else if("Custom Archive".equals(curStore)) {
						handleUserDefinedConfig(xmlCont);
					}
					else {
						throw new RuntimeException("Unsupported storageOption found: " + curStore);
					}
				}

				writeAJAXResult(msg, res);
			}
			catch(Exception ex) {
				// Errors, including those thrown by the storage handlers, are logged and returned;
				// a failure while writing that error reply is ignored.
				try {
					SreeLog.print(ex, SreeLog.ERROR);
					writeAJAXResult(ex, res);
				}
				catch(Exception ex1) {
				}
			}
		}
	}

	private void handleCVSConfig(XMLContainer xmlCont)
		throws Exception {
		// CVS archiving requires a supported JVM
		if(!SUtil.checkJVM("CVS")) {
			throw new Exception(catalog.getString("JVM Not Support"));
		}

		// The $(sree.home) placeholder is expanded only for the checks below; the stored
		// properties are read again from the form by processNode, so they keep the placeholder as
		// the user entered it.
		String repository = (String) xmlCont.get("report.archive.CVSRepository");
		String archiveRoot = (String) xmlCont.get("report.archive.root");
		String path = (String) xmlCont.get("report.archive.CVSpath");
		String sreeHome = SreeEnv.getProperty("sree.home");

		repository = Tool.replace(repository, "$(sree.home)", sreeHome);
		archiveRoot = Tool.replace(archiveRoot, "$(sree.home)", sreeHome);

		// When a root is given it must exist or be creatable and must be a directory. The
		// executable path defaults to cvs and is checked by the store admin.
		if(archiveRoot != null)
		{
			File dir = new File(archiveRoot);
			if(!dir.exists()) {
				if(!dir.mkdirs()) {
					throw new Exception(catalog.getString("em.common.archive.directoryCreateUnable", Tool.toConstantInJavaScript(archiveRoot, "\"")));
				}
			}
			if (!dir.isDirectory()) {
				throw new Exception(catalog.getString("em.common.archive.directoryInvalid", Tool.toConstantInJavaScript(archiveRoot, "\"")));
			}

			path = (path == null || path.equals("")) ? "cvs" : path;
			admin.verifyCVSExecutingPath(path);
		}

		// A non-empty autoConfig creates the repository directory and initializes it through the
		// store admin; without it, the existing root and repository must pass verifyConfig.
		String autoConfig = (String) xmlCont.get("autoConfig");

		if(autoConfig != null && autoConfig.length() != 0) {
			File dir = new File(repository);
			dir.mkdirs();

			if(!dir.exists() || !dir.isDirectory()) {
				throw new Exception(catalog.getString("em.common.archive.directoryInvalid", Tool.toConstantInJavaScript(repository, "\"")));
			}

			admin.configCVSRepository(repository);
		}
		else if(!admin.verifyConfig(archiveRoot, true, repository)) {
			throw new Exception(catalog.getString("em.archive.configIncorrect"));
		}

		// The four properties are stored only after every check has passed, and then saved to
		// sree.properties under sree.home.
		processNode(xmlCont, "report.archive.storage");
		processNode(xmlCont, "report.archive.CVSRepository");
		processNode(xmlCont, "report.archive.root");
		processNode(xmlCont, "report.archive.CVSpath");
		SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
	}

	/**
	 * Each class name given must pass verifyCustomArchive before it is stored, and at least one of
	 * the two must be given, otherwise the not-found error is thrown. When the second class fails,
	 * the first has already been set in SreeEnv but nothing has been saved.
	 */
	private void handleUserDefinedConfig(XMLContainer xmlCont) throws Exception {
		String custoArch = (String) xmlCont.get("report.archive.class");
		String custoStor = (String) xmlCont.get("report.storage.class");
		boolean valid = false;

		// archive class
		if(custoArch != null && custoArch.length() != 0) {
			if(!admin.verifyCustomArchive(custoArch)) {
				throw new Exception(catalog.getString("em.archive.customNoFind"));
			}

			processNode(xmlCont, "report.archive.class");
			valid = true;
		}

		// storage class
		if(custoStor != null && custoStor.length() != 0) {
			if(!admin.verifyCustomArchive(custoStor)) {
				throw new Exception(catalog.getString("em.archive.customNoFind"));
			}

			processNode(xmlCont, "report.storage.class");
			valid = true;
		}

		if(valid) {
			processNode(xmlCont, "report.archive.storage");
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
		}
		else {
			throw new Exception(catalog.getString("em.archive.customNoFind"));
		}
	}

	/**
	 * Creates the root directory when missing and rejects a path that is not a directory. With no
	 * root in the form nothing is stored, not even the storage kind.
	 */
	private void handleFileSystemConfig(XMLContainer xmlCont) throws Exception {
		String root = (String) xmlCont.get("report.archive.root");

		if(root != null) {
			File dir = new File(root);
			if(!dir.exists()) {
				if(!dir.mkdirs())
					throw new Exception(catalog.getString("em.common.archive.directoryCreateUnable", Tool.toConstantInJavaScript(root, "\"")));

			}
			if(!dir.isDirectory())
				throw new Exception(catalog.getString("em.common.archive.directoryInvalid", Tool.toConstantInJavaScript(root, "\"")));

			processNode(xmlCont, "report.archive.storage");
			processNode(xmlCont, "report.archive.root");
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
		}
	}

	/**
	 * Copies one form value into the SreeEnv property of the same name after byte-decoding it,
	 * without saving; callers save afterwards.
	 */
	private void processNode(XMLContainer xmlCont, String value) {
		String str = (String) xmlCont.get(value);
		str = Tool.byteDecode(str);
		String oldStr = SreeEnv.getProperty(value);
		SreeEnv.setProperty(value, str);
	}

	/**
	 * Stores the archive settings shared by all storage kinds and saves them before the
	 * storage-specific handler runs, so these values persist even when that handler later throws.
	 */
	private XMLContainer saveProperties(XMLContainer xmlCont) throws Exception {
		XMLContainer retCont = new XMLContainer();

		processNode(xmlCont, "report.archive.interval");
		processNode(xmlCont, "report.archive.indexing");
		processNode(xmlCont, "report.archive.delete.perm");
		processNode(xmlCont, "report.archive.isTravel");
		processNode(xmlCont, "report.archive.traverse");
		processNode(xmlCont, "report.archive.compress");
		processNode(xmlCont, "archive.fullName");

		SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");

		return retCont;
	}

	/**
	 * Walks fspace depth-first from prefix, where null is the root, building each path as
	 * prefix/name. Directories are created in dspace and recursed into even when creation fails,
	 * and files are copied unless dspace already holds one of different length. Every failure is
	 * stored in exceptions by path and the walk continues, so one bad file does not stop the
	 * import.
	 */
	private void importFiles(String prefix, DataSpace fspace,
		DataSpace dspace, HashMap exceptions) {
		String[] names = fspace.list(prefix);

		for(int i=0; i<names.length; i++) {
			String name = names[i];
			String path = prefix == null ? name : prefix + "/" + name;

			if(fspace.isDirectory(path)) {
				if(!dspace.makeDirectories(path)) {
					exceptions.put(path, catalog.getString("em.dataspace.mkdirFail", path));
				}

				importFiles(path, fspace, dspace, exceptions);
			}
			else {
				// An existing target of the same length is overwritten; only a length difference
				// counts as a conflict.
				if(dspace.exists(null, path) && dspace.getFileLength(null, path) != fspace.getFileLength(null, path)) {
					exceptions.put(path, catalog.getString("em.dataspace.modified"));
				}
				else {
					try {
						copyFile(path, fspace, dspace);
					}
					catch(Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
						exceptions.put(path, ex.toString());
					}
				}
			}
		}
	}

	// copy a file from one dataspace to the other dataspace
	private void copyFile(String name, DataSpace fspace, DataSpace dspace)
		throws Exception {
		InputStream in = null;
		OutputStream out = null;

		try  {
			in = fspace.getInputStream(null, name);
			out = dspace.getOutputStream(null, name);
			Tool.copyTo(in, out);
		}
		finally {
			// Both streams are released through their own data spaces in finally, including when
			// opening the output stream failed and out is still null.
			fspace.releaseInputStream(in);
			dspace.releaseOutputStream(out);
		}
	}

	/** add for backup dataspace
	* @param prefix is the top level directory name in dataspace;
	* @param space zip this dataspace;
	* @param out the stream to be saved;
	* @param file the file is to be saved
	*/
	private void zipDataSpace(String prefix, DataSpace space,
		ZipOutputStream out, String file) {
		String list[] = space.list(prefix);
		BufferedInputStream bin = null;

		for(int i = 0; i<list.length; i++) {

			String fileName = null;

			if(prefix != null) {
				fileName = prefix + "/" + list[i];
			}
			else {
				fileName = list[i];
			}

			// At the root, a name that appears inside the backup file's path is skipped, which
			// keeps the zip being written out of itself.
			if(prefix == null && file != null &&
				file.indexOf(fileName) >= 0) {
				continue;
			}

			// Lock files are skipped at every level of the walk.
			if(fileName.endsWith(".lock")) {
				continue;
			}

			// no need to backup asset.dat in dataspace if using asset.dat file
			if(prefix == null && assetpath.indexOf(fileName) != -1) {
				continue;
			}

			InputStream in = null;

			try {
				// Directories get an entry ending in / and are then zipped recursively with their
				// full path as the new prefix; files are streamed in 1 KB chunks.
				ZipEntry entry = new ZipEntry(
					space.isDirectory(fileName) ? fileName + "/" :
						fileName);
				out.putNextEntry(entry);

				if(space.isDirectory(fileName)) {
					zipDataSpace(fileName, space, out, file);
					continue;
				}

				byte[] buffer = new byte[1024];
				in = space.getInputStream(prefix, list[i]);

				if(in != null) {
					bin = new BufferedInputStream(in);

					int len = -1;

					while((len = bin.read(buffer)) >= 0) {
						out.write(buffer, 0, len);
					}
				}
			}
			catch(IOException ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
			finally {
				if(bin != null) {
					try {
						bin.close();
					}
					catch(IOException ex) {
					}
				}

				space.releaseInputStream(in);
			}
		}
	}

    private void processDatabase(HttpServletRequest req,
        HttpServletResponse res, Hashtable table)
        throws Exception {
        DBConfig config = DBConfig.getDBConfig();
        String action = req.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/database.html", res, table);
        }
		else if("get".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();
			// Each choice list is sent as one comma-joined string beside a selectedItem key with
			// the current value; for types a, b and c a comma follows all but the last, giving
			// a,b,c.
			String[] databases = config.getDatabaseTypes();
			StringBuffer coms = new StringBuffer("");

			for(int i = 0; i < databases.length; i++) {
				String end = i == databases.length - 1 ? "" : ",";
				coms.append(databases[i] + end);
			}

			xmlCont.put("database.database", coms.toString());
			xmlCont.put("database.database.selectedItem",
				config.getDatabase());

			xmlCont.put("database.url", config.getURL());

			// The driver list belongs to the currently configured database type.
			String[] drivers = config.getDriverNames(config.getDatabase());
			coms = new StringBuffer("");

			for(int i = 0; i < drivers.length; i++) {
				String end = i == drivers.length - 1 ? "" : ",";
				coms.append(drivers[i] + end);
			}

			xmlCont.put("database.driver", coms.toString());

			xmlCont.put("database.driver.selectedItem",
				config.getDriver() + "");

			xmlCont.put("database.login", config.getRequiresLogin());

			String user = config.getUser();
			xmlCont.put("database.login.user",
				user == null ? "" : user);

			// The stored password is hashed, so it is unhashed here for the form; an empty string
			// is sent when none is set.
			String pwd = config.getPassword();
			xmlCont.put("database.login.pass",
				pwd == null ? "" : Tool.unhashPassword(pwd));

			xmlCont.put("database.default.database",
				config.getDefaultDB());

			String[] levels = config.getIsolationLevels(config.getDatabase());
			coms = new StringBuffer("");

			for(int i = 0; i < levels.length; i++) {
				String end = i == levels.length - 1 ? "" : ",";
				coms.append(levels[i] + end);
			}

			xmlCont.put("database.iso.level", coms.toString());
			xmlCont.put("database.iso.selectedItem",
				config.getIsolationLevel());

			writeAJAXResult(xmlCont, res);
		}
		else if("edit".equals(action)) {
			XMLContainer xmlCont = createContainer(req);
			// User and password are replaced only when login is required, otherwise the old ones
			// stay. The password is hashed before storing, matching the unhash in get.
			config.setDatabase(
				(String) xmlCont.get("database.database.selectedItem"));
			config.setURL((String) xmlCont.get("database.url"));
			config.setDriver(
				(String) xmlCont.get("database.driver.selectedItem"));
			String log = (String) xmlCont.get("database.login");
			config.setRequiresLogin(log);
			String user = (String) xmlCont.get("database.login.user");
			String password = (String) xmlCont.get("database.login.pass");

			if("true".equals(log)) {
				config.setUser(user);
				config.setPassword(password == null ? null :
					Tool.hashPassword(password));
			}

			config.setDefaultDB((String) xmlCont.get("database.default.database"));

			String level = (String)
				xmlCont.get("database.iso.selectedItem");

			if(level != null) {
				config.setIsolationLevel(level);
			}

			// Pooled connections are dropped so new ones use the new settings, then the metadata
			// refresh runs with the thread marked administrative. The finally block restores the
			// caller's previous flag whether the refresh succeeds or fails.
			DBConnectionPool pool = DBConnectionPool.getDBConnectionPool();
			pool.clear();
			boolean isAdmin = GroupedThread.isThreadAdministrative();

			try {
				SreeEnv.setProperty("report.config.database", "true");
				SreeEnv.save();
				config.save();
				GroupedThread.setThreadAdministrative(true);
				DataSourceRegistry.clear();
				XFactory.getRepository().refreshMetaData();
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
				writeAJAXResult(ex, res);
				return;
			}
			finally {
				GroupedThread.setThreadAdministrative(isAdmin);
			}

			writeAJAXResult(null, res);
		}
		else if("test".equals(action)) {
			XMLContainer xmlCont = createContainer(req);

			// test uses the values from the form, not the saved ones, and the password as typed;
			// without login both user and password stay null. Loading the driver or connecting can
			// throw, which reaches process's catch as the error result.
			String auth = (String) xmlCont.get("database.login");
			String jdbc = (String) xmlCont.get("database.url");
			String driver = (String)
				xmlCont.get("database.driver.selectedItem");
			String defaultDB =
				(String) xmlCont.get("database.default.database");

			String user = null;
			String pass = null;

			if("true".equals(auth)) {
				user = (String) xmlCont.get("database.login.user");
				pass = (String) xmlCont.get("database.login.pass");
			}

			Connection conn = null;
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(jdbc, user, pass);

			try {
				// A default database is applied as the connection catalog; when the driver rejects
				// the plain name, the name is tried again in square brackets, and an error there
				// propagates. The connection is closed either way.
				if(!"".equals(defaultDB) && defaultDB != null) {
					try {
						conn.setCatalog(defaultDB);
					}
					catch(Exception ex) {
						// retry with the name wrapped in brackets
						conn.setCatalog("[" + defaultDB + "]");
					}
				}
			}
			finally {
				conn.close();
			}
			writeAJAXResult(null, res);
		}
		else if("refresh".equals(action)) {
			// refresh answers a change of database type with that type's driver and
			// isolation-level lists, clearing the posted values from the container so only the two
			// lists go back.
			XMLContainer xmlCont = createContainer(req);
			String database = (String)
				xmlCont.get("database.database.selectedItem");
			xmlCont.clear();

			String[] drivers = config.getDriverNames(database);
			StringBuffer coms = new StringBuffer("");

			for(int i = 0; i < drivers.length; i++) {
				String end = i == drivers.length - 1 ? "" : ",";
				coms.append(drivers[i] + end);
			}

			xmlCont.put("database.driver", coms.toString());
			String[] levels = config.getIsolationLevels(database);
			coms = new StringBuffer("");

			for(int i = 0; i < levels.length; i++) {
				String end = i == levels.length - 1 ? "" : ",";
				coms.append(levels[i] + end);
			}

			xmlCont.put("database.iso.level", coms.toString());

			writeAJAXResult(xmlCont, res);
		}
		else {
			throw new Exception("Undefined action: " + action);
		}
	}

	// data source configuration page
	private void processDatasource(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/datasource.html", res, table);
		}
		else if("get".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();
			// Registry and library paths are reported in their $(sree.home) form when they were
			// never set.
			xmlCont.put("datasource.registry.file",
				SreeEnv.getProperty("datasource.registry.file",
				"$(sree.home)/datasource.xml"));
			xmlCont.put("query.registry.file",
				SreeEnv.getProperty("query.registry.file",
				"$(sree.home)/query.xml"));
			xmlCont.put("query.variable.unique",
					ReportEnv.getProperty("query.variable.unique", "false"));
			xmlCont.put("stylereport.library.file",
				SreeEnv.getProperty("stylereport.library.file",
				"$(sree.home)/stylereport.srl"));

			// The pool setting picks one of three radio buttons: empty means the default pool; a
			// class in the fendato.uql.jdbc package means a JNDI pool whose sub-choice is 1 or 2
			// when the class name contains one of two known pool names and 0 otherwise; anything
			// else is shown as a user class.
			String str = SreeEnv.getProperty("jdbc.connection.pool", "");

			if(str.equals("")) {
				xmlCont.put("DEFAULT_POOL_SELECT", "checked");
			}
			else if(str.indexOf("fendato.uql.jdbc") != -1) {
				xmlCont.put("JNDI_POOL_SELECT", "checked");
				xmlCont.put("jdni.pool.select", "0");

				if(str.indexOf("WebLogicConnectionPool") != -1) {
					xmlCont.put("jdni.pool.select", "1");
				}
				else if(str.indexOf("WebSphereConnectionPool") != -1) {
					xmlCont.put("jdni.pool.select", "2");
				}
			}
			else {
				xmlCont.put("user.connection.pool", str);
				xmlCont.put("USER_POOL_SELECT", "checked");
			}

			writeAJAXResult(xmlCont, res);
		}
		else if("edit".equals(action)) {
			// Each changed registry setting is followed by clearing the registry and XFactory
			// caches so the next lookup rereads the file; the library manager is restarted after
			// the library path changes.
			XMLContainer xmlCont = createContainer(req);
			SreeEnv.setProperty("datasource.registry.file",
				(String) xmlCont.get("datasource.registry.file"));
			DataSourceRegistry.clear();
			XFactory.clear();

			SreeEnv.setProperty("query.registry.file",
				(String) xmlCont.get("query.registry.file"));
			QueryRegistry.clear();
			XFactory.clear();

			ReportEnv.setProperty("query.variable.unique",
					(String) xmlCont.get("query.variable.unique"));

			SreeEnv.setProperty("stylereport.library.file",
				(String) xmlCont.get("stylereport.library.file"));
			LibManager.restart();

			// The pool class and the host and port values are stored, and the caches are cleared
			// once more so data sources pick up the pool change; only then is the file saved.
			SreeEnv.setProperty("jdbc.connection.pool",
				(String) xmlCont.get("jdbc.connection.pool"));
			ReportEnv.setProperty("weblogic.cp.host",
				(String) xmlCont.get("weblogic.cp.host"));
			ReportEnv.setProperty("weblogic.cp.port",
				(String) xmlCont.get("weblogic.cp.port"));
			DataSourceRegistry.clear();
			XFactory.clear();
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
			writeAJAXResult(null, res);
		}
		else if("refreshMetadata".equals(action)) {
			// refreshMetadata reloads repository metadata and clears the XFactory cache without
			// changing any setting.
			XFactory.getRepository().refreshMetaData();
			XFactory.clear();
			writeAJAXResult(null, res);
		}
		else {
			throw new Exception("Undefined action: " + action);
		}
	}

	// email server configuration page
	private void processMail(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/mail.html", res, table);
		}
		else if("get".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();

			xmlCont.put("mail.smtp.host",
				SreeEnv.getProperty("mail.smtp.host", ""));
			xmlCont.put("mail.jndi.url",
					SreeEnv.getProperty("mail.jndi.url", ""));
			xmlCont.put("mail.smtp.auth",
				SreeEnv.getProperty("mail.smtp.auth", "false"));
			xmlCont.put("mail.smtp.user",
				SreeEnv.getProperty("mail.smtp.user", ""));
			// The stored SMTP password is hashed, so it is unhashed for display.
			xmlCont.put("mail.smtp.pass",
				Tool.unhashPassword(SreeEnv.getProperty("mail.smtp.pass", "")));
			xmlCont.put("mail.from.address",
				SreeEnv.getProperty("mail.from.address", ""));
			xmlCont.put("mail.subject.format",
				SreeEnv.getProperty("mail.subject.format", ""));
			xmlCont.put("mail.notification.subject.format",
				SreeEnv.getProperty("mail.notification.subject.format", ""));
			xmlCont.put("mail.attachment.max",
				SreeEnv.getProperty("mail.attachment.max", "-1"));
			xmlCont.put("mail.split.message",
				SreeEnv.getProperty("mail.split.message", ""));
			xmlCont.put("mail.zip",
				SreeEnv.getProperty("mail.zip", "false"));
			xmlCont.put("system.admin.address",
				SreeEnv.getProperty("system.admin.address"));

			writeAJAXResult(xmlCont, res);
		}
		else if("edit".equals(action)) {
			XMLContainer xmlCont = createContainer(req);
			// User and password are replaced only when authentication is true; turning
			// authentication off keeps the old credentials stored.
			String auth = (String) xmlCont.get("mail.smtp.auth");
			SreeEnv.setProperty("mail.smtp.auth", auth);

			if(auth != null && auth.equals("true")) {
				String user = (String) xmlCont.get("mail.smtp.user");
				String pwd = (String) xmlCont.get("mail.smtp.pass");
				SreeEnv.setProperty("mail.smtp.user", user);
				SreeEnv.setProperty("mail.smtp.pass", Tool.hashPassword(pwd));
			}

			SreeEnv.setProperty("mail.smtp.host",
				(String) xmlCont.get("mail.smtp.host"));
			SreeEnv.setProperty("mail.jndi.url",
					(String) xmlCont.get("mail.jndi.url"));
			SreeEnv.setProperty("mail.from.address",
				(String) xmlCont.get("mail.from.address"));
			SreeEnv.setProperty("mail.subject.format",
				(String) xmlCont.get("mail.subject.format"));
			SreeEnv.setProperty("mail.notification.subject.format",
				(String) xmlCont.get("mail.notification.subject.format"));
			SreeEnv.setProperty("mail.attachment.max",
				(String) xmlCont.get("mail.attachment.max"));
			SreeEnv.setProperty("mail.split.message",
				(String) xmlCont.get("mail.split.message"));
			SreeEnv.setProperty("mail.zip",
				(String) xmlCont.get("mail.zip"));
			SreeEnv.setProperty("system.admin.address",
				(String) xmlCont.get("system.admin.address"));
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
			writeAJAXResult(null, res);
		}
		else {
			throw new Exception("Undefined action: " + action);
		}
	}

	private void processPrinter(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/server_printers.html", res,
				table);
		}
		else if("get".equals(action)) {
			// get answers a one-column grid: a header row followed by the configured printers
			// sorted by name. With none configured, only the header row is sent.
			String str = SreeEnv.getProperty("replet.repository.printers", "");

			if(str.length() > 0) {
				String[] ss = Tool.split(str, ',');
				Arrays.sort(ss);
				String[][] out = new String[ss.length + 1][1];
				out[0][0] = catalog.getString("Printer");

				for(int i = 0; i < ss.length; i++) {
					out[i + 1][0] = ss[i];
				}

				writeAJAXResult(getGridModel(out), res);
			}
			else {
				String[][] out = new String[1][1];
				out[0][0] = catalog.getString("Printer");
				writeAJAXResult(getGridModel(out), res);
			}
		}
		else if("getSystemPrinters".equals(action)) {
			// System printer names are joined with commas, so A, B and C become A,B,C.
			String[] pln = Common.getSystemPrinters();
			StringBuffer coms = new StringBuffer("");

			for(int i = 0; i < pln.length; i++) {
				coms.append(pln[i]);

				if(i < pln.length - 1) {
					coms.append(",");
				}
			}

			XMLContainer xmlCont = new XMLContainer();
			xmlCont.put("system.printers", coms.toString());
			writeAJAXResult(xmlCont, res);
		}
		else if("add".equals(action) || "edit".equals(action) ||
			"delete".equals(action)) {
			XMLContainer xmlCont = createContainer(req);

			String str = SreeEnv.getProperty("replet.repository.printers", "");
			String npn = (String) xmlCont.get("nprinter");
			String opn = (String) xmlCont.get("oprinter");

			// Wrapping both sides in commas makes the duplicate test match whole names: with a,b
			// stored, adding b finds ,b, in ,a,b, and changes nothing, while adding bb appends it.
			if("add".equals(action)) {
				if(str.equals("")) {
					str = npn;
				}
				// add a new printer
				else if(("," + str + ",").indexOf("," + npn + ",") < 0) {
					str += "," + npn;
				}
			}
			else if("edit".equals(action)) {
				// replaceString swaps or removes opn in the list, and listeners receive the old
				// and new names, with an empty new name for a delete. Removing the last printer
				// makes replaceString return null, which is then passed to setProperty.
				str = replaceString(str, opn, npn, ',');
				firePropertyChange(this, "replet.repository.printers", opn,
					npn);
			}
			else {
				str = replaceString(str, opn, "", ',');
				firePropertyChange(this, "replet.repository.printers", opn, "");
			}

			SreeEnv.setProperty("replet.repository.printers", str);
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
			writeAJAXResult(null, res);
		}
		else {
			throw new Exception("Undefined action: " + action);
		}
	}

	// locale configuration page
	private void processLocalization(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			// For the page, each available locale code is paired with its label as code/label and
			// joined with semicolons, for example en_US/English;fr/French. Empty codes from a
			// blank setting are skipped.
			String str = SreeEnv.getProperty("locale.available", "");
			String[] names = str.split(":");
			StringBuffer coms = new StringBuffer();
			Properties prop = SUtil.loadLocaleProperties();

			for(int i = 0; i < names.length; i++) {
				if(!"".equals(names[i])) {
					String name = names[i] + "/" + prop.getProperty(names[i]);

					if(coms.length() > 0) {
						coms.append(";");
					}

					coms.append(name);
				}
			}

			table.put("locales", coms.toString());
			showPage("/fendato/sree/adm/markup/localization.html", res,
				table);
		}
		else if("get".equals(action)) {
			// The grid splits each sorted code at its first underscore into language and country,
			// so en_US gives en and US while fr gives fr and an empty country; the label comes
			// from the locale properties.
			String str = SreeEnv.getProperty("locale.available", "");

			if(str.length() > 0) {
				String[] ss = str.split(":");
				Arrays.sort(ss);
				String[][] out = new String[ss.length + 1][3];
				out[0][0] = catalog.getString("Language");
				out[0][1] = catalog.getString("Country");
				out[0][2] = catalog.getString("Locale Label");

				Properties prop = SUtil.loadLocaleProperties();

				for(int i = 0; i < ss.length; i++) {
					String str2 = ss[i];
					int end = str2.indexOf('_');
					out[i + 1][0] = end < 0 ? str2 : str2.substring(0, end);
					out[i + 1][1] = end < 0 ? "" : str2.substring(end + 1);
					out[i + 1][2] = prop.getProperty(str2);
				}

				writeAJAXResult(getGridModel(out), res);
			}
			else {
				String[][] out = new String[1][3];
				out[0][0] = catalog.getString("Language");
				out[0][1] = catalog.getString("Country");
				out[0][2] = catalog.getString("Locale Label");
				writeAJAXResult(getGridModel(out), res);
			}
		}
		else if("add".equals(action) || "edit".equals(action) ||
			"delete".equals(action)) {
			// All three actions post the complete list in the same code/label;code/label form,
			// which replaces both locale.available and the label file. Each pair splits at the
			// slash, and a pair without one throws. Listeners receive the old list and the new one
			// as a StringBuffer.
			XMLContainer xmlCont = createContainer(req);
			String locales = SreeEnv.getProperty("locale.available", "");
			String nlocales = (String) xmlCont.get("locale.available");
			Properties prop = new Properties();
			StringBuffer coms = new StringBuffer();

			if(nlocales != null && nlocales.length() > 0) {
				String[] names = nlocales.split(";");

				for(int i = 0; i < names.length; i++) {
					if(!"".equals(names[i])) {
						String[] values = names[i].split("/");
						prop.setProperty(values[0], values[1]);

						if(coms.length() > 0) {
							coms.append(":");
						}

						coms.append(values[0]);
					}
				}
			}

			SreeEnv.setProperty("locale.available", coms.toString());
			SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
			SUtil.saveLocaleProperties(prop);
			firePropertyChange(this, "locale.available", locales, coms);
			writeAJAXResult(null, res);
		}
		else {
			throw new Exception("Undefined action: " + action);
		}
	}

    /**
     * Process the PDF page.
     */
    private void processPDF(HttpServletRequest req, HttpServletResponse res,
        Hashtable table) throws Exception {
        // The section name is recovered from op the same way process does, to tell the PDF options
        // page from the font mapping page.
        String name = req.getParameter("op");
        name = name.substring(7);
        String action = req.getParameter("action");

        if("pdf".equals(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/pdf_config.html", res,
                    table);
            }
            else if("get_config".equalsIgnoreCase(action)) {
                XMLContainer xmlCont = new XMLContainer();

                // Unset settings are reported with these defaults; set_config stores all twelve
                // posted values without checking them.
                xmlCont.put("pdf.compress.text",
                    SreeEnv.getProperty("pdf.compress.text", "true"));
                xmlCont.put("pdf.compress.image",
                    SreeEnv.getProperty("pdf.compress.image", "true"));
                xmlCont.put("pdf.output.ascii",
                    SreeEnv.getProperty("pdf.output.ascii", "false"));
                xmlCont.put("pdf.map.symbols",
                    SreeEnv.getProperty("pdf.map.symbols", "true"));
                xmlCont.put("pdf.open.bookmark",
                    SreeEnv.getProperty("pdf.open.bookmark", "false"));
                xmlCont.put("pdf.open.thumbnail",
                    SreeEnv.getProperty("pdf.open.thumbnail", "false"));
                xmlCont.put("pdf.embed.font",
                    SreeEnv.getProperty("pdf.embed.font", "false"));
                xmlCont.put("pdf.embed.cmap",
                    SreeEnv.getProperty("pdf.embed.cmap", "false"));
                xmlCont.put("pdf.generate.links",
                    SreeEnv.getProperty("pdf.generate.links", "true"));
                xmlCont.put("font.afm.path",
                    SreeEnv.getProperty("font.afm.path", ""));
                xmlCont.put("font.truetype.path",
                    SreeEnv.getProperty("font.truetype.path", ""));
                xmlCont.put("pdf.output.attachment",
                    SreeEnv.getProperty("pdf.output.attachment", "embed"));

                writeAJAXResult(xmlCont, res);
            }
            else if("set_config".equalsIgnoreCase(action)) {
                XMLContainer xmlCont = createContainer(req);

                SreeEnv.setProperty("pdf.compress.text",
                    (String) xmlCont.get("pdf.compress.text"));
                SreeEnv.setProperty("pdf.compress.image",
                    (String) xmlCont.get("pdf.compress.image"));
                SreeEnv.setProperty("pdf.output.ascii",
                    (String) xmlCont.get("pdf.output.ascii"));
                SreeEnv.setProperty("pdf.map.symbols",
                    (String) xmlCont.get("pdf.map.symbols"));
                SreeEnv.setProperty("pdf.open.bookmark",
                    (String) xmlCont.get("pdf.open.bookmark"));
                SreeEnv.setProperty("pdf.open.thumbnail",
                    (String) xmlCont.get("pdf.open.thumbnail"));
                SreeEnv.setProperty("pdf.embed.font",
                    (String) xmlCont.get("pdf.embed.font"));
                SreeEnv.setProperty("pdf.embed.cmap",
                    (String) xmlCont.get("pdf.embed.cmap"));
                SreeEnv.setProperty("pdf.generate.links",
                    (String) xmlCont.get("pdf.generate.links"));
                SreeEnv.setProperty("font.afm.path",
                    (String) xmlCont.get("font.afm.path"));
                SreeEnv.setProperty("font.truetype.path",
                    (String) xmlCont.get("font.truetype.path"));
                SreeEnv.setProperty("pdf.output.attachment",
                    (String) xmlCont.get("pdf.output.attachment"));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
        else if("pdfFonts".equals(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/pdf_map.html", res,
                    table);
            }
            else if("get".equals(action)) {
                // pdf.font.mapping holds pairs of the form truetype:cid separated by semicolons.
                // Row 0 of the grid is the header, so the array has one more row than there are
                // pairs and rows fill from 1. A pair splits at its first colon, so A:B;C:D gives
                // rows A,B and C,D; with no setting only the header is sent.
                String str = SreeEnv.getProperty("pdf.font.mapping");
                String[][] fonts = null;

                if(str != null) {
                    StringTokenizer ss = new StringTokenizer(str, ";");
                    int nfonts = ss.countTokens();
                    fonts = new String[nfonts+1][2];

		    if(nfonts != 0) {
			int i = 1;

			while(ss.hasMoreTokens()) {
			    String font = ss.nextToken();
			    int end = font.indexOf(":");
			    fonts[i][0] = font.substring(0, end);
			    fonts[i][1] = font.substring(end + 1);
			    i++;
			}
		    }
                }
                else {
                    fonts = new String[1][2];
                }

                fonts[0][0] = catalog.getString("TrueType Font");
                fonts[0][1] = catalog.getString("CID Font");
                writeAJAXResult(getGridModel(fonts), res);
            }
            else if("add".equals(action)) {
                XMLContainer xmlCont = createContainer(req);
                String trueFont = (String) xmlCont.get("trueType");
                String cidFont = (String) xmlCont.get("cid");
                // A new pair is appended after a semicolon, or becomes the whole value when no
                // mapping exists yet.
                String newFont = trueFont + ":" + cidFont;
                String oldFont = SreeEnv.getProperty("pdf.font.mapping");
                SreeEnv.setProperty("pdf.font.mapping", oldFont == null ?
                    newFont : oldFont +";"+ newFont);
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
            else if("edit".equals(action)) {
                XMLContainer xmlCont = createContainer(req);
                // Values are read with "" + so a missing field becomes the text null instead of
                // failing; the old pair is looked up as a whole list item.
                String oldTrue = "" + xmlCont.get("otrueType");
                String oldCid = "" + xmlCont.get("ocid");
                String newTrue = "" + xmlCont.get("trueType");
                String newCid = "" + xmlCont.get("cid");
                String oldFont = oldTrue + ":" + oldCid;
                String newFont = newTrue + ":" + newCid;
                String str = SreeEnv.getProperty("pdf.font.mapping");
                SreeEnv.setProperty("pdf.font.mapping",
                    replaceString(str, oldFont, newFont, ';'));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
            else if("delete".equals(action)) {
                XMLContainer xmlCont = createContainer(req);
                String trueFont = (String) xmlCont.get("trueType");
                String cidFont = (String) xmlCont.get("cid");
                String oldFont = trueFont + ":" + cidFont;
                // Deleting the last pair makes replaceString return null, which is passed to
                // setProperty.
                String str = SreeEnv.getProperty("pdf.font.mapping");
                SreeEnv.setProperty("pdf.font.mapping",
                    replaceString(str, oldFont, "", ';'));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
    }

    /**
     * Replace an item in a delimited list. An empty replacingStr removes
     * the item. Returns null if the resulting list is empty.
     */
    private String replaceString(String str, String replacedStr,
        String replacingStr, char delim)
    {
        // Wrapping the list in delimiters lets the search match whole items: with a,b,c, replacing
        // b by x searches ,a,b,c, for ,b,, keeps ,a, and joins x, and c, to give ,a,x,c,, whose
        // edge delimiters are then stripped to a,x,c. Removing b instead gives ,a,c, and then a,c.
        str = delim + str + delim;
        int index = str.indexOf(delim + replacedStr + delim);

        str = str.substring(0, index + 1) +
	    (replacingStr.equals("") ? "" : replacingStr + delim) +
            str.substring(index + (delim + replacedStr + delim).length());

        if(str.length() > 0 && str.charAt(0) == delim) {
            str = str.substring(1);
        }

        if(str.length() > 0 && str.charAt(str.length()-1) == delim) {
            str = str.substring(0, str.length()-1);
        }

        // Removing the only item leaves a single delimiter, which the first trim reduces to empty
        // text, so null is returned.
        return str.length() == 0 ? null : str;
    }

    /** process the log pages.
     */
    private void processLog(HttpServletRequest req, HttpServletResponse res,
        Hashtable table) throws Exception {
        String name = req.getParameter("op");
        name = name.substring(7);
        String action = req.getParameter("action");

        if("logConfig".equalsIgnoreCase(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/log_config.html", res,
                    table);
            }
            else if("get_config".equalsIgnoreCase(action)) {
                XMLContainer xmlCont = new XMLContainer();
                // get_config reports the log settings; the file shown is the resolved server log
                // path, and sendLogTo falls back to the administrator address when log.mail.to is
                // unset.
                xmlCont.put("stderr", SreeEnv.getProperty("log.output.stderr",
                    "true"));
                xmlCont.put("performance",
                    SreeEnv.getProperty("log.output.performance", ""));
                xmlCont.put("file", getLogFile(false));
                String deleg = SreeEnv.getProperty("log.delegate.class");

                if(deleg != null) {
                    xmlCont.put("delegate", deleg);
                }

                xmlCont.put("level", SreeEnv.getProperty("log.detail.level", "" + ReportLog.INFO));
                xmlCont.put("maxlogsize", "" +
					SreeEnv.getProperty("report.log.max", "10485760"));

                String sendLogTo = SreeEnv.getProperty("log.mail.to");

                if(sendLogTo == null) {
                    sendLogTo = SreeEnv.getProperty("system.admin.address", "");
                }

                xmlCont.put("sendLogTo", sendLogTo);
                writeAJAXResult(xmlCont, res);
            }
            else if("save_config".equalsIgnoreCase(action)) {
                XMLContainer xmlCont = createContainer(req);
                // A delegate class, when given, is instantiated once to show it loads and
                // implements ReportLog.Delegate. A missing or wrong class is reported and nothing
                // is saved; other instantiation errors propagate to process.
                String cls = (String) xmlCont.get("delegate");

                ReportLog.Delegate deleg = null;

                if(cls != null) {
                    try {
                        deleg = (ReportLog.Delegate)
							Class.forName(cls).newInstance();
                    }
                    catch(ClassNotFoundException ex) {
                        String mess = catalog.getString("em.task.notFindCertainClass", cls);
                        SreeLog.print(mess, SreeLog.ERROR);
                        writeAJAXResult(mess, res);
                        return;
                    }
                    catch(ClassCastException ex) {
                        String mess = catalog.getString("em.config.notClassDelegate", cls);
                        SreeLog.print(mess, SreeLog.ERROR);
                        writeAJAXResult(mess, res);
                        return;
                    }
                }

                // All values are stored and saved together, and the reply always carries the same
                // catalog notice text.
                SreeEnv.setProperty("log.delegate.class", cls);
                SreeEnv.setProperty("log.output.stderr",
                    (String) xmlCont.get("stderr"));
                SreeEnv.setProperty("log.output.performance",
                    (String) xmlCont.get("performance"));
                SreeEnv.setProperty("log.detail.level",
                    (String) xmlCont.get("level"));
                SreeEnv.setProperty("report.log.max",
                    (String) xmlCont.get("maxlogsize"));
                SreeEnv.setProperty("log.mail.to",
                    (String) xmlCont.get("sendLogTo"));
                SreeEnv.save(SreeEnv.getProperty("sree.home", ".") +
                    "/sree.properties");

                String montAlert = catalog.getString("em.archive.incorrect");
                writeAJAXResult(montAlert, res);
            }
        }
        else if(name.equals("logSree") || name.equals("logSchedule")) {
            // logSree shows the server log and logSchedule the schedule log; only the server log
            // view gets send set to true, and op is rebuilt with its config_ prefix for the page.
            String logFile = getLogFile(name.equals("logSchedule"));
            table.put("send", "" + name.equals("logSree"));
            table.put("op", "config_" + name);

            if(action == null) {
                // The first view shows the last 500 lines.
                table.put("lines", "500");
                getLog(logFile, 500, false, table);
                showPage("/fendato/sree/adm/markup/log_view.html", res,
                    table);
            }
            else if("getLog".equals(action)) {
                // lines must be numeric or parsing throws; showAll makes getLog use
                // log.view.maximum instead.
                int lines = Integer.parseInt(req.getParameter("lines"));
                boolean showAll =
                    "true".equals(req.getParameter("showAll"));
                table.put("lines", "" + lines);
                table.put("showAll", "" + showAll);
                getLog(logFile, lines, showAll, table);
                showPage("/fendato/sree/adm/markup/log_view.html", res,
                    table);
            }
            else if("clearLog".equals(action)) {
                clearLogFile(logFile);
                writeAJAXResult(null, res);
            }
            else if("sendLog".equals(action)) {
                // A mail failure is returned as the result instead of being thrown, and success
                // reports the recipient address that was used.
                try {
                    String to = sendLogFile(logFile, name);
                    writeAJAXResult(catalog.getString("em.configLog.sentSuccess", to),
						res);
                }
                catch(Exception ex) {
                    writeAJAXResult(ex, res);
                }
            }
        }
        else if(name.equals("logJava")) {
            // The Java page uses the values captured in the constructor, with the class path
            // already split into <br>-separated lines.
            table.put("java_version", javaVer);
            table.put("jdk_Location", jdkLocation);
            table.put("java_class_path", classPath);
            showPage("/fendato/sree/adm/markup/java.html", res, table);
        }
    }

    /** process the DHTML pages.
     */
    private void processDHTML(HttpServletRequest req, HttpServletResponse res,
        Hashtable table) throws Exception {
        String name = req.getParameter("op");
        name = name.substring(7);
        String action = req.getParameter("action");

        if("dhtml".equalsIgnoreCase(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/dhtml.html", res, table);
            }
            else if(action.equals("getDHTMLOptions")) {
                XMLContainer xmlCont = new XMLContainer();
                xmlCont.put("paramDialogTemp",
                    SreeEnv.getProperty("html.parameter.dialog", ""));
                xmlCont.put("paramDialogCss",
                    SreeEnv.getProperty("html.parameter.dialog.css", ""));
                xmlCont.put("errorPage",
                    SreeEnv.getProperty("dhtml.error.page", ""));
                xmlCont.put("toolDialogCss",
                    SreeEnv.getProperty("html.tool.dialog.css", ""));
                xmlCont.put("rsTitle",
					SreeEnv.getProperty("html.repservlet.title", ""));
                xmlCont.put("rHeader",
					SreeEnv.getProperty("html.repository.header", ""));
                xmlCont.put("rFooter",
					SreeEnv.getProperty("html.repository.footer", ""));
                xmlCont.put("pFooter",
					SreeEnv.getProperty("html.page.footer", ""));

                // Colors may be stored with or without a leading #, which is removed before
                // sending, so #FFFFFF and FFFFFF both appear as FFFFFF.
                String pBgcolor =
					SreeEnv.getProperty("html.background", "FFFFFF");

                if(pBgcolor.startsWith("#")) {
                    pBgcolor = pBgcolor.substring(1);
                }

                xmlCont.put("pBgcolor", pBgcolor);
                // The session timeout is kept in milliseconds and shown in minutes: the default
                // 1200000 divided by 60000 gives 20.0.
                String session = SreeEnv.getProperty("html.session.timeout",
                    "1200000");
                xmlCont.put("session", "" + (Double.parseDouble(session)/60000));
                xmlCont.put("grouping",
					SreeEnv.getProperty("html.grouping.toc", "true"));
                xmlCont.put("toolStyle",
					SreeEnv.getProperty("html.toolbar.text", "false"));
                xmlCont.put("queueVisible",
					SreeEnv.getProperty("html.queue.visible", "true"));
                xmlCont.put("toolVisible",
					SreeEnv.getProperty("html.toolbar.visible", "true"));

                String toolLocation = SreeEnv.getProperty("html.toolbar.location", "top");

				// Left and right toolbar locations are reported as top.
				if(toolLocation.equalsIgnoreCase("left") ||
				   toolLocation.equalsIgnoreCase("right"))
					toolLocation = "top";

				xmlCont.put("toolLocation", toolLocation);

                String toolBgcolor = SreeEnv.getProperty("html.toolbar.background",
					"F3F3EE");

                if(toolBgcolor.startsWith("#")) {
                    toolBgcolor = toolBgcolor.substring(1);
                }

                xmlCont.put("toolBgcolor", toolBgcolor);
                String toolFtcolor = SreeEnv.getProperty("html.toolbar.font",
					"000000");

                if(toolFtcolor.startsWith("#")) {
                    toolFtcolor = toolFtcolor.substring(1);
                }

                xmlCont.put("toolFtcolor", toolFtcolor);

                writeAJAXResult(xmlCont, res);
            }
            else if(action.equals("setDHTMLOptions")) {
                XMLContainer xmlCont = createContainer(req);
                // Each template or stylesheet path is checked before it is stored. A missing
                // resource throws IOException at the first bad path, after the properties before
                // it were set but before anything is saved.
                checkResource((String) xmlCont.get("paramDialogTemp"));
                SreeEnv.setProperty("html.parameter.dialog",
					(String) xmlCont.get("paramDialogTemp"));
                checkResource((String) xmlCont.get("paramDialogCss"));
                SreeEnv.setProperty("html.parameter.dialog.css",
					(String) xmlCont.get("paramDialogCss"));
                checkResource((String) xmlCont.get("errorPage"));
                SreeEnv.setProperty("dhtml.error.page",
					(String) xmlCont.get("errorPage"));
                checkResource((String) xmlCont.get("toolDialogCss"));
                SreeEnv.setProperty("html.tool.dialog.css",
					(String) xmlCont.get("toolDialogCss"));
                SreeEnv.setProperty("html.repservlet.title",
					(String) xmlCont.get("rsTitle"));
                SreeEnv.setProperty("html.repository.header",
					(String) xmlCont.get("rHeader"));
                SreeEnv.setProperty("html.repository.footer",
					(String) xmlCont.get("rFooter"));
                SreeEnv.setProperty("html.page.footer",
					(String) xmlCont.get("pFooter"));

                SreeEnv.setProperty("html.background",
					(String) xmlCont.get("pBgcolor"));
                SreeEnv.setProperty("html.session.timeout",
					(String) xmlCont.get("session"));
                SreeEnv.setProperty("html.grouping.toc",
					(String) xmlCont.get("grouping"));
                SreeEnv.setProperty("html.toolbar.text",
					(String) xmlCont.get("toolStyle"));
                SreeEnv.setProperty("html.queue.visible",
					(String) xmlCont.get("queueVisible"));
                SreeEnv.setProperty("html.toolbar.visible",
					(String) xmlCont.get("toolVisible"));
                SreeEnv.setProperty("html.toolbar.location",
					(String) xmlCont.get("toolLocation"));
                SreeEnv.setProperty("html.toolbar.background",
					(String) xmlCont.get("toolBgcolor"));
                SreeEnv.setProperty("html.toolbar.font",
					(String) xmlCont.get("toolFtcolor"));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
        else if("dhtmlToolbar".equals(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/dhtml_toolbar_options.html",
					res, table);
            }
            else if(action.equals("getToolbarOptions")) {
                // The toolbar grid lists each button's id, visibility and name under a header row,
                // in the order SUtil returns them.
                List eles = SUtil.getToolBarElements();
                int len = eles.size();
                String[][] bars = new String[len + 1][3];
                bars[0][0] = catalog.getString("Toolbar Buttons");
                bars[0][1] = catalog.getString("Visible");
                bars[0][2] = catalog.getString("Arrange");

                for(int i = 0; i < len; i++) {
                    SUtil.ToolBarElement ele = (SUtil.ToolBarElement) eles.get(i);
                    bars[i + 1][0] = ele.id;
                    bars[i + 1][1] = ele.visible;
                    bars[i + 1][2] = ele.name;
                }

                writeAJAXResult(getGridModel(bars), res);
            }
            else if(action.equals("setToolbarOptions")) {
                XMLContainer xmlCont = createContainer(req);
                // barStr holds one entry per button separated by ^, each split at ~ into fields
                // where the third names the property and the second is its value. The entry's
                // position is saved under that property plus .index, so a first entry id~true~key
                // sets key to true and key.index to 0.
                String barStr = (String) xmlCont.get("barStr");
                String[] strs = Tool.split(barStr, '^');

                for(int i = 0; i < strs.length; i++) {
                    String[] wds = Tool.split(strs[i], '~');
                    SreeEnv.setProperty(wds[2], wds[1]);
                    SreeEnv.setProperty(wds[2] + ".index", i + "");
                }

                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
        else if("dhtmlToolbarIcon".equalsIgnoreCase(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/dhtml_toolbar_icons.html",
					res, table);
            }
            else if(action.equals("getToolbarIcons")) {
                XMLContainer xmlCont = new XMLContainer();
                // The three built-in button set paths count as default; any other path is reported
                // as custom together with its directory.
                String buttonset = SreeEnv.getProperty("repository.buttonset",
					"/fendato/sree/web/images/buttonsets/");

                if(buttonset.equals("/fendato/sree/web/images/buttonsets/light/") ||
                    buttonset.equals("/fendato/sree/web/images/buttonsets/dark/") ||
                    buttonset.equals("/fendato/sree/web/images/buttonsets/")) {
					xmlCont.put("iconType", "default");
				}
                else {
                    xmlCont.put("iconType", "custom");
                    xmlCont.put("imgdir", buttonset);
                }

                writeAJAXResult(xmlCont, res);
            }
            else if(action.equals("setToolbarIcons")) {
                XMLContainer xmlCont = createContainer(req);
                // The directory gets a trailing slash and must contain refresh.gif on the class
                // path, otherwise the load error is returned and nothing changes. The default set
                // stores height 0; other sets take the toolbar height from refresh.gif's pixel
                // height, and a read or decode failure leaves the old height in place.
                String imgdir = (String) xmlCont.get("imgdir");

                if(!imgdir.endsWith("/")) {
					imgdir += "/";
				}
                URL url = getClass().getResource(imgdir + "refresh.gif");

                if(url == null) {
                    writeAJAXResult(catalog.getString("em.maxsession.loadFailed") + " " +
						catalog.getString("em.maxsession.onClassPath"), res);
                    return;
                }

                if(imgdir.equals("/fendato/sree/web/images/buttonsets/")) {
					SreeEnv.setProperty("html.toolbar.height", "0");
				}
                else {
                    try {
                        InputStream input = getClass().getResourceAsStream(imgdir +
                            "refresh.gif");
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte[] data = new byte[4096];
                        int len;

                        while((len = input.read(data)) >= 0) {
							bout.write(data, 0, len);
						}

                        input.close();

                        if(bout.size() > 0) {
                            BufferedImage image = ImageIO.read(
								new ByteArrayInputStream(bout.toByteArray()));
                            SreeEnv.setProperty("html.toolbar.height",
								image.getHeight() + "");
                        }
                    }
                    catch(Exception ex) {
                    }
                }

                SreeEnv.setProperty("repository.buttonset", imgdir);
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
        else if("dhtmlMenu".equalsIgnoreCase(name)) {
            if(action == null) {
                // When the setting yields no values, every supported format is checked; otherwise
                // only formats whose option key appears in the list.
                String[] values = Tool.split(
                    SreeEnv.getProperty("export.menu.options"), ',');
                ExportType type;
                int[] supportedTypes = Builder.getSupportedExportTypes();
                StringBuffer buf = new StringBuffer();
				String key, check;
                boolean checked;
                int count = 0;

                for(int i = 0; i < supportedTypes.length; i++) {
                    type = Builder.getExportType(supportedTypes[i]);

                    if(type.isExportSupported()) {
                        key = type.getFormatOption();
                        check = catalog.getString(type.getDescription());
                        checked = values.length == 0;

                        for(int j = 0; !checked && j < values.length; j++) {
                            if(key.equals(values[j])) {
								checked = true;
							}
                        }

                        // Checkboxes are laid out two per table row: even counts open a row and
                        // odd ones close it, so with three formats the third opens a row that the
                        // check after the loop closes.
                        if(count % 2 == 0) {
                            buf.append("<tr><td width='50%'><input type=\"checkbox\" " +
                                "name=\"export\" value=\"" + key + "\"" +
                                (checked ? " checked" : "") + ">" + check + "</td>\n");
                        }
						else {
                            buf.append("<td width='50%'><input type=\"checkbox\" " +
                                "name=\"export\" value=\"" + key + "\"" +
                                (checked ? " checked" : "") + ">" + check + "</td></tr>\n");
                        }

                        count++;
                    }
                }

                if(count % 2 == 1) {
					buf.append("</tr>");
				}

                table.put("exportFormats", buf.toString());
                showPage("/fendato/sree/adm/markup/dhtml_exportmenu_options.html",
					res, table);
            }
            else if(action.equals("setExportMenuOptions")) {
                XMLContainer xmlCont = createContainer(req);
                // The checked format keys arrive as one string and are stored unchanged.
                String values = (String) xmlCont.get("menuOptions");
                SreeEnv.setProperty("export.menu.options", values);
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
        else if("dhtmlWindow".equalsIgnoreCase(name)) {
            if(action == null) {
                showPage("/fendato/sree/adm/markup/dhtml_windows_options.html",
					res, table);
            }
            else if(action.equals("getWindowsOptions")) {
                XMLContainer xmlCont = new XMLContainer();
                // Window options are plain pass-through settings, reported empty when unset and
                // stored as posted.
                xmlCont.put("pageWin",
					SreeEnv.getProperty("html.page.window", ""));
                xmlCont.put("dDownWin",
					SreeEnv.getProperty("html.showreplet.window", ""));
                xmlCont.put("frame",
					SreeEnv.getProperty("html.page.frame", ""));
                writeAJAXResult(xmlCont, res);
            }
            else if(action.equals("setWindowsOptions")) {
                XMLContainer xmlCont = createContainer(req);
                SreeEnv.setProperty("html.page.window",
					(String) xmlCont.get("pageWin"));
                SreeEnv.setProperty("html.showreplet.window",
					(String) xmlCont.get("dDownWin"));
                SreeEnv.setProperty("html.page.frame",
					(String) xmlCont.get("frame"));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
        }
    }

    private void processPresentation(HttpServletRequest req, HttpServletResponse res,
        Hashtable table)
        throws Exception
    {
        String action = req.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/presentation.html", res, table);
        }
        else if(action.equals("getPresentation")) {
            XMLContainer xmlCont = new XMLContainer();
            xmlCont.put("formatDate", SreeEnv.getProperty("format.date", ""));
            xmlCont.put("formatTime", SreeEnv.getProperty("format.time", ""));
            xmlCont.put("formatDateTime", SreeEnv.getProperty("format.date.time", ""));
            xmlCont.put("imageType", (SreeEnv.getProperty("image.type", "PNG")).toUpperCase());
            writeAJAXResult(xmlCont, res);
        }
        else if(action.equals("setPresentation")) {
            XMLContainer xmlCont = createContainer(req);
            String str;

            try {
                // All three patterns are checked before any is stored, so one bad pattern returns
                // its message and leaves every setting unchanged. Missing values are stored as
                // empty strings.
                str = (String) xmlCont.get("formatDate");
                String date = str == null ? "" : str;
                checkDateFormatPattern(date);

                str = (String) xmlCont.get("formatTime");
                String time = str == null ? "" : str;
                checkDateFormatPattern(time);

                str = (String) xmlCont.get("formatDateTime");
                String dateTime = str == null ? "" : str;
                checkDateFormatPattern(dateTime);

                SreeEnv.setProperty("format.date", date);
                SreeEnv.setProperty("format.time", time);
                SreeEnv.setProperty("format.date.time", dateTime);

                // The image type is stored as posted; get reports it in upper case with PNG as the
                // default.
                SreeEnv.setProperty("image.type", (String) xmlCont.get("imageType"));
                SreeEnv.save();
                writeAJAXResult(null, res);
            }
            catch(IllegalArgumentException ex) {
                writeAJAXResult(ex.getMessage(), res);
            }
        }
    }

    /**
     * An empty or null path passes; any other value must open as a resource or file, or
     * IOException names it.
     */
    private void checkResource(String screen) throws IOException {
        if(screen == null || screen.equals("")) {
			return;
		}

        if(HTMLUtil.getResourceOrFileInputStream(screen) == null) {
            throw new IOException("Resource not found: " + screen);
        }
    }

    /** read the last lines of a log file into the table
    */
    private void getLog(String file, int lines, boolean all, Hashtable table)
        throws Exception {
        // A missing log file is first created holding a single timestamp line, so the reader below
        // can open it.
        if(!(new File(file).isFile())) {
			clearLogFile(file);
		}

        File logFile = new File(file);
        BufferedReader log = new BufferedReader(new InputStreamReader
            (new FileInputStream(logFile)));

        // showAll replaces lines with log.view.maximum, using 3000 when the setting is not
        // positive; a non-numeric setting is logged and the requested count is kept.
        if(all) {
            try {
                lines = Integer.parseInt(SreeEnv.getProperty("log.view.maximum",
                    "3000"));
                lines = lines <= 0 ? 3000 : lines;
            }
			catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
            }
        }

        // assume each line is less than 200 length
        int skip = (int) (logFile.length() / 2) - 200 * lines;

        // With a 1,000,000 byte file and 500 lines, skip is 500,000 minus 100,000, so 400,000
        // characters are skipped and the partial line after them is discarded; a negative skip
        // reads from the start.
        if(skip >= 0) {
            log.skip(skip);

            // skip to the next line
            log.readLine();
        }

        // The vector keeps a sliding window of the most recent lines, dropping the oldest once it
        // holds more than lines, so only the tail of what was read reaches the page.
        Vector vect = new Vector(lines);
        String temp = null;
        StringBuffer res = new StringBuffer();

        while((temp = log.readLine()) != null) {
            vect.addElement(temp);

            if(vect.size() > lines) {
                vect.removeElementAt(0);
            }
        }

        log.close();

        if(vect.size() > 0) {
            for(int i = 0; i < vect.size(); i++) {
                res.append((String) vect.elementAt(i) + "\n");
            }
        }

        table.put("log.view", "" + res.toString());
    }

    /**
     * Uses schedule.log.file or log.output.file when set, otherwise schedule.log or sree.log under
     * sree.home.
     */
    private String getLogFile(boolean sch) {
        String file;

        if(sch) {
            file = SreeEnv.getProperty("schedule.log.file");

            if(file == null) {
                file = SreeEnv.getProperty("sree.home") + File.separator +
                    "schedule.log";
            }
        }
		else {
            file = SreeEnv.getProperty("log.output.file");

            if(file == null) {
                file = SreeEnv.getProperty("sree.home") + File.separator +
                    "sree.log";
            }
        }

        return file;
    }

	// clear the log file
    private void clearLogFile(String filePath) {
        // Truncates the file and writes the current time as its only line; errors are ignored, so
        // a file that cannot be written stays as it was.
        try {
            File file = new File(filePath);
            FileOutputStream fout = new FileOutputStream(file);
            fout.write(("" + new Date() + "\n").getBytes());
            fout.close();
        }
		catch(Exception ex) {
        }
    }

	// zip the log file and mail it to the configured address
    private String sendLogFile(String logFile, String type) throws Exception {
        // create a zip file
        String[] files = null;
        // The log is zipped to log.zip in the cache directory, and that zip is marked for deletion
        // when the JVM exits.
        String zipFileName = Tool.getCacheDirectory() + File.separator +
			"log.zip";
        files = new String[]{logFile};
        Tool.zipFiles(files, zipFileName, true);
        // send a mail to it
        String fendatoSupport = SreeEnv.getProperty("log.mail.to",
			SreeEnv.getProperty("system.admin.address", "support@helpdesk.example"));
        // The sender is sreelog@ or schedulelog@ followed by this machine's IP address, and the
        // subject names the same log kind.
        String tmpAddress =
			InetAddress.getLocalHost().getHostAddress();
        String from = (type.equals("logSree") ? "sreelog@" : "schedulelog@") +
			tmpAddress;
        String sub = (type.equals("logSree") ? "sreelog" : "schedulelog") +
			" zip files.";
        // The recipient falls back from log.mail.to to the administrator address and then to a
        // fixed default, and is returned so the caller can report it.
        Mailer mailer = new Mailer();
        File att = new File(zipFileName);
        att.deleteOnExit();
        mailer.send(fendatoSupport, null, from, sub, att);

        return fendatoSupport;
    }

    private void processQuota(HttpServletRequest req, HttpServletResponse res,
        Hashtable table) throws Exception {
        String action = req.getParameter("action");
        QuotaManager man = QuotaManager.getManager();

        if(action == null) {
            StringBuffer coms = new StringBuffer();
            StringBuffer roles = new StringBuffer();
            // Without a security provider the group and role lists stay empty and HAS_PROVIDER is
            // not set; with one, the sorted names become option tags for the page.
            SecurityProvider prov = SecurityEngine.getSecurity().
					getSecurityProvider();

            if(prov != null) {
                table.put("HAS_PROVIDER", "true");

                String[] groups = prov.getGroups();
                Arrays.sort(groups);

                for(int i = 0; i < groups.length; i++) {
                    coms.append("<option value=\"" + groups[i] + "\">" +
                        groups[i] + "</option>");
                }

                String[] vec = prov.getRoles();
                Arrays.sort(vec);

                for(int i = 0; i < vec.length; i++) {
                    roles.append("<option value=\"" + vec[i] + "\">" + vec[i]
                        + "</option>");
                }
            }

            table.put("roles", roles.toString());
            table.put("groups", coms.toString());
            table.put("repository.enableDefaultQuota",
				SreeEnv.getProperty("repository.enableDefaultQuota",
				"false"));
            table.put("repository.defaultQuotaValue",
				man.getDefaultQuota() + "");
            showPage("/fendato/sree/adm/markup/disk_quota.html", res,
                table);
        }

        // When action is null the page above is shown and none of these tests match. get_quotalist
        // lists roles first, then groups, under a header row: with two roles and one group, rows 1
        // and 2 read roles[0] and roles[1], and row 3 reads groups[3 - 2 - 1], that is groups[0].
        if("get_quotalist".equals(action)) {
            String[] roles = man.getRoles();
            String[] groups = man.getGroups();

            String[][] vals = new String[roles.length + groups.length + 1][3];
            vals[0][0] = catalog.getString("Identity");
            vals[0][1] = catalog.getString("Type");
            vals[0][2] = catalog.getString("Quota");

            int size = vals.length - 1;
            boolean isRole;
            int index;
            String name;

            for(int i = 1; i <= size; i++) {
                isRole = i <= roles.length;
                index = isRole ? i - 1 : i - roles.length - 1;
                name = isRole ? roles[index] : groups[index];
                vals[i][0] = name;
                vals[i][1] = isRole ? catalog.getString("Role") : catalog.getString(
                    "Group");
                vals[i][2] = isRole ? man.getRoleQuota(name) + "" :
					 man.getGroupQuota(name) + "";
            }

            writeAJAXResult(getGridModel(vals), res);
        }
		else if("add".equals(action) || "edit".equals(action)) {
            XMLContainer xmlCont = createContainer(req);
            String name = (String) xmlCont.get("name");
            String type = (String) xmlCont.get("type");
            // The posted type is compared with the translated Group label, so any other label is
            // treated as a role; value must be an integer or parsing throws.
            int size = Integer.parseInt((String) xmlCont.get("value"));

            if(type.equals(catalog.getString("Group"))) {
                man.setGroupQuota(name, size);
            }
			else {
                man.setRoleQuota(name, size);
            }

            writeAJAXResult(null, res);
        }
		else if("delete".equals(action)) {
            XMLContainer xmlCont = createContainer(req);
            String name = (String) xmlCont.get("name");
            String type = (String) xmlCont.get("type");

            if(type.equals(catalog.getString("Group"))) {
                // delete sets the identity's quota to -1 through the same setters used by add and
                // edit.
                man.setGroupQuota(name, -1);
            }
			else {
                man.setRoleQuota(name, -1);
            }

            writeAJAXResult(null, res);
        }
		else if("save_defaultQuotaSettings".equals(action)) {
            XMLContainer xmlCont = createContainer(req);
            // The enabled flag is saved either way, but the default quota value is read and stored
            // only when the default is enabled.
            boolean check = "true".equals((String) xmlCont.get("enabled"));
            SreeEnv.setProperty("repository.enableDefaultQuota", "" + check);
            SreeEnv.save();

            if(check) {
                int value = Integer.parseInt((String) xmlCont.get("value"));
                man.setDefaultQuota(value);
            }

            writeAJAXResult(null, res);
        }
    }

	// tab repository cache
    private void processCache(HttpServletRequest req, HttpServletResponse res,
        Hashtable table) throws Exception {
        String action = req.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/repository_cache.html", res,
                table);
        }

        // get presents the cache directory relative to sree.home: with home /opt/s and directory
        // /opt/s/cache, the text after the home path is kept and $(sree.home)/cache is sent; a
        // directory not containing the home path gets the prefix put in front of it.
        if("get".equals(action)) {
            XMLContainer xmlCont = new XMLContainer();
            String cdir = SreeEnv.getProperty("replet.cache.directory",
                "$(sree.home)/cache");
            String dir = "";

            if(cdir.indexOf(SreeEnv.getProperty("sree.home")) < 0 ) {
                dir = "$(sree.home)" + cdir;
            }
			else {
                dir = "$(sree.home)" + cdir.substring(SreeEnv.getProperty("sree.home").length());
            }

            xmlCont.put("path", dir);
            xmlCont.put("clean", SreeEnv.getProperty("replet.cache.clean",
                "true"));
            xmlCont.put("age", SreeEnv.getProperty("replet.cache.age", "1"));
            xmlCont.put("eage", SreeEnv.getProperty("replet.cache.enabledAge",
                "true"));
            writeAJAXResult(xmlCont, res);
        }
        else if("set".equals(action)) {
            // The previous enabledAge flag is read before the update so that, after saving,
            // listeners are told only when it actually changed, and propertyChange then restarts
            // the scheduler. The age is stored only when aging is enabled.
            String value = SreeEnv.getProperty("replet.cache.enabledAge",
                "true");
            XMLContainer xmlCont = createContainer(req);
            SreeEnv.setProperty("replet.cache.directory",
                (String) xmlCont.get("path"));
            SreeEnv.setProperty("replet.cache.clean",
                (String) xmlCont.get("clean"));
            String age = (String) xmlCont.get("eage");
            SreeEnv.setProperty("replet.cache.enabledAge", age);

            if("true".equals(age)) {
                SreeEnv.setProperty("replet.cache.age",
                    (String) xmlCont.get("age"));
            }

            SreeEnv.save();

            if(!value.equals(age)) {
                firePropertyChange(this, "replet.cache.enabledAge", value,
					age);
            }
			writeAJAXResult(null, res);
        }
        else if("clean".equals(action)) {
            // clean removes the cached files without touching the cache settings.
            Tool.clearCacheFiles();
            writeAJAXResult(null, res);
        }
    }

    /**
     * Process the report queue option in the properties configuration.
     */
    @SuppressWarnings("unchecked")
    private void processCompletedList(HttpServletRequest req, HttpServletResponse res,
        Hashtable table)
        throws Exception
    {
        String action = req.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/repository_reportQueue.html", res, table);
        }
        else if(action.equals("get")) {
            XMLContainer xmlCont = new XMLContainer();
            // Queue type defaults to 0 and the number to 24 when unset.
            String queueType = SreeEnv.getProperty("replet.queue.type", "0");
            String queueNumber = SreeEnv.getProperty("replet.queue.number", "24");
            xmlCont.put("type", queueType);
            xmlCont.put("number", queueNumber);
            writeAJAXResult(xmlCont, res);
        }
        else if(action.equals("set")) {
            XMLContainer xmlCont = createContainer(req);
            // Old values are read before storing so each change is announced separately, and only
            // when it differs.
            String str = SreeEnv.getProperty("replet.queue.type", "0");
            String str1 = SreeEnv.getProperty("replet.queue.number", "24");
            String newStr = (String) xmlCont.get("type");
            String newStr1 = (String) xmlCont.get("number");
            SreeEnv.setProperty("replet.queue.type", newStr);
            SreeEnv.setProperty("replet.queue.number", newStr1);
            SreeEnv.save();

            if(!str.equals(newStr)) {
                firePropertyChange(this, "replet.queue.type", str, newStr);
            }
            if(!str1.equals(newStr1)) {
                firePropertyChange(this, "replet.queue.number", str1, newStr1);
            }

            writeAJAXResult(null, res);
        }
        else if(action.equals("getQueuedReports")) {
            AnalyticRepository arep = SUtil.getRepletRepository();
            QueuedRepletInfo[] reports = arep.getQueuedReplets(null);
            SimpleDateFormat df = SUtil.getDateTimeFormat();
            // Each queued report fills one seven-column row after the header: an unchecked select
            // box, name, user, formatted start time, elapsed seconds, status label and id. Elapsed
            // time is milliseconds divided by 1000 with truncation, so 2999 ms shows 2.
            String[][] vals = new String[reports.length + 1][7];
            String stat;
            vals[0][0] = catalog.getString("Select");
            vals[0][1] = catalog.getString("Replet");
            vals[0][2] = catalog.getString("User");
            vals[0][3] = catalog.getString("Start Time");
            vals[0][4] = catalog.getString("Elapsed Time(seconds)");
            vals[0][5] = catalog.getString("Status");
            vals[0][6] = catalog.getString("Id");

            for(int i = 0; i < reports.length; i++) {
                vals[i + 1][0] = "false";
                vals[i + 1][1] = reports[i].getRepletName();
                vals[i + 1][2] = reports[i].getUserName();
                Date start = new Date(reports[i].getStartTime());
                vals[i + 1][3] = df.format(start);
                vals[i + 1][4] = reports[i].getElapsedTime() / 1000 + "";
                stat = getStatusDescription(reports[i].getStatus());
                vals[i + 1][5] = stat;
                vals[i + 1][6] = (String) reports[i].getRepletID();
            }

            HTMLUtil.writeAJAXResult(getGridModel(vals), res);
        }
        else if(action.equals("removeQueuedReports")) {
            AnalyticRepository arep = SUtil.getRepletRepository();
            XMLContainer xmlCont = createContainer(req);
            // The page posts count and then id0 up to id(count-1). Each non-null id is removed in
            // order, and the first one that cannot be removed stops the loop with an error,
            // leaving the earlier ones removed.
            String str = (String) xmlCont.get("count");

            int count = str == null ? 0 : Integer.parseInt(str);

            for(int i = 0; i < count; i++) {
                String id = (String) xmlCont.get("id" + i);

                if(id != null) {
                    if(!arep.removeFromQueue(id, null)) {
                        HTMLUtil.writeAJAXResult(catalog.getString(
                            "viewer.schedule.removeReportErr", id), res);
                        return;
                    }
                }
            }

            HTMLUtil.writeAJAXResult(null, res);
        }
    }

    /**
     * Process the active report list in the properties configuration.
     */
    @SuppressWarnings("unchecked")
    private void processActiveList(HttpServletRequest req, HttpServletResponse res,
        Hashtable table)
        throws Exception
    {
        String action = req.getParameter("action");

        if(action == null) {
            showPage("/fendato/sree/adm/markup/repository_reportActive.html", res,
                table);
        }
        else if(action.equals("getActiveReports")) {
            // Active reports are collected per user, or for anonymous alone when there is no
            // security provider. The hashtable maps each report id to its user, so an id returned
            // for two users keeps the later one.
            AnalyticRepository arep = SUtil.getRepletRepository();
            String[][] vals;
            SecurityEngine engine = SecurityEngine.getSecurity();
            SecurityProvider prov = engine.getSecurityProvider();
            String[] users = prov != null ? prov.getUsers() :
                new String[]{"anonymous"};
            Object[] reports = new Object[0];
            Hashtable reportHash = new Hashtable();

            for(int i = 0; i < users.length; i++) {
                reports = arep.getActiveReplets(users[i]);
                if(reports != null && reports.length > 0) {
                    for(int j = 0; j < reports.length; j++) {
                        reportHash.put(reports[j], users[i]);
                    }
                }
            }

            // Rows follow the hashtable's key order, which is unspecified, after a five-column
            // header.
            vals = new String[reportHash.size() + 1][5];
            vals[0][0] = catalog.getString("Select");
            vals[0][1] = catalog.getString("Replet");
            vals[0][2] = catalog.getString("ID");
            vals[0][3] = catalog.getString("User");
            vals[0][4] = catalog.getString("Opened");

            ArrayList keytemp = Collections.list(reportHash.keys());
            Object o;
            String s;

            for(int i = 0; i < keytemp.size(); i++) {
                o = keytemp.get(i);
                vals[i + 1][0] = "false";
                vals[i + 1][1] = arep.getRepletContext(o).getName();
                vals[i + 1][2] = o + "";
                vals[i + 1][3] = reportHash.get(o) + "";
                // The open time is parsed as epoch milliseconds from a slice of the id's text
                // between its last dot and its @ sign; when that fails the column stays empty.
                s = o + "";
                String openTime = "";
                int ind = s.lastIndexOf(".");
                if(ind >= 0) s = s.substring(ind+1);
                ind = s.indexOf("@");
                if(ind >= 0) s = s.substring(0, ind-1);

                try {
                    long time = Long.parseLong(s);
                    Date start = new Date(time);
                    SimpleDateFormat df = SUtil.getDateTimeFormat();
                    openTime = df.format(start);
                }
                catch(Exception e) {
                    // not a time stamp, leave the open time empty
                    openTime = "";
                }

                vals[i + 1][4] = openTime;
            }

            HTMLUtil.writeAJAXResult(getGridModel(vals), res);
        }
        else if(action.equals("removeActiveReports")) {
            AnalyticRepository arep = SUtil.getRepletRepository();
            XMLContainer xmlCont = createContainer(req);
            String str = (String) xmlCont.get("count");

            int count = str == null ? 0 : Integer.parseInt(str);

            // Each posted id is destroyed in the DHTML service, then the replet service, then the
            // repository; ids missing from the post are skipped.
            for(int i = 0; i < count; i++) {
                Object name = xmlCont.get("id" + i);

                if(name != null) {
                    DHTMLService dserv = DHTMLService.getDHTMLService();
                    dserv.destroy(name);
                    RepletService rserv = RepletService.getRepletService();
                    rserv.destroy(name);
                    arep.destroy(name, 2000);
                }
            }

            HTMLUtil.writeAJAXResult(null, res);
        }
    }

    /**
     * Description of the status value of listed reports.
     */
    private String getStatusDescription(int status) {
        // Maps the status codes shown in the queue grid: 8 is Completed, 1 Pending, -1 Failed, and
        // every other value is shown as Running.
        switch(status) {
        case 8:
            return catalog.getString("Completed");
        case 1:
            return catalog.getString("Pending");
        case -1:
            return catalog.getString("Failed");
        default:
            return catalog.getString("Running");
        }
    }

    /**
     * Receives the events this handler fires on itself; only replet.cache.enabledAge acts,
     * restarting the scheduler, and a restart failure is logged so the settings change still
     * succeeds.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if(evt.getPropertyName().equals("replet.cache.enabledAge")) {
            try {
                Scheduler.getScheduler().restart();
            }
            catch(Exception ex) {
                SreeLog.print(ex, SreeLog.ERROR);
            }
        }
    }

	// tab report audit
	private void processAudit(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/audit_view.html", res, table);
		}
		else if("get".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();
			// eage carries repository.audit.enabled; the age defaults to 365 and the clean time to
			// 01:00:00.
			xmlCont.put("eage", SreeEnv.getProperty(
				"repository.audit.enabled", "true"));
			xmlCont.put("age", SreeEnv.getProperty(
				"repository.audit.age", "365"));
			xmlCont.put("clean_time",
				SreeEnv.getProperty("report.audit.cleantime", "01:00:00"));
			writeAJAXResult(xmlCont, res);
		}
		else if("set".equals(action)) {
			XMLContainer xmlCont = createContainer(req);
			SreeEnv.setProperty("repository.audit.enabled", (String)
				xmlCont.get("eage"));
			SreeEnv.setProperty("report.audit.cleantime", (String)
				xmlCont.get("clean_time"));

			// The age is stored only when auditing is enabled; the enabled flag and clean time are
			// stored either way.
			if("true".equals(xmlCont.get("eage"))) {
				SreeEnv.setProperty("repository.audit.age", (String)
					xmlCont.get("age"));
			}

			SreeEnv.save();
			writeAJAXResult(null, res);
		}
		else if("create".equals(action) || "clear".equals(action)) {
			try {
				AuditDAO dao = AuditDAOManager.getAuditDAO();

				// When auditing goes through the virtual DAO, create and clear only return the
				// catalog message and never call setUp or tearDown.
				if(dao instanceof VirtualAuditDAO) {
					writeAJAXResult(
						catalog.getString("common.auditEable"), res);
					return;
				}

				if("create".equals(action)) {
					dao.setUp();
				}
				else if("clear".equals(action)) {
					dao.tearDown();
				}

				writeAJAXResult(null, res);
			}
			catch(Exception ex) {
				// Failures return only the exception message text, not the exception itself.
				writeAJAXResult(ex.getMessage(), res);
			}
		}
	}

	// tab asset composer dependency
	private void processAssetsDep(HttpServletRequest req,
		HttpServletResponse res, Hashtable table)
		throws Exception
	{
		String action = req.getParameter("action");

		if(action == null) {
			showPage("/fendato/sree/adm/markup/asset_dep_view.html", res,
				table);
		}
		else if("get".equals(action)) {
			XMLContainer xmlCont = new XMLContainer();
			xmlCont.put("clean_time",
				SreeEnv.getProperty("report.assets.cleantime", "01:00:00"));
			writeAJAXResult(xmlCont, res);
		}
		else if("set".equals(action)) {
			XMLContainer xmlCont = createContainer(req);
			SreeEnv.setProperty("report.assets.cleantime", (String)
				xmlCont.get("clean_time"));
			SreeEnv.save();
			writeAJAXResult(null, res);
		}
		else if("create".equals(action) || "clear".equals(action)) {
			try {
				// create and clear build or drop the asset dependency store through XAssetDAO,
				// returning just the message text on failure.
				XAssetDAO dao = XAssetDAO.getXAssetDAO();

				if("create".equals(action)) {
					dao.setUp();
				}
				else if("clear".equals(action)) {
					dao.tearDown();
				}

				writeAJAXResult(null, res);
			}
			catch(Exception ex) {
				writeAJAXResult(ex.getMessage(), res);
			}
		}
	}

    /**
     * Turns the class path into HTML lines: carriage returns and newlines are removed and each
     * path separator becomes <br>, so with : as the separator a.jar:b.jar becomes
     * a.jar<br>b.jar<br>.
     */
    private String parsePathSeperator(String origPath) {
        String temp = origPath;

        temp = eraseTokens(eraseTokens(eraseTokens(temp, "\r", ""), "\n", ""),
            File.pathSeparator, "<br>");
        return temp;
    }

    /**
     * Rebuilds the string from its tokens, appending newToken after each one; an input with no
     * tokens, such as empty text or only delimiters, is returned unchanged.
     */
    private String eraseTokens(String origStr,  String delim, String newToken) {
        StringTokenizer toks = new StringTokenizer(origStr, delim, false);
        String temp = "";

        while(toks.hasMoreTokens()) {
            temp += toks.nextToken() + newToken;
        }

        return temp.equals("") ? origStr : temp;
    }

	/**
	 * Reads the navigation tree from tree.xml, keeping each node unless the component it belongs
	 * to is unavailable. A missing file is logged and leaves the tree empty; a parse error is
	 * logged and keeps the nodes added before it.
	 */
	private void loadTreeData() {
		InputStream input = AdmServlet.class.getResourceAsStream(
			"/fendato/sree/adm/tree.xml");

		if(input == null) {
			ReportLog.print("Tree file not found", ReportLog.ERROR);
			return;
		}

		try {
			WebExtManager man = null;

			// A license failure leaves man null, which isRegistered treats as nothing registered,
			// so every node gated on registration is then dropped.
			try {
				man = WebExtManager.getWebExtManager();
			}
			catch(LicenseException ex) {
				ReportLog.print(ex.getMessage(), ReportLog.ERROR);
			}
			Catalog catalog = Catalog.getCatalog();
			Document doc = Tool.parseXML(input);
			Element root = doc.getDocumentElement();
			NodeList nodeList = Tool.getChildNodesByTagName(root, "node");

			for(int i = 0; i < nodeList.getLength(); i++) {
				Element nodeElem = (Element) nodeList.item(i);
				TreeNode node = new TreeNode();
				node.parseXML(nodeElem);

				if("Report".equals(node.nodeType) &&
					!Tool.isComponentAvailable("Report")) {
					continue;
				}

				// Parent names other than root and node names are translated through the catalog,
				// so processNavtree matches translated text; the Dashboard name test runs on the
				// untranslated name because it comes before the translation.
				if(!node.parent.equals("root")) {
					node.parent = catalog.getString(node.parent);
				}

				if(node.name.startsWith("Dashboard") &&
					!Tool.isComponentAvailable("Dashboard")) {
					continue;
				}

				node.name = catalog.getString(node.name);

				// Each gate gives registration a second chance: SUtil.initComponents is called and
				// registration checked again before the node is dropped. The configadhoc_setting
				// node also stays when DataWorksheet is registered without Adhoc.
				if(node.op.startsWith("dashboard_") &&
					!isRegistered(man, "Dashboard")) {
					SUtil.initComponents();

					if(!isRegistered(man, "Dashboard")) {
						continue;
					}
				}

				if(node.op.startsWith("configadhoc_") &&
					!isRegistered(man, "Adhoc")) {
					SUtil.initComponents();

					if(!isRegistered(man, "Adhoc") &&
						(!node.op.equals("configadhoc_setting") ||
						!isRegistered(man, "DataWorksheet"))) {
						continue;
					}
				}

				if(node.op.startsWith("security_composer") &&
					!isRegistered(man, "Adhoc") &&
					!isRegistered(man, "Olap")) {
					SUtil.initComponents();

					if(!isRegistered(man, "Adhoc") &&
						!isRegistered(man, "Olap")) {
						continue;
					}
				}

				if(node.op.startsWith("asset") &&
					!isRegistered(man, "DataWorksheet")) {
					SUtil.initComponents();

					if(!isRegistered(man, "DataWorksheet")) {
						continue;
					}
				}

				treeNodes.add(node);
			}
		}
		catch(Exception ex) {
			ReportLog.print(ex, ReportLog.ERROR);
		}
	}

	/**
	 * A null manager, left by a license failure, counts as nothing registered.
	 */
	private boolean isRegistered(WebExtManager man, String name)
		throws Exception {
		return man != null && man.isRegistered(name);
	}

	private void processNavtree(HttpServletRequest req,
		HttpServletResponse res) throws Exception {
		// The posted node is byte-decoded and its name picks the tree level: every stored node
		// whose parent equals that name is returned, encoded, in tree.xml order. The encoding flag
		// stays set on the stored nodes after the first request.
		Document doc = Tool.parseXML(req.getInputStream());
		Element elem = doc.getDocumentElement();
		TreeNode node = new TreeNode();
		node.setEncoding(true);
		node.parseXML(elem);
		ArrayList list = new ArrayList();

		for(int i = 0; i < treeNodes.size(); i++) {
			TreeNode item = (TreeNode) treeNodes.get(i);

			// The export menu node is left out when the Report component is unavailable.
			if("Export Menu Options".equals(item.name) &&
					!Tool.isComponentAvailable("Report")) {
                continue;
            }

			if(node.name.equals(item.parent)) {
				item.setEncoding(true);
				list.add(item);
			}
		}

		TreeNode[] nodes = new TreeNode[list.size()];
		list.toArray(nodes);
		writeAJAXResult(nodes, res);
	}

	private void importAssets(AbstractIndexedStorage fspace,
		AbstractIndexedStorage dspace, HashMap exceptions) throws Exception {
		// Copies asset folders from one indexed storage to another starting from fixed roots: two
		// shared roots, then for each user the user root and one more per-user root. With no
		// security provider only anonymous is covered, and conflicts are gathered in exceptions by
		// identifier.
		importChildAssets(fspace, dspace, exceptions, new AssetEntry(
			1, 1, "/", null));
		importChildAssets(fspace, dspace, exceptions,
			new AssetEntry(1, 4097, "/", null));
		SecurityEngine engine = SecurityEngine.getSecurity();
		SecurityProvider prov = engine.getSecurityProvider();
		String[] users = prov != null ? prov.getUsers() :
			new String[] {"anonymous"};

		for(int i = 0; i < users.length; i++) {
			XPrincipal user = new XPrincipal(users[i]);
			importChildAssets(fspace, dspace, exceptions,
				AssetEntry.createUserRoot(user));
			importChildAssets(fspace, dspace, exceptions, new AssetEntry(
				4, 4097, "/", user.getName()));
		}
	}

	private void importChildAssets(AbstractIndexedStorage storage,
		AbstractIndexedStorage dspace, HashMap exceptions, AssetEntry entry)
		throws Exception {
		// Only valid folder entries are processed, and only when the source holds an AssetFolder
		// at that identifier.
		if(!entry.isFolder() || !entry.isValid() || storage == null) {
			return;
		}

		String path = entry.toIdentifier();
		XMLSerializable obj = storage.getXMLSerializable(path, false);

		if(!(obj instanceof AssetFolder)) {
			return;
		}

		AssetFolder fldr = (AssetFolder) obj;

		// A folder missing in the target is cloned there, unless its name clashes with an entry of
		// another type, in which case the whole subtree is skipped.
		if(!dspace.contains(path)) {
			if(isDuplicateName(dspace, path)) {
				return;
			}

			dspace.putXMLSerializable(path, (AssetFolder) fldr.clone());
		}

		// The target's copy of the folder is reloaded and edited: child folders are added when
		// missing and recursed into, and leaf assets are copied over unless the target's
		// serialized length differs, which is recorded as modified. The edited folder is written
		// back once, after all children.
		AssetEntry[] children = fldr.getEntries();

		if(children != null && children.length > 0) {
			fldr = (AssetFolder) dspace.getXMLSerializable(path, false);

			for(int i = 0; i < children.length; i++) {
				String name = children[i].toIdentifier();

				if(children[i].isFolder()) {
					if(!fldr.containsEntry(children[i]) && !isDuplicateName(
							dspace, name)) {
						fldr.addEntry(children[i]);
					}

					importChildAssets(storage, dspace, exceptions,
						children[i]);
				}
				else {
					if(dspace.contains(name)) {
						XMLSerializable obj1 =
							storage.getXMLSerializable(name, false);
						XMLSerializable obj2 =
							dspace.getXMLSerializable(name, false);
						int len1 = AbstractIndexedStorage.
							getXMLSerializableDataLength(obj1);
						int len2 = AbstractIndexedStorage.
							getXMLSerializableDataLength(obj2);

						if(len1 != len2) {
							exceptions.put(name,
								catalog.getString("em.dataspace.modified"));
							continue;
						}
					}

					try {
						if(!isDuplicateName(dspace, name)) {
							// Removing and re-adding the entry refreshes the folder's record of it
							// before the asset object is copied.
							if(fldr.containsEntry(children[i])) {
								fldr.removeEntry(children[i]);
							}

							fldr.addEntry(children[i]);
							dspace.putXMLSerializable(name,
								storage.getXMLSerializable(name, false));
						}
					}
					catch(Exception ex) {
						SreeLog.print(ex, SreeLog.ERROR);
						exceptions.put(name, ex.toString());
					}
				}
			}

			dspace.putXMLSerializable(path, fldr);
		}
	}

	private boolean isDuplicateName(IndexedStorage dspace, String u)
		throws Exception {
		// True when the parent folder in the storage already lists an entry with the same path but
		// a different type; no parent, or no stored parent folder, means no clash.
		AssetEntry entry = AssetEntry.createAssetEntry(u);
		AssetEntry entry2 = entry.getParent();

		if(entry2 == null) {
			return false;
		}

		AssetFolder fldr = (AssetFolder) dspace.getXMLSerializable(
			entry2.toIdentifier(), false);

		if(fldr == null) {
			return false;
		}

		AssetEntry[] entries = fldr.getEntries();
		String path = entry.getPath();
		int type = entry.getType();

		for(int i = 0; i < entries.length; i++) {
			if(path.equals(entries[i].getPath()) &&
				type != entries[i].getType()) {
				return true;
			}
		}

		return false;
	}

	private void saveAssetFolder(IndexedStorage dspace, AssetEntry entry)
		throws Exception {
		// Records entry in its parent folder within dspace, replacing an older record by removing
		// it first, then writes the folder back; a root entry or a parent folder not present in
		// dspace leaves storage untouched.
		AssetEntry entry2 = entry.getParent();

		if(entry2 == null) {
			return;
		}

		String path = entry2.toIdentifier();
		AssetFolder fldr = (AssetFolder) dspace.getXMLSerializable(path, false);

		if(fldr == null) {
			return;
		}

		if(fldr.containsEntry(entry)) {
			fldr.removeEntry(entry);
		}

		fldr.addEntry(entry);
		dspace.putXMLSerializable(path, fldr);
	}

	private void writeImportExceptions(HttpServletResponse response,
		HashMap spaceExceptions, HashMap assetExceptions)
	{
		try {
			// Builds the conflict grid: a five-column header, the data space rows and then the
			// asset rows, each File value prefixed with Space$ or Asset$ so import2 can tell them
			// apart, and Overwrite starting as false. Row order within each map is unspecified,
			// and errors while building are returned as the result.
			String[][] data = new String[spaceExceptions.size() +
				assetExceptions.size() + 1][5];
			data[0][0] = catalog.getString("Type");
			data[0][1] = catalog.getString("File");
			data[0][2] = catalog.getString("Reason");
			data[0][3] = catalog.getString("Overwrite");
			data[0][4] = catalog.getString("Description");

			int i = 1;

			for(Iterator iter = spaceExceptions.keySet().iterator();
				iter.hasNext();)
			{
				String name = (String) iter.next();
				String ex = (String) spaceExceptions.get(name);
				data[i][0] = catalog.getString("Data Space");
				data[i][1] = "Space$" + name;
				data[i][2] = ex;
				data[i][3] = "false";
				data[i][4] = "";
				i++;
			}

			for(Iterator iter = assetExceptions.keySet().iterator();
				iter.hasNext();)
			{
				String name = (String) iter.next();
				String ex = (String) assetExceptions.get(name);
				data[i][0] = catalog.getString("Asset");
				data[i][1] = "Asset$" + name;
				data[i][2] = ex;
				data[i][3] = "false";
				data[i][4] = AssetEntry.createAssetEntry(name).getDescription();
				i++;
			}

			writeAJAXResult(getGridModel(data), response);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			writeAJAXResult(ex, response);
		}
	}

	private void putArchiveInfo(Hashtable table) {
		table.put("archive.interval.list",
			new String[] {"Daily", "Weekly", "Monthly"});

		// Archiving counts as on unless the storage is No Archive, which is also the default here.
		// Boolean flags pass through Boolean, so any value other than true, ignoring case, shows
		// as false.
		boolean isArchive = !("No Archive".equals(SreeEnv.getProperty(
			"report.archive.storage", "No Archive").trim()));

		table.put("isArchive", isArchive + "");
		table.put("report.archive.interval",
			SreeEnv.getProperty("report.archive.interval",
			"Daily").trim());
		table.put("report.archive.indexing",
			(new Boolean(SreeEnv.getProperty(
			"report.archive.indexing", "true"))).booleanValue() + "");
		table.put("report.archive.delete.perm",
			(new Boolean(SreeEnv.getProperty(
			"report.archive.delete.perm", "false"))).booleanValue() + "");
		table.put("report.archive.isTravel",
			(new Boolean(SreeEnv.getProperty(
			"report.archive.isTravel", "false"))).booleanValue() + "");
		table.put("archive.traverse.list", traverseOpts);
		table.put("archive.traverse.list.def",
			SreeEnv.getProperty("report.archive.traverse", "0").trim());

		table.put("report.archive.compress",
			(new Boolean(SreeEnv.getProperty(
			"report.archive.compress", "false"))).booleanValue() + "");
		table.put("archive.fullName", SreeEnv.getProperty("archive.fullName",
			"true"));
		table.put("home", SreeEnv.getProperty("sree.home", "."));
		table.put("report.archive.storage",
			SreeEnv.getProperty("report.archive.storage",
			"File System").trim());

		// The CVS fields are added only when SUtil.checkJVM accepts the configured storage option,
		// which is null when unset; otherwise the JVM notice is logged. The archive root defaults
		// to store under sree.home.
		String option = SreeEnv.getProperty("report.archive.storage");
		String defRoot = SreeEnv.getProperty("sree.home") +
			File.separator + "store";
		String currRoot = SreeEnv.getProperty("report.archive.root", defRoot);
		table.put("report.archive.root", currRoot);
		table.put("report.archive.class",
			SreeEnv.getProperty("report.archive.class", ""));
		table.put("report.storage.class",
			SreeEnv.getProperty("report.storage.class", ""));

		if(SUtil.checkJVM(option))	{
			table.put("report.archive.root", currRoot);
			table.put("report.archive.CVSRepository",
				SreeEnv.getRelativePath("report.archive.CVSRepository",
				SreeEnv.getProperty("sree.home") + File.separator + "cvsroot"));
			table.put("report.archive.CVSpath",
				SreeEnv.getProperty("report.archive.CVSpath", ""));
		}
		else {
			SreeLog.print(catalog.getString("JVM Not Support"),
				SreeLog.ERROR);
		}
	}

	/**
	 * Check the date/time pattern.
	 */
	private void checkDateFormatPattern(String pattern) {
		// Empty text and the four style names full, long, medium and short are accepted as they
		// are; any other text is applied to a SimpleDateFormat, which throws
		// IllegalArgumentException for an invalid pattern, such as one with an unquoted letter it
		// does not define.
		if("".equals(pattern) || "full".equalsIgnoreCase(pattern) ||
			"long".equalsIgnoreCase(pattern) ||
			"medium".equalsIgnoreCase(pattern) ||
			"short".equalsIgnoreCase(pattern)) {
			return;
		}

		(new SimpleDateFormat()).applyPattern(pattern);
	}

	/**
	 * A navigation entry read from tree.xml or from a request. When the encoding flag is set, its
	 * parent, name and op are byte-decoded on parse and byte-encoded on write, while isFolder and
	 * nodeType are not; nodeType is read but never written out.
	 */
	private class TreeNode implements HttpXMLSerializable {
		public TreeNode() {
		}

		public String byteDecode(String s) {
			return isEncode ? Tool.byteDecode(s) : s;
		}

		public String byteEncode(String s) {
			return isEncode ? Tool.byteEncode(s) : s;
		}

		public boolean isEncoding() {
			return isEncode;
		}

		public void setEncoding(boolean isEncode) {
			this.isEncode = isEncode;
		}

		public void parseXML(Element elem) throws Exception {
			isFolder = "true".equals(Tool.getAttribute(elem, "isFolder"));
			parent = byteDecode(Tool.getAttribute(elem, "parent"));
			name = byteDecode(Tool.getAttribute(elem, "name"));
			op = byteDecode(Tool.getAttribute(elem, "op"));
			nodeType = Tool.getAttribute(elem, "nodeType");
		}

		public void writeXML(PrintWriter writer) {
			writer.print("<node isFolder=\"" + isFolder + "\" " +
					"parent=\"" + byteEncode(parent) + "\" " +
					"name=\"" + byteEncode(name) + "\" " +
					"op=\"" + byteEncode(op) + "\"/>");
		}

		String name;
		String parent;
		String op;
		boolean isFolder;
		boolean isEncode = false;
		String nodeType;
	}

	final String trail = "','','toolbar=no,"
            + "scrollbars=yes,titlebar=no,location=no,menubar=no,dependent=yes,"
            + "resizable=yes,width=625,height=400'))";
	/**
	 * The choices 0 to 8 offered for report.archive.traverse on the archive page.
	 */
	private static final String[] traverseOpts = new String[]
		{"0", "1", "2", "3", "4", "5", "6", "7", "8"};
	/**
	 * The class path reformatted as HTML lines in the constructor for the Java info page.
	 */
	private String classPath = null;
	private String tempClassPath = null;
	private String javaVer = null;
	private String jdkLocation = null;
	/**
	 * Set again at the start of every process call from the property or the request URI.
	 */
	private String uri = null;
	private Catalog catalog = Catalog.getCatalog();
	/**
	 * Navigation nodes kept by loadTreeData in tree.xml order and read by processNavtree.
	 */
	private ArrayList treeNodes = new ArrayList();
	/**
	 * Store administration used by the CVS and custom archive checks.
	 */
	private DefaultStoreAdmin admin = new DefaultStoreAdmin();
	/**
	 * Asset file path set by the backup action and read by zipDataSpace to leave that file out of
	 * the data zip.
	 */
	private String assetpath;
}
