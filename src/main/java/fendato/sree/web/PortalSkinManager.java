/*
 * Keeps, per key, a cached set of named portal skins, icons, toolbars, trees and lists that is
 * read from an XML repository and written back to it. getPortalSkinManager creates and parses a
 * manager the first time a key is seen. parse reads the file named by portal.repository.file, or
 * falls back to a bundled PortalSkins.xml that is then saved out, and finally stores an entry
 * built by each type's no-argument constructor. The add, change, remove and image methods edit the
 * five name-keyed tables in memory and the image folders under sree.home/portalimages, and save
 * writes every table back to the repository file and records its path in SreeEnv. Images live at
 * portalimages/KIND/NAME/PART.gif, so renaming an entry copies its images into the new folder
 * before the old folder is deleted.
 */
package fendato.sree.web;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.web.portal.PortalIcon;
import fendato.sree.web.portal.PortalList;
import fendato.sree.web.portal.PortalSkin;
import fendato.sree.web.portal.PortalToolbar;
import fendato.sree.web.portal.PortalTree;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances are obtained through getPortalSkinManager, which keeps one per key in managermap; the
 * protected constructor alone leaves all tables empty until parse runs.
 */
public class PortalSkinManager {
	/**
	 * Get a portal skin manager. If not exists one, a new portal skin manager is create.
	 */
	public static synchronized PortalSkinManager getPortalSkinManager(Object key) {
		// The lookup, creation and parse all run under the class lock, so two callers with the
		// same key never build two managers. The manager is cached before parse runs, and parse
		// logs its own exceptions, so a failed load still leaves a possibly partly filled manager
		// cached for that key.
		PortalSkinManager manager = (PortalSkinManager)managermap.get(key);
		
		if(manager == null) {
			manager = new PortalSkinManager(key);
			managermap.put(key, manager);
			manager.parse();
		}
		
		return manager;
	}
	
	/**
	 * Clear this portal skin manager from the cache
	 */
	public void clear(){
		// Only drops the cache entry. Callers holding this instance keep using it, and the next
		// getPortalSkinManager for the same key builds and parses a fresh one.
		managermap.remove(key);
	}
	
	/**
	 * Create a manager.
	 */
	protected PortalSkinManager(Object key) {
		this.key = key;
	}
	
