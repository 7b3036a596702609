package fendato.sree.composer;

import fendato.report.StyleFont;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages the composer configuration: the composer title and the
 * data model folders.
 */
public class ComposerConfigManager {
	/**
	 * There is one manager per ReportKey from KeyRing. It is created and parsed while the map is
	 * locked, so concurrent first calls for the same key parse the file once and share one
	 * instance.
	 */
	public static ComposerConfigManager getComposerConfigManager() {
		ReportKey rkey = KeyRing.getKey();
		ComposerConfigManager manager = null;

		synchronized(managers) {
			manager = (ComposerConfigManager) managers.get(rkey);

			if(manager == null) {
				manager = new ComposerConfigManager();
				manager.parse();
				managers.put(rkey, manager);
			}
		}

		return manager;
	}

	/**
	 * Constructor of this class.
	 */
	protected ComposerConfigManager() {
	}

	/**
	 * Parse xml database configure file.
	 */
	public void parse() {
		String filepath = SreeEnv.getPath("composer.repository.file", "composerConfig.xml");
		InputStream config = null;

		try {
			config = SUtil.getInputStream(filepath);

			// With no config file, timeStamp is 0 and the title and folders keep their defaults.
			if(config == null) {
				timeStamp = 0;
				return;
			}

			File file = new File(filepath);
			// The timestamp is recorded before parsing, so it is set even when the document then
			// fails to parse.
			timeStamp = file.lastModified();

			Document doc = Tool.parseXML(config);

			if(doc == null) {
				return;
			}

			NodeList list = doc.getDocumentElement().getChildNodes();

			for(int i=0; i < list.getLength(); i++) {
				Node node = list.item(i);

				// Text and comment nodes between elements are skipped.
				if(!(node instanceof Element)) {
					continue;
				}

				Element elem = (Element) node;
				String name = elem.getTagName();

				if(name.equals("Title")) {
					String str = null;
					if ((str = Tool.getAttribute(elem, "Text")) != null) {
						composerTitle.setText(str);
					}

					if ((str = Tool.getAttribute(elem, "Foreground")) != null) {
						// Colors are decimal integers, as save() writes them with getRGB(). For
						// example, opaque black is stored as -16777216, and new Color(int) keeps
						// only the low 24 bits, giving black again.
						composerTitle.setForeground(new Color(Integer.parseInt(str)));
					}

					if ((str = Tool.getAttribute(elem, "Background")) != null) {
						composerTitle.setBackground(new Color(Integer.parseInt(str)));
					}

					if ((str = Tool.getAttribute(elem, "Font")) != null) {
						composerTitle.setFont(new StyleFont(StyleFont.decode(str)));
					}
				}
				else if(name.equals("DataModelFolder")) {
					parseDataModelFolderXML(elem);
				}
			}
		}
		catch(Exception ex) {
			// Any exception stops parsing, and entries read before it stay in place.
			SreeLog.print(ex);
		}
		finally {
			if(config != null) {
				try {
					config.close();
				}
				catch(IOException ex) {
					SreeLog.print(ex);
				}
			}
		}
	}

	/**
	 * Parse the data model folders from the xml configure file.
	 */
	private void parseDataModelFolderXML(Element elem) {
		Node node = null;
		NodeList list = elem.getChildNodes();

		for(int i=0; i < list.getLength(); i++) {
			node = list.item(i);

			if(!(node instanceof Element)) {
				continue;
			}

			Element dataModelFolderElem = (Element) node;

			if(!dataModelFolderElem.getTagName().equals("Folder")) {
				continue;
			}

			String name = null;
			DataModelFolder dataModelFolder = null;

			if((name = Tool.getAttribute(dataModelFolderElem, "Name")) != null) {
				// Folders with the same name merge into one.
				dataModelFolder = addDataModelFolder(name);
			}

			NodeList dataModels = Tool.getChildNodesByTagName(dataModelFolderElem, "DataModel");
			for(int j=0; j < dataModels.getLength(); j++) {
				Element dataModelElem = (Element) dataModels.item(j);

				if((name = Tool.getAttribute(dataModelElem, "Name")) != null) {
					dataModelFolder.addDataModelName(name);
				}
			}
		}
	}

