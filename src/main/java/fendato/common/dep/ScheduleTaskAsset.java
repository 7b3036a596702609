package fendato.common.dep;

import fendato.sree.schedule.RepletAction;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * ScheduleTaskAsset is a task of the scheduler; it depends on the replets
 * its actions run.
 */
public class ScheduleTaskAsset extends XAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "SCHEDULETASK";
   }

   /**
    * Get the replets the actions of the task run.
    */
   public XAssetDependency[] getDependencies() {
      ScheduleTask task = getTask();
      List list = new ArrayList();

      for(int i = 0; task != null && i < task.getActionCount(); i++) {
         if(task.getAction(i) instanceof RepletAction) {
            RepletAsset replet = new RepletAsset();
            replet.parseIdentifier(((RepletAction) task.getAction(i)).getRepletName(), null);
            list.add(new XAssetDependency(replet, this,
               "Task " + getPath() + " runs replet " + replet.getPath()));
         }
      }

      return (XAssetDependency[]) list.toArray(new XAssetDependency[list.size()]);
   }

   /**
    * Check if the scheduler holds the task.
    */
   public boolean exists() {
      return getTask() != null;
   }

   /**
    * Write the task.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      XAssetUtil.writeObject(out, getTask());
   }

   /**
    * Add the task to the scheduler, in place of a task of the same name.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      ScheduleTask task = (ScheduleTask) XAssetUtil.readObject(in);

      if(!isWritable(config)) {
         return;
      }

      ScheduleManager mgr = ScheduleManager.getScheduleManager();
      Vector tasks = mgr.getScheduleTasks();
      ScheduleTask old = mgr.getScheduleTask(task.getName());

      if(old != null) {
         tasks.set(tasks.indexOf(old), task);
      }
      else {
         tasks.add(task);
      }

      mgr.save(tasks.elements());
   }

   private ScheduleTask getTask() {
      return ScheduleManager.getScheduleManager().getScheduleTask(getPath());
   }
}
