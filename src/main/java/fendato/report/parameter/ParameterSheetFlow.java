package fendato.report.parameter;

import fendato.report.LibManager;
import fendato.report.ReportLog;
import fendato.report.internal.ParameterSheetRepository;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.gui.GuiTool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ParameterSheetFlow contains all link information between linked parameter
 * sheets.
 *
 */
public class ParameterSheetFlow implements XMLSerializable, Serializable, Cloneable {
   /**
    * Orientation of portrait of links.
    */
   public static final int PORTRAIT = 1;

   /**
    * Orientation of landscape of links.
    */
   public static final int LANDSCAPE = 2;

   /**
    * Simple way to define in link.
    */
   public static final int IN_LINK = 1;

   /**
    * Simple way to define out link.
    */
   public static final int OUT_LINK = 2;

   /**
    * Simple way to get all links.
    */
   public static final int ALL_LINK = 3;

   /**
    * Creates a new instance of ParameterSheetFlow.
    */
   public ParameterSheetFlow() {
   }

   /**
    * Creates a new instance of the <code>ParameterSheetFlow</code>.
    * @param names the name list of all the Parameter sheet in a flow.
    */
   public ParameterSheetFlow(String[] names) {
      this(names, null);
   }

   /**
    * Creates a new instance of ParameterSheetFlow.
    * @param names the name list of all Parameter sheet in a flow.
    * @param repository the <code>ParameterSheetRepository</code> instance
    * belonged to.
    */
   public ParameterSheetFlow(String[] names, ParameterSheetRepository repository) {
      int blankx = 50;
      int blanky = 10;
      int sizew = 120;
      int sizeh = 80;

      int sx = 10;
      int sy = 10;

      // Runs names.length + 1 times to build the chain START -> names[0] -> ... -> END. An empty
      // array gives the single link START -> END, and a null array throws.
      for(int i = 0; i < names.length + 1; i++) {
         String targetname = i == names.length ?
            "PARAMETER_SHEET_END_POINT" : names[i];
         String sourcename = i == 0 ?
            "PARAMETER_SHEET_START_POINT" : names[i - 1];

         ParameterSheetInfo sourceinfo = new ParameterSheetInfo(sourcename);
         sourceinfo.setSize(new Dimension(sizew, sizeh));
         sourceinfo.setPosition(new Point(sx, sy));
         // Each step moves 170 right (50 + 120) and 90 down (10 + 80). For i = 0, START sits at
         // (10, 10) and the first sheet at (180, 100). The next source is then placed at
         // (180, 100), where the previous target sits.
         int ex = sx + (blankx + sizew);
         int ey = sy + (blanky + sizeh);

         ParameterSheetInfo targetinfo = new ParameterSheetInfo(targetname);
         targetinfo.setSize(new Dimension(sizew, sizeh));
         targetinfo.setPosition(new Point(ex, ey));
         sx = ex;
         sy = ey;

         ParameterSheetLink link = new ParameterSheetLink(sourcename,
                                                          targetname);
         link.setConditionName("default");
         link.setDefault(true);

         if(repository != null) {
            sourceinfo.setRepository(repository);
            targetinfo.setRepository(repository);
            link.setRepository(repository);
         }

         // From the second pass on, the source is the previous pass's target again. addInfo drops
         // it if the list already contains an equal info, so which position survives depends on
         // ParameterSheetInfo equality.
         addInfo(sourceinfo);
         addInfo(targetinfo);
         addLink(link);
      }
   }

   public void addLink(ParameterSheetLink link) {
      // Adding an equal link a second time does nothing.
      if(!links.contains(link)) {
         links.add(link);
      }
   }

   /**
    * Test whether a parameter sheet link exists.
    * @param link the specified parameter sheet link.
    * return <tt>true</tt> if the link exists, <tt>false</tt> otherwise.
    */
   public boolean containslink(ParameterSheetLink link) {
      return links.contains(link);
   }

   /**
    * Get the specified link.
    * @param index the specified link index.
    * @return the link found.
    */
   public ParameterSheetLink getlink(int index) {
      return (ParameterSheetLink) links.get(index);
   }

   /**
    * Get the num of parametersheet links.
    * @return the num of links.
    */
   public int getLinkCount() {
      return links.size();
   }

   /**
    * Get all ParameterSheetLinks.
    * @return the Enumeration of <code>ParameterSheetLink</code>.
    */
   public Enumeration getLinks() {
      return links.elements();
   }

   /**
    * Remove a specified ParameterSheetLink.
    * @param link the specified <code>ParameterSheetLink</code>.
    */
   public void removeLink(ParameterSheetLink link) {
      links.remove(link);
   }

