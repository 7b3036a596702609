/*
 * Maps reports to Pluto portlet entities and keeps report attributes (path, owner, version, size
 * and size time stamp) as single-valued preferences on each entity. Every lookup prepares the
 * "pluto" container services, then walks all application entities and their portlet entities one
 * by one. The report type is never stored; it is read from the portlet definition's class name.
 * Each change is written through the entity registry with store() followed by load().
 * Unregistering also strips the reportlet's fragments from dashboards and deletes its pregenerated
 * image, so the entity registry is the state that registration, lookup and removal all share.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.internal.SUtil;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.sree.web.dashboard.PortletRegistry;
import fendato.util.DataSpace;
import fendato.util.Tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.apache.pluto.PortletContainerServices;
import org.apache.pluto.om.ControllerObjectAccess;
import org.apache.pluto.om.common.PreferenceSetCtrl;
import org.apache.pluto.om.entity.PortletApplicationEntity;
import org.apache.pluto.om.entity.PortletEntity;
import org.apache.pluto.om.entity.PortletEntityListCtrl;
import org.apache.pluto.om.portlet.PortletApplicationDefinition;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.portalImpl.aggregation.Fragment;
import org.apache.pluto.portalImpl.aggregation.PortletFragment;
import org.apache.pluto.portalImpl.om.entity.impl.PortletEntityImpl;
import org.apache.pluto.portalImpl.services.ServiceManager;
import org.apache.pluto.portalImpl.services.portletdefinitionregistry.PortletDefinitionRegistryService;
import org.apache.pluto.portalImpl.services.portletentityregistry.PortletEntityRegistryService;

public class PlutoRegistry implements PortletRegistry {
   /**
    * Returns the id of the first entity whose definition class matches the type, whose report path
    * equals reportName and whose version matches. Returns null when the registry service is absent
    * or nothing matches. reportName must not be null, since equals is called on it.
    */
   public String getReportletID(String reportName, String user, String type, 
                                String version) 
   {
      // The container services are prepared before the service lookup, as in every method here
      // that reads the entity registry.
      PortletContainerServices.prepare("pluto");
      PortletEntityRegistryService perService = (PortletEntityRegistryService)
            ServiceManager.getService(PortletEntityRegistryService.class);
      
      if(perService == null) {
         return null;
      }

      Iterator portAppIt = perService.getPortletApplicationEntityList().iterator(); 
      // Only "VSPortlet" selects the viewsheet portlet class; null or any other type falls back to
      // the replet portlet class.
      String className = type != null && type.equals("VSPortlet") ? 
         "fendato.sree.web.portlet.VSPortlet" : 
         "fendato.sree.web.portlet.RepletPortlet";

      while(portAppIt.hasNext()) {
         PortletApplicationEntity portletApp = (PortletApplicationEntity) 
            portAppIt.next();
         Iterator portIt = portletApp.getPortletEntityList().iterator();

         while(portIt.hasNext()) {
            PortletEntity portlet = (PortletEntity) portIt.next();
            
            // Entities of the other portlet class are skipped, so a replet and a viewsheet with
            // the same path stay distinct.
            if(!portlet.getPortletDefinition().getClassName().equals(className)) {
               continue;
            }

            String name = PlutoUtil.getReportPath(portlet);
            String iuser = PlutoUtil.getReportUser(portlet);
            String iversion = PlutoUtil.getReportVersion(portlet);

            if(reportName.equals(name) && Tool.equals(version, iversion)) {
               // the user only has to match for my reports
               if(!SUtil.isMyReport(reportName) || Tool.equals(user, iuser)) {
                  return portlet.getId().toString();
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the display name, which for viewsheets is rebuilt from the asset path by
    * PlutoUtil.getReportName; getReportletPath gives the raw stored path.
    */
   public String getReportletName(String reportletID) {
      return getReportletProperty(reportletID, PROP_NAME);
   }
   
   public String getReportletPath(String reportletID) {
      return getReportletProperty(reportletID, PROP_PATH);
   }
   
   public String getReportletUser(String reportletID) {
      return getReportletProperty(reportletID, PROP_USER);
   }
 
   public String getReportletType(String reportletID) {
      return getReportletProperty(reportletID, PROP_TYPE);
   }

   public String getReportletVersion(String reportletID) {
      return getReportletProperty(reportletID, PROP_VERSION);
   }

   /**
    * Size values count as current for seven days after the time stamp written by setReportletSize.
    * Example: a stamp taken 3 days ago plus 7 days lies 4 days ahead, so the result is true; a
    * stamp 8 days old plus 7 days lies 1 day in the past, so it is false. A missing stamp gives
    * false.
    */
   private boolean isSizeUpToDate(String reportletId) {
      boolean upToDate = false;
      String sizeMod = getReportletProperty(reportletId, PROP_SIZE_MOD);

      if(sizeMod != null) {
         Calendar cal = Calendar.getInstance();
         // The stamp is read as milliseconds since the epoch, the form setReportletSize writes
         // with System.currentTimeMillis.
         cal.setTimeInMillis(Long.parseLong(sizeMod));
         cal.add(Calendar.DAY_OF_MONTH, 7);
         upToDate = cal.getTimeInMillis() > System.currentTimeMillis();
      }

      return upToDate;
   }
   
   /**
    * Returns -1 when the entity is missing, the size stamp is stale or absent, or no width is
    * found; -1 therefore means the width is unknown. The width may come from the definition's init
    * parameter through PlutoUtil.getReportWidth.
    */
   public int getReportletWidth(String reportletId) {
      int w = -1;

      if(isSizeUpToDate(reportletId)) {
         String width = getReportletProperty(reportletId, PROP_WIDTH);
         w = width == null ? -1 : Integer.parseInt(width);
      }

      return w;
   }
   
   /**
    * Follows the same rules as getReportletWidth, reading the height instead.
    */
   public int getReportletHeight(String reportletId) {
      int h = -1;

      if(isSizeUpToDate(reportletId)) {
         String height = getReportletProperty(reportletId, PROP_HEIGHT);
         h = height == null ? -1 : Integer.parseInt(height);
      }

      return h;
   }

   /**
    * Does nothing when no entity has this id. Otherwise it overwrites width, height and the size
    * time stamp, which restarts the seven-day window checked by isSizeUpToDate.
    */
   public void setReportletSize(String reportletID, int width, int height)
      throws Exception 
   {
      PortletEntity portlet = findPortletEntity(reportletID);

      if(portlet != null) {
         PreferenceSetCtrl ps = (PreferenceSetCtrl) 
            ControllerObjectAccess.get(portlet.getPreferenceSet());
         // Each preference is removed and then added again with a fresh one-element list; the
         // PlutoUtil getters read only the first value of that list.
         ArrayList list = new ArrayList();
         
         // store width
         list.add(Integer.toString(width));
         ps.remove("fendato.sree.web.portlet.REPORT_WIDTH");
         ps.add("fendato.sree.web.portlet.REPORT_WIDTH", list);

         // store height
         list = new ArrayList();
         list.add(Integer.toString(height));
         ps.remove("fendato.sree.web.portlet.REPORT_HEIGHT");
         ps.add("fendato.sree.web.portlet.REPORT_HEIGHT", list);

         // store last modified time
         list = new ArrayList();
         list.add(Long.toString(System.currentTimeMillis()));
         ps.remove("fendato.sree.web.portlet.REPORT_SIZE_MOD");
         ps.add("fendato.sree.web.portlet.REPORT_SIZE_MOD", list);
         PortletEntityRegistryService service = (PortletEntityRegistryService) 
            ServiceManager.getService(PortletEntityRegistryService.class);
         // store() writes the registry out and load() reads it back in, the same pair that every
         // changing method here ends with.
         service.store();
         service.load();
      }
   }

   /**
    * Always creates a new entity with a container-chosen id, since no portletId is given and
    * replace is true.
    */
   public String registerReportlet(String reportName, String user, 
                                   String type, String version) 
      throws Exception 
   {
      return registerReportlet(
         reportName, user, type, version, null, true);
   }

   /**
    * With a portletId, an existing entity with that id is either replaced or left alone, in which
    * case the call returns null without changes. Returns the new entity's id, or null when the
    * definition registry service is absent.
    */
   public String registerReportlet(String reportName, String user, 
                                   String type, String version, String portletId, boolean replace) 
      throws Exception 
   {
      // check for an existing portlet with the same id
      if(portletId != null) {
         // The existing entity is looked up by the id string made of "1." followed by portletId.
         PortletEntity portlet = 
            findPortletEntity("1." + portletId);

         if(portlet != null) {
            if(replace) {
               // The old entity is removed through its own stored attributes, which also clears it
               // from dashboards and deletes its pregenerated image before the new entity is
               // created.
               unregisterReportlet(
                  PlutoUtil.getReportPath(portlet), 
                  PlutoUtil.getReportUser(portlet),
                  PlutoUtil.getReportType(portlet),
                  PlutoUtil.getReportVersion(portlet));
            }
            // the portlet id already exists and may not be replaced
            else {
               return null;
            }   
         }
      }

      PortletContainerServices.prepare("pluto");

      PortletDefinitionRegistryService pdrService = 
         (PortletDefinitionRegistryService) ServiceManager.getService(
         PortletDefinitionRegistryService.class);

      if(pdrService == null) {
         return null;
      }

      // get the [first] definition for the type of report
      PortletDefinition pd = null;
      PortletApplicationDefinition portApp = null;
      Iterator portAppIt = 
         pdrService.getPortletApplicationDefinitionList().iterator();
      String className = type != null && type.equals("VSPortlet") ? 
         "fendato.sree.web.portlet.VSPortlet" : 
         "fendato.sree.web.portlet.RepletPortlet";

      // Only the first matching definition in the first application holding one is used: the inner
      // break ends the definition loop and the pd check ends the application loop.
      while(portAppIt.hasNext()) {
         PortletApplicationDefinition papp = 
            (PortletApplicationDefinition) portAppIt.next();
         Iterator pdIt = papp.getPortletDefinitionList().iterator();

         while(pdIt.hasNext()) {
            PortletDefinition pdef = (PortletDefinition) pdIt.next();

            if(pdef.getClassName().equals(className)) {
               pd = pdef;
               portApp = papp;
               break;
            }
         }

         if(pd != null) {
            break;
         }
      }
      
      // create the portlet entity for the definition
      PortletEntityRegistryService perService = (PortletEntityRegistryService)
            ServiceManager.getService(PortletEntityRegistryService.class);
      PortletApplicationEntity portapp = null;
      Iterator items = perService.getPortletApplicationEntityList().iterator();

      // The application entity is matched to the chosen definition's application by definition id,
      // and the new entity goes into that application's entity list.
      while(items.hasNext()) {
         PortletApplicationEntity pae = (PortletApplicationEntity) items.next();

         if(pae.getPortletApplicationDefinition().getId().equals(
            portApp.getId()))
         {
            portapp = pae;
            break;
         }
      }

      PortletEntityListCtrl pelc = (PortletEntityListCtrl) 
            ControllerObjectAccess.get(portapp.getPortletEntityList());
      PortletEntity portlet = pelc.add(portapp, pd.getId().toString());

      PreferenceSetCtrl ps = (PreferenceSetCtrl) 
            ControllerObjectAccess.get(portlet.getPreferenceSet());
      // Only name, owner and version are stored. The type follows from the definition class, and
      // width, height and the size stamp are left to setReportletSize or the definition's init
      // parameters.
      ArrayList list = new ArrayList();
      list.add(reportName);
      ps.add("fendato.sree.web.portlet.REPORT_NAME", list);

      // A null owner or version leaves that preference out, and the matching PlutoUtil getter then
      // returns null.
      if(user != null) {
         list = new ArrayList();
         list.add(user);
         ps.add("fendato.sree.web.portlet.REPORT_OWNER", list);
      }
      
      if(version != null) {
         list = new ArrayList();
         list.add(version);
         ps.add("fendato.sree.web.portlet.REPORT_VERSION", list);
      }

      // set the specified portlet id
      if(portletId != null && portlet instanceof PortletEntityImpl) {
         ((PortletEntityImpl) portlet).setId(portletId);
      }
      
      // The id override happens before store, so the written registry holds portletId rather than
      // the generated id.
      perService.store();
      perService.load();

      return portlet.getId().toString();
   }

   /**
    * Finds the entity by its attributes through getReportletID and does nothing when none matches.
    */
   public void unregisterReportlet(String reportName, String user, 
                                   String type, String version) 
      throws Exception 
   {
      String reportletID = getReportletID(reportName, user, type, version);

      if(reportletID != null) {
         PortletEntity portlet = findPortletEntity(reportletID);
         // The controller of the application's entity list is used as a Set, and removing the
         // entity from it detaches it from its application.
         Set ps = (Set) ControllerObjectAccess.get(
            portlet.getPortletApplicationEntity().getPortletEntityList());
         ps.remove(portlet);
         PortletEntityRegistryService perService = (PortletEntityRegistryService)
            ServiceManager.getService(PortletEntityRegistryService.class);
         perService.store();
         perService.load();

         // remove from the global and all users' dashboards
         if(user == null) {
            removePortlet(DashboardRegistry.getRegistry(), reportletID);
            String[] users = 
               DashboardManager.getManager().getDashboardUsers();
            int i = 0;

            for(i = 0; i < users.length; i++) {
               removePortlet(
                  DashboardRegistry.getRegistry(users[i]), reportletID);
            }
         }
         else {
            // With a user given, only that user's dashboards are searched.
            removePortlet(DashboardRegistry.getRegistry(user), reportletID);
         }
         DataSpace dataSpace = DataSpace.getDataSpace();
         // The image file is named after the reportlet id with a .png suffix, inside the
         // "pregenerated" folder of the data space.
         String path = "pregenerated";

         //clear the reportlet pre-generated image
         if(dataSpace.exists(path, reportletID + ".png")) {
            dataSpace.delete(path, reportletID + ".png");
         }
      }
   }

   /**
    * Walks every dashboard in the registry and skips any that is not a PortletDashboard. The
    * registry is saved afterwards, even when nothing was removed.
    */
   private void removePortlet(DashboardRegistry registry, String portletID) 
      throws Exception
   {
      String[] dnames = registry.getDashboardNames();
      int i = 0;

      for(i = 0; i < dnames.length; i++) {
         Dashboard dm = registry.getDashboard(dnames[i]);

         if(!(dm instanceof PortletDashboard)) {
            continue;
         }

         PortletDashboard pdm = (PortletDashboard) dm;
         removePortlet(pdm.getRootFragment(), portletID);
      }
      
      registry.save();
   }

   /**
    * Removes, depth-first, every portlet fragment whose "portlet" init parameter equals the id.
    * Container fragments are searched recursively; portlet fragments are not descended into.
    * Removal goes through the iterator so the child list can change while it is being walked.
    */
   private void removePortlet(Fragment fregment, String reportletID) {
      Iterator it = fregment.getChildFragments().iterator();

      while(it.hasNext()) {
         Fragment f = (Fragment) it.next();

         if(f instanceof PortletFragment) {
            PortletFragment pf = (PortletFragment) f;

            if(reportletID.equals(
               pf.getInitParameters().getString("portlet"))) 
            {
               it.remove();
            }
         }
         else {
            removePortlet(f, reportletID);
         }
      }
   }
   
   /**
    * Scans every entity of every application and returns the first whose id string equals
    * reportletID. Returns null when the registry service is missing or no id matches.
    */
   private PortletEntity findPortletEntity(String reportletID) {
      PortletContainerServices.prepare("pluto");
      PortletEntityRegistryService perService = (PortletEntityRegistryService)
            ServiceManager.getService(PortletEntityRegistryService.class);

      if(perService == null) {
         return null;
      }

      Iterator portAppIt = perService.getPortletApplicationEntityList().iterator(); 

      while(portAppIt.hasNext()) {
         PortletApplicationEntity portletApp = (PortletApplicationEntity) 
            portAppIt.next();
         Iterator portIt = portletApp.getPortletEntityList().iterator();

         while(portIt.hasNext()) {
            PortletEntity portlet = (PortletEntity) portIt.next();

            if(portlet.getId().toString().equals(reportletID)) {
               return portlet;
            }
         }
      }

      return null;
   }

   // change portlet id from oldID to newID
   public void changePortletID(String oldID, String newID) throws IOException {
      // Only a PortletEntityImpl can take a new id; other entity types and unknown ids leave the
      // registry untouched. Dashboard fragments that still refer to oldID are not changed by this
      // method.
      PortletEntity portlet = findPortletEntity(oldID);

      if(portlet != null && portlet instanceof PortletEntityImpl) {
         PortletEntityImpl portletImpl = (PortletEntityImpl) portlet;
         portletImpl.setId(newID);
         // write out change
         PortletEntityRegistryService perService = (PortletEntityRegistryService)
               ServiceManager.getService(PortletEntityRegistryService.class);
         perService.store();
         perService.load();
      }
   }

   /**
    * Returns null when no entity has the id. PROP_TYPE and any unknown code fall into the default
    * branch and return the type.
    */
   private String getReportletProperty(String reportletID, int prop) {
      PortletEntity portlet = findPortletEntity(reportletID);

      if(portlet != null) {
         switch(prop) {
         case PROP_USER:
            return PlutoUtil.getReportUser(portlet);
         case PROP_PATH:
            return PlutoUtil.getReportPath(portlet);
         case PROP_NAME:
            return PlutoUtil.getReportName(portlet);
         case PROP_VERSION:
            return PlutoUtil.getReportVersion(portlet);
         case PROP_WIDTH:
            return PlutoUtil.getReportWidth(portlet);
         case PROP_HEIGHT:
            return PlutoUtil.getReportHeight(portlet);
         case PROP_SIZE_MOD:
            return PlutoUtil.getReportSizeModified(portlet);
         default:
            return PlutoUtil.getReportType(portlet);
         }
      }
      
      return null;
   }

   /**
    * Codes passed to getReportletProperty; the switch only needs them to be distinct.
    */
   private static final int PROP_USER = 1;
   private static final int PROP_NAME = 2;
   private static final int PROP_PATH = 3;
   private static final int PROP_VERSION = 4;
   private static final int PROP_WIDTH = 5;
   private static final int PROP_HEIGHT = 6;
   private static final int PROP_SIZE_MOD = 7;
   private static final int PROP_TYPE = 8; // VSPortlet/RepletPortlet
}