	/**
	 * Parse the portal skin into manager obj from xml file.
	 */
	public void parse() {

		String skinfile = SreeEnv.getPath("portal.repository.file", "portalskins.xml");

		try {
			InputStream repository = SUtil.getInputStream(skinfile);
			
			// When the configured file can't be opened, the bundled resource is used and timeStamp
			// 0 marks that case, which triggers writing it out as a real file below. Otherwise
			// timeStamp holds the file's modification time.
			if(repository == null) {
				repository = SUtil.getInputStream("/fendato/sree/web/PortalSkins.xml");
				timeStamp = 0;
			}
			else {
				timeStamp = (new File(skinfile)).lastModified();
			}

			// Reached only when the bundled resource is missing too. The exception goes to the
			// outer catch, so no default entries are added.
			if(repository == null) {
				throw new FileNotFoundException(Catalog.getString("Portal skin file not found."));
			}

			Document doc = Tool.parseXML(repository);

			if(doc != null) {
				// The document's first child is taken as the root, and only its direct children
				// are read. Each kind is parsed by its own parseXML and stored under the name it
				// reports.
				NodeList plist = doc.getChildNodes().item(0).getChildNodes();

				for(int i = 0; i < plist.getLength(); i++) {
					// Only element nodes are handled; whitespace, comments and other node types
					// are skipped. Tags not listed here are
					// ignored, and a later entry with a duplicate name replaces the earlier one.
					if(plist.item(i) instanceof Element) {
						Element elem = (Element)plist.item(i);

						if(elem.getTagName().equals("PortalIcon")) {
							PortalIcon icon = new PortalIcon();
							icon.parseXML(elem);
							iconmap.put(icon.getName(), icon);
						}
						else if(elem.getTagName().equals("PortalToolbar")) {
							PortalToolbar toolbar = new PortalToolbar();
							toolbar.parseXML(elem);
							toolbarmap.put(toolbar.getName(), toolbar);
						}
						else if(elem.getTagName().equals("PortalTree")) {
							PortalTree tree = new PortalTree();
							tree.parseXML(elem);
							treemap.put(tree.getName(), tree);
						}
						else if(elem.getTagName().equals("PortalList")) {
							PortalList list = new PortalList();
							list.parseXML(elem);
							listmap.put(list.getName(), list);
						}
						else if(elem.getTagName().equals("PortalSkin")) {
							PortalSkin skin = new PortalSkin(key);
							skin.parseXML(elem);
							skinmap.put(skin.getName(), skin);
						}	
					}
				}
			}
			
			// This save runs before the defaults below are added, so the first written repository
			// holds only what the bundled XML contained. A failure here is logged and loading
			// continues.
			if (0 == timeStamp){
				try {
					this.save();
				}
				catch(Exception ex) {
					SreeLog.print(ex);
				}
			}
			
			// add default skins, icon, toolbar, tree and list. they are used as empty values
			PortalIcon defaultIcon = new PortalIcon();
			// Defaults are put after parsing, so a parsed entry that shares a default's name is
			// replaced by the empty default.
			iconmap.put(defaultIcon.getName(), defaultIcon);
			
			PortalToolbar defaultToolbar = new PortalToolbar();
			toolbarmap.put(defaultToolbar.getName(), defaultToolbar);
			
			PortalTree defaultTree = new PortalTree();
			treemap.put(defaultTree.getName(), defaultTree);
			
			PortalList defaultList = new PortalList();
			listmap.put(defaultList.getName(), defaultList);
			
			PortalSkin defaultSkin = new PortalSkin(key);
			skinmap.put(defaultSkin.getName(), defaultSkin);
			
		}
		catch(Exception e) {
			// Any parse or I/O failure is only logged; the tables keep whatever was stored before
			// the failure.
			SreeLog.print(e);
		}
	}
	
	/**
	 * Add a new portal skin
	*/
	public void addPortalSkin(PortalSkin skin) {
	  // A skin whose name already exists replaces the earlier one; the other add methods behave
	  // the same way.
	  skinmap.put(skin.getName(),skin);
	}
	
	/**
	 * Add a new portal icon
	*/
	public void addPortalIcon(PortalIcon icon) {
	  iconmap.put(icon.getName(), icon);
	}
	
	/**
	 * Add a new portal toolbar
	*/
 	public void addPortalToolbar(PortalToolbar toolbar) {
	  toolbarmap.put(toolbar.getName(), toolbar);
	}

	/**
	 * Add a new portal tree
	*/
	public void addPortalTree(PortalTree tree) {
	  treemap.put(tree.getName(), tree);
	}
	
	/**
	 * Add a new portal list
	*/
	public void addPortalList(PortalList list) {
	  listmap.put(list.getName(), list);
	}
	
	/**
	 * Get a portal skin from skinmap
	*/
	public PortalSkin getPortalSkin(String name) {
	  PortalSkin sk = (PortalSkin)skinmap.get(name);
	  // A missing name yields a new skin that is not stored, so changes made to it are lost unless
	  // it is passed to addPortalSkin. The other getters below work the same way.
	  return sk == null ? new PortalSkin(key) : sk;
	}

	/**
	 * Get all portal skin names from skinmap
	*/
	public String[] getPortalSkinNames() {
	  // save walks the names returned here and the matching names of the other tables to decide
	  // what to write.
	  return Tool.getHashtableNames(skinmap, true);
	}
	
	/**
	 * Get a portal icon from iconmap
	*/
	public PortalIcon getPortalIcon(String name) {
	  PortalIcon ic = (PortalIcon)iconmap.get(name);
	  return ic == null ? new PortalIcon() : ic;
	}

