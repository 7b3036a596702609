/*
 * Holds one named icon style: a name plus an image path that starts at a built-in default. The
 * style can be written to XML and read back, and an uploaded image can be stored on disk. parseXML
 * reads the same Name and Icon attributes that writeXML emits, so a written element parses back to
 * the same values. saveIconImage writes the upload to the current image path, so set the path
 * before saving.
 */
package fendato.sree.web.portal;

import fendato.sree.SreeLog;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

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
 * This is a portal style class, its IconImage property is an image file
 * path, it should be the path of an image file stored in the portal
 * directory on the server.
 */
public class PortalIcon implements Cloneable, Serializable
{
	public PortalIcon()
	{
		this("default");
	}
	
	public PortalIcon(String name)
	{
		setName(name);
		// The default path is assigned after setName and replaces the empty field initializer, so
		// each new instance points at the built-in logo until setIconImage or parseXML changes it.
		icon = deficon;
	}
	
	public void setName(String _name)
	{
		name = _name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setIconImage(String img)
	{
		icon = img;
	}

	public String getIconImage()
	{
		return icon;
	}

	public void saveIconImage(InputStream in)
	{
		try {
			// The image path is used directly as the output file name. Any IOException from
			// opening, copying or closing is logged and not rethrown, so the caller gets no
			// failure signal.
			FileOutputStream out = 
				new FileOutputStream(getIconImage());
			try {
				Tool.copyTo(in, out);
			}
			finally {
				// The nested finally closes out even when closing in throws.
				try {
					in.close();
				}
				finally {
					out.close();
				}
			}
		}
		catch(IOException e) {
			SreeLog.print(e);
		}
	}
	
	public void writeXML(PrintWriter writer)
	{
		writer.println("<PortalIcon Name=\"" + Tool.escape(name) + "\" ");
		writer.println("Icon=\"" + Tool.escape(icon) + "\" ");
		writer.println("/>");
	}

	public void parseXML(Element tag) throws IOException
	{
		String val = null;

		// A missing attribute leaves the current value unchanged, so an element carrying only Name
		// keeps the default image.
		if((val = Tool.getAttribute(tag, "Icon")) != null) {
			setIconImage(val);
		}
		
		if((val = Tool.getAttribute(tag, "Name")) != null) {
			setName(val);
		}		
	}
	
	public Object clone()
	{
		// The copy comes from the no-arg constructor, so its name is "default" rather than this
		// instance's name; only the image path is carried over.
		PortalIcon copy = new PortalIcon();
		copy.icon = icon;

		return copy;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<PortalIcon Name=\"" + name + "\" \n");
		buf.append("Icon=\"" + icon + "\" \n");
		buf.append("/>\n");
		return buf.toString();
	}
	
	private String name = "default";
	private String icon = "";//the image path for the icon

	private final static String deficon = 
		"/fendato/sree/web/portalimages/icon/default/logo.gif";

	// unit testing code
	public static void main(String[] args)
	{
		try {
			String portalSkinPath = "/fendato/sree/web/PortalSkins.xml";
			InputStream repository = SUtil.getInputStream(portalSkinPath);
			Document doc = Tool.parseXML(repository);
			Hashtable test = new Hashtable();
			
			if(doc != null) {
				// Scans the children of the root element and skips "#text" nodes. PortalIcon
				// elements are stored by name, so a later element with a duplicate name replaces
				// an earlier one.
				NodeList nodes = doc.getChildNodes().item(0).getChildNodes();

				for(int i = 0; i < nodes.getLength(); i++) {//get PortalIcon style
					if(!nodes.item(i).getNodeName().equals("#text")) {
						Element tag = (Element) nodes.item(i);
						
						if(tag.getTagName().equals("PortalIcon")) {
							PortalIcon ptree = new PortalIcon();
							ptree.parseXML(tag);
							test.put(ptree.getName(), ptree);
						}
					}
				}
			}

			repository.close();

			Enumeration key = test.keys();

			while(key.hasMoreElements()) {
				PortalIcon icon = 
					(PortalIcon) test.get(key.nextElement());
				System.out.println(icon.toString());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		System.exit(0);
	}
}
