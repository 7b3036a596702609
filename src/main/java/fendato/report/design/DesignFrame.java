package fendato.report.design;

import fendato.report.Paintable;
import fendato.report.ReportElement;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.report.design.binding.BindingDialog;
import fendato.report.event.SelectionEvent;
import fendato.report.event.SelectionListener;
import fendato.report.internal.BindableElement;
import fendato.report.internal.DesignRuntime;
import fendato.report.io.Builder;
import fendato.report.j2d.PreviewPane2D;
import fendato.util.Catalog;
import fendato.util.internal.Common2D;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JInternalFrame;

/**
 * A window of the designer holding one report template. It shows the
 * layout of the template, keeps the file it was read from and saved to,
 * the time it last changed and the parameters saved for its preview.
 */
public class DesignFrame extends JInternalFrame {
   /**
    * Read a template (.srt) into a new frame.
    * @param file the template file.
    */
   public static DesignFrame open(String file) throws IOException {
      InputStream input = new FileInputStream(file);

      try {
         String dir = new File(file).getAbsoluteFile().getParent();
         ReportSheet report = Builder.getBuilder(1, input).read(dir);

         return new DesignFrame(report, file);
      }
      finally {
         input.close();
      }
   }

   /**
    * Create a frame for a report.
    * @param report the report template.
    * @param file the file of the template, null if it was never saved.
    */
   public DesignFrame(ReportSheet report, String file) {
      super("", true, true, true, true);

      this.report = report;
      this.file = file;

      setTitle(getDefaultTitle());
      view.addSelectionListener(new SelectionListener() {
         public void valueChanged(SelectionEvent event) {
            ReportElement elem = event.getElementID() == null ? null :
               DesignFrame.this.report.getElement(event.getElementID());

            selected.removeAllElements();

            if(elem != null) {
               selected.addElement(elem);
               designview.setCurrentPage(findPage(elem));
            }

            // a double click on an element opens its binding
            if(elem instanceof BindableElement && event.getClickCount() == 2) {
               bind((BindableElement) elem);
            }
         }
      });
      getContentPane().add(view, BorderLayout.CENTER);
      reprint(null);
   }

   /**
    * Get the report template of this frame.
    */
   public ReportSheet getReport() {
      return report;
   }

   /**
    * Get the file of the template, null if it was never saved.
    */
   public String getFileName() {
      return file;
   }

   /**
    * Write the template to a file; the frame then holds that file and is
    * unchanged.
    */
   public void save(String file) throws IOException {
      OutputStream output = new FileOutputStream(file);

      try {
         Builder.getBuilder(1, output).write(report);
      }
      finally {
         output.close();
      }

      this.file = file;
      setChanged(false);
      setTitle(getDefaultTitle());
   }

   /**
    * Get the design view, which records if the report changed since it
    * was saved.
    */
   public DesignView getDesignView() {
      return designview;
   }

   /**
    * Mark the report as changed or saved. A change is stamped with the
    * time, which a preview compares to know it is out of date.
    */
   public void setChanged(boolean changed) {
      designview.setChanged(changed);

      if(changed) {
         lastModified = System.currentTimeMillis();
      }
   }

   /**
    * Check if the report changed since it was saved.
    */
   public boolean isChanged() {
      return designview.isChanged();
   }

   /**
    * Get the time of the last change of the report.
    */
   public long getLastModified() {
      return lastModified;
   }

   /**
    * Get the parameters saved for the preview of this report, null if none.
    */
   public Object getParameters() {
      return parameters;
   }

   /**
    * Save the parameters the preview of this report starts with; null
    * makes the preview ask for them again.
    */
   public void setParameters(Object parameters) {
      this.parameters = parameters;
   }

   /**
    * Lay the report out again after an element changed.
    * @param elem the element changed, null for the whole report.
    */
   public void reprint(ReportElement elem) {
      try {
         view.print(report);
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }
   }

   /**
    * Open the binding dialog on an element of the report. Its binding, when
    * finished, changes the element; the report is then changed and laid
    * out again.
    */
   public void bind(final BindableElement elem) {
      BindingDialog.show(Common2D.findFrame(this), designview, DesignRuntime.getRuntime(), elem,
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               setChanged(true);
               reprint(elem);
            }
         });
   }

   /**
    * Get the elements selected in the view (ReportElement).
    */
   public Vector getSelected() {
      return selected;
   }

   /**
    * Find the first laid out page holding a paintable of an element.
    */
   private StylePage findPage(ReportElement elem) {
      StylePage page;

      for(int i = 0; (page = view.getStylePageWait(i)) != null; i++) {
         for(int k = 0; k < page.getPaintableCount(); k++) {
            Paintable p = page.getPaintable(k);

            if(p != null && p.getElement() != null &&
               elem.getID().equals(p.getElement().getID()))
            {
               return page;
            }
         }
      }

      return null;
   }

   /**
    * The title is the file name, or Untitled for a new report.
    */
   private String getDefaultTitle() {
      return file == null ? Catalog.getCatalog().getString("Untitled") :
         new File(file).getName();
   }

   private ReportSheet report;
   private String file;
   private Object parameters;
   private long lastModified = System.currentTimeMillis();
   private DesignView designview = new DesignView();
   private PreviewPane2D view = new PreviewPane2D();
   private Vector selected = new Vector();
}