	/**
	 * Get all portal icon names from iconmap
	*/
	public String[] getPortalIconNames() {
	  return Tool.getHashtableNames(iconmap, true);
	}
	
	/**
	 * Get a portal toolbar from toolbarmap
	*/
	public PortalToolbar getPortalToolbar(String name) {
	  PortalToolbar tb = (PortalToolbar)toolbarmap.get(name);
	  return tb == null ? new PortalToolbar() : tb;
	}

	/**
	 * Get all portal toolbar names from toolbarmap
	*/
	public String[] getPortalToolbarNames() {
	  return Tool.getHashtableNames(toolbarmap, true);
	}
	
	/**
	 * Get a portal tree from treemap
	*/
	public PortalTree getPortalTree(String name) {
	  PortalTree pt = (PortalTree)treemap.get(name);
	  return pt == null ? new PortalTree() : pt;
	}

	/**
	 * Get all portal tree names from treemap
	*/
	public String[] getPortalTreeNames() {
	  return Tool.getHashtableNames(treemap, true);
	}
	
	/**
	 * Get a portal list from listmap
	*/
	public PortalList getPortalList(String name) {
	  PortalList pl = (PortalList)listmap.get(name);
	  return pl == null ? new PortalList() : pl;
	}

	/**
	 * Get all portal list names from listmap
	*/
	public String[] getPortalListNames() {
	  return Tool.getHashtableNames(listmap, true);
	}

  /**
	 * Remove portal icon by name
	*/
	public void removePortalIcon(String name) {
	  // The image folder is deleted only when the name is present. For example, with
	  // sree.home=/srv and name blue it is /srv/portalimages/icon/blue; without sree.home the path
	  // is relative to the working directory. The table entry is removed in either case.
	  PortalIcon portalIcon = (PortalIcon)iconmap.get(name);
	  if (portalIcon != null){
        File iconDir = new File(SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "icon" + File.separator + name);
	    if (iconDir.exists() && iconDir.isDirectory())
	      Tool.deleteFile(iconDir);
	  }
	  iconmap.remove(name);
	}
	
	/**
	 * Change portal icon. change name or add a portal icon
	 */
	public void changePortalIcon(String oldName, String newName) {
	  // If oldName is unknown, this only adds an empty icon under newName and copies no image.
	  PortalIcon oldPortalIcon = (PortalIcon)iconmap.get(oldName);
	  if (oldPortalIcon == null)
	    addPortalIcon(newName);
	  else {
	    PortalIcon newPortalIcon = new PortalIcon(newName);
	    addPortalIcon(newPortalIcon);
	    // The image is copied into the new folder before removePortalIcon deletes the old folder;
	    // reversing the order would lose the source file. A copy failure is logged, and the old
	    // icon is still removed.
	    try {
	      savePortalIconImage(newName, SUtil.getInputStream(oldPortalIcon.getIconImage()));
	    }
	    catch (Exception e) {
	      SreeLog.print(e);
	    }
	    removePortalIcon(oldName);
	  }
	}
	
	/**
	 * Add portal icon. 
	 */
	public void addPortalIcon(String name) {
	  addPortalIcon(new PortalIcon(name));
	}
	
	/**
	 * Save portal icon image from InputStream
	 */
	public void savePortalIconImage(String name, InputStream in) throws IOException {
	  // An unknown name first gets an empty icon, so the lookup below finds an entry to update.
	  if (!iconmap.containsKey(name))
	    addPortalIcon(name);
	  String iconHome = SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "icon" + File.separator + name;
    // The image path is set and the image written only when HTMLUtil.mkdirs returns true.
    // Otherwise the method returns without saving or throwing.
    if (HTMLUtil.mkdirs(new File(iconHome))) {
      PortalIcon portalIcon = (PortalIcon)iconmap.get(name);
      if (portalIcon != null) {
        portalIcon.setIconImage(iconHome + File.separator + "icon.gif");
        portalIcon.saveIconImage(in);
      }
    }
	}
	
