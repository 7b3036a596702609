/*
 * Dispatches incoming CORBA requests for the IDLRepletRepository interface on the server side: the
 * ORB passes each request to _invoke with the operation name and a stream of marshalled arguments.
 * _invoke turns the name into a number through the static _methods table and switches on it. Each
 * case reads that operation's arguments from the stream in a fixed order, calls the matching
 * interface method that a concrete subclass implements, and writes the result into a reply stream
 * taken from the ResponseHandler. Most arguments and results cross the wire as opaque byte arrays
 * through serializableHelper, and the rest use native CORBA strings, longs, booleans, chars and
 * sequences. Operations that declare IDLRepletException send it back to the client as an exception
 * reply instead of a normal reply.
 */
package fendato.sree.corba;

import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Abstract because none of the IDLRepletRepository business methods are implemented here; a
 * subclass supplies them. ObjectImpl provides the standard CORBA object behaviour, and
 * InvokeHandler is the callback the ORB uses to hand over each request.
 */
abstract public class _IDLRepletRepositoryImplBase
	extends ObjectImpl
	implements IDLRepletRepository, InvokeHandler
{
    /**
     * Maps each operation name, spelled exactly as the client sends it, to the case label that
     * handles it in _invoke. The keys and numbers must stay in step with the switch: a name that
     * is missing here is rejected with BAD_OPERATION, and a number that has no case falls through
     * to the default branch. The static block fills the table once during class initialisation,
     * and the shown code only reads it after that.
     */
    private static Hashtable _methods = new Hashtable();
    /**
     * The numbers run from 0 to 72 in order. A new operation needs both an entry here and a case
     * with the same number in _invoke, or requests for it will be refused.
     */
    static
    {
            _methods.put("getProperty", new java.lang.Integer(0));
            _methods.put("getFolders", new java.lang.Integer(1));
            _methods.put("getReplets", new java.lang.Integer(2));
            _methods.put("createReplet", new java.lang.Integer(3));
            _methods.put("generateReplet", new java.lang.Integer(4));
            // CORBA IDL does not allow overloaded operations, so each variant, such as
            // generateReplet2 here or mailTo2 and mailTo3 below, has its own name, number and
            // case.
            _methods.put("generateReplet2", new java.lang.Integer(5));
            _methods.put("destroy", new java.lang.Integer(6));
            _methods.put("getRepletParameters", new java.lang.Integer(7));
            _methods.put("getRepletContext", new java.lang.Integer(8));
            _methods.put("getEventMask", new java.lang.Integer(9));
            _methods.put("getEventHandler", new java.lang.Integer(10));
            _methods.put("handleEvent", new java.lang.Integer(11));
            _methods.put("getRegisteredSelections", new java.lang.Integer(12));
            _methods.put("getHeadingTargets", new java.lang.Integer(13));
            _methods.put("getPage", new java.lang.Integer(14));
            _methods.put("getPageCount", new java.lang.Integer(15));
            _methods.put("export", new java.lang.Integer(16));
            _methods.put("getResourceLength", new java.lang.Integer(17));
            _methods.put("nextBlock", new java.lang.Integer(18));
			_methods.put("find", new java.lang.Integer(19));
			_methods.put("getPageLocation", new java.lang.Integer(20));
			_methods.put("getPrinters", new java.lang.Integer(21));
			_methods.put("print", new java.lang.Integer(22));
			_methods.put("mailTo", new java.lang.Integer(23));
			_methods.put("mailTo2", new java.lang.Integer(24));
			_methods.put("mailTo3", new java.lang.Integer(25));
			_methods.put("getQuery", new java.lang.Integer(26));
			_methods.put("getLogicalModel", new java.lang.Integer(27));
			_methods.put("authenticate", new java.lang.Integer(28));
			_methods.put("logout", new java.lang.Integer(29));
			_methods.put("changePassword", new java.lang.Integer(30));
			_methods.put("checkPermission", new java.lang.Integer(31));
			_methods.put("setPermission", new java.lang.Integer(32));
			_methods.put("getArchiveOption", new java.lang.Integer(33));
			_methods.put("getArchiveReport", new java.lang.Integer(34));
			_methods.put("saveInArchive", new java.lang.Integer(35));
			_methods.put("getScheduleTasks", new java.lang.Integer(36));
			_methods.put("getScheduleTask", new java.lang.Integer(37));
			_methods.put("setScheduleTask", new java.lang.Integer(38));
			_methods.put("removeScheduleTask", new java.lang.Integer(39));
			_methods.put("getPrototypes", new java.lang.Integer(40));
			_methods.put("getElementQueries", new java.lang.Integer(41));
			_methods.put("getQueryNames", new java.lang.Integer(42));
			_methods.put("getQueryMetaData", new java.lang.Integer(43));
			_methods.put("getDataModelNames", new java.lang.Integer(44));
			_methods.put("getTableStyles", new java.lang.Integer(45));
			_methods.put("getElementList", new java.lang.Integer(46));
			_methods.put("getElementInfo", new java.lang.Integer(47));
			_methods.put("getObject", new java.lang.Integer(48));
			_methods.put("getSourceTreeModel", new java.lang.Integer(49));
			_methods.put("setElementInfo", new java.lang.Integer(50));
			_methods.put("setObject", new java.lang.Integer(51));
			_methods.put("changeElement", new java.lang.Integer(52));
			_methods.put("save", new java.lang.Integer(53));
			_methods.put("getPrintPages", new java.lang.Integer(54));
			_methods.put("getSingleStylePage", new java.lang.Integer(55));
			_methods.put("getAvailableDataViews", new java.lang.Integer(56));
			_methods.put("getReportProperty", new java.lang.Integer(57));
			_methods.put("isParameterSheet", new java.lang.Integer(58));
			_methods.put("containsParameterSheet", new java.lang.Integer(59));
			_methods.put("disableParameterSheet", new java.lang.Integer(60));
			_methods.put("resetReplet", new java.lang.Integer(61));
			_methods.put("addToQueue", new java.lang.Integer(62));
			_methods.put("removeFromQueue", new java.lang.Integer(63));
			_methods.put("getQueuedReplets", new java.lang.Integer(64));
			_methods.put("getActiveReplets", new java.lang.Integer(65));
			_methods.put("getRepositoryEntries", new java.lang.Integer(66));
			_methods.put("changeFolder", new java.lang.Integer(67));
			_methods.put("removeRepositoryEntry", new java.lang.Integer(68));
			_methods.put("renameRepositoryEntry", new java.lang.Integer(69));
			_methods.put("getReportSize", new java.lang.Integer(70));
			_methods.put("createThumbnail", new java.lang.Integer(71));
			_methods.put("getProcessStatus", new java.lang.Integer(72));
	}
	/**
	 * The ORB calls this once for each request on this object and sends back the returned stream.
	 * A normal result goes into handler.createReply. A caught IDLRepletException goes into
	 * handler.createExceptionReply. Any other throwable, including CORBA system exceptions raised
	 * while arguments are unmarshalled, leaves this method and is left to the ORB.
	 */
	public OutputStream _invoke(String method, InputStream _input, ResponseHandler handler)
	{
		OutputStream out = null;
		// The lookup is an exact, case-sensitive string match. For example, "getPage" yields 14
		// and selects case 14, which reads a string and then a long before it calls getPage.
		java.lang.Integer _method = (java.lang.Integer)_methods.get (method);
		// An unknown name is refused before any argument is read. The exception carries minor code
		// 0 and COMPLETED_MAYBE.
		if (_method == null)
        	throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);
		switch (_method.intValue())
		{
			case 0: // getProperty
			{
				// The stream carries values without names, so each read must follow the order the
				// client stub wrote them. Swapping two reads in any case would misalign that value
				// and every value after it.
				java.lang.String name = _input.read_string();
				String result = null;
				result = getProperty(name);
				// The reply stream is created only after the implementation returns. If
				// getProperty throws, no reply has been started here.
				out = handler.createReply();
				out.write_string(result);
				break;
			}
			case 1: // getFolders
			{
				// serializableHelper moves opaque byte arrays in and out of the stream. What
				// object each array encodes is agreed between the client and the implementation;
				// this dispatcher never inspects the bytes.
				byte[] user = serializableHelper.read(_input);
				byte[] permission = serializableHelper.read(_input);
				byte[] result = null;
				result = getFolders(user, permission);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 2: // getReplets
			{
				byte[] path = serializableHelper.read(_input);
				byte[] user = serializableHelper.read(_input);
				byte[] result = null;
				result = getReplets(path, user);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 3: // createReplet
			{
				// Only the declared IDLRepletException is caught. The argument reads are inside
				// the try, but they raise CORBA system exceptions, and those are not caught here.
				try
				{
					byte[] path = serializableHelper.read(_input);
					byte[] user = serializableHelper.read(_input);
					// read_long reads a 32-bit CORBA long, which maps to a Java int.
					int count = _input.read_long();
					String result = null;
					result = createReplet(path, user, count);
					out = handler.createReply();
					out.write_string(result);
				}
				catch (IDLRepletException e)
				{
					// out is reassigned to an exception reply, and the exception is marshalled
					// with its helper so that the client stub can rethrow it as
					// IDLRepletException.
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 4: // generateReplet
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					byte[] user = serializableHelper.read(_input);
					// generateReplet returns nothing, but createReply must still be called so that
					// the client receives an empty normal reply and not a missing one.
					generateReplet(RepletID, user);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 5: // generateReplet2
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					byte[] rec = serializableHelper.read(_input);
					// The integer argument is the third value in the stream, after the id string
					// and the byte array. The client must write them in that same order.
					int currpage = _input.read_long();
					generateReplet2(RepletID, rec, currpage);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			// destroy declares no IDLRepletException, so this case has no try block. Anything it
			// throws goes straight to the ORB.
			case 6: // destroy
			{
				java.lang.String RepletID = _input.read_string();
				int repair = _input.read_long();
				destroy(RepletID, repair);
				out = handler.createReply();
				break;
			}
			case 7: // getRepletParameters
			{
				java.lang.String RepletID = _input.read_string();
				// In this operation the user arrives as a plain string, whereas getFolders and
				// getReplets receive it as a byte array. Each client call must marshal it to match
				// its own case.
				java.lang.String user = _input.read_string();
				byte[] result = null;
				result = getRepletParameters(RepletID, user);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 8: // getRepletContext
			{
				java.lang.String RepletID = _input.read_string();
				byte[] result = null;
				result = getRepletContext(RepletID);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 9: // getEventMask
			{
				java.lang.String RepletID = _input.read_string();
				int result = 0;
				// The int result is later written with write_long, the same 32-bit mapping used
				// for int arguments.
				result = getEventMask(RepletID);
				out = handler.createReply();
				out.write_long(result);
				break;
			}
			case 10: // getEventHandler
			{
				java.lang.String RepletID = _input.read_string();
				byte[] result = null;
				result = getEventHandler(RepletID);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 11: // handleEvent
			{
				java.lang.String RepletID = _input.read_string();
				// The event goes in as bytes and a byte array comes back. Any encoding inside them
				// is outside this dispatcher.
				byte[] event = serializableHelper.read(_input);
				byte[] result = null;
				result = handleEvent(RepletID, event);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 12: // getRegisteredSelections
			{
				java.lang.String RepletID = _input.read_string();
				byte[] result = null;
				result = getRegisteredSelections(RepletID);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 13: // getHeadingTargets
			{
				java.lang.String RepletID = _input.read_string();
				byte[] result = null;
				result = getHeadingTargets(RepletID);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 14: // getPage
			{
				java.lang.String RepletID = _input.read_string();
				int page = _input.read_long();
				byte[] result = null;
				// For a request "getPage" with id "R1" and page 3, this reads "R1" and then 3,
				// calls getPage("R1", 3), and writes the returned byte array into the reply.
				result = getPage(RepletID, page);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 15: // getPageCount
			{
				java.lang.String RepletID = _input.read_string();
				int result = 0;
				result = getPageCount(RepletID);
				out = handler.createReply();
				out.write_long(result);
				break;
			}
			case 16: // export
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					int type = _input.read_long();
					String result = null;
					result = export(RepletID, type);
					out = handler.createReply();
					out.write_string(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 17: // getResourceLength
			{
				try
				{
					// The read sits inside the try, and result starts at 0, but it is only written
					// after getResourceLength returns successfully. On an IDLRepletException, that
					// 0 is never sent.
					java.lang.String RepletID = _input.read_string();
					int result = 0;
					result = getResourceLength(RepletID);
					out = handler.createReply();
					out.write_long(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 18: // nextBlock
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					byte[] result = null;
					// nextBlock takes only the id. Its byte array result is written with
					// serializableHelper, just like the byte array results of operations without a
					// try.
					result = nextBlock(RepletID);
					out = handler.createReply();
					serializableHelper.write(out, result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 19: // find
			{
				java.lang.String RepletID = _input.read_string();
				// find reads the id string and then two byte arrays, fmt before location, in the
				// same order as its parameters.
				byte[] fmt = serializableHelper.read(_input);
				byte[] location = serializableHelper.read(_input);
				byte[] result = null;
				result = find(RepletID, fmt, location);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 20: // getPageLocation
			{
				java.lang.String RepletID = _input.read_string();
				// The user id comes as a second string, before the fmt bytes. That is a different
				// layout from find, even though both return a byte array.
				java.lang.String userid = _input.read_string();
				byte[] fmt = serializableHelper.read(_input);
				byte[] result = null;
				result = getPageLocation(RepletID, userid, fmt);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 21: // getPrinters
			{
				// getPrinters reads nothing from _input. Its string array result is written with
				// stringListHelper, the sequence-of-strings helper.
				java.lang.String[] result = null;
				result = getPrinters();
				out = handler.createReply();
				stringListHelper.write(out, result);
				break;
			}
			case 22: // print
			{
				try
				{
					// info is read before RepletID, the reverse of the usual id-first layout, so
					// the client must write info first.
					java.lang.String info = _input.read_string();
					java.lang.String RepletID = _input.read_string();
					print(info, RepletID);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 23: // mailTo
			{
				try
				{
					// Eight strings are read in this order. mailTo2 adds a boolean at the end and
					// mailTo3 adds a boolean and then a string, so the three share the same
					// leading layout while staying separate operations.
					java.lang.String server = _input.read_string();
					java.lang.String user = _input.read_string();
					java.lang.String password = _input.read_string();
					java.lang.String from = _input.read_string();
					java.lang.String to = _input.read_string();
					java.lang.String subject = _input.read_string();
					java.lang.String msg = _input.read_string();
					java.lang.String RepletID = _input.read_string();
					mailTo(server, user, password, from, to, subject,
						   msg, RepletID);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 24: // mailTo2
			{
				try
				{
					java.lang.String server = _input.read_string();
					java.lang.String user = _input.read_string();
					java.lang.String password = _input.read_string();
					java.lang.String from = _input.read_string();
					java.lang.String to = _input.read_string();
					java.lang.String subject = _input.read_string();
					java.lang.String msg = _input.read_string();
					java.lang.String RepletID = _input.read_string();
					// read_boolean reads one CORBA boolean that follows the eight strings. It is
					// passed to mailTo2 as embed.
					boolean embed = _input.read_boolean();
					mailTo2(server, user, password, from, to, subject,
							msg, RepletID, embed);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 25: // mailTo3
			{
				try
				{
					java.lang.String server = _input.read_string();
					java.lang.String user = _input.read_string();
					java.lang.String password = _input.read_string();
					java.lang.String from = _input.read_string();
					java.lang.String to = _input.read_string();
					java.lang.String subject = _input.read_string();
					java.lang.String msg = _input.read_string();
					java.lang.String RepletID = _input.read_string();
					boolean embed = _input.read_boolean();
					// The format string is the last value in the stream, after the embed flag.
					java.lang.String format = _input.read_string();
					mailTo3(server, user, password, from, to, subject,
							msg, RepletID, embed, format);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 26: // getQuery
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String name = _input.read_string();
				byte[] result = null;
				result = getQuery(RepletID, name);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 27: // getLogicalModel
			{
				java.lang.String RepletID = _input.read_string();
				// queries arrives as bytes and is passed to getLogicalModel without being checked.
				byte[] queries = serializableHelper.read(_input);
				byte[] result = null;
				result = getLogicalModel(RepletID, queries);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 28: // authenticate
			{
				// user is read before pw. Declaring result between the two reads consumes nothing
				// from the stream, so the order on the wire is user, then pw.
				byte[] user = serializableHelper.read(_input);
				byte[] result = null;
				byte[] pw = serializableHelper.read(_input);
				result = authenticate(user, pw);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 29: // logout
			{
				byte[] userID = serializableHelper.read(_input);
				// logout returns nothing and declares no exception, so this case only reads its
				// one argument, makes the call and creates an empty reply.
				logout(userID);
				out = handler.createReply();
				break;
			}
			case 30: // changePassword
			{
				try
				{
					byte[] user = serializableHelper.read(_input);
					// Here the user is bytes but the new password is a plain string. The two reads
					// use different helpers to match.
					java.lang.String pw = _input.read_string();
					changePassword(user, pw);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 31: // checkPermission
			{
				byte[] user = serializableHelper.read(_input);
				java.lang.String resource = _input.read_string();
				// read_char reads a single CORBA char, so the permission type travels as one
				// character.
				char type = _input.read_char();
				boolean result = false;
				result = checkPermission(user, resource, type);
				out = handler.createReply();
				// The boolean result is written with write_boolean, which is one value and not a
				// byte array.
				out.write_boolean(result);
				break;
			}
			case 32: // setPermission
			{
				try
				{
					// The userID bytes, the name string and the permission bytes are read in that
					// order before setPermission is called.
					byte[] userID = serializableHelper.read(_input);
					java.lang.String name = _input.read_string();
					byte[] permission = serializableHelper.read(_input);
					setPermission(userID, name, permission);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 33: // getArchiveOption
			{
				// getArchiveOption takes no arguments, so nothing is read from _input before the
				// call.
				int result = 0;
				result = getArchiveOption();
				out = handler.createReply();
				out.write_long(result);
				break;
			}
			case 34: // getArchiveReport
			{
				try
				{
					java.lang.String server = _input.read_string();
					// port is read as a string here, while saveInArchive reads its port with
					// read_long. Each operation must match its own client call.
					java.lang.String port = _input.read_string();
					byte[] entry = serializableHelper.read(_input);
					String result = null;
					result = getArchiveReport(server, port, entry);
					out = handler.createReply();
					out.write_string(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 35: // saveInArchive
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					java.lang.String server = _input.read_string();
					// This port is a 32-bit int and sits between the server string and the entry
					// bytes. The user string is read last, after the params bytes.
					int port = _input.read_long();
					byte[] entry = serializableHelper.read(_input);
					byte[] params = serializableHelper.read(_input);
					java.lang.String user = _input.read_string();
					saveInArchive(RepletID, server, port, entry, params, user);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 36: // getScheduleTasks
			{
				try
				{
					// The string array result is written with stringListHelper inside the try. A
					// declared exception therefore replaces the whole normal reply.
					byte[] conditions = serializableHelper.read(_input);
					java.lang.String[] result = null;
					result = getScheduleTasks(conditions);
					out = handler.createReply();
					stringListHelper.write(out, result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 37: // getScheduleTask
			{
				// getScheduleTask declares no IDLRepletException, so unlike its neighbours it has
				// no try block.
				java.lang.String id = _input.read_string();
				byte[] result = null;
				result = getScheduleTask(id);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 38: // setScheduleTask
			{
				try
				{
					// setScheduleTask reads the user bytes, then the id string, then the task
					// bytes. The same user-first layout is used by removeScheduleTask below.
					byte[] user = serializableHelper.read(_input);
					java.lang.String id = _input.read_string();
					byte[] task = serializableHelper.read(_input);
					setScheduleTask(user, id, task);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 39: // removeScheduleTask
			{
				try
				{
					byte[] user = serializableHelper.read(_input);
					java.lang.String key = _input.read_string();
					removeScheduleTask(user, key);
					out = handler.createReply();
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 40: // getPrototypes
			{
				// getPrototypes reads no arguments and returns a byte array through
				// serializableHelper.
				byte[] result = null;
				result = getPrototypes();
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 41: // getElementQueries
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String[] result = null;
				result = getElementQueries(RepletID);
				out = handler.createReply();
				stringListHelper.write(out, result);
				break;
			}
			case 42: // getQueryNames
			{
				// The datasource is bytes and the user is a string, read in that order. The string
				// array result uses stringListHelper.
				byte[] datasource = serializableHelper.read(_input);
				java.lang.String user = _input.read_string();
				java.lang.String[] result = null;
				result = getQueryNames(datasource, user);
				out = handler.createReply();
				stringListHelper.write(out, result);
				break;
			}
			case 43: // getQueryMetaData
			{
				java.lang.String RepletID = _input.read_string();
				// The type int is read between the id and the use string, and the datasource bytes
				// come last.
				int type = _input.read_long();
				java.lang.String use = _input.read_string();
				byte[] datasource = serializableHelper.read(_input);
				byte[] result = null;
				result = getQueryMetaData(RepletID, type, use, datasource);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 44: // getDataModelNames
			{
				// getDataModelNames has no arguments. Like getPrinters, it returns a string array
				// through stringListHelper.
				java.lang.String[] result = null;
				result = getDataModelNames();
				out = handler.createReply();
				stringListHelper.write(out, result);
				break;
			}
			case 45: // getTableStyles
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String[] result = null;
				result = getTableStyles(RepletID);
				out = handler.createReply();
				stringListHelper.write(out, result);
				break;
			}
			case 46: // getElementList
			{
				java.lang.String RepletID = _input.read_string();
				// The boolean headers flag follows the id string.
				boolean headers = _input.read_boolean();
				byte[] result = null;
				result = getElementList(RepletID, headers);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 47: // getElementInfo
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String element = _input.read_string();
				// getElementInfo reads two strings and then the datasource bytes. setElementInfo,
				// further down, reads its bytes first instead.
				byte[] datasource = serializableHelper.read(_input);
				byte[] result = null;
				result = getElementInfo(RepletID, element, datasource);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 48: // getObject
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String element = _input.read_string();
				// The locale is sent as a plain string and passed through unchanged.
				java.lang.String locale = _input.read_string();
				byte[] result = null;
				result = getObject(RepletID, element, locale);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 49: // getSourceTreeModel
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String locale = _input.read_string();
				// Three byte arrays follow the two strings, in the order sources, groups,
				// aggregates, matching the parameter order of getSourceTreeModel.
				byte[] sources = serializableHelper.read(_input);
				byte[] groups = serializableHelper.read(_input);
				byte[] aggregates = serializableHelper.read(_input);
				byte[] result = null;
				result = getSourceTreeModel(RepletID, locale, sources,
											groups, aggregates);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 50: // setElementInfo
			{
				// sources is read before RepletID, the reverse of most operations in this switch.
				// The client must write the bytes first.
				byte[] sources = serializableHelper.read(_input);
				java.lang.String RepletID = _input.read_string();
				java.lang.String element = _input.read_string();
				setElementInfo(sources, RepletID, element);
				out = handler.createReply();
				break;
			}
			case 51: // setObject
			{
				// setObject reads the locale first, then RepletID, cmd and the byte array.
				java.lang.String locale = _input.read_string();
				java.lang.String RepletID = _input.read_string();
				java.lang.String cmd = _input.read_string();
				byte[] rep = serializableHelper.read(_input);
				setObject(locale, RepletID, cmd, rep);
				out = handler.createReply();
				break;
			}
			case 52: // changeElement
			{
				java.lang.String RepletID = _input.read_string();
				// The int page is read between the id and the style and locale strings.
				int newPage = _input.read_long();
				java.lang.String style = _input.read_string();
				java.lang.String locale = _input.read_string();
				changeElement(RepletID, newPage, style, locale);
				out = handler.createReply();
				break;
			}
			case 53: // save
			{
				// save reads eight values: the user bytes, five strings, an int and a boolean. Any
				// change to the client call must keep this exact sequence.
				byte[] user = serializableHelper.read(_input);
				java.lang.String path = _input.read_string();
				java.lang.String name = _input.read_string();
				java.lang.String type = _input.read_string();
				java.lang.String oldType = _input.read_string();
				java.lang.String RepletID = _input.read_string();
				int newPage = _input.read_long();
				boolean wrappedOnClose = _input.read_boolean();
				boolean result = false;
				result = save(user, path, name, type, oldType, RepletID,
							  newPage, wrappedOnClose);
				out = handler.createReply();
				// The boolean returned by save goes back with write_boolean.
				out.write_boolean(result);
				break;
			}
			case 54: // getPrintPages
			{
				byte[] description = serializableHelper.read(_input);
				// intListHelper reads a sequence of CORBA longs into an int array. The result_type
				// int that follows it is read afterwards.
				int[] pages = intListHelper.read(_input);
				int result_type = _input.read_long();
				byte[] result = null;
				result = getPrintPages(description, pages, result_type);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 55: // getSingleStylePage
			{
				// getSingleStylePage takes a single byte array and returns another one. No string
				// id is involved.
				byte[] rep = serializableHelper.read(_input);
				byte[] result = null;
				result = getSingleStylePage(rep);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 56: // getAvailableDataViews
			{
				java.lang.String RepletID = _input.read_string();
				byte[] result = null;
				result = getAvailableDataViews(RepletID);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 57: // getReportProperty
			{
				// getReportProperty takes two strings, entry and property, and is not keyed by
				// RepletID.
				java.lang.String entry = _input.read_string();
				java.lang.String property = _input.read_string();
				byte[] result = null;
				result = getReportProperty(entry, property);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 58: // isParameterSheet
			{
				java.lang.String RepletID = _input.read_string();
				boolean result = false;
				// The same id-only layout is shared with containsParameterSheet,
				// disableParameterSheet and resetReplet; only the result handling differs.
				result = isParameterSheet(RepletID);
				out = handler.createReply();
				out.write_boolean(result);
				break;
			}
			case 59: // containsParameterSheet
			{
				java.lang.String RepletID = _input.read_string();
				boolean result = false;
				result = containsParameterSheet(RepletID);
				out = handler.createReply();
				out.write_boolean(result);
				break;
			}
			case 60: // disableParameterSheet
			{
				java.lang.String RepletID = _input.read_string();
				// disableParameterSheet returns nothing, so the reply stays empty.
				disableParameterSheet(RepletID);
				out = handler.createReply();
				break;
			}
			case 61: // resetReplet
			{
				java.lang.String RepletID = _input.read_string();
				resetReplet(RepletID);
				out = handler.createReply();
				break;
			}
			case 62: // addToQueue
			{
				try
				{
					// addToQueue receives the scheduled time as a string, then the id string, then
					// the user bytes. The int it returns is written as a CORBA long.
					java.lang.String scheduledTime = _input.read_string();
					java.lang.String RepletID = _input.read_string();
					byte[] user = serializableHelper.read(_input);
					int result = 0;
					result = addToQueue(scheduledTime, RepletID, user);
					out = handler.createReply();
					out.write_long(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 63: // removeFromQueue
			{
				try
				{
					java.lang.String RepletID = _input.read_string();
					byte[] user = serializableHelper.read(_input);
					boolean result = false;
					// The boolean result is only written on success. An IDLRepletException
					// replaces it with an exception reply.
					result = removeFromQueue(RepletID, user);
					out = handler.createReply();
					out.write_boolean(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 64: // getQueuedReplets
			{
				try
				{
					byte[] user = serializableHelper.read(_input);
					byte[] result = null;
					result = getQueuedReplets(user);
					out = handler.createReply();
					serializableHelper.write(out, result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 65: // getActiveReplets
			{
				try
				{
					// getActiveReplets takes a single string, groupName, and returns a byte array.
					java.lang.String groupName = _input.read_string();
					byte[] result = null;
					result = getActiveReplets(groupName);
					out = handler.createReply();
					serializableHelper.write(out, result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
			case 66: // getRepositoryEntries
			{
				java.lang.String path = _input.read_string();
				byte[] user = serializableHelper.read(_input);
				// globus is read as a string between the user bytes and the int types, and is
				// passed through unchanged.
				java.lang.String globus = _input.read_string();
				int types = _input.read_long();
				byte[] result = null;
				result = getRepositoryEntries(path, user, globus, types);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 67: // changeFolder
			{
				// changeFolder reads the user bytes, then the path string, then the entry bytes.
				// renameRepositoryEntry uses the same pattern with a name string.
				byte[] user = serializableHelper.read(_input);
				java.lang.String path = _input.read_string();
				byte[] entry = serializableHelper.read(_input);
				changeFolder(user, path, entry);
				out = handler.createReply();
				break;
			}
			case 68: // removeRepositoryEntry
			{
				byte[] user = serializableHelper.read(_input);
				// removeRepositoryEntry reads two byte arrays, user first and then entry.
				byte[] entry = serializableHelper.read(_input);
				removeRepositoryEntry(user, entry);
				out = handler.createReply();
				break;
			}
			case 69: // renameRepositoryEntry
			{
				byte[] user = serializableHelper.read(_input);
				java.lang.String name = _input.read_string();
				byte[] entry = serializableHelper.read(_input);
				renameRepositoryEntry(user, name, entry);
				out = handler.createReply();
				break;
			}
			case 70: // getReportSize
			{
				java.lang.String RepletID = _input.read_string();
				java.lang.String locale = _input.read_string();
				// The view bytes follow two strings, the id and the locale.
				byte[] view = serializableHelper.read(_input);
				byte[] result = null;
				result = getReportSize(RepletID, locale, view);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 71: // createThumbnail
			{
				// createThumbnail receives the user as a string before the id, unlike most
				// operations here that put the id first.
				java.lang.String user = _input.read_string();
				java.lang.String RepletID = _input.read_string();
				byte[] policy = serializableHelper.read(_input);
				byte[] result = null;
				result = createThumbnail(user, RepletID, policy);
				out = handler.createReply();
				serializableHelper.write(out, result);
				break;
			}
			case 72: // getProcessStatus
			{
				try
				{
					// getProcessStatus reads one id string and returns an int status as a CORBA
					// long.
					java.lang.String id = _input.read_string();
					int result = 0;
					result = getProcessStatus(id);
					out = handler.createReply();
					out.write_long(result);
				}
				catch (IDLRepletException e)
				{
					out = handler.createExceptionReply();
					IDLRepletExceptionHelper.write(out, e);
				}
				break;
			}
	        // Reached only when _methods holds a number that has no case here. Every number from 0
	        // to 72 has one, so this is a guard against the table and the switch drifting apart.
	        default:
           		throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);		}
		// Every case assigns out before it breaks, so a normal return never hands the ORB a null
		// stream.
		return out;
    }
	/**
	 * Holds the repository ID of the interface this object implements. The ORB uses it through
	 * _ids for type queries on this object.
	 */
	private static String[] ids = {
		"IDL:fendato/sree/corba/IDLRepletRepository:1.0"};

	public String[] _ids()
	{
	    // Returns a clone so that callers cannot modify the shared static array.
	    return ids.clone();
	}
}
