/*
 * Holds one named list style: three image paths for the up, folder and report entries, each
 * starting at a built-in default. Like PortalIcon, it writes its values as attributes of one XML
 * element and reads them back. Each save method routes an uploaded stream through one shared
 * helper to the file at the matching current path. The paths must therefore be set, by setter or
 * parseXML, before an upload is saved if it is to land anywhere other than the default.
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
 * This is a portal style class, its properties such as UpImage, FolderImage
 * and ReportImage are image file paths, they should be the paths of image
 * files stored in the portal directory on the server.
 */
public class PortalList implements Cloneable, Serializable
{
	public PortalList()
	{
		this("default");
	}
	
	public PortalList(String name)
	{
		setName(name);
		// The three defaults overwrite the empty field initializers, so each new list style starts
		// with all built-in images.
		up = defup;
		folder = deffolder;
		report = defreport;
	}
	
	public void setName(String _name)
	{
		name = _name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setUpImage(String img)
	{
		up = img;
	}

	public String getUpImage()
	{
		return up;
	}
	
	public void setFolderImage(String img)
	{
		folder = img;
	}

	public String getFolderImage()
	{
		return folder;
	}
	
	public void setReportImage(String img)
	{
		report = img;
	}

	public String getReportImage()
	{
		return report;
	}

	public void saveUpImage(InputStream in)
	{
		// Each save method passes only its own current path; the three images are stored
		// independently.
		saveImage(getUpImage(), in);
	}

	public void saveFolderImage(InputStream in)
	{
		saveImage(getFolderImage(), in);
	}

	public void saveReportImage(InputStream in)
	{
		saveImage(getReportImage(), in);
	}

	private void saveImage(String imageFile, InputStream in)
	{
		// Declared outside the try so the finally block can tell whether the file was opened: out
		// stays null when the FileOutputStream constructor fails.
		FileOutputStream out = null;

		try {
			out = 
				new FileOutputStream(imageFile);
			Tool.copyTo(in, out);
		}
		catch(IOException e) {
			SreeLog.print(e);
		}
		finally {
			// Each close has its own try, so a failure closing in still lets out be closed. Every
			// IOException here is logged and swallowed, so callers cannot tell whether the file
			// was written.
			try {
				in.close();
			}
			catch(IOException e) {
				SreeLog.print(e);
			}

			if(out != null) {
				try {
					out.close();
				}
				catch(IOException e) {
					SreeLog.print(e);
				}
			}
		}
	}

	public void writeXML(PrintWriter writer)
	{
		// Writes the four attributes parseXML reads, with values escaped. toString prints the same
		// shape unescaped, so use writeXML for output that must parse.
		writer.println("<PortalList Name=\"" + Tool.escape(name) + "\" ");
		writer.println("Up=\"" + Tool.escape(up) + "\" ");
		writer.println("Folder=\"" + Tool.escape(folder) + "\" ");
		writer.println("Report=\"" + Tool.escape(report) + "\" ");
		writer.println("/>");
	}

	public void parseXML(Element tag) throws IOException
	{
		String val = null;

		// A missing attribute keeps the current value; a partial element only overrides the paths
		// it names.
		if((val = Tool.getAttribute(tag, "Up")) != null) {
			setUpImage(val);
		}
		
		if((val = Tool.getAttribute(tag, "Folder")) != null) {
			setFolderImage(val);
		}
		
		if((val = Tool.getAttribute(tag, "Report")) != null) {
			setReportImage(val);
		}
		
		if((val = Tool.getAttribute(tag, "Name")) != null) {
			setName(val);
		}		
	}

	public Object clone()
	{
		// The copy is built with the no-arg constructor, so its name is "default"; only the three
		// paths are copied.
		PortalList copy = new PortalList();
		copy.up = up;
		copy.folder = folder;
		copy.report = report;

		return copy;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<PortalList Name=\"" + name + "\" \n");
		buf.append("Up=\"" + up + "\" \n");
		buf.append("Folder=\"" + folder + "\" \n");
		buf.append("Report=\"" + report + "\" \n");
		buf.append("/>\n");
		return buf.toString();
	}
	
	private String name = "default";
	private String up = "";//the image path for up,
	private String folder= "";//the image path for folder,
	private String report= "";//the image path for report.
	private final static String defup = 
		"/fendato/sree/web/portalimages/list/default/up.gif";
	private final static String deffolder = 
		"/fendato/sree/web/portalimages/list/default/folder.gif";
	private final static String defreport = 
		"/fendato/sree/web/portalimages/list/default/report.gif";

	// unit testing code
	public static void main(String[] args)
	{
		try {
			String portalSkinPath = "/fendato/sree/web/PortalSkins.xml";
			InputStream repository = SUtil.getInputStream(portalSkinPath);
			Document doc = Tool.parseXML(repository);
			Hashtable test = new Hashtable();
			
			if(doc != null) {
				NodeList nodes = doc.getChildNodes().item(0).getChildNodes();

				// Whitespace text nodes are skipped and PortalList elements are keyed by name, so
				// a duplicate name keeps only the last element read.
				for(int i = 0; i < nodes.getLength(); i++) {//get PortalList style
					if(!nodes.item(i).getNodeName().equals("#text")) {
						Element tag = (Element) nodes.item(i);
						
						if(tag.getTagName().equals("PortalList")) {
							PortalList ptree = new PortalList();
							ptree.parseXML(tag);
							test.put(ptree.getName(), ptree);
						}
					}
				}
			}

			repository.close();

			Enumeration key = test.keys();

			while(key.hasMoreElements()) {
				PortalList list = 
					(PortalList) test.get(key.nextElement());
				System.out.println(list.toString());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		System.exit(0);
	}
}