	/**
	 * Remove portal toolbar by name
	*/
	public void removePortalToolbar(String name) {
	  // Works like removePortalIcon, but on the folder portalimages/toolbar/NAME.
	  PortalToolbar portalToolbar = (PortalToolbar)toolbarmap.get(name);
	  if (portalToolbar != null){
        File toolbarDir = new File(SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "toolbar" + File.separator + name);
	    if (toolbarDir.exists() && toolbarDir.isDirectory())
	      Tool.deleteFile(toolbarDir);
	  }
	  toolbarmap.remove(name);
	}
	
	/**
	 * Change portal toolbar. change name or add a portal toolbar
	 */
	public void changePortalToolbar(String oldName, String newName) {
	  PortalToolbar oldPortalToolbar = (PortalToolbar)toolbarmap.get(oldName);
	  if (oldPortalToolbar == null)
	    addPortalToolbar(newName);
	  else {
	    PortalToolbar newPortalToolbar = new PortalToolbar(newName);
	    addPortalToolbar(newPortalToolbar);
	    // The four images are copied in turn. The first failure skips the rest and is logged, and
	    // the old toolbar and its folder are removed anyway.
	    try {
	      savePortalToolbarImage(newName, "start", SUtil.getInputStream(oldPortalToolbar.getStartImage()));
	      savePortalToolbarImage(newName, "middle", SUtil.getInputStream(oldPortalToolbar.getMiddleImage()));
	      savePortalToolbarImage(newName, "end", SUtil.getInputStream(oldPortalToolbar.getEndImage()));
	      savePortalToolbarImage(newName, "background", SUtil.getInputStream(oldPortalToolbar.getBackgroundImage()));
	    }
	    catch (Exception e) {
	      SreeLog.print(e);
	    }
	    removePortalToolbar(oldName);
	  }
	}
	
	/**
	 * Add portal toolbar
	 */
	public void addPortalToolbar(String name) {
	  addPortalToolbar(new PortalToolbar(name));
	}
	
	/**
	 * Save portal toolbar image from source InputStream
	 */
	public void savePortalToolbarImage(String name, String type, InputStream in) throws IOException {
	  // An unknown name gets an empty toolbar first, so the lookup below succeeds.
	  if (!toolbarmap.containsKey(name))
	    addPortalToolbar(name);
	  String toolbarHome = SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "toolbar" + File.separator + name;
    if (HTMLUtil.mkdirs(new File(toolbarHome))) {
      PortalToolbar portalToolbar = (PortalToolbar)toolbarmap.get(name);
      if (portalToolbar != null) {
        // type picks one of four fixed file names; for example, "middle" writes NAME/middle.gif.
        // Any other type still creates the folder and the entry but saves nothing.
        if (type.equals("start")) {
          portalToolbar.setStartImage(toolbarHome + File.separator + "start.gif");
          portalToolbar.saveStartImage(in);
        }
        else if (type.equals("middle")) {
          portalToolbar.setMiddleImage(toolbarHome + File.separator + "middle.gif");
          portalToolbar.saveMiddleImage(in);
        }
        else if (type.equals("end")) {
          portalToolbar.setEndImage(toolbarHome + File.separator + "end.gif");
          portalToolbar.saveEndImage(in);
        }
        else if (type.equals("background")) {
          portalToolbar.setBackgroundImage(toolbarHome + File.separator + "background.gif");
          portalToolbar.saveBackgroundImage(in);
        }
          
      }
    }
	}
	
	/**
	 * Remove portal tree by name
	*/
	public void removePortalTree(String name) {
	  // Works like removePortalIcon, but on the folder portalimages/tree/NAME.
	  PortalTree portalTree = (PortalTree)treemap.get(name);
	  if (portalTree != null){
        File treeDir = new File(SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "tree" + File.separator + name);
	    if (treeDir.exists() && treeDir.isDirectory())
	      Tool.deleteFile(treeDir);
	  }
	  treemap.remove(name);
	}
	
