package fendato.report.design.action;

import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.SectionBand;
import fendato.report.SectionElement;
import fendato.report.SectionLens;
import fendato.report.StyleSheet;
import fendato.report.internal.DesignRuntime;
import fendato.util.Catalog;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An insert command of the designer: it adds a new element to the report
 * of the design runtime (the template being edited), at the end of its
 * body, or for a section action at the bottom of the content band of the
 * section selected (or else the last section). The element is selected
 * and the template marked changed and laid out again.
 */
public abstract class DesignAction extends AbstractAction {
   /**
    * Find the action of a class: one action of each class is made and
    * shared by the menus and toolbars that show it.
    * @param cls a DesignAction class with a constructor without arguments.
    */
   public static synchronized Action findAction(Class cls) {
      Action action = (Action) actions.get(cls);

      if(action == null) {
         try {
            action = (Action) cls.getDeclaredConstructor().newInstance();
         }
         catch(Exception ex) {
            throw new IllegalArgumentException("Not an action: " + cls, ex);
         }

         actions.put(cls, action);
      }

      return action;
   }

   /**
    * Create an action.
    * @param label the text of the command.
    * @param type the type of the element it inserts, which its ID starts
    * with.
    */
   protected DesignAction(String label, String type) {
      super(Catalog.getString(label));
      this.type = type;
   }

   /**
    * Insert a new element into the template being edited.
    */
   public void actionPerformed(ActionEvent e) {
      DesignRuntime runtime = DesignRuntime.getRuntime();
      ReportSheet report = runtime == null ? null : runtime.getCurrentReport();

      if(report == null) {
         return;
      }

      String id = report.getNextID(type);
      ReportElement elem = createElement(report, id);

      elem.setID(id);

      if(isSectionAction()) {
         SectionBand band = getContentBand(report, runtime);

         if(band == null) {
            runtime.setStatus(Catalog.getString("Select a section to insert into"));
            return;
         }

         int y = 0;

         for(int i = 0; i < band.getElementCount(); i++) {
            Rectangle box = band.getBounds(i);

            y = Math.max(y, box.y + box.height);
         }

         band.addElement(elem, new Rectangle(0, y, 100, 20));
         band.setHeight(Math.max(band.getHeight(), (y + 20) / 72f));
      }
      else if(report instanceof StyleSheet) {
         ((StyleSheet) report).addElement(elem);
      }
      else {
         runtime.setStatus(Catalog.getString("Insert it into a section of this report"));
         return;
      }

      runtime.setSelected(elem, true);

      if(runtime.getDesignView() != null) {
         runtime.getDesignView().setChanged(true);
      }

      runtime.fireEvent(DesignRuntime.DATA_CHANGED);
   }

   /**
    * Create the element this action inserts.
    * @param report the report it is inserted into.
    * @param name the ID of the element, which it is also named by.
    */
   protected abstract ReportElement createElement(ReportSheet report, String name);

   /**
    * Check if this action inserts into a section (false: into the body).
    */
   protected boolean isSectionAction() {
      return false;
   }

   /**
    * Get the first content band of the section selected, or else of the
    * last section of the body; null if the body has no section.
    */
   private static SectionBand getContentBand(ReportSheet report, DesignRuntime runtime) {
      Vector elems = report.getElements(ReportSheet.BODY);
      SectionElement section = null;

      for(int i = 0; i < elems.size(); i++) {
         if(elems.get(i) instanceof SectionElement &&
            (section == null || !runtime.isSelected(section)))
         {
            section = (SectionElement) elems.get(i);
         }
      }

      Object content = section == null ? null : section.getSection();

      while(content instanceof SectionLens) {
         content = ((SectionLens) content).getSectionContent();
      }

      return content instanceof SectionBand[] && ((SectionBand[]) content).length > 0 ?
         ((SectionBand[]) content)[0] : null;
   }

   private static Hashtable actions = new Hashtable();
   private String type;
}