	/**
	 * This returns the existing folder with this name, or appends a new one. Folders keep the
	 * order in which they first appear.
	 */
	private DataModelFolder addDataModelFolder(String name) {
		for(int i=0; i<dataModelFolderVec.size(); i++) {
			DataModelFolder dataModelFolder = (DataModelFolder) dataModelFolderVec.elementAt(i);
			if(dataModelFolder.getFolderName().equals(name)) {
				return dataModelFolder;
			}
		}

		DataModelFolder dataModelFolder = new DataModelFolder(name);
		dataModelFolderVec.add(dataModelFolder);
		
		return dataModelFolder;
	}

	/**
	 * Save composer title and data model folder information in xml format.
	 */
	public void save() throws IOException {
		try {
			String filepath = SreeEnv.getPath("composer.repository.file", "composerConfig.xml");
			File file = new File(filepath);

			// This overwrites the configured file, encoded as UTF-8.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));

			// Write the xml header information.
			out.println("<?xml version=\"1.0\"?>");

			out.println("<Composer>");

			// Write the composer header information.
			out.println("<Version>4.4</Version>");

			// Title icon information.
			out.println("<Title Icon=\"" + Tool.escape(composerTitle.getIcon()) + "\" " + "Text=\"" + Tool.escape(composerTitle.getText()) + "\" " +
						"Foreground=\"" + composerTitle.getForeground().getRGB() + "\" " +
						"Background=\"" + composerTitle.getBackground().getRGB() + "\" " +
						"Font=\"" + Tool.escape(StyleFont.toString(composerTitle.getFont())) + "\"/>");

			// dataModelFolder information.
			writeDataModelFolderXML(out);

			out.println("</Composer>");
			out.flush();
			out.close();
			
			// The absolute path is stored back in the property, so later parse() and save() calls
			// use the same file whatever the working directory.
			SreeEnv.setProperty("composer.repository.file", file.getAbsolutePath());
			SreeEnv.save();
		}
		catch (Throwable np) {
			// Every failure, including runtime errors, reaches the caller as an IOException
			// carrying only the message text.
			throw new IOException(np.toString());
		}
	}

	/**
	 * Write the data model folders as XML.
	 */
	private void writeDataModelFolderXML(PrintWriter out) {
		out.println("<DataModelFolder>");

		for(int i=0; i<dataModelFolderVec.size(); i++) {
			DataModelFolder dataModelFolder = (DataModelFolder) dataModelFolderVec.elementAt(i);
			out.println("<Folder Name=\"" + Tool.escape(dataModelFolder.getFolderName()) +"\">");
			Vector dataModels = dataModelFolder.getDataModelVec();

			for(int j=0; j<dataModels.size(); j++) {
				out.println("<DataModel Name=\"" + Tool.escape((String)dataModels.elementAt(j)) + "\" />");
			}

			out.println("</Folder>");
		}

		out.println("</DataModelFolder>");
	}

	/**
	 * Get composer title information.
	 */
	public ComposerTitle getComposerTitle() {
		return composerTitle;
	}
	
	public void setComposerTitle(ComposerTitle composerTtile) {
		this.composerTitle = composerTtile;
	}
	
	public void saveTitleIconImage(InputStream in) {
		// The icon path is relative to sree.home, which defaults to the current directory.
		String filePath = SreeEnv.getProperty("sree.home", ".") +
			File.separator + composerTitle.getIcon();

		File iconfile = new File(filePath);

		// The icon is written only when HTMLUtil.mkdirs reports that the parent directory is
		// available.
		if(HTMLUtil.mkdirs(iconfile.getParentFile())) {
			try {
				iconfile.createNewFile();
				FileOutputStream out = new FileOutputStream(iconfile);
				Tool.copyTo(in, out);
				in.close();
				out.close();
			}
			catch(IOException ex) {
				SreeLog.print(ex);
			}
		}
	}