	/**
	 * Change portal tree. change name or add a portal tree
	 */
	public void changePortalTree(String oldName, String newName) {
	  PortalTree oldPortalTree = (PortalTree)treemap.get(oldName);
	  if (oldPortalTree == null)
	    addPortalTree(newName);
	  else {
	    PortalTree newPortalTree = new PortalTree(newName);
	    addPortalTree(newPortalTree);
	    // The root, leaf, folderOpen and folderClose images are copied before removePortalTree
	    // deletes the old folder. A failure stops the remaining copies but not the removal.
	    try {
	      savePortalTreeImage(newName, "root", SUtil.getInputStream(oldPortalTree.getRootNodeImage()));
	      savePortalTreeImage(newName, "leaf", SUtil.getInputStream(oldPortalTree.getLeafNodeImage()));
	      savePortalTreeImage(newName, "folderOpen", SUtil.getInputStream(oldPortalTree.getFolderOpenImage()));
	      savePortalTreeImage(newName, "folderClose", SUtil.getInputStream(oldPortalTree.getFolderCloseImage()));
	    }
	    catch (Exception e) {
	      SreeLog.print(e);
	    }
	    removePortalTree(oldName);
	  }
	}
	
	/**
	 * Add portal tree
	 */
	public void addPortalTree(String name) {
	  addPortalTree(new PortalTree(name));
	}
	
	/**
	 * Save portal tree image from source InputStream
	 */
	public void savePortalTreeImage(String name, String type, InputStream in) throws IOException {
	  if (!treemap.containsKey(name))
	    addPortalTree(name);
	  String treeHome = SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "tree" + File.separator + name;
    if (HTMLUtil.mkdirs(new File(treeHome))) {
      PortalTree portalTree = (PortalTree)treemap.get(name);
      if (portalTree != null) {
        // Only "root", "leaf", "folderOpen" and "folderClose" write a file; for example, "leaf"
        // writes NAME/leaf.gif.
        if (type.equals("root")) {
          portalTree.setRootNodeImage(treeHome + File.separator + "root.gif");
          portalTree.saveRootNodeImage(in);
        }
        else if (type.equals("leaf")) {
          portalTree.setLeafNodeImage(treeHome + File.separator + "leaf.gif");
          portalTree.saveLeafNodeImage(in);
        }
        else if (type.equals("folderOpen")) {
          portalTree.setFolderOpenImage(treeHome + File.separator + "folderOpen.gif");
          portalTree.saveFolderOpenImage(in);
        }
        else if (type.equals("folderClose")) {
          portalTree.setFolderCloseImage(treeHome + File.separator + "folderClose.gif");
          portalTree.saveFolderCloseImage(in);
        }
      }
    }
	}
	
	/**
	 * Remove portal list by name
	*/
	public void removePortalList(String name) {
	  // Works like removePortalIcon, but on the folder portalimages/list/NAME.
	  PortalList portalList = (PortalList)listmap.get(name);
	  if (portalList != null){
        File listDir = new File(SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "list" + File.separator + name);
	    if (listDir.exists() && listDir.isDirectory())
	      Tool.deleteFile(listDir);
	  }
	  listmap.remove(name);
	}
	
	/**
	 * Change portal list. change name or add a portal list
	 */
	public void changePortalList(String oldName, String newName) {
	  PortalList oldPortalList = (PortalList)listmap.get(oldName);
	  if (oldPortalList == null)
	    addPortalList(newName);
	  else {
	    PortalList newPortalList = new PortalList(newName);
	    addPortalList(newPortalList);
	    // The up, folder and report images are copied before removePortalList deletes the old
	    // folder. A failure stops the remaining copies but not the removal.
	    try {
	      savePortalListImage(newName, "up", SUtil.getInputStream(oldPortalList.getUpImage()));
	      savePortalListImage(newName, "folder", SUtil.getInputStream(oldPortalList.getFolderImage()));
	      savePortalListImage(newName, "report", SUtil.getInputStream(oldPortalList.getReportImage()));
	    }
	    catch (Exception e) {
	      SreeLog.print(e);
	    }
	    removePortalList(oldName);
	  }
	}
	