   /**
    * Remove all ParameterSheetLinks.
    */
   public void removeLinks() {
      links.clear();
   }

   /**
    * Add the information about a ParameterSheet.
    * @param info the specified <code>ParameterSheetInfo</code>.
    */
   public void addInfo(ParameterSheetInfo info) {
      if(!infos.contains(info)) {
         infos.add(info);
      }
   }

   /**
    * Check whether the ParameterSheetInfo exist.
    * @param info the specified <code>ParameterSheetInfo</code>.
    * @return <tt>boolean</tt> indicating whether the specified
    * <code>ParameterSheetInfo</code> exist.
    */
   public boolean containsInfo(ParameterSheetInfo info) {
      return infos.contains(info);
   }

   /**
    * Get the specified ParameterSheetInfo.
    * @param index the specified index.
    * @return the <code>ParameterSheetInfo</code> found.
    */
   public ParameterSheetInfo getInfo(int index) {
      return (ParameterSheetInfo) infos.get(index);
   }

   /**
    * Get the number of ParameterSheetInfo.
    * @return the number of ParameterSheetInfo.
    */
   public int getInfoCount() {
      return infos.size();
   }

   /**
    * Get all of ParameterSheetInfo.
    * @return all of ParameterSheetInfo.
    */
   public Enumeration getInfos() {
      return infos.elements();
   }

   /**
    * Remove the specified ParameterSheetInfo.
    * @param info the specified <code>ParameterSheetInfo</code>.
    */
   public void removeInfo(ParameterSheetInfo info) {
      infos.remove(info);
   }

   /**
    * Remove all of the ParameterSheetInfo.
    */
   public void removeInfos() {
      infos.clear();
   }

   /**
    * Get the orientation of the board of flow links.
    * @return the flow orientation.
    */
   public int getOrientation() {
      return orient;
   }

   /**
    * Set the orientation of the board of flow links.
    * @param orient the specified flow orientation.
    */
   public void setOrientation(int orient) {
      this.orient = orient;
   }

   /**
    * Clear all elements.
    */
   public void clear() {
      links.clear();
      infos.clear();
   }

