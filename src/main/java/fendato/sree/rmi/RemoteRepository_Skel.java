/*
 * Receives incoming remote calls for a RemoteRepository server object and turns each one into an
 * ordinary Java method call on that object. dispatch first works out which method is wanted. A
 * negative operation number means the method is named by a per-method hash. Otherwise the
 * operation number is used directly, after the interface hash is checked. Each switch case then
 * reads the arguments from the call's input stream in signature order, releases that stream,
 * invokes the matching server method and writes any return value to the result stream. Stream and
 * class-loading failures become UnmarshalException or MarshalException, while exceptions thrown by
 * the server method itself leave dispatch as thrown; the static operations table lists the 55
 * signatures in the same index order the switch cases use.
 */
package fendato.sree.rmi;

import fendato.report.StylePage;
import fendato.report.event.SelectionEvent;
import fendato.sree.EventHandler;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCondition;
import fendato.sree.composer.info.ElementInfo;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.store.VersionInfo;
import fendato.uql.XQuery;
import fendato.uql.erm.XDataModel;
import fendato.uql.schema.XTypeNode;

import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Holds no instance fields, only the two static final tables, so all per-call state lives in the
 * RemoteCall and in local variables of dispatch.
 */
public final class RemoteRepository_Skel implements Skeleton
{
  /**
   * Signatures are in alphabetical order of method name, and entry k describes the method that
   * switch case k calls. Inserting or moving an entry without renumbering both the hash branches
   * and the cases would send calls to the wrong method. Array return types are written after the
   * parameter list, as in getAllReplets(...)[].
   */
  private static final Operation[] operations = {
    new Operation("java.security.Principal authenticate(java.lang.String, java.lang.Object)"),
    new Operation("void changeElement(int, int, java.lang.String, java.lang.Object)"),
    new Operation("void changePassword(java.security.Principal, java.lang.String)"),
    new Operation("boolean checkPermission(java.security.Principal, java.lang.String, char)"),
    new Operation("java.lang.Object createReplet(java.lang.Object, java.security.Principal, int)"),
    new Operation("void destroy(java.lang.Object, int)"),
    new Operation("java.lang.Object export(java.lang.Object, int)"),
    new Operation("fendato.sree.PageLocation find(java.lang.Object, fendato.sree.SearchCondition, fendato.sree.PageLocation)"),
    new Operation("void generateReplet(java.lang.Object, fendato.sree.RepletRequest)"),
    new Operation("fendato.sree.RepositoryEntry getAllReplets(java.security.Principal, java.lang.String)[]"),
    new Operation("fendato.sree.RepositoryEntry getArchiveFolders(fendato.sree.RepositoryEntry, java.security.Principal)[]"),
    new Operation("int getArchiveOption()"),
    new Operation("java.lang.Object getArchiveReport(java.lang.String, java.lang.String, java.security.Principal)"),
    new Operation("fendato.sree.RepositoryEntry getArchiveReports(fendato.sree.RepositoryEntry, java.security.Principal)[]"),
    new Operation("fendato.sree.store.ArchiveRule getArchiveRule(java.lang.String)"),
    new Operation("fendato.sree.store.VersionInfo getArchiveVersions(java.lang.String)[]"),
    new Operation("java.lang.String getChartColumnNames(java.lang.String, java.lang.Object, java.lang.String)[]"),
    new Operation("fendato.uql.erm.XDataModel getDataModel(java.lang.String, java.lang.String[])"),
    new Operation("java.lang.String getDataModelNames()[]"),
    new Operation("fendato.sree.composer.info.ElementInfo getElementInfo(java.lang.String, java.lang.Object)"),
    new Operation("java.lang.String getElementList(java.lang.Object, int, boolean)[][]"),
    new Operation("java.lang.String getEmbedChartQuerys(java.lang.Object)[]"),
    new Operation("fendato.sree.EventHandler getEventHandler(java.lang.Object)"),
    new Operation("int getEventMask(java.lang.Object)"),
    new Operation("fendato.sree.RepositoryEntry getFolders(fendato.sree.RepositoryEntry, java.security.Principal, java.lang.String)[]"),
    new Operation("fendato.sree.HeadingTarget getHeadingTargets(java.lang.Object)[]"),
    new Operation("fendato.report.StylePage getPage(java.lang.Object, int)"),
    new Operation("int getPageCount(java.lang.Object)"),
    new Operation("fendato.sree.PageLocation getPageLocation(java.lang.Object, java.lang.String, java.awt.Point)"),
    new Operation("java.lang.String getPrinters()[]"),
    new Operation("java.lang.String getProperty(java.lang.String)"),
    new Operation("fendato.sree.RepositoryEntry getPrototypes()[]"),
    new Operation("fendato.uql.XQuery getQuery(java.lang.String, java.lang.Object)"),
    new Operation("java.lang.String getQueryNames(java.security.Principal, java.lang.Object)[]"),
    new Operation("fendato.report.event.SelectionEvent getRegisteredSelections(java.lang.Object)[]"),
    new Operation("fendato.sree.RepletContext getRepletContext(java.lang.Object)"),
    new Operation("fendato.sree.RepletParameters getRepletParameters(java.lang.Object, java.lang.String)"),
    new Operation("fendato.sree.RepositoryEntry getReplets(fendato.sree.RepositoryEntry, java.security.Principal, java.lang.String)[]"),
    new Operation("long getResourceLength(java.lang.Object)"),
    new Operation("fendato.sree.schedule.ScheduleTask getScheduleTask(java.lang.String)"),
    new Operation("java.lang.String getScheduleTasks(java.security.Principal)[]"),
    new Operation("java.lang.String getTableStyles(java.lang.Object)[]"),
    new Operation("fendato.uql.schema.XTypeNode getTypeNodes(java.lang.String, java.lang.Object)[]"),
    new Operation("fendato.sree.RepletCommand handleEvent(java.lang.Object, java.util.EventObject)"),
    new Operation("void logout(java.security.Principal)"),
    new Operation("void mailTo(java.lang.Object, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)"),
    new Operation("byte nextBlock(java.lang.Object)[]"),
    new Operation("void print(java.lang.Object, java.lang.String, int[])"),
    new Operation("void removeArchiveReport(java.lang.String, java.lang.String, java.security.Principal)"),
    new Operation("void removeScheduleTask(java.security.Principal, java.lang.String)"),
    new Operation("boolean save(java.security.Principal, java.lang.Object, java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, boolean)"),
    new Operation("void saveInArchive(java.lang.Object, java.lang.String, int, fendato.sree.security.Permission, fendato.sree.store.ArchiveRule, java.lang.String)"),
    new Operation("void setElementInfo(fendato.sree.composer.info.ElementInfo, java.lang.String, java.lang.Object)"),
    new Operation("void setPermission(java.security.Principal, java.lang.String, fendato.sree.security.Permission)"),
    new Operation("void setScheduleTask(java.security.Principal, java.lang.String, fendato.sree.schedule.ScheduleTask)") };


