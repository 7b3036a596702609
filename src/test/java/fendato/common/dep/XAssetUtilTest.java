/*
 * Writes a schedule task holding a time condition at 6:30:00 in the New York zone through
 * XAssetUtil into a byte buffer, reads the bytes back, and checks that the zone survives the round
 * trip.
 */
package fendato.common.dep;

import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The content of an asset, written as an object, reads back.
 */
public class XAssetUtilTest {
   @Test
   public void scheduleTaskInTimeZoneReadsBack() throws Exception {
      ScheduleTask task = new ScheduleTask("daily");
      TimeCondition cond = TimeCondition.at(6, 30, 0);
      cond.setTimeZone(TimeZone.getTimeZone("America/New_York"));
      task.addCondition(cond);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XAssetUtil.writeObject(out, task);

      ScheduleTask read = (ScheduleTask)
         XAssetUtil.readObject(new ByteArrayInputStream(out.toByteArray()));

      // Only the zone ID is compared, taken from the first condition of the task that was read
      // back.
      assertEquals("America/New_York",
                   ((TimeCondition) read.getCondition(0)).getTimeZone().getID());
   }
}