	/**
	 * Add or edit a dataModel folder. If the dataModel folder doesn't exist, add new one to this.
	 * This function is called if we modify the name of an existing folder.
	 */
	public void addEditDataModelFolder(String oldName, String newName) {
		// Both names are in parsed form, "name(m1..,..m2)". A match needs the same folder name and
		// the same model names in the same order. The replacement keeps the old position; with no
		// match the new folder is appended.
		DataModelFolder dataModelFolder = new DataModelFolder(oldName, true);
		DataModelFolder newDataModelFolder = new DataModelFolder(newName, true);

		// In this case, we should do something like "move A to B".
		for(int i=0; i<dataModelFolderVec.size(); i++) {
			DataModelFolder f = (DataModelFolder) dataModelFolderVec.elementAt(i);
			if(f.equals(dataModelFolder)) {
				dataModelFolderVec.remove(i);
				dataModelFolderVec.insertElementAt(newDataModelFolder, i);
				return;
			}
		}

		// This branch could be reached in two cases:
		// 1, We want to add an empty folder. At this case oldName equals to empty String "".
		// 2, We want to add some dataModels to an non-existing folder.
		dataModelFolderVec.add(newDataModelFolder);

		return;
	}

	/**
	 * Remove a dataModel folder.Notice we shouldn't delete the DataModel too.
	 */
	public void removeDataModelFolder(String folderName) {
		// Only the first folder with this plain name is removed.
		for(int i=0; i<dataModelFolderVec.size(); i++) {
			DataModelFolder f = (DataModelFolder) dataModelFolderVec.elementAt(i);
			if(f.getFolderName().equals(folderName)) {
				new DataModelFolder(folderName);
				dataModelFolderVec.remove(i);
				return;
			}
		}

		return;
	}

	/**
	 * Get a dataModel folder whose name equals to the input parameter.
	 * @param folderName: The parameter must be a non empty String.
	 */
	public DataModelFolder getDataModelFolder(String folderName) {
		// A null or empty name returns null.
		if(folderName == null || folderName.length() <= 0) {
			return null;
		}

		for(int i=0; i<dataModelFolderVec.size(); i++) {
			DataModelFolder dataModelFolder = (DataModelFolder) dataModelFolderVec.elementAt(i);
			if(dataModelFolder.getFolderName().equals(folderName)) {
				return dataModelFolder;
			}
		}

		return null;
	}

	/**
	 * This copies the list into a new array, but the folder objects in it are the live ones.
	 */
	public DataModelFolder[] getDataModelFolderArray() {
		DataModelFolder[] folders = new DataModelFolder[dataModelFolderVec.size()];
		dataModelFolderVec.copyInto(folders);

		return folders;
	}

	public String[] getDataModelFolders() {
		String[] folderNames = new String[dataModelFolderVec.size()];
		for(int i=0; i<dataModelFolderVec.size(); i++) {
			// Each entry is in the parsed form that DataModelFolder(String, boolean) reads back.
			folderNames[i] = ((DataModelFolder)dataModelFolderVec.elementAt(i)).getParsedString();
		}

		return folderNames;
	}

	/**
	 * This is an inner class for ComposerConfigManager.
	 * It is designed to retains all the information about a dataModel folder.
	 *
	 */
	public class DataModelFolder {
		/**
		 * Constructor. For DataModelFolder, we must initialize folder name!
		 */
		public DataModelFolder() {
			this("");
		}

		/**
		 * Constructor. For DataModelFolder, we must initialize folder name!
		 */
		public DataModelFolder(String folderName) {
			setFolderName(folderName);
		}

