/*
 * Renders a viewsheet inside a portlet by building a service request for the Flash explorer view
 * and handing it to the shared replet service, wrapped in an HTML table sized from the viewsheet's
 * view size. Help mode instead fills an HTML template with the viewsheet's path, size and
 * description. Both modes run their work inside a thread group prepared by getThreadGroup, which
 * carries the sree home key, the catalog getter and a principal cached in the portlet session. The
 * viewsheet path comes from the viewsheet.name init parameter when set, otherwise from the portlet
 * preferences.
 */
package fendato.sree.web.portlet;

import fendato.sree.RepletException;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.RepletService;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Hashtable;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * VSPortlet is a portlet for displaying a web view viewsheet.
 */
public class VSPortlet extends GenericPortlet {
   /**
    * Initialize the viewsheet portlet.
    * The sree.home portlet initialization parameter or context initialization
    * parameter can be used to specify the sree home directory. If
    * not specified, the default sree home or the sree.home property is used
    * instead.
    */
	public void init() throws PortletException {
	   PortletConfig portletConfig = getPortletConfig();
	   
		// The home directory is looked up in order: the portlet init parameter, the portlet
		// context parameter, SUtil.getSreeHome(), then the sree.home property. Each later source
		// is consulted only while the value is still null.
		sreeHome = portletConfig.getInitParameter("sree.home");

		if(sreeHome == null) {
			sreeHome =
				portletConfig.getPortletContext().getInitParameter("sree.home");
	
			if(sreeHome == null) {
				sreeHome = SUtil.getSreeHome();
			}
      
			if(sreeHome == null) {
				sreeHome = SreeEnv.getProperty("sree.home");
			}
		}

      // Both may stay null. A null viewsheet name makes getViewsheetName read the portlet
      // preferences, and a null resource URI skips the URI registration in doView.
      viewsheetName = portletConfig.getInitParameter("viewsheet.name");
      resourceURI = portletConfig.getInitParameter("resource.uri");
   }

