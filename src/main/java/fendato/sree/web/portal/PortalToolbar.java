package fendato.sree.web.portal;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Data bean which contains the toolbar image file names.
 */
public class PortalToolbar implements Cloneable, Serializable {
   /**
    * Construct a default instance of PortalToolbar.
    */
   public PortalToolbar() {
	// A toolbar built without a name is called "default".
	this("default");
   }
   
   /**
    * Construct an instance of PortalToolbar with name.
    */
   public PortalToolbar(String name) {
	setName(name);
	// All four parts start out pointing at the same default image.
	start = defstart;
	middle = defmiddle;
	end = defend;
	background = defbackground;
   }

   /**
    * Set the name of this toolbar.
    */
   public void setName(String name) {
	this.name = name;
   }

   /**
    * Get the name of this toolbar.
    */
   public String getName() {
	return name;
   }
   
   /**
    * Set the image name of the start part.
    */
   public void setStartImage(String img) {
	start = img;
   }

   /**
    * Get the image name of the start part.
    */
   public String getStartImage() {
	return start;
   }

   /**
    * Set the image name of the middle part.
    */
   public void setMiddleImage(String img) {
	middle = img;
   }

   /**
    * Get the image name of the middle part.
    */
   public String getMiddleImage() {
	return middle;
   }

   /**
    * Set the image name of the end part.
    */
   public void setEndImage(String img) {
	end = img;
   }

   /**
    * Get the image name of the end part.
    */
   public String getEndImage() {
	return end;
   }

   /**
    * Set the image name of the background part.
    */
   public void setBackgroundImage(String img) {
	background = img;
   }

   /**
    * Get the image name of the background part.
    */
   public String getBackgroundImage() {
	return background;
   }

   /**
    * Save the data to the start image file.
    * @param in input stream.
    */
   public void saveStartImage(InputStream in) {
	saveImage(getStartImage(), in);
   }

   /**
    * Save the data to the middle image file.
    * @param in input stream.
    */
   public void saveMiddleImage(InputStream in) {
	saveImage(getMiddleImage(), in);
   }

   /**
    * Save the data to the end image file.
    * @param in input stream.
    */
   public void saveEndImage(InputStream in) {
	saveImage(getEndImage(), in);
   }

   /**
    * Save the data to the background image file.
    * @param in input stream.
    */
   public void saveBackgroundImage(InputStream in) {
	saveImage(getBackgroundImage(), in);
   }

   /**
    * Save the data to an image file.
    * @param in input stream.
    */
   private void saveImage(String imageFile, InputStream in) {
	try {
	    // The image name is used directly as a file path, and an existing file there is
	    // overwritten.
	    FileOutputStream out = new FileOutputStream(imageFile);
	    boolean done = false;

	    try {
		Tool.copyTo(in, out);
		done = true;
	    }
	    finally {
		// The caller's stream is closed here once the copy ends, and a partial file is
		// removed. An IOException is only logged, and the image name keeps its value.
		try {
		    in.close();
		}
		finally {
		    out.close();

		    if(!done) {
			new File(imageFile).delete();
		    }
		}
	    }
	}
	catch(IOException e) {
	    SreeLog.print(e);
	}
   }

   /**
    * Write toolbar data as XML.
    * @param writer specifies the writer that can be used to write this object.
    */
   public void writeXML(PrintWriter writer) {
	// Each attribute goes on its own line. parseXML looks attributes up by name, so their order
	// does not matter.
	writer.println("<PortalToolbar Name=\"" + Tool.escape(name) +
		       "\" ");
	writer.println("Start=\"" + Tool.escape(start) + "\" ");
	writer.println("Middle=\"" + Tool.escape(middle) + "\" ");
	writer.println("End=\"" + Tool.escape(end) + "\" ");
	writer.println("Background=\"" + Tool.escape(background) + "\" ");
	writer.println("/>");
   }

   /**
    * Parse toolbar data.
    * @param tag extract the toolbar data from the tag.
    */
   public void parseXML(Element tag) throws IOException {
	// Absent attributes keep their current values, which are the constructor defaults on a fresh
	// toolbar.
	String val = null;

	if ((val = Tool.getAttribute(tag, "Start")) != null)
            setStartImage(val);
      
	if ((val = Tool.getAttribute(tag, "Middle")) != null)
            setMiddleImage(val);

	if((val = Tool.getAttribute(tag, "End")) != null)
            setEndImage(val);
      
	if((val = Tool.getAttribute(tag, "Background")) != null)
            setBackgroundImage(val);

	if((val = Tool.getAttribute(tag, "Name")) != null)
            setName(val);
   }

   /**
    * Clone this object.
    */
   public Object clone() {
	// The no-arg constructor sets defaults that are then overwritten. Sharing the String fields is
	// enough because strings are immutable.
	PortalToolbar t = new PortalToolbar();
	t.name = name;
	t.start = start;
	t.middle = middle;
	t.end = end;
	t.background = background;
	return t;
   }

   /**
    * Convert this object into string format.
    * @return string format of this object.
    */
   public String toString() {
	// Same shape as writeXML, with one attribute per line.
	StringBuffer buf = new StringBuffer();
	buf.append("<PortalToolbar Name=\"" + name + "\" \n");
	buf.append("Start=\"" + start + "\" \n");
	buf.append("Middle=\"" + middle + "\" \n");
	buf.append("End=\"" + end + "\" \n");
	buf.append("Background=\"" + background + "\" \n");
	buf.append("/>\n");
	return buf.toString();
   }

   /**
    * The constructor replaces these initial values.
    */
   private String name = "default";
   private String start = "";
   private String middle = "";
   private String end = "";
   private String background = "";

   /************************static area********************************/
   private static final String defstart =
       "/fendato/sree/web/portalimages/toolbar/default/img_content.gif";
   private static final String defmiddle =
       "/fendato/sree/web/portalimages/toolbar/default/img_content.gif";
   private static final String defend =
       "/fendato/sree/web/portalimages/toolbar/default/img_content.gif";
   private static final String defbackground =
       "/fendato/sree/web/portalimages/toolbar/default/img_content.gif";

   /**
    * Test method.
    * @param args the parameter list.
    */
   public static void main(String[] args) {
	try {
	    String portalSkinPath = "/fendato/sree/web/PortalSkins.xml";

	    InputStream repository = SUtil.getInputStream(portalSkinPath);
	    Document doc = Tool.parseXML(repository);
	    Hashtable test = new Hashtable();

	    if(doc != null) {
	    	NodeList nodes = doc.getChildNodes().item(0).getChildNodes();

	    	for(int i = 0; i < nodes.getLength(); i++) {
                    if(nodes.item(i).getNodeName().equals("#text")) {
			continue;
                    }

                    Element tag = (Element)nodes.item(i);

                    if(tag.getTagName().equals("PortalToolbar")) {
			PortalToolbar ptree = new PortalToolbar();
			ptree.parseXML(tag);
			// Toolbars are keyed by name, so a later toolbar with the same name replaces an
			// earlier one. Hashtable enumeration order is not the file order.
			test.put(ptree.getName(), ptree);
                    }
	    	}
	    }

	    repository.close();
	    Enumeration key = test.keys();

	    while(key.hasMoreElements()) {
                PortalToolbar t = (PortalToolbar)test.get(key.nextElement());
                System.out.println(t.toString());
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	}

	System.exit(0);
   }
}
