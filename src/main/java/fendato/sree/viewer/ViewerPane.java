/*
 * Hosts replet views as internal frames on a desktop pane. Each replet is created through a
 * RepletRepository, missing parameters are collected in a dialog, and the replet is generated on a
 * background thread before its frame is updated. Page loading runs separately: view panes enqueue
 * page requests, and a daemon loader thread started by the constructor takes them in order. The
 * loader fetches each page from the repository under that pane's lock and hands it back to the
 * pane. The frame listener callbacks track the active frame, which is the parent for warning
 * dialogs, and dispose stops the loader.
 */
package fendato.sree.viewer;

import fendato.report.StylePage;
import fendato.sree.ClientInfo;
import fendato.sree.RepletCommand;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeLog;
import fendato.sree.security.SRPrincipal;
import fendato.util.BrowserControl;
import fendato.util.Catalog;
import fendato.util.GroupedThread;
import fendato.util.gui.Common2D;
import fendato.util.gui.GuiTool;

import java.applet.AppletContext;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * This pane provides a GUI to view replet objects. It shows replets
 * in internal frames. <p>
 *
 *
 * @see fendato.sree.viewer.ViewFrame
 */
public class ViewerPane extends JDesktopPane implements InternalFrameListener {
   /**
    * Constructor.
    */
   public ViewerPane(JLabel status) {
      super();

      this.status = status;
      // The loader field is initialized before this body runs, so it exists here, and enqueued
      // pages are served as soon as frames exist.
      loader.start();
   }

   public ViewFrame createViewFrame(String name, RepletRepository engine) {
      ViewFrame frame = new ViewFrame(name, engine, this);
      // Registering this pane as listener is what keeps currentFrame following activation and
      // closing of the frame.
      frame.addInternalFrameListener(this);
      return frame;
   }

   /**
    * Set the principal of this viewer pane.
    */
   public void setPrincipal(Principal principal) {
      this.principal = principal;
   }

   /**
    * Get the principal associated with this viewer pane.
    */
   public Principal getPrincipal() {
      return principal;
   }

   /**
    * Set the applet context.
    */
   public void setAppletContext(AppletContext applet) {
      this.applet = applet;
   }

   /**
    * Set the replet container.
    */
   public void setRepletRepository(RepletRepository engine) {
      this.engine = engine;
   }

   /**
    * Get the replet container.
    */
   public RepletRepository getRepletRepository() {
      return engine;
   }

   /**
    * Get the current active frame.
    */
   public ViewFrame getCurrentFrame() {
      return currentFrame;
   }

   /**
    * Show a replet.
    * @param id replet id.
    * @param req replet request.
    */
   public ViewFrame showReplet(String id, RepletRequest req) {
      return showReplet(id, req, null);
   }

