/*
 * Loads a bundled resource of element types and their designer actions, and keeps the actions as
 * lists of AdhocAction in an insertion-ordered map keyed by element type name. The map can be
 * written back out as XML. getActionMap creates the single instance lazily, and the constructor
 * reads and parses the resource right away, so the map is filled before the first caller gets it.
 */
package fendato.analytic.adhoc;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.OrderedMap;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdhocActionMap implements XMLSerializable {

	public static AdhocActionMap getActionMap(Principal principal) {
		// Creation happens under the class lock, so concurrent first calls build only one
		// instance.
		synchronized(AdhocActionMap.class) {
			if(actionmap == null) {
				actionmap = new AdhocActionMap();
			}
		}
      
		return actionmap;
	}
  
	/**
	 * Private constructor.
    */
	private AdhocActionMap() {
		map = new OrderedMap();
		init();
	}
  
	/**
	 * Any failure while opening or parsing is logged, not thrown. The instance still exists but
	 * holds only the element types parsed before the failure, possibly none.
	 */
	private void init() {
		InputStream input = null;
      
		try {
			input = SUtil.getInputStream("/fendato/analytic/adhoc/adhocAction.xml");
         
			if(input == null) {
				throw new RuntimeException("can not find adhoc action file");
			}

			Document doc = Tool.parseXML(input);
			parseXML(doc.getDocumentElement());
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
		finally {
			// The release is in the finally block, so it runs after both a successful load and a
			// failed one.
			DataSpace.getDataSpace().releaseInputStream(input);
		}
	}
  
	public void writeXML(PrintWriter writer) {
		writer.println("<map>");
		Iterator iterator = map.keySet().iterator();

		while(iterator.hasNext()) {
			String type = (String)iterator.next();
			List list = (List)map.get(type);
			writer.println("<elementType name=\"" + type + "\">");

			for(int i = 0; i < list.size(); i++) {
				AdhocAction action = (AdhocAction)list.get(i);
				action.writeXML(writer);
			}

			writer.println("</elementType>");
		}

		writer.println("</map>");
	}
  
	/**
	 * An elementType whose name repeats replaces the earlier list under the same key. An action
	 * with a bad type makes its parseXML throw, which stops the remaining element types from
	 * loading.
	 */
	public void parseXML(Element tag) throws Exception {
		NodeList list = Tool.getChildNodesByTagName(tag, "elementType");

		for(int i = 0; i < list.getLength(); i++) {
			Element action = (Element)list.item(i);
			String type = Tool.getAttribute(action, "name");
			List actionlist = new ArrayList();
			NodeList act_list = Tool.getChildNodesByTagName(action, "action");

			for(int j = 0; j < act_list.getLength(); j++) {
				Element e = (Element)act_list.item(j);
				AdhocAction a = new AdhocAction();
				a.parseXML(e);
				actionlist.add(a);
			}

			map.put(type, actionlist);
		}
	}
  
	private Map map = null;
	private static AdhocActionMap actionmap = null;
}