   /**
    * Get name list the Parameter sheet in a flow.
    * @param defaultonly Only follow the default links.
    * @return the name list of Parameter sheet in a flow.
    */
   public String[] getParameterSheets(boolean defaultonly) {
      List list = new ArrayList();

      if(defaultonly) {
         // This is null unless exactly one link leaves START, so such a flow yields an empty
         // array.
         ParameterSheetLink link = getStartLink();

         // Walks the default links starting from START. It stops at the end link, whose target is
         // not added, at a sheet with no out links, or at a sheet with no default out link.
         while(link != null && !link.isEndLink()) {
            String target = link.getTargetName();
            list.add(target);

            ParameterSheetLink[] links1 =  getSourceLinks(target);
            if(links1.length == 0) {
               break;
            }

            link = null;

            for(int i = 0; i < links1.length; i++) {
               if(links1[i].isDefault()) {
                  link = links1[i];
                  break;
               }
            }
         }
      }
      else {
         for(int i = 0; i < infos.size(); i++) {
            String name1 = ((ParameterSheetInfo) infos.get(i)).getName();

            if(!name1.equals("PARAMETER_SHEET_START_POINT") &&
               !name1.equals("PARAMETER_SHEET_END_POINT"))
            {
               list.add(name1);
            }
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Get the link between the Parameternetsheet START_POINT and the first
    * ParameterSheet.
    * @return the start link.
    */
   public ParameterSheetLink getStartLink() {
      // A START with zero or several out links gives null, not an arbitrary one.
      ParameterSheetLink[] links1 =  getSourceLinks("PARAMETER_SHEET_START_POINT");

      if(links1 == null || links1.length != 1) {
         return null;
      }

      return links1[0];
   }

   /**
    * Get the links leaving the specified parameter sheet.
    * @param sourcename source name.
    * @return the links whose source is the specified name.
    */
   public ParameterSheetLink[] getSourceLinks(String sourcename) {
      List list = new ArrayList();
      Enumeration links = getLinks();

      while(links.hasMoreElements()) {
         ParameterSheetLink link = (ParameterSheetLink) links.nextElement();

         if(link.getSourceName().equals(sourcename)) {
            list.add(link);
         }
      }

      return (ParameterSheetLink[]) list.toArray(new ParameterSheetLink[list.size()]);
   }

   /**
    * Check whether flow of ParameterSheetFlow is valid. ParameterSheet
    * flow is valid if it is empty, or if there is no cycle link in it and
    * every parameter sheet in it passes verifyParameterSheet.
    * @return <tt>boolean</tt> indicating whether the flow is valid.
    */
   public boolean isValid() {
      return isValid(null);
   }

   /**
    * Check whether flow is valid. If not valid, popup note message.
    * @param comp the specified GUI component.
    * @return <tt>boolean</tt> indicating whether the specified flow is valid.
    */
   public boolean isValid(Component comp) {
      // A flow holding only the START and END infos, or nothing at all, counts as valid without
      // any checks.
      if(isEmpty()) {
         return true;
      }

      // Cycles are checked before each sheet is verified. Only the first failure found shows a
      // dialog, and then the method returns.
      for(int i = 0; i < links.size(); i++) {
         ParameterSheetLink link = (ParameterSheetLink) links.get(i);

         if(isCycleLink(link.getSourceName(), link.getTargetName())) {
            if(comp != null) {
               GuiTool.showMessageDialog(comp,
                  catalog.getString("designer.parametersheet.cyclelink",
                     link.getSourceName(), link.getTargetName()),
                     catalog.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }
      }

      for(int i = 0; i < infos.size(); i++) {
         ParameterSheetInfo info = (ParameterSheetInfo) infos.get(i);

         // Every info is checked with savedTo false, so the full link and condition rules apply
         // here.
         if(!verifyParameterSheet(info.getName(), comp, false)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Test whether a Parameter sheet is valid in ParameterSheetFlow. Filter
    * this condition: Pararameter sheet is not in and is not out accurately.
    * If an Parameter sheet is inaccuracy, it is invalid.
    * @param parameterSheetName the parameter sheet name.
    * @return <tt>true</tt> if valid <tt>false</tt> otherwise.
    */
   public boolean verifyParameterSheet(String parameterSheetName) {
      return verifyParameterSheet(parameterSheetName, null);
   }

   /**
    * Test whether a Parameter sheet is valid in ParameterSheetFlow. Filter
    * this condition: Pararameter sheet is not in and is not out accurately.
    * If an Parameter sheet is inaccuracy, it is invalid.
    * @param parameterSheetName the parameter sheet name.
    * @param comp the specified GUI component.
    * @return <tt>true</tt> if valid <tt>false</tt> otherwise.
    */
   public boolean verifyParameterSheet(String parameterSheetName, Component comp) {
      return verifyParameterSheet(parameterSheetName, comp, false);
   }

   /**
    * Test whether a parameter sheet is valid in ParameterSheetFlow. Filter
    * this condition: parameter sheet is not in and is not out accurately.
    * If an parameter sheet is inaccuracy, it is invalid.
    * @param parameterSheetName the parameter sheet name.
    * @param comp the specified GUI component.
    * @param savedTo if true, skip the link and condition checks of an
    * ordinary parameter sheet.
    * @return <tt>true</tt> if valid <tt>false</tt> otherwise.
    */
   public boolean verifyParameterSheet(String parameterSheetName, Component comp,
                                       boolean savedTo)
   {
      Vector out = getLinks(parameterSheetName, OUT_LINK);
      Vector in = getLinks(parameterSheetName, IN_LINK);

      // START must have no incoming links and exactly one outgoing link.
      if(parameterSheetName.equals("PARAMETER_SHEET_START_POINT")) {
         if(in.size() > 0 || out.size() != 1) {
            if(comp != null) {
               GuiTool.showMessageDialog(comp,
                  catalog.getString("designer.parametersheet.startpoint"),
                  catalog.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }
      }
      else if(parameterSheetName.equals("PARAMETER_SHEET_END_POINT")) {
         // END must have no outgoing links and at least one incoming link.
         if(out.size() > 0 || in.size() == 0) {
            if(comp != null) {
               GuiTool.showMessageDialog(comp,
                  catalog.getString("designer.parametersheet.endpoint"),
                  catalog.getString("Warning"), JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }
      }
      else {
         // An ordinary sheet needs both an in and an out link unless savedTo is set.
         if(!savedTo && (out.size() == 0 || in.size() == 0)) {
            if(comp != null) {
               GuiTool.showMessageDialog(comp,
                  catalog.getString("designer.parametersheet.parametersheet",
                     parameterSheetName), catalog.getString("Warning"),
                  JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }

         boolean defLinkExist = false;
         boolean endlink = false;

         for(int i = 0; i < out.size(); i++) {
            ParameterSheetLink link = (ParameterSheetLink) out.get(i);

            if(link.isEndLink()) {
               endlink = true;
            }

            // Default links need no condition. Every other out link must carry a non-empty
            // condition.
            if(link.isDefault()) {
               defLinkExist = true;
            }
            else if(!savedTo && link.getCondition().getSize() == 0) {
               if(comp != null) {
                  GuiTool.showMessageDialog(comp,
                     catalog.getString("designer.parametersheet.validconditon",
                        link.getConditionName(), parameterSheetName),
                        catalog.getString("Warning"),
                        JOptionPane.WARNING_MESSAGE);
               }

               return false;
            }
         }

         // At least one out link must be the default one, which the default-only walk in
         // getParameterSheets relies on.
         if(!savedTo && !defLinkExist) {
            if(comp != null) {
               GuiTool.showMessageDialog(comp,
                  catalog.getString("designer.parametersheet.defaultlink",
                     parameterSheetName), catalog.getString("Warning"),
                  JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }
      }

      return true;
   }

   /**
    * Get links according to flag.
    * @param name the specified name.
    * @param flag the specified flag. If flag is IN_LINK, only for in links
    * be returned. If flag is OUT_LINK, only for out links be returned. If
    * flag is ALL_LINK, returns all links.
    */
   public Vector getLinks(String name, int flag) {
      Vector v = new Vector();

      for(int i = 0; i < links.size(); i++) {
         ParameterSheetLink link = (ParameterSheetLink) links.get(i);

         // The flag is a bit mask, and ALL_LINK (3) is IN_LINK | OUT_LINK. With ALL_LINK, a link
         // whose source and target are both the given name is added twice.
         if((flag & OUT_LINK) != 0 && link.getSourceName().equals(name)) {
            v.add(link);
         }

         if((flag & IN_LINK) != 0 && link.getTargetName().equals(name)) {
            v.add(link);
         }
      }

      return v;
   }

   /**
    * Get default link which leaves the specified parameter sheet.
    * @param sourcename source name.
    * @return default link which leaves the specified parameter sheet.
    */
   public ParameterSheetLink getDefaultLink(String sourcename) {
      ParameterSheetLink link = null;

      for(int i = 0; i < links.size(); i++) {
         link = (ParameterSheetLink) links.get(i);

         // When a sheet has several default links, the first one in list order is returned.
         if(link.getSourceName().equals(sourcename) && link.isDefault()) {
            return link;
         }
      }

      return null;
   }

   /**
    * Sync my elements with repository.
    * @return the names of the removed parameter sheets.
    */
   public String[] sync() {
      // With no repository set, the one from LibManager is used and kept for later calls.
      if(repository == null) {
         repository = LibManager.getManager();
      }

      ArrayList list = new ArrayList();

      // Both loops run backwards so that removing by index does not skip the element that slides
      // into the freed slot.
      for(int i = infos.size() - 1; i >= 0; i--) {
         String name = ((ParameterSheetInfo) infos.get(i)).getName();

         // The START and END markers are never looked up in the repository and are always kept.
         if(!name.equals("PARAMETER_SHEET_START_POINT") &&
            !name.equals("PARAMETER_SHEET_END_POINT") &&
            repository.getParameterSheet(name) == null)
         {
            infos.remove(i);
            list.add(name);
         }
      }

      for(int i = links.size() - 1; i >= 0; i--) {
         ParameterSheetLink link = (ParameterSheetLink) links.get(i);
         String source = link.getSourceName();
         String target = link.getTargetName();
         // START is accepted only as a source and END only as a target. Any other name must exist
         // in the repository.
         boolean valid = source.equals(
            "PARAMETER_SHEET_START_POINT") ||
            repository.getParameterSheet(source) != null;
         valid = valid && (target.equals(
            "PARAMETER_SHEET_END_POINT") ||
            repository.getParameterSheet(target) != null);

         // Dropped links are not included in the returned names, which list only removed sheets.
         if(!valid) {
            links.remove(i);
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   /**
    * Check the parameter sheet flow is empty or not.
    * @return <tt>true</tt> if empty <tt>false</tt> otherwise.
    */
   public boolean isEmpty() {
      for(int i = 0; i < infos.size(); i++) {
         ParameterSheetInfo info = (ParameterSheetInfo) infos.get(i);

         if(!info.getName().equals(
            "PARAMETER_SHEET_START_POINT") &&
            !info.getName().equals(
            "PARAMETER_SHEET_END_POINT"))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Check whether there are cycle links in ParameterSheetFlow.
    * @param sourcename source name.
    * @param targetname target name.
    * @return <tt>true</tt> if following the single out links of targetname
    * leads back to sourcename, false otherwise.
    */
   public boolean isCycleLink(String sourcename, String targetname) {
      return isCycleLink(sourcename, targetname, new ArrayList());
   }

   private boolean isCycleLink(String sourcename, String targetname, List visited) {
      if(visited.contains(targetname)) {
         return false;
      }

      visited.add(targetname);
      // Only chains of single out links are followed. A sheet with two or more out links ends the
      // search with false, so a cycle through a branching sheet is not reported.
      Vector v = getLinks(targetname, OUT_LINK);

      if(v.size() > 1) {
         return false;
      }

      for(int i = 0; i < v.size(); i++) {
         ParameterSheetLink link = (ParameterSheetLink) v.get(i);

         if(link.getTargetName().equals(sourcename)) {
            return true;
         }
         else if(isCycleLink(sourcename, link.getTargetName(), visited)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the instance of the <code>ParameterSheetRepository</code> belonged
    * to.
    * @return the <code>ParameterSheetRepository</code> instance.
    */
   public ParameterSheetRepository getRepository() {
      return repository;
   }

   /**
    * Set the instance of the <code>ParameterSheetRepository</code> belonged
    * to.
    * @param repository the <code>ParameterSheetRepository</code> instance.
    */
   public void setRepository(ParameterSheetRepository repository) {
      this.repository = repository;
   }

   /**
    * Write this obejct to xml format.
    * @param writer the specified print writer.
    */
   public void writeXML(PrintWriter writer) {
      // Links are written before infos. parseXML matches by tag name, so it reads the two sections
      // in either order.
      writer.println("<parameterSheetFlow orient=\"" + orient + "\">");
      writer.print("<parameterSheetLinks>");

      for(int i = 0; i < links.size(); i++) {
         ((ParameterSheetLink) links.elementAt(i)).writeXML(writer);
      }

      writer.print("</parameterSheetLinks>");
      writer.print("<parameterSheetInfos>");

      for(int i = 0; i < infos.size(); i++) {
         ((ParameterSheetInfo) infos.elementAt(i)).writeXML(writer);
      }

      writer.print("</parameterSheetInfos>");
      writer.println("</parameterSheetFlow>");
   }

   /**
    * Parse and load the ParameterSheetFlow from the xml element.
    * @param elem the specified xml element.
    */
   public void parseXML(Element elem) throws Exception {
      // Clearing first makes a parse replace the current content instead of appending to it.
      clear();
      String attr = Tool.getAttribute(elem, "orient");

      // Without the attribute, the current orientation is kept. A non-numeric value throws
      // NumberFormatException.
      if(attr != null) {
         orient = Integer.parseInt(attr);
      }

      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element) {
            Element elem2 = (Element) list.item(i);

            if(elem2.getTagName().equals("parameterSheetLinks")) {
               NodeList list2 = Tool.getChildNodesByTagName(elem2,
                  "parameterSheetLink");

               for(int j = 0; j < list2.getLength(); j++) {
                  Element elem3 = (Element) list2.item(j);
                  ParameterSheetLink link = new ParameterSheetLink();
                  link.parseXML(elem3);
                  // Items are added straight to the vectors, without the duplicate check that
                  // addLink and addInfo do.
                  links.add(link);
               }
            }
            else if(elem2.getTagName().equals("parameterSheetInfos")) {
               NodeList list2 = Tool.getChildNodesByTagName(elem2,
                  "parameterSheetInfo");

               for(int j = 0; j < list2.getLength(); j++) {
                  Element elem3 = (Element) list2.item(j);
                  ParameterSheetInfo info = new ParameterSheetInfo();
                  info.parseXML(elem3);
                  infos.add(info);
               }
            }
         }
      }
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         // super.clone copies the fields shallowly, so the repository and catalog stay shared.
         // Only the two vectors are deep-copied.
         ParameterSheetFlow obj = (ParameterSheetFlow) super.clone();
         obj.links = (Vector) Tool.deepCloneCollection(links);
         obj.infos = (Vector) Tool.deepCloneCollection(infos);
         return obj;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      // Reached only when cloning fails after the error has been logged, so callers can get null.
      return null;
   }

   /**
    * Holds ParameterSheetLink objects in insertion order, which getlink indexes into.
    */
   private Vector links = new Vector();
   /**
    * Holds ParameterSheetInfo objects, including the START and END markers.
    */
   private Vector infos = new Vector();
   /**
    * New flows, and parsed ones without an orient attribute, use LANDSCAPE.
    */
   private int orient = LANDSCAPE;
   private Catalog catalog = Catalog.getCatalog();
   private ParameterSheetRepository repository = null;
}
