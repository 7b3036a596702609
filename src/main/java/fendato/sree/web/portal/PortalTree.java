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
 * The PortalTree class is a collection of portal tree node images.
 */
public class PortalTree implements Cloneable, Serializable {
   /**
    * Constructor.
    */
   public PortalTree() {
      this(defname);
   }

   /**
    * Constructor.
    */
   public PortalTree(String name) {
      setName(name);

      // Field initializers have already run and left these eight paths empty. Setting them to the
      // same values as the def* constants means writeXML and toString leave them out until a
      // setter changes one.
      blank = "/fendato/sree/web/portalimages/tree/default/img-blank.gif";
      plusContinue = "/fendato/sree/web/portalimages/tree/default/img-plus-cont-0.gif";
      plusEnd = "/fendato/sree/web/portalimages/tree/default/img-plus-end-0.gif";
      minusContinue = "/fendato/sree/web/portalimages/tree/default/img-minus-cont-0.gif";
      minusEnd = "/fendato/sree/web/portalimages/tree/default/img-minus-end-0.gif";
      branchContinue = "/fendato/sree/web/portalimages/tree/default/img-branch-cont-0.gif";
      branchEnd = "/fendato/sree/web/portalimages/tree/default/img-branch-end-0.gif";
      verticalLine = "/fendato/sree/web/portalimages/tree/default/img-vert-line-0.gif";
   }

   /**
    * Set the portal tree name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the portal tree name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the root node image path.
    */
   public void setRootNodeImage(String img) {
      root = img;
   }

   /**
    * Get the root node image path.
    */
   public String getRootNodeImage() {
      return root;
   }

   /**
    * Set the leaf node image path.
    */
   public void setLeafNodeImage(String img) {
      leaf = img;
   }

   /**
    * Get the leaf node image path.
    */
   public String getLeafNodeImage() {
      return leaf;
   }

   /**
    * Set the folder open image path.
    */
   public void setFolderOpenImage(String img) {
      folderOpen = img;
   }

   /**
    * Get the folder open image path.
    */
   public String getFolderOpenImage() {
      return folderOpen;
   }

   /**
    * Set the folder close image path.
    */
   public void setFolderCloseImage(String img) {
      folderClose = img;
   }

   /**
    * Get the folder close image path.
    */
   public String getFolderCloseImage() {
      return folderClose;
   }

   /**
    * Set the plus continue image path.
    */
   public void setPlusContinueImage(String img) {
      plusContinue = img;
   }

   /**
    * Get the plus continue image path.
    */
   public String getPlusContinueImage() {
      return plusContinue;
   }

   /**
    * Set the plus end image path.
    */
   public void setPlusEndImage(String img) {
      plusEnd = img;
   }

   /**
    * Get the plus end image path.
    */
   public String getPlusEndImage() {
      return plusEnd;
   }

   /**
    * Set the minus continue image path.
    */
   public void setMinusContinueImage(String img) {
      minusContinue = img;
   }

   /**
    * Get the minus continue image path.
    */
   public String getMinusContinueImage() {
      return minusContinue;
   }

   /**
    * Set the minus end image path.
    */
   public void setMinusEndImage(String img) {
      minusEnd = img;
   }

   /**
    * Get the minus end image path.
    */
   public String getMinusEndImage() {
      return minusEnd;
   }

   /**
    * Set the branch continue image path.
    */
   public void setBranchContinueImage(String img) {
      branchContinue = img;
   }

   /**
    * Get the branch continue image path.
    */
   public String getBranchContinueImage() {
      return branchContinue;
   }

   /**
    * Set the branch end image path.
    */
   public void setBranchEndImage(String img) {
      branchEnd = img;
   }

   /**
    * Get the branch end image path.
    */
   public String getBranchEndImage() {
      return branchEnd;
   }

   /**
    * Set the vertical line image path.
    */
   public void setVerticalLineImage(String img) {
      verticalLine = img;
   }

   /**
    * Get the vertical line image path.
    */
   public String getVerticalLineImage() {
      return verticalLine;
   }

   /**
    * Set the blank image path.
    */
   public void setBlankImage(String img) {
      blank = img;
   }

   /**
    * Get the blank image path.
    */
   public String getBlankImage() {
      return blank;
   }

   /**
    * Save the root node image.
    */
   public void saveRootNodeImage(InputStream in) {
      // The current root image path is the destination file, so set the path before saving.
      saveImage(getRootNodeImage(), in);
   }

   /**
    * Save the leaf node image.
    */
   public void saveLeafNodeImage(InputStream in) {
      saveImage(getLeafNodeImage(), in);
   }

   /**
    * Save the folder opened node image.
    */
   public void saveFolderOpenImage(InputStream in) {
      saveImage(getFolderOpenImage(), in);
   }

   /**
    * Save the folder close node image.
    */
   public void saveFolderCloseImage(InputStream in) {
      saveImage(getFolderCloseImage(), in);
   }