  /**
   * Value a caller must send with a non-negative operation number; dispatch compares the hash
   * against the same literal, so changing one without the other makes every numbered call fail
   * with SkeletonMismatchException.
   */
  private static final long interfaceHash = 262400545743934575L;

  /**
   * Resolves the target method, unmarshals its arguments, invokes it on obj and marshals the
   * result, all through the single call object; obj must implement RemoteRepository. Example:
   * opnum -1 with hash 2871694008908566248L becomes opnum 0 and runs authenticate, while opnum 5
   * with the interface hash runs destroy directly.
   */
  public void dispatch(Remote obj, RemoteCall call, int opnum, long hash) throws Exception
  {
    // A negative opnum means the caller names the method by its own hash instead of by position;
    // the chain below maps each known hash to the position the switch uses.
    if (opnum < 0) {
      if (hash == 2871694008908566248L) {
        // Routes to case 0, authenticate.
        opnum = 0;
      } else if (hash == -4140087785389496229L) {
        // Routes to case 1, changeElement.
        opnum = 1;
      } else if (hash == 7374802011497594127L) {
        // Routes to case 2, changePassword.
        opnum = 2;
      } else if (hash == 184073786631615254L) {
        // Routes to case 3, checkPermission.
        opnum = 3;
      } else if (hash == 8454875790471810576L) {
        // Routes to case 4, createReplet.
        opnum = 4;
      } else if (hash == 2824646276053019482L) {
        // Routes to case 5, destroy.
        opnum = 5;
      } else if (hash == -6456634367568685559L) {
        // Routes to case 6, export.
        opnum = 6;
      } else if (hash == -8735840020142472033L) {
        // Routes to case 7, find.
        opnum = 7;
      } else if (hash == 366572652135035711L) {
        // Routes to case 8, generateReplet.
        opnum = 8;
      } else if (hash == 2732671449901356199L) {
        // Routes to case 9, getAllReplets.
        opnum = 9;
      } else if (hash == 3764877756328617600L) {
        // Routes to case 10, getArchiveFolders.
        opnum = 10;
      } else if (hash == 8546073382383525524L) {
        // Routes to case 11, getArchiveOption.
        opnum = 11;
      } else if (hash == 7476294324337350858L) {
        // Routes to case 12, getArchiveReport.
        opnum = 12;
      } else if (hash == 7307634217771945315L) {
        // Routes to case 13, getArchiveReports.
        opnum = 13;
      } else if (hash == 5133880359703480379L) {
        // Routes to case 14, getArchiveRule.
        opnum = 14;
      } else if (hash == 2856656700082438270L) {
        // Routes to case 15, getArchiveVersions.
        opnum = 15;
      } else if (hash == -7644257707594207220L) {
        // Routes to case 16, getChartColumnNames.
        opnum = 16;
      } else if (hash == -1484683478505045605L) {
        // Routes to case 17, getDataModel.
        opnum = 17;
      } else if (hash == 1800054479192861151L) {
        // Routes to case 18, getDataModelNames.
        opnum = 18;
      } else if (hash == 5527774512218820610L) {
        // Routes to case 19, getElementInfo.
        opnum = 19;
      } else if (hash == 2143252883059436731L) {
        // Routes to case 20, getElementList.
        opnum = 20;
      } else if (hash == 4956182583793169907L) {
        // Routes to case 21, getEmbedChartQuerys.
        opnum = 21;
      } else if (hash == -6574545409934069781L) {
        // Routes to case 22, getEventHandler.
        opnum = 22;
      } else if (hash == -5693350595088988331L) {
        // Routes to case 23, getEventMask.
        opnum = 23;
      } else if (hash == -8353934684701420316L) {
        // Routes to case 24, getFolders.
        opnum = 24;
      } else if (hash == -3959739748957215793L) {
        // Routes to case 25, getHeadingTargets.
        opnum = 25;
      } else if (hash == -7455158305430669685L) {
        // Routes to case 26, getPage.
        opnum = 26;
      } else if (hash == 7101141975835072383L) {
        // Routes to case 27, getPageCount.
        opnum = 27;
      } else if (hash == -294847319861730919L) {
        // Routes to case 28, getPageLocation.
        opnum = 28;
      } else if (hash == 1954972749739203841L) {
        // Routes to case 29, getPrinters.
        opnum = 29;
      } else if (hash == 77249282285080913L) {
        // Routes to case 30, getProperty.
        opnum = 30;
      } else if (hash == -1502455276961367075L) {
        // Routes to case 31, getPrototypes.
        opnum = 31;
      } else if (hash == -1936112267877961743L) {
        // Routes to case 32, getQuery.
        opnum = 32;
      } else if (hash == 7389025756503739931L) {
        // Routes to case 33, getQueryNames.
        opnum = 33;
      } else if (hash == 4794497489811828693L) {
        // Routes to case 34, getRegisteredSelections.
        opnum = 34;
      } else if (hash == -6877988224685846285L) {
        // Routes to case 35, getRepletContext.
        opnum = 35;
      } else if (hash == 7945634108811962781L) {
        // Routes to case 36, getRepletParameters.
        opnum = 36;
      } else if (hash == -751121599201170505L) {
        // Routes to case 37, getReplets.
        opnum = 37;
      } else if (hash == -7983418814954816408L) {
        // Routes to case 38, getResourceLength.
        opnum = 38;
      } else if (hash == -7089400309540191296L) {
        // Routes to case 39, getScheduleTask.
        opnum = 39;
      } else if (hash == -3683282522346859864L) {
        // Routes to case 40, getScheduleTasks.
        opnum = 40;
      } else if (hash == 6019068606998309575L) {
        // Routes to case 41, getTableStyles.
        opnum = 41;
      } else if (hash == -6014945930566517715L) {
        // Routes to case 42, getTypeNodes.
        opnum = 42;
      } else if (hash == -9071656322587346031L) {
        // Routes to case 43, handleEvent.
        opnum = 43;
      } else if (hash == -7001677114553685663L) {
        // Routes to case 44, logout.
        opnum = 44;
      } else if (hash == -2746288981918718160L) {
        // Routes to case 45, mailTo.
        opnum = 45;
      } else if (hash == 8763735659872399781L) {
        // Routes to case 46, nextBlock.
        opnum = 46;
      } else if (hash == -532534901790259783L) {
        // Routes to case 47, print.
        opnum = 47;
      } else if (hash == -8401703978358297378L) {
        // Routes to case 48, removeArchiveReport.
        opnum = 48;
      } else if (hash == 4446543281586012393L) {
        // Routes to case 49, removeScheduleTask.
        opnum = 49;
      } else if (hash == 3863869106628868225L) {
        // Routes to case 50, save.
        opnum = 50;
      } else if (hash == 4303306822058225949L) {
        // Routes to case 51, saveInArchive.
        opnum = 51;
      } else if (hash == 7644510326468876328L) {
        // Routes to case 52, setElementInfo.
        opnum = 52;
      } else if (hash == -2375723064913464463L) {
        // Routes to case 53, setPermission.
        opnum = 53;
      } else if (hash == -663699392362206799L) {
        // Routes to case 54, setScheduleTask.
        opnum = 54;
      } else {
        // An unknown hash is rejected here, before the target is cast or any argument is read.
        throw new UnmarshalException("invalid method hash");
      }
    } else {
      // With an explicit operation number the caller must present the interface hash instead. Any
      // other value, even a known method hash, throws SkeletonMismatchException, and nothing is
      // read or invoked.
      if (hash != 262400545743934575L) {
        throw new SkeletonMismatchException("interface hash mismatch");
      }
    }

    // The cast comes after method resolution, so an object that is not a RemoteRepository throws
    // ClassCastException before any argument is unmarshalled.
    RemoteRepository server = (RemoteRepository)obj;
    // After hash resolution opnum lies in 0 to 54; a caller-supplied number outside that range
    // that passed the interface hash check falls through to the default branch.
    switch (opnum) {
      // authenticate: the wire order is a String then an arbitrary Object, both read with
      // readObject; the Principal returned, which may be null, is serialized back with
      // writeObject.
      case 0: {
        java.security.Principal $result;
        java.lang.String $param_String_1;
        java.lang.Object $param_Object_2;
        try {
          // Arguments must be read in exactly the order, and with exactly the primitive or object
          // method, that the caller used to write them; the stream is sequential, so one mismatch
          // misreads every later value.
          java.io.ObjectInput in = call.getInputStream();
          // A value of the wrong class makes this cast throw ClassCastException, which neither
          // catch clause handles, so it leaves dispatch unwrapped after the finally block runs.
          $param_String_1 = (java.lang.String)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          // An I/O failure while reading is wrapped as UnmarshalException with the original
          // exception kept as its cause.
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          // ClassNotFoundException arises when a serialized argument names a class the server
          // cannot load; it is reported the same way as an I/O failure.
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          // Runs on success and on every failure path of the read, so the input side is released
          // before the server method runs or an exception leaves.
          call.releaseInputStream();
        }
        // Exceptions thrown by authenticate are not caught here and propagate out of dispatch as
        // thrown; no result stream has been requested at that point.
        $result = server.authenticate($param_String_1, $param_Object_2);
        try {
          // Passing true asks for the stream of a normal return, and it is requested only after
          // the server method has returned without throwing.
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          // A failure to write the result, for example a return value that is not serializable,
          // becomes MarshalException; the server method has already run by then, so its effects
          // stand.
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // changeElement: two ints read with readInt, then a String and an Object; the ints are raw
      // four-byte primitives with no null form, so the caller must always send both.
      case 1: {
        int $param_int_1;
        int $param_int_2;
        java.lang.String $param_String_3;
        java.lang.Object $param_Object_4;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_int_1 = (int)in.readInt();
          $param_int_2 = (int)in.readInt();
          $param_String_3 = (java.lang.String)in.readObject();
          $param_Object_4 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.changeElement($param_int_1, $param_int_2, $param_String_3, $param_Object_4);
        try {
          // The result stream is still requested with true for a void method; writing nothing
          // after it is the void return.
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // changePassword: a Principal then a String, both serialized objects; nothing is written
      // back beyond the normal-return result stream.
      case 2: {
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.changePassword($param_Principal_1, $param_String_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // checkPermission: a Principal, a String, then a char read with readChar; the boolean answer
      // goes back with writeBoolean, so the caller must read it as a primitive rather than with
      // readObject.
      case 3: {
        boolean $result;
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        char $param_char_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          // The char arrives as a raw two-byte primitive, not a Character object, so it has no
          // null form.
          $param_char_3 = (char)in.readChar();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.checkPermission($param_Principal_1, $param_String_2, $param_char_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeBoolean($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // createReplet: an Object, a Principal, then an int; the Object result is serialized whole
      // with writeObject, so it must be serializable or the call fails with MarshalException after
      // creation has already happened.
      case 4: {
        java.lang.Object $result;
        java.lang.Object $param_Object_1;
        java.security.Principal $param_Principal_2;
        int $param_int_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_Principal_2 = (java.security.Principal)in.readObject();
          $param_int_3 = (int)in.readInt();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.createReplet($param_Object_1, $param_Principal_2, $param_int_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // destroy: an Object followed by an int, with no return value; it shares the Object-then-int
      // layout of export in case 6 and getPage in case 26, so a misnumbered case would still
      // unmarshal cleanly but call the wrong method.
      case 5: {
        java.lang.Object $param_Object_1;
        int $param_int_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_int_2 = (int)in.readInt();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.destroy($param_Object_1, $param_int_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // export: an Object then an int; the returned Object is written back with writeObject, and a
      // null return reaches the caller as null.
      case 6: {
        java.lang.Object $result;
        java.lang.Object $param_Object_1;
        int $param_int_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_int_2 = (int)in.readInt();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.export($param_Object_1, $param_int_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // find: an Object, a SearchCondition and a starting PageLocation, with a PageLocation
      // returned; each argument's class must be loadable on the server, or the
      // ClassNotFoundException becomes an UnmarshalException.
      case 7: {
        PageLocation $result;
        java.lang.Object $param_Object_1;
        SearchCondition $param_SearchCondition_2;
        PageLocation $param_PageLocation_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_SearchCondition_2 = (SearchCondition)in.readObject();
          $param_PageLocation_3 = (PageLocation)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.find($param_Object_1, $param_SearchCondition_2, $param_PageLocation_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // generateReplet: an Object and a RepletRequest; the method is void, so the caller learns
      // only that it returned without throwing.
      case 8: {
        java.lang.Object $param_Object_1;
        RepletRequest $param_RepletRequest_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_RepletRequest_2 = (RepletRequest)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.generateReplet($param_Object_1, $param_RepletRequest_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getAllReplets: a Principal then a String; the RepositoryEntry array is written as one
      // object, so its element order is kept and a null array arrives as null.
      case 9: {
        fendato.sree.RepositoryEntry[] $result;
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getAllReplets($param_Principal_1, $param_String_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveFolders: a RepositoryEntry then a Principal, returning a RepositoryEntry array;
      // the wire layout is the same as getArchiveReports in case 13.
      case 10: {
        fendato.sree.RepositoryEntry[] $result;
        fendato.sree.RepositoryEntry $param_RepositoryEntry_1;
        java.security.Principal $param_Principal_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_RepositoryEntry_1 = (fendato.sree.RepositoryEntry)in.readObject();
          $param_Principal_2 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getArchiveFolders($param_RepositoryEntry_1, $param_Principal_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveOption takes no arguments, so the input stream is released without ever being
      // opened, and the int result is written with writeInt.
      case 11: {
        int $result;
        // Releasing the input here keeps the same release-before-result order as the cases that do
        // read arguments.
        call.releaseInputStream();
        $result = server.getArchiveOption();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeInt($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveReport: two Strings then a Principal, returning an Object; case 48 reads the
      // same three values in the same order but returns nothing.
      case 12: {
        java.lang.Object $result;
        java.lang.String $param_String_1;
        java.lang.String $param_String_2;
        java.security.Principal $param_Principal_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_Principal_3 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getArchiveReport($param_String_1, $param_String_2, $param_Principal_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveReports: a RepositoryEntry then a Principal, returning a RepositoryEntry array
      // written as a single object.
      case 13: {
        fendato.sree.RepositoryEntry[] $result;
        fendato.sree.RepositoryEntry $param_RepositoryEntry_1;
        java.security.Principal $param_Principal_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_RepositoryEntry_1 = (fendato.sree.RepositoryEntry)in.readObject();
          $param_Principal_2 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getArchiveReports($param_RepositoryEntry_1, $param_Principal_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveRule: a single String argument; the ArchiveRule result is serialized with
      // writeObject, and null is sent as null.
      case 14: {
        fendato.sree.store.ArchiveRule $result;
        java.lang.String $param_String_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getArchiveRule($param_String_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getArchiveVersions: a single String; the VersionInfo array is one object on the wire, so
      // an empty array and a null array arrive as distinct values.
      case 15: {
        VersionInfo[] $result;
        java.lang.String $param_String_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getArchiveVersions($param_String_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getChartColumnNames: a String, an Object and a String, in that order; the String array
      // result is written whole.
      case 16: {
        java.lang.String[] $result;
        java.lang.String $param_String_1;
        java.lang.Object $param_Object_2;
        java.lang.String $param_String_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
          $param_String_3 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getChartColumnNames($param_String_1, $param_Object_2, $param_String_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getDataModel: a String then a String array; the array arrives as one object and may be
      // null, and the cast throws ClassCastException if another type was sent.
      case 17: {
        XDataModel $result;
        java.lang.String $param_String_1;
        java.lang.String[] $param_arrayOf_String_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_arrayOf_String_2 = (java.lang.String[])in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getDataModel($param_String_1, $param_arrayOf_String_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getDataModelNames has no arguments; the input stream is released unopened and the String
      // array result is written with writeObject.
      case 18: {
        java.lang.String[] $result;
        call.releaseInputStream();
        $result = server.getDataModelNames();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getElementInfo: a String then an Object, returning an ElementInfo; setElementInfo in case
      // 52 takes the same String and Object after an ElementInfo.
      case 19: {
        ElementInfo $result;
        java.lang.String $param_String_1;
        java.lang.Object $param_Object_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getElementInfo($param_String_1, $param_Object_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getElementList: an Object, then an int read with readInt, then a boolean read with
      // readBoolean; the result is a two-level String array written as a single object.
      case 20: {
        java.lang.String[][] $result;
        java.lang.Object $param_Object_1;
        int $param_int_2;
        boolean $param_boolean_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_int_2 = (int)in.readInt();
          $param_boolean_3 = (boolean)in.readBoolean();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getElementList($param_Object_1, $param_int_2, $param_boolean_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getEmbedChartQuerys: one Object argument, with a String array result written whole.
      case 21: {
        java.lang.String[] $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getEmbedChartQuerys($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getEventHandler: one Object; the EventHandler result is written with writeObject and must
      // be serializable for the reply to succeed.
      case 22: {
        EventHandler $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getEventHandler($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getEventMask: one Object; the int mask is sent with writeInt as a raw primitive, not as an
      // Integer object.
      case 23: {
        int $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getEventMask($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeInt($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getFolders: a RepositoryEntry, a Principal and a String; the wire layout is identical to
      // getReplets in case 37, so swapping the two case numbers would still unmarshal cleanly but
      // call the wrong method.
      case 24: {
        fendato.sree.RepositoryEntry[] $result;
        fendato.sree.RepositoryEntry $param_RepositoryEntry_1;
        java.security.Principal $param_Principal_2;
        java.lang.String $param_String_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_RepositoryEntry_1 = (fendato.sree.RepositoryEntry)in.readObject();
          $param_Principal_2 = (java.security.Principal)in.readObject();
          $param_String_3 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getFolders($param_RepositoryEntry_1, $param_Principal_2, $param_String_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getHeadingTargets: one Object, returning a HeadingTarget array written as one object.
      case 25: {
        fendato.sree.HeadingTarget[] $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getHeadingTargets($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getPage: an Object then an int read with readInt; the int is not range-checked here, so
      // any value, negative included, is passed to the server as it is.
      case 26: {
        StylePage $result;
        java.lang.Object $param_Object_1;
        int $param_int_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_int_2 = (int)in.readInt();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getPage($param_Object_1, $param_int_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getPageCount: one Object; the count is returned with writeInt.
      case 27: {
        int $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getPageCount($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeInt($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getPageLocation: an Object, a String, then a java.awt.Point read as a serialized object;
      // the PageLocation result is written with writeObject.
      case 28: {
        PageLocation $result;
        java.lang.Object $param_Object_1;
        java.lang.String $param_String_2;
        java.awt.Point $param_Point_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_Point_3 = (java.awt.Point)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getPageLocation($param_Object_1, $param_String_2, $param_Point_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getPrinters takes no arguments; the String array comes back whole, or as null if the
      // server returns null.
      case 29: {
        java.lang.String[] $result;
        call.releaseInputStream();
        $result = server.getPrinters();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getProperty: one String in and one String out, both serialized objects, so either may be
      // null.
      case 30: {
        java.lang.String $result;
        java.lang.String $param_String_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getProperty($param_String_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getPrototypes has no arguments; it releases the input unopened and writes the
      // RepositoryEntry array.
      case 31: {
        fendato.sree.RepositoryEntry[] $result;
        call.releaseInputStream();
        $result = server.getPrototypes();
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getQuery: a String then an Object, returning an XQuery written with writeObject.
      case 32: {
        XQuery $result;
        java.lang.String $param_String_1;
        java.lang.Object $param_Object_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getQuery($param_String_1, $param_Object_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getQueryNames: a Principal then an Object, returning a String array.
      case 33: {
        java.lang.String[] $result;
        java.security.Principal $param_Principal_1;
        java.lang.Object $param_Object_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getQueryNames($param_Principal_1, $param_Object_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getRegisteredSelections: one Object, returning a SelectionEvent array written as a single
      // object.
      case 34: {
        SelectionEvent[] $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getRegisteredSelections($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getRepletContext: one Object, returning a RepletContext written with writeObject.
      case 35: {
        RepletContext $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getRepletContext($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getRepletParameters: an Object then a String, returning a RepletParameters value.
      case 36: {
        RepletParameters $result;
        java.lang.Object $param_Object_1;
        java.lang.String $param_String_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getRepletParameters($param_Object_1, $param_String_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getReplets: a RepositoryEntry, a Principal and a String, in that order, returning a
      // RepositoryEntry array.
      case 37: {
        fendato.sree.RepositoryEntry[] $result;
        fendato.sree.RepositoryEntry $param_RepositoryEntry_1;
        java.security.Principal $param_Principal_2;
        java.lang.String $param_String_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_RepositoryEntry_1 = (fendato.sree.RepositoryEntry)in.readObject();
          $param_Principal_2 = (java.security.Principal)in.readObject();
          $param_String_3 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getReplets($param_RepositoryEntry_1, $param_Principal_2, $param_String_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getResourceLength: one Object; the long result is written with writeLong as eight raw
      // bytes, so the caller must read it with readLong.
      case 38: {
        long $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getResourceLength($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeLong($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getScheduleTask: one String, returning a ScheduleTask; setScheduleTask in case 54 takes
      // the same type back after a Principal and a String.
      case 39: {
        ScheduleTask $result;
        java.lang.String $param_String_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getScheduleTask($param_String_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getScheduleTasks: one Principal, returning a String array.
      case 40: {
        java.lang.String[] $result;
        java.security.Principal $param_Principal_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getScheduleTasks($param_Principal_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getTableStyles: one Object, returning a String array written whole.
      case 41: {
        java.lang.String[] $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getTableStyles($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // getTypeNodes: a String then an Object, returning an XTypeNode array.
      case 42: {
        XTypeNode[] $result;
        java.lang.String $param_String_1;
        java.lang.Object $param_Object_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.getTypeNodes($param_String_1, $param_Object_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // handleEvent: an Object then a java.util.EventObject; any subclass of EventObject passes
      // the cast, and the RepletCommand result is written with writeObject.
      case 43: {
        RepletCommand $result;
        java.lang.Object $param_Object_1;
        java.util.EventObject $param_EventObject_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_EventObject_2 = (java.util.EventObject)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.handleEvent($param_Object_1, $param_EventObject_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // logout: a single Principal and no result beyond the normal-return stream.
      case 44: {
        java.security.Principal $param_Principal_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.logout($param_Principal_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // mailTo: one Object followed by five Strings, read strictly by position; since all five
      // share a type, a caller that swaps two of them is not detected here.
      case 45: {
        java.lang.Object $param_Object_1;
        java.lang.String $param_String_2;
        java.lang.String $param_String_3;
        java.lang.String $param_String_4;
        java.lang.String $param_String_5;
        java.lang.String $param_String_6;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_String_3 = (java.lang.String)in.readObject();
          $param_String_4 = (java.lang.String)in.readObject();
          $param_String_5 = (java.lang.String)in.readObject();
          $param_String_6 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.mailTo($param_Object_1, $param_String_2, $param_String_3, $param_String_4, $param_String_5, $param_String_6);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // nextBlock: one Object, returning a byte array written as one object; a null array is sent
      // as null.
      case 46: {
        byte[] $result;
        java.lang.Object $param_Object_1;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.nextBlock($param_Object_1);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeObject($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // print: an Object, a String and an int array; the array is read with readObject, so it may
      // be null or empty, and its length is not checked here.
      case 47: {
        java.lang.Object $param_Object_1;
        java.lang.String $param_String_2;
        int[] $param_arrayOf_int_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_arrayOf_int_3 = (int[])in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.print($param_Object_1, $param_String_2, $param_arrayOf_int_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // removeArchiveReport: two Strings then a Principal, with no return value.
      case 48: {
        java.lang.String $param_String_1;
        java.lang.String $param_String_2;
        java.security.Principal $param_Principal_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_String_1 = (java.lang.String)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_Principal_3 = (java.security.Principal)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.removeArchiveReport($param_String_1, $param_String_2, $param_Principal_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // removeScheduleTask: a Principal then a String, with no return value; here the Principal
      // comes first, unlike removeArchiveReport in case 48.
      case 49: {
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.removeScheduleTask($param_Principal_1, $param_String_2);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // save: a Principal, an Object, four Strings, then two booleans read with readBoolean, eight
      // values in all; the boolean outcome is written with writeBoolean.
      case 50: {
        boolean $result;
        java.security.Principal $param_Principal_1;
        java.lang.Object $param_Object_2;
        java.lang.String $param_String_3;
        java.lang.String $param_String_4;
        java.lang.String $param_String_5;
        java.lang.String $param_String_6;
        boolean $param_boolean_7;
        boolean $param_boolean_8;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_Object_2 = (java.lang.Object)in.readObject();
          $param_String_3 = (java.lang.String)in.readObject();
          $param_String_4 = (java.lang.String)in.readObject();
          $param_String_5 = (java.lang.String)in.readObject();
          $param_String_6 = (java.lang.String)in.readObject();
          // The two flags are primitives at the end of the stream, after all object arguments,
          // matching their position in the signature.
          $param_boolean_7 = (boolean)in.readBoolean();
          $param_boolean_8 = (boolean)in.readBoolean();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        $result = server.save($param_Principal_1, $param_Object_2, $param_String_3, $param_String_4, $param_String_5, $param_String_6, $param_boolean_7, $param_boolean_8);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
          out.writeBoolean($result);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // saveInArchive: an Object, a String, an int read with readInt, a Permission, an
      // ArchiveRule, then a String; the int sits between object arguments, so the caller must
      // write it with writeInt at exactly that point.
      case 51: {
        java.lang.Object $param_Object_1;
        java.lang.String $param_String_2;
        int $param_int_3;
        fendato.sree.security.Permission $param_Permission_4;
        fendato.sree.store.ArchiveRule $param_ArchiveRule_5;
        java.lang.String $param_String_6;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Object_1 = (java.lang.Object)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_int_3 = (int)in.readInt();
          $param_Permission_4 = (fendato.sree.security.Permission)in.readObject();
          $param_ArchiveRule_5 = (fendato.sree.store.ArchiveRule)in.readObject();
          $param_String_6 = (java.lang.String)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.saveInArchive($param_Object_1, $param_String_2, $param_int_3, $param_Permission_4, $param_ArchiveRule_5, $param_String_6);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // setElementInfo: an ElementInfo, a String and an Object, with no return value.
      case 52: {
        fendato.sree.composer.info.ElementInfo $param_ElementInfo_1;
        java.lang.String $param_String_2;
        java.lang.Object $param_Object_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_ElementInfo_1 = (fendato.sree.composer.info.ElementInfo)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_Object_3 = (java.lang.Object)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.setElementInfo($param_ElementInfo_1, $param_String_2, $param_Object_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // setPermission: a Principal, a String and a Permission, with no return value; the same
      // Permission type is the fourth argument of saveInArchive in case 51.
      case 53: {
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        fendato.sree.security.Permission $param_Permission_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_Permission_3 = (fendato.sree.security.Permission)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.setPermission($param_Principal_1, $param_String_2, $param_Permission_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // setScheduleTask: a Principal, a String and a ScheduleTask, with no return value; 54 is the
      // highest valid position.
      case 54: {
        java.security.Principal $param_Principal_1;
        java.lang.String $param_String_2;
        fendato.sree.schedule.ScheduleTask $param_ScheduleTask_3;
        try {
          java.io.ObjectInput in = call.getInputStream();
          $param_Principal_1 = (java.security.Principal)in.readObject();
          $param_String_2 = (java.lang.String)in.readObject();
          $param_ScheduleTask_3 = (fendato.sree.schedule.ScheduleTask)in.readObject();
        } catch (java.io.IOException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } catch (java.lang.ClassNotFoundException e) {
          throw new UnmarshalException("error unmarshalling arguments", e);
        } finally {
          call.releaseInputStream();
        }
        server.setScheduleTask($param_Principal_1, $param_String_2, $param_ScheduleTask_3);
        try {
          java.io.ObjectOutput out = call.getResultStream(true);
        } catch (java.io.IOException e) {
          throw new MarshalException("error marshalling return", e);
        }
        break;
      }

      // Reached only when a caller sends a non-negative opnum above 54 with the correct interface
      // hash, since hash resolution yields 0 to 54; no argument has been read yet.
      default:
        throw new UnmarshalException("invalid method number");
    }
  }

  /**
   * Returns a copy of the signature table, so callers that replace or reorder entries in the
   * returned array cannot disturb the shared table whose positions mirror the switch cases; the
   * Operation objects themselves are shared.
   */
  public Operation[] getOperations()
  {
    return (Operation[])operations.clone();
  }
}
