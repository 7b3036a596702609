/*
 * Delivers the output of a queued report process once a ReportCache reports event id 8 for it.
 * Depending on the user's properties, the output is saved into the user's archive under "My
 * Reports", emailed, or neither, and the process is then removed from the cache. The constructor
 * records the start time and the cache's current status. startListening must be called to register
 * with the cache, and actionPerformed always unregisters afterwards.
 */
package fendato.sree.internal;

import fendato.report.internal.ReportCache;
import fendato.sree.RepletRepository;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.security.Permission;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.ReportDataDescriptor;
import fendato.util.Catalog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Principal;

public class QueuedRepletListener implements ActionListener {
   /**
    * Constructor
    * @param id, the process id of the replet for generating from queue.
    */
   public QueuedRepletListener(Object id, String replet, ReportCache rcache,
      Principal user)
   {
      this.id = id;
      this.replet = replet;
      this.user = user;
      this.rcache = rcache;
      
      startTime = System.currentTimeMillis();
      status = rcache.getProcessStatus(id);
   }

   public Object getRepletId() {
      return id;
   }

   public String getRepletName() {
      return replet;
   }
   
   public Principal getUser() {
      return user;
   }

   public long getStartMoment() {
      return startTime;
   }
   
   public long getCompletedMoment() {
      return completedTime;
   }
  
   public long getElapsedTime() {
      return System.currentTimeMillis() - startTime;
   }
   
   public int getStatus() {
      return status;
   }
   
   public boolean startListening() {
      return rcache.addProcessListener(id, this);
   }

   public boolean endListening() {
      return rcache.removeProcessListener(id, this);
   }
   
   /**
    * Process the report.
    */
   private void process() throws Exception {
      RepletRepository engine = SUtil.getRepletRepository();

      String email = (String) UserEnv.getProperty(user, "email");
      String defaultFormat = (String) UserEnv.getProperty(user, "defaultFormat");
      String queuedReport = (String) UserEnv.getProperty(user, "queuedReport");

      // repFmt stays 0 when queuedReport is missing or not numeric, because parseInt(null) also
      // throws NumberFormatException. With 0, archiving is skipped and email is used if an address
      // exists.
      int repFmt = 0;

      try {
         repFmt = Integer.parseInt(queuedReport);
      }
      catch(NumberFormatException e) { }

      // Format 9 is kept when defaultFormat is absent or unparsable.
      int fmt = 9;

      if(defaultFormat != null) {
         try {
            fmt = Integer.parseInt(defaultFormat);
         }
         catch(NumberFormatException e) { }
      }

      String ftype = ReportDataDescriptor.getFileType(fmt);
		
      // generate report, email or archive based on user choice

      // save report to archive
      if(repFmt == 1) {
         int idx = replet.lastIndexOf("/");
         String name = idx < 0 ? replet : replet.substring(idx + 1);

         if(name.indexOf("." + ftype) < 0) {
            name += "." + ftype;
         }

         String path = "My Reports/" + name;
         int index = path.lastIndexOf(".");

         ReportArchive aman = ArchiveEngine.getReportArchive(user.getName());
         String tmpPath = path;

         // Each retry inserts the counter before the extension of the original path, not the last
         // candidate. So "My Reports/sales.x" is followed by "sales0.x", then "sales1.x".
         for(int i = 0; i < Integer.MAX_VALUE; i++) {
            if(!aman.fileExists(tmpPath, null)) {
               path = tmpPath;
               break;
            }

            tmpPath = path.substring(0, index) + i +
               path.substring(index);
         }

         engine.saveInArchive(id, path, fmt, new Permission(), null,
            null);
      }
      // email report
      else if(email != null) {
         String msg = Catalog.getCatalog(user).getString(
            "viewer.report.queue.emailMsg");
         engine.mailTo(id, email, null, null, null, replet, msg, ftype);
      }
      
      // This is skipped if saving or mailing throws, leaving the entry in the cache.
      rcache.remove(id);
   }

   public void actionPerformed(ActionEvent event) {
      // only react when the process is done
      switch(event.getID()) {
         case 8:
            break;
         default:
            return;
      }

      try {
         process();
         // On success status becomes the event id, 8. Any exception sets it to -1 instead.
         status = event.getID();
      }
      catch(Exception ex) {
         status = -1;
         SreeLog.print(ex, SreeLog.ERROR);
      }
      finally {
         completedTime = System.currentTimeMillis();
         endListening();
      }
   }

   /**
    * Stays -1 until actionPerformed finishes handling an id 8 event.
    */
   private long completedTime = -1L; // completed time
   private int status;
   private Object id;
   private String replet;
   private ReportCache rcache;
   private Principal user;
   private long startTime;
}