  /**
   * Called by the portlet container to allow the portlet to generate content.
   * @param request the RenderRequest instance representing the client request.
   * @param response the RenderResponse instance.
   * @throws PortletException portlet specific error occurred.
   * @throws IOException Unspecified I/O exception occurred.
   */
   protected void doView(RenderRequest request, RenderResponse response)
      throws PortletException, IOException
   {
      String viewsheetPath = getViewsheetName(request);

      final AssetEntry entry = AssetEntry.createAssetEntry(viewsheetPath);
      String formActionURL = response.createActionURL().toString();
      // The service request wraps the portlet request together with the viewsheet path and this
      // portlet's action URL.
      final JSR168PortletServiceRequest srequest = 
         new JSR168PortletServiceRequest(request, entry.getPath(), formActionURL);
      final JSR168PortletServiceResponse sresponse =
         new JSR168PortletServiceResponse(response);
      // A one-element array lets the anonymous Runnable below record a failure that doView
      // rethrows after the call returns.
      final PortletException[] portletExc = new PortletException[] {null};
      PortalThemesManager manager = PortalThemesManager.getManager();
      String name = manager.getColorScheme();
      // These parameters ask the replet service for the Flash explorer movie matching the current
      // portal color scheme; for a scheme named X the movie is
      // /fendato/fl/gui/vs/ExploreView_X.swf.
      srequest.setParameter("op", "flashMovie");
      srequest.setParameter("isDashboard", "true");
      srequest.setParameter("name", "/fendato/fl/gui/vs/ExploreView_" + name + ".swf");
      srequest.setParameter("identifier", Tool.byteEncode(entry.toIdentifier()));
      srequest.setParameter("path", Tool.byteEncode(entry.getPath()));
      
		if(sresponse.getContentType() == null) {
			sresponse.setContentType("text/html");
		}
	
		srequest.setParameter("theme", name);
		srequest.setParameter("fontFamily", manager.getFontFamily());
		// This is the size used when the sheet is neither a Viewsheet nor a VSSnapshot.
		Dimension size = new Dimension(400, 400);

		try {
			AssetRepository rep = AssetUtil.getAssetRepository(false);
			AbstractSheet sheet = rep.getSheet(entry, null, false, false);

			if(sheet instanceof Viewsheet) {
				size = ((Viewsheet) sheet).getViewSize();
			}
			else if(sheet instanceof VSSnapshot) {
				// A snapshot takes its size from the viewsheet named by its first outer dependent.
				Viewsheet vs = (Viewsheet) rep.getSheet(
					((VSSnapshot) sheet).getOuterDependents()[0], null, false, false);
				size = vs.getViewSize();
			}
			
			// The frame size parameters are fixed at 1024 by 768, whatever the viewsheet's own
			// size.
			srequest.setParameter("frameWidth", "1024");
			srequest.setParameter("frameHeight", "768");

			// In a normal window the table is padded 38px wider and 50px taller than the view.
			// Because getWidth returns a double, an 800 by 600 viewsheet writes width:838.0px and
			// height:650.0px. A maximized window uses 100% width and height instead.
			if(!"true".equals(request.getAttribute("portletMaxWindow"))) {
            // give some extra space so not too cramped.
				String str = "<table style=\"width:" + (size.getWidth() + 38) + "px; " + 
                "height:" + (size.getHeight() + 50) + "px\"><tr><td>";
            sresponse.getOutputStream().write(str.getBytes());
			}
			else {
            sresponse.getOutputStream().write(("<table width=100% height=100%>" + 
               "<tr><td>").getBytes());
			}

			// The service call runs inside the prepared thread group so it sees the principal and
			// keys set by getThreadGroup. The closing table tags are written only after
			// processRequest returns normally.
			Tool.invokeThread(getThreadGroup(request), new Runnable() {
				public void run() {
					// When a resource URI was configured, it is registered against the request's
					// link URI before the request is processed.
					if(resourceURI != null) {
						RepletService.getRepletService().addURI(
							srequest.getLinkURI(), resourceURI);
					}

					RepletService srv = RepletService.getRepletService();

					try {
						srv.processRequest(srequest, sresponse);

						try {
							sresponse.getOutputStream().write("</td></tr></table>".getBytes());
						}
						catch(IOException e) {
							SreeLog.print(e, SreeLog.ERROR);
						}
					}
					catch(RepletException e) {
						// The RepletException is wrapped and stored rather than thrown, because
						// run() cannot throw checked exceptions.
						portletExc[0] = new PortletException(e);
					}
				}
			});
		}
		catch(Exception e) {
			// Failures while loading the sheet or writing the opening table are wrapped the same
			// way, so they reach the caller through the same rethrow below.
			portletExc[0] = new PortletException(e);
		}

		if(portletExc[0] != null) {
			throw portletExc[0];
      }
   }

