/*
 * RMI skeleton that dispatches remote calls to start and stop on a ScheduleServer. dispatch
 * resolves the operation in one of two ways: from the method hash when op is negative, or from the
 * operation index after checking the interface hash. It then releases the empty argument stream,
 * invokes the method and opens a result stream for the void return.
 */
package fendato.sree.schedule;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

// skeleton for fendato.sree.schedule.ScheduleServer
public final class ScheduleServer_Skel implements Skeleton {
   private static final Operation[] operations = new Operation[] {
      new Operation("void start()"),
      new Operation("void stop()")
   };      
	
   /**
    * Must match the interface hash sent with index-based calls, or dispatch throws
    * SkeletonMismatchException.
    */
   private static final long interfaceHash = -8359724450546620911L;

   public Operation[] getOperations() { 
      try {
         return operations.clone();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void dispatch(Remote obj, RemoteCall call, int op, long hash)
      throws Exception {
      int opnum;
      // A negative op means the method hash alone selects the operation; unknown hashes are
      // rejected.
      if (op < 0) {
         if (hash == -8025343665958530775L)
            opnum = 0;
         else if (hash == -2856118408655404442L)
            opnum = 1;
         else
            throw new UnmarshalException("invalid method hash");
      } else {
         if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
         opnum = op;
      }

      ScheduleServer server = (ScheduleServer) obj;
      switch (opnum) {
         
         case 0:
            // Neither method takes arguments, so the input is released before the server method
            // runs.
            call.releaseInputStream();
            server.start();
            try {
               // Passing true opens the stream for a normal return; an I/O failure here becomes a
               // MarshalException.
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         
         case 1:
            call.releaseInputStream();
            server.stop();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;

         default:
            throw new UnmarshalException("invalid method number");
      }
   }

   /**
    * The unchecked cast lets any Throwable, checked or not, be thrown without a throws clause. The
    * RuntimeException return type lets callers write "throw rethrow(t)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t)
      throws T
   {
      throw (T) t;
   }
}
