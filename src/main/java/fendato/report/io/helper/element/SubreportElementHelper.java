/*
 * Builds a SubreportElementDef from an XML element. It reuses the element from createElement or
 * makes a new one, copies the Visible, SharedPageNumber, ID and Resource attributes onto it and
 * reads generic properties. It then turns each Link child into a parameter-to-field link.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.SubreportElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subreport element helper: responsible for reading the 
 * metadata contained in a SubreportElement.
 *
 */
public class SubreportElementHelper extends ElementHelper {
	public Object read(Element node, Object source) throws Exception {
		ReportSheet report = (ReportSheet) source;
		String value;
		boolean fb = false;
		SubreportElementDef elem = (SubreportElementDef) createElement(report);
		
            if(elem == null)
                elem = new SubreportElementDef(report);

            // FromBean is read first because its flag is passed to setResource below. Only the
            // exact string "true" counts, so "TRUE" or a missing attribute gives false.
            if((value = Tool.getAttribute(node, "FromBean")) != null) {
                fb = value.equals("true");
            }

            if((value = Tool.getAttribute(node, "Visible")) != null) {
                elem.setVisible(value.equals("true"));
            }
            
            if((value = Tool.getAttribute(node, "SharedPageNumber")) != null) {
                elem.setSharedPageNumber(value.equals("true"));
            }
            
            if((value = Tool.getAttribute(node, "ID")) != null) {
                elem.setID(value);
            }

            if((value = Tool.getAttribute(node, "Resource")) != null) {
                elem.setResource(value, fb);
            }
            
            readProperties(elem, node);
            
            NodeList nodes = Tool.getChildNodesByTagName(node, "Link");
            
            // A Link needs both Name and Field to be applied; one missing either is skipped
            // without error.
            for(int i =0 ; i < nodes.getLength(); i++){
                Element elem1 = (Element) nodes.item(i);
                String parameter = Tool.getAttribute(elem1, "Name");
                String field = Tool.getAttribute(elem1, "Field");

                if(parameter != null && field != null){
                    elem.setParameterLink(parameter, field);
                }
            }
            return elem;
	}
}
