/*
 * Models an ad hoc wizard: a titled, typed template that points at a prototype report and element,
 * with an optional image and an ordered list of AdhocWizardCom components, persisted to and from
 * an adhocWizard XML element. The files it owns live under a data-space directory derived from the
 * title. Only paths inside that directory count as private, and setImagePath, tearDown and
 * copyFrom delete or duplicate just those. A component must name this wizard as its parent before
 * it is added, and removing or replacing a component tears it down first.
 */
package fendato.analytic.adhoc;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.DataSpace;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ad hoc wizard made of wizard components.
 *  
 */
public class AdhocWizard implements XMLSerializable, Cloneable, Serializable {
	/**
	 * setType accepts only these five codes, and supportsElement maps each code to the element
	 * type it can hold.
	 */
	public static final int USER_DEFINED = 0;
	public static final int TABLE = 1;
	public static final int SECTION = 2;
	public static final int CHART = 3;
	public static final int CROSSTAB = 4;
	
    /**
     * Create an ad hoc wizard.
     */
    public AdhocWizard() {
	this("");
    }

    /**
     * Create an ad hoc wizard.
     */
    public AdhocWizard(String title) {
        // A null title is rejected. Every other string field starts empty and the type starts as
        // USER_DEFINED.
        if(title == null) {
            throw new RuntimeException("Invalid title found: " + title);
        }

        this.title = title;
        this.type = USER_DEFINED;
        this.imgpath = "";
        this.desc = "";
        this.report = "";
        this.element = "";
        coms = new ArrayList();
	// The data space captured here is used for image storage, directory paths and deletion.
	space = DataSpace.getDataSpace();
    }
    
    public String getTitle() {
        return title;
    }