	/**
	 * Add portal list
	 */
	public void addPortalList(String name) {
	  addPortalList(new PortalList(name));
	}
	
	/**
	 * Save portal list image from source InputStream
	 */
	public void savePortalListImage(String name, String type, InputStream in) throws IOException {
	  if (!listmap.containsKey(name))
	    addPortalList(name);
	  String listHome = SreeEnv.getProperty("sree.home", ".") + File.separator + 
	                      "portalimages" + File.separator + "list" + File.separator + name;
    if (HTMLUtil.mkdirs(new File(listHome))) {
      PortalList portalList = (PortalList)listmap.get(name);
      if (portalList != null) {
        // Only "up", "folder" and "report" write a file; for example, "report" writes
        // NAME/report.gif.
        if (type.equals("up")) {
          portalList.setUpImage(listHome + File.separator + "up.gif");
          portalList.saveUpImage(in);
        }
        else if (type.equals("folder")) {
          portalList.setFolderImage(listHome + File.separator + "folder.gif");
          portalList.saveFolderImage(in);
        }
        else if (type.equals("report")) {
          portalList.setReportImage(listHome + File.separator + "report.gif");
          portalList.saveReportImage(in);
        }
      }
    }
	}
	
	/**
	 * Remove portal skin by name
	*/
	public void removePortalSkin(String name) {
	  // Skins have no image folder here, so only the table entry is removed.
	  skinmap.remove(name);
	}
	
	/**
	 * Change portal skin. change name or add a portal skin
	 */
	public void changePortalSkin(String oldName, String newName) {
	  PortalSkin oldPortalSkin = (PortalSkin)skinmap.get(oldName);
	  if (oldPortalSkin == null) {
	    PortalSkin skin = new PortalSkin(key);
	    skin.setName(newName);
	    addPortalSkin(skin);
	  }
	  else {
	    // Cloning keeps every setting of the old skin under the new name. The new entry is added
	    // before the old one is removed.
	    PortalSkin newPortalSkin = (PortalSkin)oldPortalSkin.clone();
	    newPortalSkin.setName(newName);
	    addPortalSkin(newPortalSkin);
	    removePortalSkin(oldName);
	  }
	}
	
	/**
	 * Save the portal skins to file
	 */
	public void save() throws IOException {  
		String skinfile = SreeEnv.getPath("portal.repository.file", "portalskins.xml");
		boolean newfile = false;

		// With no configured path, the file goes into sree.home and the path is resolved through
		// SreeEnv.getRelativePath.
		if(skinfile == null) {
			newfile = true;
			skinfile = "$(sree.home)/portalskins.xml";
            skinfile = SreeEnv.getRelativePath("portal.repository.file", skinfile);
		}

		// strip off any trailing properties
		if(skinfile.indexOf(";") >= 0) {
			// For example, "conf/portalskins.xml;x=1" becomes "conf/portalskins.xml".
			skinfile = skinfile.substring(0, skinfile.indexOf(";"));
		}

		File file = new File(skinfile);

		// The stream is closed in finally, even when writing fails.
		FileOutputStream fos = new FileOutputStream(file);

		try {
			save(fos);
		}
		finally {
			fos.close();
		}

		// Once the write succeeds, the absolute path is stored and SreeEnv is saved, so later
		// loads read this file. timeStamp then takes the file's new modification time.
		SreeEnv.setProperty("portal.repository.file", file.getAbsolutePath());
		SreeEnv.save();

		timeStamp = file.lastModified();
	}

