/*
 * Collects shape metadata for a viewsheet assembly: a list of Region objects, tooltips keyed by
 * name, and hyperlink maps keyed by region name. The add methods fill these three collections.
 * writeContents2 emits them in binary in the order regions, tips, links, each section preceded by
 * its count. parseContents rebuilds all three from XML elements named region, tip and regionLink.
 */
package fendato.analytic.composition.command;

import fendato.report.ReportLog;
import fendato.report.internal.Region;
import fendato.util.Tool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SetAssemblyShapesCommand is used for passing meta data returned
 * by shape generator, such as, the component regions in a map data.
 *
 *
 */
public class SetAssemblyShapesCommand extends ViewsheetCommand {
   /**
    * Regions are written in the order they are added.
    */
   public void addRegion(Region region) {
      regions.add(region);
   }

   /**
    * A repeated name replaces the earlier tooltip.
    */
   public void addTip(String name, String tip) {
      tips.put(name, tip);
   }

   /**
    * Each value in links must be a String[] of at least two entries. Index 0 holds the link and
    * index 1 holds the tooltip or null, because writeContents2 reads both slots.
    */
   public void addHyperlinks(String name, Map links) {
      refs.put(name, links);
   }

   /**
    * Returns the field itself, so any change the caller makes alters what is later written.
    */
   public Map getHyperlinks() {
      return refs;
   }

   /**
    * Write the contents of the command.
    * @param dataOutputStream a new <CODE>DataOutputStream</CODE> holding
    * the content of the data.
    */
   protected void writeContents2(DataOutputStream dataOutputStream) {
      // The superclass data comes first, and the three sections follow in a fixed order that a
      // reader must match.
      super.writeContents2(dataOutputStream);

      try {
	 int rcount = regions.size();
	 dataOutputStream.writeInt(rcount);

	 for(int i = 0; i < rcount; i++) {
	    Region region = (Region) regions.get(i);
	    // The class name precedes each region's data so a reader can create the right Region
	    // subclass.
	    dataOutputStream.writeUTF(region.getClass().getName());
	    region.writeData(dataOutputStream);
	 }

	 int tcount = tips.size();
	 dataOutputStream.writeInt(tcount);

	 // HashMap iteration order is unspecified, so tips and links may be written in any order.
	 for(String key : (Set<String>)tips.keySet()) {
	    String tip = (String) tips.get(key);
	    dataOutputStream.writeUTF(key);
	    dataOutputStream.writeUTF(tip);
	 }

	 int lcount = refs.size();
	 dataOutputStream.writeInt(lcount);

	 for(String key : (Set<String>)refs.keySet()) {
	    Map links = (Map) refs.get(key);
	    Iterator lnames = links.keySet().iterator();
	    dataOutputStream.writeUTF(key);
	    dataOutputStream.writeInt(links.size());

	    while(lnames.hasNext()) {
	       String name = (String) lnames.next();
	       String[] value = (String[]) links.get(name);

	       dataOutputStream.writeUTF(name);
	       dataOutputStream.writeUTF(value[0]);
	       // The flag is true when there is no tooltip, and the tooltip string follows only when
	       // present. For example, {"url", null} writes the name, "url", then true.
	       dataOutputStream.writeBoolean(value[1] == null);

	       if(value[1] != null) {
		  dataOutputStream.writeUTF(value[1]);
	       }
	    }
	 }
      }
      catch(IOException e) {
	 // An IOException is logged, not rethrown, so the stream may end part way through a section.
	 ReportLog.print(e, ReportLog.ERROR);
      }
   }

   protected void parseContents(Element node) throws Exception {
      super.parseContents(node);
      // Clearing first keeps a reused command from mixing old entries with the parsed ones.
      regions.clear();
      tips.clear();
      refs.clear();

      NodeList tags = Tool.getChildNodesByTagName(node, "region");

      for(int i = 0; i < tags.getLength(); i++) {
	 Element elem = (Element) tags.item(i);
	 String clsname = Tool.getAttribute(elem, "class");
	 // The class attribute must name a Region subclass that has a public no-argument constructor.
	 // Otherwise reflection or the cast fails and the exception propagates.
	 Region region = (Region)Class.forName(clsname).newInstance();
	 region.parseXML(elem);
	 regions.add(region);
      }

      NodeList tagstips = Tool.getChildNodesByTagName(node, "tip");

      for(int i = 0; i < tagstips.getLength(); i++) {
	 Element elem = (Element) tagstips.item(i);
	 Element telem = Tool.getChildNodeByTagName(elem, "key");
	 String key = Tool.getValue(telem);
	 telem = Tool.getChildNodeByTagName(elem, "value");
	 String tip = Tool.getValue(telem);
	 tips.put(key, tip);
      }

      NodeList llist = Tool.getChildNodesByTagName(node, "regionLink");

      for(int i = 0; i < llist.getLength(); i++) {
	 Element elem = (Element) llist.item(i);
	 Element rname = Tool.getChildNodeByTagName(elem, "regionName");
	 Element links = Tool.getChildNodeByTagName(elem, "hyperLinks");
	 tags = Tool.getChildNodesByTagName(links, "aLink");
	 Map map = new Hashtable();

	 for(int j = 0; j < tags.getLength(); j++) {
	    elem = (Element) tags.item(j);
	    Element name = Tool.getChildNodeByTagName(elem, "name");
	    Element value = Tool.getChildNodeByTagName(elem, "value");
	    Element tip = Tool.getChildNodeByTagName(elem, "tooltip");
	    // The array mirrors the writer's layout, with index 1 left null when no tooltip element
	    // exists. Link names, values and tooltips are byte-decoded, but the region name is not.
	    String[] arr = { Tool.byteDecode(Tool.getValue(value)),
			     tip != null ? Tool.byteDecode(Tool.getValue(tip)) : null };
	    map.put(Tool.byteDecode(Tool.getValue(name)), arr);
	 }

	 refs.put(Tool.getValue(rname), map);
      }
   }

   /**
    * Region objects, in insertion order.
    */
   private ArrayList regions = new ArrayList();
   /**
    * Maps a tip name to its tooltip string.
    */
   private HashMap tips = new HashMap();
   /**
    * Maps a region name to a Map from link name to a String[] holding the link and its optional
    * tooltip.
    */
   private HashMap refs = new HashMap();
}