   /**
    * Show a replet.
    * @param id replet id.
    * @param req replet request.
    */
   public ViewFrame showReplet(String id, RepletRequest req, ViewFrame frame) {
      // Without a principal, a default one is built from the OS user name, the local IP and two
      // empty string arrays; if that fails, the principal stays null and is passed on as is.
      if(principal == null) {
         try {
	    String ip = InetAddress.getLocalHost().getHostAddress();
	    principal = new SRPrincipal(new ClientInfo(
	       System.getProperty("user.name"), ip), new String[0],
	       new String[0], 0L);
         }
         catch(Throwable ex) {
         }
      }

      // Replet ids are looked up without a leading slash, so "/a/b" becomes "a/b".
      if(id.startsWith("/")) {
	 id = id.substring(1);
      }

      try {
         Object fid = engine.createReplet(id, principal, 2000);

	 // A null handle means the repository has no such replet; the user is warned and no frame is
	 // made.
	 if(fid == null) {
            String msg = Catalog.getCatalog(principal).getString(
               "viewer.viewerPane.reportNotFoundParam", id);
	    showMessage(msg);
	    return null;
	 }

         boolean disablepsheet =
	    "true".equals(req == null ? null : req.getParameter("disableParameterSheet"));

         if(disablepsheet) {
	    engine.disableParameterSheet(fid);
	 }

	 // convert the array param values
         Enumeration names = req == null ? null : req.getParameterNames();
	 Vector array = new Vector();

         // Folds indexed parameters into arrays. With "x" holding [a] and "x[1]" = b, the last "["
         // splits off "x", which becomes [a, b]. Bracketed names whose base name is absent are
         // left untouched.
         while(names != null && names.hasMoreElements()) {
	    String name = (String) names.nextElement();

	    if(req.isInternalParameter(name)) {
	       continue;
	    }

	    // array value?
	    int idx = name.lastIndexOf("[");

	    if(idx < 0) {
	       continue;
            }

	    String aname = name.substring(0, idx);

	    if(req.contains(aname)) {
               Object[] avals = req.getArray(aname);
	       Object[] avals2 = new Object[avals.length + 1];
	       System.arraycopy(avals, 0, avals2, 0, avals.length);
	       avals2[avals.length] = req.getParameter(name);
	       req.setParameter(aname, avals2);
	       array.add(name);
            }
         }

	 // Folded entries are removed only after the enumeration ends, so the request is not altered
	 // while its names are being walked.
	 for(int i = 0; i < array.size(); i++) {
            req.remove((String) array.get(i));
	 }

         RepletParameters params = checkParameters(
	    engine.getRepletParameters(fid, "create"), req);

	 // show request dialog
	 if(!disablepsheet &&
            params != null && (params.getVisibleParameterCount() > 0 ||
                               req == null && params.getRequestDialogClass() != null))
	 {
	    RepletRequest req2 = req;
	    // The dialog appears when parameters stay visible after hiding those the request already
	    // gives, or when no request was passed and the replet names its own dialog class. The
	    // original request's values are then merged into the dialog's result.
	    req = DefaultRequestDialog.showDialog(Common2D.findWindow(this), params, engine, fid);

	    if(req != null) {
	       req.setParameters(req2);
	    }
	 }
	 else if(req == null) {
	    req  = new RepletRequest("create");
	 }

	 // A null request here can only come from the dialog returning null; in that case no frame is
	 // created.
	 if(req == null) {
	    return null;
	 }

	 // create view frame
	 ViewFrame f = (frame == null) ? createViewFrame(id, engine) : frame;
	 // The frame starts with one page and is added before generation finishes; the worker thread
	 // sets the real page count.
	 f.setPageCount(1);

	 // copy to final
	 final ViewFrame frame2 = f;
	 final String id2 = id;
	 final Object fid2 = fid;
	 final RepletRequest req2 = req;

	 // generate the replet
	 req.setRequestName("create");

	 new GroupedThread() {
	    public void run() {
	       try {
                  RepletCommand cmds = null;

		  try {
		     engine.generateReplet(fid2, req2);
		  }
                  catch(RepletException ex) {
		     // A RepletException carrying a RepletCommand is not a failure: its commands run on
		     // the frame after the frame is updated. Any other exception goes to the outer catch
		     // and is shown to the user.
		     Object obj = ex.getInfo();

		     if(obj instanceof RepletCommand) {
                        cmds = (RepletCommand) obj;
                     }
                     else {
                        throw ex;
                     }
		  }

		  // update frame
                  frame2.setRepletID(fid2);
		  frame2.setEventMask(engine.getEventMask(fid2));
		  frame2.setPageCount(engine.getPageCount(fid2));
                  frame2.setEventHandler(engine.getEventHandler(fid2));
                  frame2.setRepletRequest(req2);

                  // Only a frame passed in by the caller is reprinted; a new frame is added to the
                  // pane further below instead.
                  if(frame != null) {
                     frame2.reprint();
                  }

		  if(cmds != null) {
                     frame2.process(cmds);
		  }

		  internalFrameOpened(null);
	       }
	       catch(Throwable ex) {
		  String str = ex.getMessage();
		  showMessage((str != null && str.length() > 0) ? str : ex.toString());
		  SreeLog.print(ex, SreeLog.ERROR);
	       }
	    }
	 }.start();

	 // if the replet is loading again, no need to add window.
	 if(frame == null) {
            addWindow(id2, f);
	 }

	 return f;
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         showMessage(ex.toString());
         return null;
      }
   }

   /**
    * Show a replet as opened by the container before.
    * @param fid replet id.
    */
   public ViewFrame showReplet(Object fid) {
      try {
         String id = fid.toString();
         ViewFrame frame = createViewFrame(id, engine);

	 // Unlike the other showReplet, this involves no parameters or generation; the frame is filled
	 // from state the repository already holds for this handle.
	 frame.setRepletID(fid);
	 frame.setEventMask(engine.getEventMask(fid));
         frame.setPageCount(engine.getPageCount(fid));
         frame.setEventHandler(engine.getEventHandler(fid));
	 internalFrameOpened(null);

	 addWindow(id, frame);
	 return frame;
      }
      catch(Throwable ex) {
         showMessage(ex.toString());
         SreeLog.print(ex, SreeLog.ERROR);
         return null;
      }
   }