   /**
    * Save the image.
    */
   private void saveImage(String imageFile, InputStream in) {
      try {
         // The path is opened as a local file name, so it must be a writable filesystem path. An
         // existing file at that path is overwritten.
         FileOutputStream out = new FileOutputStream(imageFile);

         try {
            Tool.copyTo(in, out);
         }
         finally {
            // Once the file is open this method closes the caller's stream, so the caller must not
            // reuse it.
            try {
               in.close();
            }
            finally {
               out.close();
            }
         }
      }
      catch(IOException ex) {
         // Failures are logged and not rethrown, so callers get no signal that the save failed.
         SreeLog.print(ex);
      }
   }

   /**
    * Write the xml content of this object to the output.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<PortalTree Name=\"" + Tool.escape(name) + "\" ");
      writer.println("Root=\"" + Tool.escape(root) + "\" ");
      writer.println("Leaf=\"" + Tool.escape(leaf) + "\" ");
      writer.println("FolderOpen=\"" + Tool.escape(folderOpen) + "\" ");
      writer.println("FolderClose=\"" + Tool.escape(folderClose) + "\" ");

      // Only the eight drawing images are compared with their defaults. Name, root, leaf and the
      // two folder images are always written. A null path never equals a default, so it is written
      // as the text "null".
      if(!defplusContinue.equals(plusContinue)) {
         writer.println("PlusContinue=\"" + Tool.escape(plusContinue) + "\" ");
      }
      if(!defplusEnd.equals(plusEnd)) {
         writer.println("PlusEnd=\"" + Tool.escape(plusEnd) + "\" ");
      }
      if(!defminusContinue.equals(minusContinue)) {
         writer.println("MinusContinue=\"" + Tool.escape(minusContinue) + "\" ");
      }
      if(!defminusEnd.equals(minusEnd)) {
         writer.println("MinusEnd=\"" + Tool.escape(minusEnd) + "\" ");
      }
      if(!defbranchContinue.equals(branchContinue)) {
         writer.println("BranchContinue=\"" + Tool.escape(branchContinue) + "\" ");
      }
      if(!defbranchEnd.equals(branchEnd)) {
         writer.println("BranchEnd=\"" + Tool.escape(branchEnd) + "\" ");
      }
      if(!defverticalLine.equals(verticalLine)) {
         writer.println("VerticalLine=\"" + Tool.escape(verticalLine) + "\" ");
      }
      if(!defblank.equals(blank)) {
         writer.println("Blank=\"" + Tool.escape(blank) + "\" ");
      }

      writer.println("/>");
   }

   /**
    * Parse the content of the xml tag.
    * @param tag the portal tree element.
    */
   public void parseXML(Element tag) throws IOException {
      String val = null;

      // An absent attribute keeps the current value. Parsing into a fresh instance therefore
      // restores the default for any attribute that writeXML left out, so writing and parsing stay
      // symmetric.
      if((val = Tool.getAttribute(tag, "Root")) != null) {
         setRootNodeImage(val);
      }
      if((val = Tool.getAttribute(tag, "Leaf")) != null) {
         setLeafNodeImage(val);
      }
      if((val = Tool.getAttribute(tag, "FolderOpen")) != null) {
         setFolderOpenImage(val);
      }
      if((val = Tool.getAttribute(tag, "FolderClose")) != null) {
         setFolderCloseImage(val);
      }
      if((val = Tool.getAttribute(tag, "PlusContinue")) != null) {
         setPlusContinueImage(val);
      }
      if((val = Tool.getAttribute(tag, "PlusEnd")) != null) {
         setPlusEndImage(val);
      }
      if((val = Tool.getAttribute(tag, "MinusContinue")) != null) {
         setMinusContinueImage(val);
      }
      if((val = Tool.getAttribute(tag, "MinusEnd")) != null) {
         setMinusEndImage(val);
      }
      if((val = Tool.getAttribute(tag, "BranchContinue")) != null) {
         setBranchContinueImage(val);
      }
      if((val = Tool.getAttribute(tag, "BranchEnd")) != null) {
         setBranchEndImage(val);
      }
      if((val = Tool.getAttribute(tag, "VerticalLine")) != null) {
         setVerticalLineImage(val);
      }
      if((val = Tool.getAttribute(tag, "Blank")) != null) {
         setBlankImage(val);
      }
      if((val = Tool.getAttribute(tag, "Name")) != null) {
         setName(val);
      }
   }