	/**
	 * Save the portal skins data to an OutputStream
	 */
	public void save(OutputStream output) throws IOException {
		try {
			// Writes UTF-8 text: the XML declaration, a PortalSkins root, then icons, toolbars,
			// trees, lists and skins in that order, each through its own writeXML.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
			writer.println("<?xml version=\"1.0\"?>");
			writer.println("<PortalSkins>");
      
	    // Save the icon map.
	    String[] icons = getPortalIconNames();
			
	    for(int i = 0; i < icons.length; i++) {
			PortalIcon icon = (PortalIcon)iconmap.get(icons[i]);

			// A listed name that maps to no entry is skipped.
			if(icon != null) {
				icon.writeXML(writer);
			}
	    }
	  
	    // Save the toolbar map.
	    icons = getPortalToolbarNames();
			
	    for(int i = 0; i < icons.length; i++) {
			PortalToolbar toolbar = (PortalToolbar)toolbarmap.get(icons[i]);

			if(toolbar != null) {
				toolbar.writeXML(writer);
			}
	    }
	  
	    // Save the tree map.
	    icons = getPortalTreeNames();
			
	    for(int i = 0; i < icons.length; i++) {
			PortalTree tree = (PortalTree)treemap.get(icons[i]);

			if(tree != null) {
				tree.writeXML(writer);
			}
	    }
	  
	    // Save the list map.
	    icons = getPortalListNames();
			
	    for(int i = 0; i < icons.length; i++) {
		    PortalList list = (PortalList)listmap.get(icons[i]);

		    if(list != null) {
			    list.writeXML(writer);
			    }
	    }

		// Save the skin map.
	    icons = getPortalSkinNames();
			
	    for(int i = 0; i < icons.length; i++) {
		    PortalSkin skin = (PortalSkin)skinmap.get(icons[i]);

		    if(skin != null) {
			    skin.writeXML(writer);
			    }
	    }
	  
			writer.println("</PortalSkins>");
			// The writer is flushed but not closed, so the caller's stream stays open; save()
			// closes its own stream.
			writer.flush();
		}
		catch(Throwable e) {
			// Any Throwable, including runtime errors, becomes an IOException that carries only
			// its toString text.
			throw new IOException(e.toString());
		}
	}

	private void refresh() {
		String skinfile = SreeEnv.getPath("portal.repository.file", "portalskins.xml");

		if(timeStamp < (new File(skinfile)).lastModified()) {
			Hashtable tmpiconmap = (Hashtable)iconmap.clone();
	    	Hashtable tmptoolbarmap = (Hashtable)toolbarmap.clone();
	    	Hashtable tmptreemap = (Hashtable)treemap.clone();
	    	Hashtable tmplistmap = (Hashtable)listmap.clone();
	    	Hashtable tmpskinmap = (Hashtable)skinmap.clone();

			try {
				PortalSkinManager manager = new PortalSkinManager(key);

				Hashtable imap = Tool.mergeMap(iconmap, manager.iconmap);
				Hashtable tmap = Tool.mergeMap(toolbarmap, manager.toolbarmap);
				Hashtable trmap = Tool.mergeMap(treemap, manager.treemap);
				Hashtable lmap = Tool.mergeMap(listmap, manager.listmap);
				Hashtable smap = Tool.mergeMap(skinmap, manager.skinmap);

				iconmap = imap;
				toolbarmap = tmap;
				treemap = trmap;
				listmap = lmap;
				skinmap = smap;	
			}
			catch(Throwable t) {
				iconmap = tmpiconmap;
				toolbarmap = tmptoolbarmap;
				treemap = tmptreemap;
				listmap = tmplistmap;
				skinmap = tmpskinmap;
			}
		}
	}

	// data
	long timeStamp = 0;
	/**
	 * Each table maps a name to its object. The tables are filled by parse and by the add and
	 * change methods, and read by the getters and by save.
	 */
	private Hashtable skinmap = new Hashtable();
	private Hashtable iconmap = new Hashtable();
	private Hashtable toolbarmap = new Hashtable();
	private Hashtable treemap = new Hashtable();
	private Hashtable listmap = new Hashtable();
	/**
	 * key identifies this manager in managermap and is handed to every PortalSkin created here.
	 */
	private Object key = null;
	
	// Store all portal skin manager obj
	static Hashtable managermap = new Hashtable();
}