   /**
    * Show a browser document window.
    */
   public void showURL(String url, String frame) {
      try {
	 // Inside an applet, the document goes to the applet context, into the named target frame when
	 // one is given; otherwise BrowserControl opens it.
	 if(applet != null) {
	    if(frame != null) {
               applet.showDocument(new URL(url), frame);
            }
            else {
               applet.showDocument(new URL(url));
            }
         }
         else {
	    String cmd = engine.getProperty("html.browser");
            cmd = (cmd == null) ? "netscape" : cmd;
            BrowserControl.displayURL(url);
         }
      }
      catch(Throwable ex) {
       showMessage(ex.toString());
	 SreeLog.print(ex, SreeLog.ERROR);
      }
   }

   /**
    * Dispose the components in the pane.
    */
   public void dispose() {
      JInternalFrame[] comps = getAllFramesInLayer(JLayeredPane.DEFAULT_LAYER.intValue());

      // Frames are disposed first. Then closed is set and the loader is woken, so its wait loop
      // ends and the thread returns.
      for(int i = 0; i < comps.length; i++) {
         comps[i].dispose();
      }

      synchronized(queue) {
         closed = true;
         queue.notifyAll();
      }
   }

   /**
    * Show status.
    * @param msg status message.
    */
   public void showStatus(String msg) {
      if(status != null) {
         status.setText(msg);
      }
   }

   /**
    * Set the preferred frame size.
    */
   public void setPreferredFrameSize(Dimension pref) {
      this.winPref = pref;
   }

   /**
    * Show an error message.
    */
   public void showMessage(final String msg) {
      // The active frame is the dialog's parent; it is null when no frame is active.
      GuiTool.showMessageDialog(currentFrame, msg, Catalog.getCatalog(principal).getString("Warning"),
         0);
   }

   /**
    * Queue an entry to be loaded.
    */
   protected void enqueue(ViewFrame.ViewPane pane, int idx) {
      QueueRecord record = new QueueRecord(pane, idx);

      synchronized(queue) {
	 // Records compare by pane identity and page index, and the loader removes a record only after
	 // handling it. So a page already queued or being loaded is not queued again.
	 if(queue.indexOf(record) < 0) {
	    queue.addElement(record);
            queue.notifyAll();
	 }
      }
   }

   /**
    * Add a new window.
    * @param id replet id.
    * @param frame view frame.
    */
   public void addWindow(String id, ViewFrame frame) {
      synchronized(getTreeLock()) {
	 // New frames cascade in 20-pixel steps that restart every sixth window: with seven frames
	 // already in the layer, 7 % 6 = 1 places the next one at (20, 20).
	 int wcount = (getComponentCountInLayer(
            JLayeredPane.DEFAULT_LAYER.intValue()) % 6);

	 frame.setBounds(wcount * 20, wcount * 20, winPref.width, winPref.height);
         add(frame, JLayeredPane.DEFAULT_LAYER);

	 try {
	    frame.show();
	 }
	 catch(Throwable ex) {
	 }
      }
   }

   /**
    * Remove db parameters and hide the parameters already given in the request.
    */
   protected static RepletParameters checkParameters(RepletParameters params, RepletRequest req) {
      // A null parameter list or request is returned unchanged and uncloned.
      if(params == null || req == null) {
         return params;
      }

      // clone it since the parameter should not be changed outside.
      params = (RepletParameters) params.clone();

      Enumeration enm = req.getParameterNames();

      while(enm.hasMoreElements()) {
	 String name = (String) enm.nextElement();

	 // A request entry whose name starts with "_Db_" removes the parameter of the same name from
	 // the list.
	 if(name.startsWith("_Db_")) {
	    params.removeParameter(name);
	 }
      }

      for(int i = 0; i < params.getParameterCount(); i++) {
	 RepletParameters.Parameter p = params.getParameter(i);
	 Object val = req.getParameter(p.getName());

	 // A parameter the request already carries takes the request value as its default and is
	 // hidden. With "year" in the request, the dialog will not ask for it again.
	 if(req.contains(p.getName())) {
	    p.setDefaultValue(val);
            p.setVisible(false);
         }
      }

      return params;
   }