		/**
		 * Constructor. For this constructor, we assume that the folder is already convert to
		 * a parsed String by calling getParsedString() and should be parsed to original one.
		 */
		public DataModelFolder(String parsedFolderString, boolean parsed) {
			// The boolean is ignored, and the string alone sets the name and models. If
			// parseString rejects the string, the name stays null.
			parseString(parsedFolderString);
		}

		/**
		 * Get folder name.
		 */
		public String getFolderName() {
			return folderName;
		}

		/**
		 * Set folder name.
		 */
		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		/**
		 * Remove all dataModel names.
		 */
		public void clearDataModelNames() {
			dataModelVec.clear();
		}

		/**
		 * Add a dataModelName to this dataModel folder.
		 */
		public void addDataModelName(String dataModelName) {
			// Duplicate names are ignored, and models keep the order of their first addition.
			if(dataModelVec.contains(dataModelName)) {
				return;
			}
			dataModelVec.add(dataModelName);
		}

		/**
		 * Remove a DataModel name.
		 */
		public void removeDataModelName(String dataModelName) {
			dataModelVec.removeElement(dataModelName);
		}

		/**
		 * Get all dataModel names.
		 */
		public Vector getDataModelVec() {
			// This returns the live vector, so changes to it change this folder.
			return dataModelVec;
		}

		/**
		 * This is a combination of all informations we want to know about this dataModel folder.
		 * This result String can be restored to original DataModelFolder object.
		 * The data model names are put in parentheses and separated by "..,..".
		 */
		public String getParsedString() {
			// Folder "Sales" with models "A" and "B" gives "Sales(A..,..B)"; with no models it
			// gives "Sales()".
			StringBuffer parsedString = new StringBuffer();
			parsedString.append(getFolderName());
			parsedString.append("(");
			if(dataModelVec.size() > 0) {
				parsedString.append(dataModelVec.elementAt(0));
			}

			for(int i=1; i<dataModelVec.size(); i++) {
				parsedString.append("..,..");
				parsedString.append(dataModelVec.elementAt(i));
			}

			parsedString.append(")");

			return parsedString.toString();
		}

		/**
		 * In this function we want to construct a DataModelFolder object from a String.
		 * The format is like a combination of all informaion we want to know about this dataModel folder,
		 * generated by the function getParsedString().
		 */
		public void parseString(String parsedString) {
			// Strings of fewer than three characters, such as "()", are ignored and leave the
			// folder unchanged.
			if(parsedString == null || parsedString.length() < 3) {
				return;
			}

			// The name ends at the first "(", so a folder name must not contain "(". The last
			// character is taken to be ")".
			int separator = parsedString.indexOf("(");

			setFolderName(parsedString.substring(0, separator));

			String dataModelNamesString = parsedString.substring(separator+1, parsedString.length() - 1);
			// "Sales(A..,..B)" gives the name "Sales" and the models "A" and "B".
			String[] dataModelNames = Tool.split(dataModelNamesString, "..,..");

			// Parsing replaces the whole model list; it does not merge into it.
			dataModelVec.removeAllElements();

			for(int i=0; i<dataModelNames.length; i++) {
				dataModelVec.add(dataModelNames[i]);
			}
		}

		/**
		 * Compare two DataModelFolder object.
		 * They are equal when their parsed strings are equal.
		 */
		public boolean equals(Object obj) {
			// Equality depends on the folder name and on the model names in order.
			if(obj instanceof DataModelFolder) {
				DataModelFolder f = (DataModelFolder) obj;
				if(f.getParsedString().equals(this.getParsedString())) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
		}

		// The members to identify this DataModelFolder.
		String folderName = "";
		Vector dataModelVec = new Vector();
	}

	/**
	 * This stays 0 when no config file was found.
	 */
	long timeStamp = 0;
	private ComposerTitle composerTitle = new ComposerTitle(); // Composer title information.
	private Vector dataModelFolderVec = new Vector();
	/**
	 * Keyed by ReportKey, and guarded by locking on this map in getComposerConfigManager.
	 */
	private static Hashtable managers = new Hashtable();
}