   public Object clone() {
      // The copy starts from the no-argument constructor and then takes this tree's name. The
      // image paths are immutable Strings, so sharing them needs no deeper copy.
      PortalTree t = new PortalTree();

      t.name = name;

      t.root = root;
      t.leaf = leaf;
      t.folderOpen = folderOpen;
      t.folderClose = folderClose;
      t.plusContinue = plusContinue;
      t.plusEnd = plusEnd;
      t.minusContinue = minusContinue;
      t.minusEnd = minusEnd;
      t.branchContinue = branchContinue;
      t.branchEnd = branchEnd;
      t.verticalLine = verticalLine;
      t.blank = blank;

      return t;
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();

      // This uses the same attribute layout and default-skipping rules as writeXML, with explicit
      // newlines instead of println.
      buf.append("<PortalTree Name=\"" + name + "\" \n");
      buf.append("Root=\"" + root + "\" \n");
      buf.append("Leaf=\"" + leaf + "\" \n");
      buf.append("FolderOpen=\"" + folderOpen + "\" \n");
      buf.append("FolderClose=\"" + folderClose + "\" \n");

      if(!defplusContinue.equals(plusContinue)) {
         buf.append("PlusContinue=\"" + plusContinue + "\" \n");
      }
      if(!defplusEnd.equals(plusEnd)) {
         buf.append("PlusEnd=\"" + plusEnd + "\" \n");
      }
      if(!defminusContinue.equals(minusContinue)) {
         buf.append("MinusContinue=\"" + minusContinue + "\" \n");
      }
      if(!defminusEnd.equals(minusEnd)) {
         buf.append("MinusEnd=\"" + minusEnd + "\" \n");
      }
      if(!defbranchContinue.equals(branchContinue)) {
         buf.append("BranchContinue=\"" + branchContinue + "\" \n");
      }
      if(!defbranchEnd.equals(branchEnd)) {
         buf.append("BranchEnd=\"" + branchEnd + "\" \n");
      }
      if(!defverticalLine.equals(verticalLine)) {
         buf.append("VerticalLine=\"" + verticalLine + "\" \n");
      }
      if(!defblank.equals(blank)) {
         buf.append("Blank=\"" + blank + "\" \n");
      }

      buf.append("/>\n");

      return buf.toString();
   }

   /**
    * This starts equal to defname and is overwritten by the constructor's setName call.
    */
   private String name = "default";
   private String root = defroot;
   private String leaf = defleaf;
   private String folderOpen = deffolderOpen;
   private String folderClose = deffolderClose;

   /**
    * These eight start empty but are always replaced in the constructor body.
    */
   private String blank = "";
   private String plusContinue = "";
   private String plusEnd = "";
   private String minusContinue = "";
   private String minusEnd = "";
   private String branchContinue = "";
   private String branchEnd = "";
   private String verticalLine = "";

   private static final String defname = "default";
   private static final String defroot = "/fendato/sree/web/portalimages/tree/default/img-globe-0.gif";
   private static final String defleaf = "/fendato/sree/web/portalimages/tree/default/img-page-globe.gif";
   private static final String deffolderOpen = "/fendato/sree/web/portalimages/tree/default/img-folder-open-0.gif";
   private static final String deffolderClose = "/fendato/sree/web/portalimages/tree/default/img-folder-closed-0.gif";
   private static final String defblank = "/fendato/sree/web/portalimages/tree/default/img-blank.gif";
   private static final String defplusContinue = "/fendato/sree/web/portalimages/tree/default/img-plus-cont-0.gif";
   private static final String defplusEnd = "/fendato/sree/web/portalimages/tree/default/img-plus-end-0.gif";
   private static final String defminusContinue = "/fendato/sree/web/portalimages/tree/default/img-minus-cont-0.gif";
   private static final String defminusEnd = "/fendato/sree/web/portalimages/tree/default/img-minus-end-0.gif";
   private static final String defbranchContinue = "/fendato/sree/web/portalimages/tree/default/img-branch-cont-0.gif";
   private static final String defbranchEnd = "/fendato/sree/web/portalimages/tree/default/img-branch-end-0.gif";
   private static final String defverticalLine = "/fendato/sree/web/portalimages/tree/default/img-vert-line-0.gif";

   public static void main(String[] args) {
      try {
         String portalSkinPath = "/fendato/sree/web/PortalSkins.xml";
         InputStream repository = SUtil.getInputStream(portalSkinPath);
         Document doc = Tool.parseXML(repository);
         Hashtable test = new Hashtable();

         if(doc != null) {
            // The first child of the document is taken as the root element. Nodes that are not
            // elements among its children are skipped.
            NodeList nodes = doc.getChildNodes().item(0).getChildNodes();

            for(int i = 0; i < nodes.getLength(); i++) {
               if(nodes.item(i) instanceof Element) {
                  Element tag = (Element) nodes.item(i);

                  if(tag.getTagName().equals("PortalTree")) {
                     PortalTree ptree = new PortalTree();

                     ptree.parseXML(tag);
                     // A later tree with the same name replaces an earlier one in the table.
                     test.put(ptree.getName(), ptree);
                  }
               }
            }
         }

         repository.close();

         // Hashtable key order is unspecified, so the printed order may differ from the file
         // order.
         Enumeration key = test.keys();

         while(key.hasMoreElements()) {
            PortalTree t = (PortalTree) test.get(key.nextElement());
            System.out.println(t.toString());
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }

      // The process exits with status 0 even after an exception has been printed.
      System.exit(0);
   }
}