  /**
   * Called by the portlet container to allow the portlet to generate dialog
   * content.
   * @param request the RenderRequest instance representing the client request.
   * @param response the RenderResponse instance.
   * @throws PortletException portlet specific error occurred.
   * @throws IOException Unspecified I/O exception occurred.
   */
	protected void doHelp(final RenderRequest request, 
							final RenderResponse response)
		throws PortletException, IOException 
	{
      // Separate holders keep the I/O failure apart from the portlet failure. The I/O failure is
      // rethrown first when both are set.
      final IOException[] ioExc = new IOException[] {null};
      final PortletException[] portletExc = new PortletException[] {null};

		Tool.invokeThread(getThreadGroup(request), new Runnable() {
			public void run() {
				String viewsheetPath = getViewsheetName(request);
				AssetEntry entry = AssetEntry.createAssetEntry(viewsheetPath);
				AssetRepository rep = null;
				String description = null;
				// This is the same fallback size as in doView, used when the sheet is neither a
				// Viewsheet nor a VSSnapshot.
				Dimension size = new Dimension(400, 400);

				try {
					rep = AssetUtil.getAssetRepository(false);
					AbstractSheet sheet = rep.getSheet(entry, null, false, false);
					description = sheet.getDescription();

					if(sheet instanceof Viewsheet) {
						size = ((Viewsheet) sheet).getViewSize();
					}	
					else if(sheet instanceof VSSnapshot) {
						Viewsheet vs = (Viewsheet) rep.getSheet(
							((VSSnapshot) sheet).getOuterDependents()[0], null, false, false);
						size = vs.getViewSize();
					}
				}
				catch(Exception e) {
					portletExc[0] = new PortletException(e);
					// On a loading failure the Runnable stops before setting the content type or
					// writing anything, leaving only the stored exception.
					return;
				}

				// The table holds the values substituted into help.html.
				Hashtable info = new Hashtable();
				info.put("html.character.encode", SreeEnv.getProperty("html.character.encode",
					"UTF-8"));
				String dpath = entry.getPath();
			
				// User-scoped entries are shown under My Reports, so a user entry at path Sales/Q1
				// is displayed as My Reports/Sales/Q1.
				if(entry.getScope() == AssetRepository.USER_SCOPE) {
					dpath = "My Reports/" + dpath;
				}

				info.put("report.name", dpath);
				
				info.put("report.width", size.width + "px");
				info.put("report.height", size.height + "px");
				
				// Line breaks in the description become br tags. A null or empty description falls
				// back to the catalog's dashboard.no.description text.
				if(description != null && !"".equals(description)) {
					info.put("report.description", description.replaceAll("\\n", "<br>"));
				}
				else {
					info.put("report.description", Catalog.getCatalog().getString("dashboard.no.description"));
				}

				response.setContentType("text/html");
				response.setTitle(viewsheetPath);

				try {
					// The key hashes the viewsheet path joined with the windowId request attribute
					// and prefixes it with k, so different windows showing the same viewsheet
					// normally get different keys.
					info.put("key", "k" + Math.abs((viewsheetPath + request.getAttribute("windowId")).hashCode()));
					PrintWriter pw = response.getWriter();
					HTMLUtil.copyTemplate("/fendato/sree/web/portlet/help.html", 
						pw, info); 
					pw.flush();
				}
				catch(IOException e) {
					ioExc[0] = e;
				}
			}
		});

		if(ioExc[0] != null) {
			throw ioExc[0];
      }

		if(portletExc[0] != null) {
			throw portletExc[0];
      }
   }

	/**
	 * Create thread group.
	 */
	private synchronized ThreadGroup getThreadGroup(final PortletRequest request) {
		// The group is created lazily and recreated once destroyed. The method is synchronized so
		// concurrent renders share one group instead of each creating their own.
		if(threadGroup == null || threadGroup.isDestroyed()) {
			threadGroup = new ThreadGroup("VSPortlet");
			// Each new group gets the sree home as its key and the user environment's catalog
			// getter.
			KeyRing.setKey(threadGroup, sreeHome);
			Catalog.setCatalogGetter (threadGroup, UserEnv.getCatalogGetter ());
		}

		final Principal[] principal = new Principal[1];

		// The principal lookup runs inside the group, and the one-element array carries the result
		// back out.
		Tool.invokeThread(threadGroup, new Runnable() {
			public void run() {
				PortletSession session = request.getPortletSession(true);
				principal[0] = (Principal) session.getAttribute(
					"sree.security.principal");

				// The principal is built from the remote user only once per portlet session, then
				// cached under sree.security.principal for later requests.
				if(principal[0] == null) {
					principal[0] = SUtil.getPrincipal(request.getRemoteUser(), null);
					session.setAttribute("sree.security.principal", principal[0]);
				}
			}
		});

		// The principal is attached to the calling thread, not to the group.
		KeyRing.setPrincipal(Thread.currentThread(), principal[0]);

		return threadGroup;
	}

	private String getViewsheetName(PortletRequest request) {
		String path = null;

		// The viewsheet.name init parameter overrides the REPORT_NAME portlet preference.
		if(viewsheetName == null) {
			PortletPreferences pref = request.getPreferences();
			path = pref.getValue("fendato.sree.web.portlet.REPORT_NAME", "");
      }
		else {
			path = viewsheetName;
      }

		return path;
	}

	/**
	 * These three fields are set once in init and read on every render.
	 */
	private String sreeHome = null;
	private String viewsheetName = null;
	private String resourceURI = null;
	/**
	 * The thread group is shared across requests and guarded by the synchronized getThreadGroup.
	 */
	private ThreadGroup threadGroup = null;
}