   public void internalFrameOpened(InternalFrameEvent e) {
   }

   public void internalFrameClosing(InternalFrameEvent e) {
   }

   public void internalFrameClosed(InternalFrameEvent e) {
      // Only the frame being closed clears currentFrame, so closing an inactive frame leaves the
      // active one in place.
      if(currentFrame == e.getSource()) {
         currentFrame = null;
      }
   }

   public void internalFrameIconified(InternalFrameEvent e) {
   }

   public void internalFrameDeiconified(InternalFrameEvent e) {
   }

   public void internalFrameActivated(InternalFrameEvent e) {
      currentFrame = (ViewFrame) e.getSource();
   }

   public void internalFrameDeactivated(InternalFrameEvent e) {
      // Deactivation clears currentFrame, so it is null whenever no frame is active.
      currentFrame = null;
   }

   // background loader to load pages
   Thread loader = new GroupedThread() {
      {
	 setDaemon(true);
      }

      public void run() {
	 while(!closed) {
	    QueueRecord record = null;

	    synchronized(queue) {
	       while(queue.size() == 0 && !closed) {
		  try {
		     queue.wait();
		  }
		  catch(Throwable ex) {
		  }
	       }

	       if(closed) {
		  return;
	       }

	       // The head is read but left in the queue until processing ends, which lets enqueue
	       // detect a page in progress.
	       record = (QueueRecord) queue.elementAt(0);
	    }

	    try {
	       // hold the pane lock while the page is fetched and set
	       synchronized(record.getViewPane().lock) {
		  int pcnt = engine.getPageCount(record.getRepletID());
		  StylePage page = engine.getPage(record.getRepletID(),
						  record.getPageIndex());

		  // A null page with a positive page count shows the error page; a null page from a replet
		  // with no pages sets nothing.
		  if(page != null || pcnt > 0) {
                     record.getViewPane().setStylePage(record.getPageIndex(),
                        (page == null) ? errorpage : page);
		  }
	       }

	       // remove the processed entry
               synchronized (queue) {
		  queue.removeElementAt(0);
               }
	    }
	    catch(RemoteException ex) {
               synchronized (queue) {
                  queue.removeElementAt(0);
               }

		  // A remote failure still removes the record so the loader moves on, and marks the pane
		  // as failed.
		  record.getViewPane().setException(true);
		  showMessage(ex.toString());
		  SreeLog.print(ex, SreeLog.ERROR);
	       }
	 }
      }
   };

   private RepletRepository engine;
   private Principal principal;
   private AppletContext applet;
   private ViewFrame currentFrame;

   private static class QueueRecord {
      public QueueRecord(ViewFrame.ViewPane pane, int pageIndex) {
	 this.pane = pane;
	 this.pageIndex = pageIndex;
      }

      public int hashCode() {
	 return pane.hashCode() + pageIndex;
      }

      public boolean equals(Object obj) {
	 try {
	    // An object of another type fails the cast, and a null fails at the field access; both
	    // land in the catch, are logged and compare unequal.
	    QueueRecord rec = (QueueRecord) obj;
	    return rec.pane == pane && rec.pageIndex == pageIndex;
	 }
	 catch(Exception ex) {
	    SreeLog.print(ex, SreeLog.ERROR);
	    return false;
	 }
      }

      public Object getRepletID() {
	 return pane.getRepletID();
      }

      public int getPageIndex() {
	 return pageIndex;
      }

      public ViewFrame.ViewPane getViewPane() {
	 return pane;
      }

      ViewFrame.ViewPane pane;
      int pageIndex;
   }

   private Vector queue = new Vector();
   private JLabel status = null;
   private Dimension winPref = new Dimension(780, 580);
   private boolean closed = false;
   /**
    * Page set in place of one the repository returned as null (612 x 792); it draws the localized
    * not-found message at (100, 100).
    */
   private StylePage errorpage = new StylePage(new Dimension(612, 792)) {
      public void print(Graphics g) {
         g.setFont(new Font("Dialog", Font.ITALIC, 12));
         String msg = Catalog.getCatalog(principal).getString(
            "viewer.viewerPane.pageNotFound");
         g.drawString(msg, 100, 100);
      }
   };
}
