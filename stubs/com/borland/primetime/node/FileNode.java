/*
 * Stand-in for the Borland JBuilder OpenTools API (com.borland.*), which no
 * registry serves. Only the members the JBuilder add-in (fendato.sree.jbuilder,
 * fendato.report.jbuilder) calls, doing the plainest form of their work.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.ReadOnlyException;
import com.borland.primetime.vfs.Url;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.Icon;

/**
 * A node of a file. The node class of a file is the one registered for
 * its extension.
 */
public class FileNode extends Node {
   /**
    * Register the node class of the files with an extension.
    * @param ext the extension, without the dot.
    * @param desc the description of the file type.
    * @param cls the node class, with a (Project, Node, Url) constructor.
    * @param icon the icon of the nodes.
    */
   public static void registerFileNodeClass(String ext, String desc, Class cls, Icon icon) {
      classes.put(ext.toLowerCase(), cls);
   }

   /**
    * Create the node of a file, of the class registered for its extension.
    */
   static FileNode createFileNode(Project project, Url url) throws DuplicateNodeException {
      String name = url.getFile();
      String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
      Class cls = (Class) classes.get(ext);

      if(cls == null) {
         return new FileNode(project, null, url);
      }

      try {
         return (FileNode) cls.getConstructor(Project.class, Node.class, Url.class).
            newInstance(project, null, url);
      }
      catch(InvocationTargetException ex) {
         if(ex.getCause() instanceof DuplicateNodeException) {
            throw (DuplicateNodeException) ex.getCause();
         }

         throw new IllegalStateException(ex.getCause());
      }
      catch(Exception ex) {
         throw new IllegalStateException(ex);
      }
   }

   public FileNode(Project project, Node parent, Url url) throws DuplicateNodeException {
      super(project, parent);
      this.url = url;
   }

   /**
    * Get the file of this node.
    */
   public Url getUrl() {
      return url;
   }

   /**
    * Move the file of this node.
    */
   public void rename(Url newUrl)
      throws IOException, InvalidUrlException, DuplicateNodeException, ReadOnlyException
   {
      if(!url.getFileObject().renameTo(newUrl.getFileObject())) {
         throw new IOException("Cannot rename " + url + " to " + newUrl);
      }

      url = newUrl;
   }

   /**
    * Save the content of this node to its file; a plain file has nothing
    * unsaved.
    */
   public void save() throws IOException {
   }

   private static Hashtable classes = new Hashtable();
   private Url url;
}