    /**
     * Set wizard type.
     */
    public void setType(int type) {
        if(type != TABLE && type != SECTION && 
	   type != CHART && type != CROSSTAB &&
	   type != USER_DEFINED) {
            throw new RuntimeException("Unsupported wizard type found: " +
		type);
        }

        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Check if an element type is supported in this wizard.
     * @param type the specified element type, e.g. table, chart.
     * @return true if the type is supported, false otherwise.
     */
    public boolean supportsElement(String type) {
	// Matching ignores case. CROSSTAB, like TABLE, answers only to "table", and USER_DEFINED
	// accepts any name, including null.
	if(this.type == TABLE) {
	    return "table".equalsIgnoreCase(type);
	}
	else if(this.type == SECTION) {
	    return "section".equalsIgnoreCase(type);
	}
	else if(this.type == CHART) {
	    return "chart".equalsIgnoreCase(type);
	}
	else if(this.type == CROSSTAB) {
	    return "table".equalsIgnoreCase(type);
	}
	else if(this.type == USER_DEFINED) {
	    return true;
	}
	else {
	    // This branch is reached only when type holds a value outside the five codes, which
	    // parseXML can assign.
	    throw new RuntimeException("Unsupported wizard type found: " +
		this.type);
	}
    }
    
    /**
     * Set description.
     */
    public void setDescription(String desc) {
        if(desc == null) {
            throw new RuntimeException("Invalid description found: " + desc);
        }

        this.desc = desc;
    }

    public String getDescription() {
        return desc;
    }

    private void setImagePath(String path) {
        if(path == null) {
            throw new RuntimeException("Invalid image path found: " + path);
        }

	// When the image changes, the old file is deleted only if it lies in this wizard's directory.
	// Setting the same path again keeps the file.
	if(!imgpath.equals(path)) {
	    tearDownFile(imgpath);
	}

        imgpath = path;
    }

    /**
     * Set wizard image. It copies data into the wizard's data space directory.
     */
    public void setImage(InputStream input, String fname) throws Exception {
        // The data is written into the wizard directory first, and setImagePath then switches to
        // the copy. The old private image is therefore removed only after the new one exists.
        Tool.fileCopy(input, space.getOutputStream(getDirectory(), fname));
        setImagePath(space.getPath(getDirectory(), fname));
    }

    public String getImagePath() {
        return imgpath;
    }

    /**
     * Set prototype report name.
     */
    public void setReport(String report) {
        if(report == null) {
            throw new RuntimeException("Invalid prototype report name found: " +
		report);
        }

        this.report = report;
    }

    public String getReport() {
        return report;
    }

    /**
     * Set prototype report element id.
     */
    public void setElement(String element) {
        if(element == null) {
            throw new RuntimeException("Invalid prototype report element id " +
		"found: " + element);
        }

        this.element = element;
    }

    public String getElement() {
        return element;
    }

    /**
     * Add component.
     */
    public void addWizardCom(AdhocWizardCom com) {
        // Duplicates are found with the list's contains, which relies on AdhocWizardCom.equals.
        if(coms.contains(com)) {
            throw new RuntimeException("Ad Hoc wizard comonent already " + 
				       "exists: " + com.getTitle());
        }

        // The component must be built with this wizard as its parent, which is why copyFrom and
        // parseXML construct components with this.
        if(com.getParent() != this) {
            throw new RuntimeException("Invalid parent found: " +
				       com.getParent());
        }

        coms.add(com);
    }
    
    public void moveUpWizardCom(int index) {
        // Index 0 and out-of-range values are ignored. Otherwise the item swaps with its
        // predecessor; for example, [A,B,C] with index 2 becomes [A,C,B].
        if(index <= 0 || index >= coms.size()) {
            return;
        }
        
        Object o = coms.get(index);
        coms.remove(index);
        coms.add(index - 1, o);
    }
    
    public void moveUpWizardCom(String title) {
        // An unknown title gives -1, which the bounds check turns into a no-op.
        moveUpWizardCom(indexOfWizardCom(title));
    }
    
    public void moveDownWizardCom(int index) {
        // Moving item i down is done by moving item i+1 up. The last index and out-of-range values
        // do nothing; for example, [A,B,C] with index 0 becomes [B,A,C].
        if(index < 0 || index >= coms.size() - 1) {
            return;
        }
        
        moveUpWizardCom(index + 1);
    }
    
    public void moveDownWizardCom(String title) {
        moveDownWizardCom(indexOfWizardCom(title));
    }

    public void sortWizardComs(String[] arr) {
        // arr must be a permutation of the current titles: the same count, every title present and
        // none repeated. Otherwise an exception is thrown before anything is reordered.
        if(arr.length != getAllWizardComCount()) {
            throw new RuntimeException("invalid title count");
        }
        
        final Map map = new HashMap();
        
        for(int i = 0; i < arr.length; i++) {
            if(indexOfWizardCom(arr[i]) == -1) {
                throw new RuntimeException("title not found: " + arr[i]);
            }
            
            if(map.containsKey(arr[i])) {
                throw new RuntimeException("duplicate title found: " + arr[i]);
            }
            
            // Each title maps to its position in arr, and the comparator sorts by that position;
            // for example, arr {"C","A","B"} puts component C first.
            map.put(arr[i], new Integer(i));
        }
        
        Comparator comp = new Comparator() {
            public int compare(Object obj1, Object obj2) {
                AdhocWizardCom comp1 = (AdhocWizardCom) obj1;
                AdhocWizardCom comp2 = (AdhocWizardCom) obj2;
                String c1 = comp1.getTitle();
                String c2 = comp2.getTitle();
                int i1 = ((Integer) map.get(c1)).intValue();
                int i2 = ((Integer) map.get(c2)).intValue();
                
                // The positions are small non-negative array indexes, so the subtraction cannot
                // overflow.
                return i1 - i2;
            }
        };
        
        Collections.sort(coms, comp);
    }

    /**
     * Set component.
     */
    public void setWizardCom(int index, AdhocWizardCom nCom) {
        // These are the same membership and parent checks as in addWizardCom.
        if(coms.contains(nCom)) {
            throw new RuntimeException("Ad Hoc wizard comonent already " + 
				       "exists: " + nCom.getTitle());
        }

        if(nCom.getParent() != this) {
            throw new RuntimeException("Invalid parent found: " +
				       nCom.getParent());
        }

	// An out-of-range index does nothing. Otherwise the old component is torn down before its slot
	// is overwritten.
	if(index >= 0 && index < getAllWizardComCount()) {
	    AdhocWizardCom oCom = getWizardCom(index);
	    oCom.tearDown();
	    coms.set(index, nCom);
	}
    }

    /**
     * Rename component.
     */
    public void renameWizardCom(String oTitle, String nTitle)
	throws Exception {
        AdhocWizardCom oCom = getWizardCom(oTitle);

        if(oCom == null) {
            throw new RuntimeException("no available Ad Hoc wizard component " + 
				       "found: " + oTitle);
        }

        if(getWizardCom(nTitle) != null) {
            throw new RuntimeException("Ad Hoc wizard comonent already " + 
				       "exists: " + nTitle);
        }

	// The new component is filled from the old one while the old one is still intact. setWizardCom
	// then tears down the old component and puts the new one at the same index, so the order is
	// kept.
	AdhocWizardCom nCom =
	    new AdhocWizardCom(nTitle, this);
	nCom.copyFrom(oCom);
	setWizardCom(indexOfWizardCom(oCom), nCom);
    }

    /**
     * Remove component.
     */
    public void removeWizardCom(AdhocWizardCom com) {
        // A component that is not in the list is neither torn down nor removed.
        int index = indexOfWizardCom(com);

        if(index >= 0) {
	    com.tearDown();
            coms.remove(index);
        }
    }

    public void removeWizardCom(int index) {
	if(index >= 0 && index < getAllWizardComCount()) {
	    AdhocWizardCom com = getWizardCom(index);
	    com.tearDown();
	    coms.remove(index);
        }
    }

    public void removeAllWizardComs() {
	// Each component is torn down, and the list is then emptied in one step.
	for(int i = 0; i < getAllWizardComCount(); i++) {
	    AdhocWizardCom com = getWizardCom(i);
	    com.tearDown();
	}

	coms.clear();
    }

    /**
     * Get component.
     */
    public AdhocWizardCom getWizardCom(int index) {
        return (AdhocWizardCom) coms.get(index);
    }

    /**
     * Get component.
     */
    public AdhocWizardCom getWizardCom(String title) {
        int index = indexOfWizardCom(title);
        // Returns null when no title matches.
        return 
            (index == -1 ? null : getWizardCom(index));
    }

    /**
     * Check if has component.
     */
    public boolean containsWizardCom(AdhocWizardCom com) {
        return coms.contains(com);
    }

    /**
     * Check if has component.
     */
    public boolean containsWizardCom(String title) {
        return indexOfWizardCom(title) != -1;
    }

    /**
     * Get component index.
     * @return index.
     */
    public int indexOfWizardCom(AdhocWizardCom com) {
        return coms.indexOf(com);
    }

    /**
     * Get component index.
     * @return index.
     */
    public int indexOfWizardCom(String title) {
        // Linear scan with exact, case-sensitive title comparison. The first match wins and -1
        // means none.
        for(int i = 0; i < getAllWizardComCount(); i++) {
            if(getWizardCom(i).getTitle().equals(title)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get component count.
     */
    public int getAllWizardComCount() {
        return coms.size();
    }

    /**
     * Get the directory to store contents.
     */
    public String getDirectory() {
        // Spaces in the title become underscores; for example, "Sales Summary" gives the
        // "Sales_Summary" entry under "adhocWizard". The directory therefore moves whenever the
        // title changes.
        return space.getPath("adhocWizard",
			     title.replace(' ', '_'));
    }

    /**
     * Tear down this wizard.
     */
    public void tearDown() {
        // Components are removed first, then the private image, then the directory itself. Files
        // outside the directory are kept.
        removeAllWizardComs();
        tearDownFile(imgpath);
	tearDownFile(getDirectory());
    }

    /**
     * Copy wizard from another wizard.
     */
    public void copyFrom(AdhocWizard owizard) throws Exception {
        if(owizard == null) {
            throw new Exception("Invalid wizard copied from found: " + owizard);
        }

        // The title is not copied, so this wizard keeps its own identity and directory.
        type = owizard.type;
        desc = owizard.desc;
        report = owizard.report;
        element = owizard.element;

	// A private image of the source is copied into this wizard's directory under the same file
	// name, so deleting either wizard leaves the other's image intact. A path outside the source's
	// directory is simply shared.
	if(owizard.isPrivateFile(owizard.imgpath)) {
	    String fname = SUtil.getFileName(owizard.imgpath);
	    InputStream input = null;

	    try {
		input = SUtil.getInputStream(owizard.imgpath);
		setImage(input, fname);
	    }
	    finally {
		space.releaseInputStream(input);
	    }
	}
	else {
	    imgpath = owizard.imgpath;
	}

        // Each component is rebuilt with this wizard as its parent and appended after any
        // components already present.
        for(int i = 0; i < owizard.getAllWizardComCount(); i++) {
            AdhocWizardCom ocom = owizard.getWizardCom(i);
            AdhocWizardCom ncom = new AdhocWizardCom(ocom.getTitle(), this);
            ncom.copyFrom(ocom);
            addWizardCom(ncom);
        }
    }

    /**
     * Check if it is a private resource file.
     */
    private boolean isPrivateFile(String path) {
	if(path == null) {
	    return false;
	}

	// A path counts as private when it begins with this wizard's directory string.
	return path.startsWith(getDirectory());
    }

    /**
     * Remove file.
     */
    private void tearDownFile(String path) {
	// Only private paths are deleted, so images outside this wizard's directory are left alone.
	if(isPrivateFile(path)) {
	    space.delete(null, path);
	}
    }

    /**
     * Write the Ad Hoc wizard object to xml file.
     */
    public void writeXML(PrintWriter writer) {
        // The layout matches parseXML: a type attribute, five text children, then one
        // adhocWizardCom element per component in list order.
        writer.println("<adhocWizard type=\"" + type + "\">");	
        writeCDATA(writer, "title", title);
        writeCDATA(writer, "description", desc);
        writeCDATA(writer, "imagePath", imgpath);
        writeCDATA(writer, "report", report);
        writeCDATA(writer, "element", element);

        for(int i = 0; i < coms.size(); i++) {
            ((AdhocWizardCom) coms.get(i)).writeXML(writer);
        }

        writer.println("</adhocWizard>");
    }

    /**
     * Write a cdata value to the printwriter.
     */
    private void writeCDATA(PrintWriter writer, String name, String val) {
        writer.println("<" + name + ">");
        // Each "]]>" in the value is split across two CDATA sections so it cannot end the section
        // early; for example, a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>. A null value is
        // written as the text null.
        writer.println("<![CDATA[" +
            String.valueOf(val).replace("]]>", "]]]]><![CDATA[>") + "]]>");
        writer.println("</" + name + ">");
    }

    /**
     * Parse the Ad Hoc wizard object from a xml file.
     */ 
    public void parseXML(Element elem) throws Exception {
        type = Integer.parseInt(Tool.getAttribute(elem, "type"));
        // Overwriting the title here also changes getDirectory, equals and hashCode.
        title = Tool.getValue(Tool.getChildNodeByTagName(elem, "title"));
        desc = Tool.getValue(Tool.getChildNodeByTagName(elem, "description"));
        imgpath = Tool.getValue(Tool.getChildNodeByTagName(elem, "imagePath"));
        report = Tool.getValue(Tool.getChildNodeByTagName(elem, "report"));
        element = Tool.getValue(Tool.getChildNodeByTagName(elem, "element"));

        NodeList list = Tool.getChildNodesByTagName(elem, "adhocWizardCom");

        for(int i = 0; i < list.getLength(); i++) {
            Element atag = (Element) list.item(i);
            // Each component gets this wizard as its parent before parsing, so the parent check in
            // addWizardCom passes. Parsed components are appended after any existing ones.
            AdhocWizardCom acom = new AdhocWizardCom(this);
            acom.parseXML(atag);
            addWizardCom(acom);
        }
    }
    
    public boolean equals(Object obj) {
        if(!(obj instanceof AdhocWizard)) {
            return false;
        }

        AdhocWizard a = (AdhocWizard) obj;
        // Two wizards are equal when their titles match, whatever their type, components or image.
        return Tool.equals(title, a.title);
    }

    public int hashCode() {
        return title.hashCode();
    }

    public Object clone() {
        try {
            // Object.clone is shallow, so the copy shares this wizard's component list and data
            // space.
            return super.clone();
        }
        catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
            return null;
        }
    }
    
    public String toString() {
        return "AdhocWizard: [" + title + "]";
    }
    
    private String title;
    private int type;
    private String desc;
    private String imgpath;	
    private List coms;
    private String report;
    private String element;        
    private DataSpace space;
}
