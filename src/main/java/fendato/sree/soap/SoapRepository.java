/*
 * Exposes a replet repository as SOAP operations keyed by login tickets. login authenticates a
 * user name and password, stores the returned principal in ticketMap under a random ticket id and
 * returns that id; every other public operation except logout first rejects tickets missing from
 * the map with a SOAP fault. Each operation looks up the ticket's principal, wraps the repository
 * call in a Runnable, records the principal against the calling thread and hands the runnable to
 * Tool.invokeThread in one shared thread group. It then reads the result the runnable left in a
 * one-element array or Vector. Failures are logged and raised as SOAPFaultException, except inside
 * the two delete operations, which report them as false.
 */
package fendato.sree.soap;

import fendato.sree.ClientInfo;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.Permission;
import fendato.sree.security.SRPrincipal;
import fendato.sree.soap.schedule.ScheduleTaskStruct;
import fendato.sree.soap.security.PermissionStruct;
import fendato.sree.soap.store.ArchiveRuleStruct;
import fendato.sree.store.ArchiveRule;
import fendato.uql.XPrincipal;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.soap.SOAPFaultException;

/**
 * Instances hold state shared by every caller: the repository chosen at construction, the ticket
 * table, and one worker thread group that is rebuilt whenever it is found missing or destroyed.
 */
public class SoapRepository implements SoapRepositoryService {

	
	/**
	 * Fault string raised by login when the repository returns no principal for the given
	 * credentials.
	 */
	public final static String LOGIN_FAILURE = "Invalid username/password.";
	/**
	 * Fault string for any call whose ticket is not a key of ticketMap, including tickets already
	 * removed by logout.
	 */
	public final static String AUTHENTICATION_FAILURE = "Unauthorized access. Please log in.";
	// source of the login ticket ids
	private static final SecureRandom TICKET_RANDOM = new SecureRandom();
	/**
	 * Assigned inside the runnables the constructor hands to Tool.invokeThread: a SmartRepository
	 * over SUtil.getRepletRepository() when that succeeds, otherwise a freshly initialized
	 * AnalyticEngine.
	 */
	private RepletRepository repository;
	/**
	 * Maps each issued ticket id to the Principal returned by authenticate; login is the only
	 * writer and logout the only remover. Hashtable synchronizes each single call, so a
	 * containsKey check followed by a put is not one atomic step.
	 */
	private Hashtable ticketMap = new Hashtable();
	/**
	 * Created lazily by initThreadGroup and shared by all operations; each new group carries the
	 * sree home key and catalog getter registered for it.
	 */
	private ThreadGroup threadGroup;
	/**
	 * Resolved once in the constructor; initThreadGroup registers it on every new thread group.
	 */
	private String sreeHome;
	
	/**
	 * sree home is looked up first through SUtil.getSreeHome(), then through the sree.home system
	 * property. If both are null, the fault thrown by throwException lands in the outer catch,
	 * which logs it and falls back to the local engine.
	 */
	public SoapRepository() {
		try {
			sreeHome = SUtil.getSreeHome();
			if(sreeHome == null) {
				sreeHome = System.getProperty("sree.home");
			}
			
			if(sreeHome == null) {
				throwException("sree.home not found");
				
			}
			
			// The group is created, and keyed with sreeHome, before the repository-building
			// runnable is handed to it.
			initThreadGroup();
			
			Tool.invokeThread(threadGroup, new Runnable() {
				public void run() {
					try {
						//Set the sree home value as a property
						SreeEnv.setProperty("sree.home", sreeHome);
						// Any exception while wrapping the configured repository is logged, and a
						// locally initialized AnalyticEngine is used instead.
						repository = new SmartRepository(SUtil.getRepletRepository());
						
					} catch(Exception e) {
						SreeLog.print(e, SreeLog.ERROR);
						repository = new AnalyticEngine();
						((AnalyticEngine)repository).init();
    				}
				}
			});
		}catch(Throwable e) {
			// Reached on any Throwable above, including the SOAP fault raised when no sree home is
			// found.
			SreeLog.print(e, SreeLog.ERROR);
			SreeLog.print("Repository initialization error,\nusing local engine!",
				SreeLog.ERROR);
			Tool.invokeThread(threadGroup, new Runnable() {
				public void run() {
					repository = new AnalyticEngine();
					((AnalyticEngine)repository).init();
				}
			});
		}
	}

	/*
	 * Logs into the repository and thereafter the subsequent repository access
	 * will have to use the ticket returned by this method
	 */
	public String login(final String username, final String password, String locale) {
		// Makes sure the shared group exists before the ticket-issuing runnable is handed to it.
		initThreadGroup();
    	final String[] returnValue = new String[1];
    	// A pseudo-address made of a fixed prefix and two random longs, each below 10^18, is
    	// passed as the client address in ClientInfo.
    	String address = "Random Addr " + ((long)(Math.random()*10E17)) + 
    							 "" + ((long)(Math.random()*10E17));
        // Authentication runs on the calling thread, outside the thread group. A repository
        // exception becomes a SOAP fault here, while a null principal is only rejected later,
        // inside the runnable.
        final Principal principal =  authenticate(
        			new ClientInfo(username, address)
        			, new DefaultTicket(username, password));
        
        // Kept as the locale when the caller passes null.
        Locale l = Locale.getDefault();

        // Expects a form like "en_US", giving language "en" and country "US"; whatever sits at
        // index 2 is skipped. A string shorter than 3 characters, such as "en", is taken as the
        // language alone.
        if(locale != null) {
	        // For a three-character string such as "eng", substring(3) is empty, which gives
	        // language "en" with an empty country.
	        try {
	        	// language code length is 2
	        	// country starts from position 3
	        	l = locale.length() < 3 ? new Locale(locale) :
	        		new Locale(locale.substring(0,2), locale.substring(3));
	        } catch(Exception e) {
	        	// Any exception while building the Locale ends the login with a SOAP fault before
	        	// a ticket is issued.
	        	throwException(e);
	        }
        }
        
		// The locale is recorded on the principal and in UserEnv only after authentication
		// succeeded; the cast assumes the repository returns an SRPrincipal.
		if(principal != null) {
			((SRPrincipal) principal).setProperty("locale", l.toString());
			UserEnv.setProperty(principal, "locale", l.toString());
		}
        
    	// Issues the ticket inside the thread group; with a null principal it raises LOGIN_FAILURE
    	// instead.
    	final Runnable runnable = new Runnable() {
    	
			public void run() {
                if (principal != null) {
                	Object value = null;
                	String ticketId;
                	// Each candidate is "Login Ticket " followed by two concatenated random longs
                	// below 10^18; a new candidate is drawn only while the current one is already
                	// a key.
                	do {
                 		// ensure that the ticket id is unique
	    	    		ticketId = "Login Ticket " + ((long)(TICKET_RANDOM.nextDouble()*10E17)) + 
	                             "" + ((long)(TICKET_RANDOM.nextDouble()*10E17));
	                } while(ticketMap.containsKey(ticketId));
                	
	                // From here on, authenticateTicket accepts this ticket and getPrincipal
	                // resolves it to this principal.
	                ticketMap.put(ticketId, principal);
	                returnValue[0] = ticketId;
                } else {
                	throwException(LOGIN_FAILURE);
                }
            }
        };
        		
    	// The principal is recorded against the calling thread before the runnable is handed over.
    	// The ticket id is read from returnValue once invokeThread returns, and it stays null if
    	// the runnable did not set it.
    	invokeThread(threadGroup, runnable, principal);
        return returnValue[0];
		
	}

	/*
	 * Logs out of the repository. 
	 * 
	 */
	public void logout(final String ticket) {		
		// There is no authenticateTicket check here: an unknown ticket yields a null principal,
		// which skips repository.logout and makes the final remove a no-op.
		try {
	    	Principal principal = getPrincipal(ticket);
	    	if(principal != null) {
	    		repository.logout(principal);
	    	}
		} catch (Exception e) {
			// throwException always throws, so when repository.logout fails the remove below is
			// skipped and the ticket stays valid.
			throwException(e);
		}
		
		ticketMap.remove(ticket);
	}
	
	/**
	 * A ticket is valid exactly while ticketMap holds it as a key; the stored principal is not
	 * checked again.
	 */
	private boolean authenticateTicket(String ticket) {
		return ticketMap.containsKey(ticket);
	}
	
	/**
	 * Returns null for an unknown ticket.
	 */
	private Principal getPrincipal(String ticket)  {
		return (Principal)ticketMap.get(ticket);
		
	}

	
	/**
	 * Runs two thread-group tasks in sequence. createReplet yields the new replet id, then a
	 * second task generates that replet from the translated request, and the id is returned to the
	 * caller.
	 */
	public String executeReplet(String ticket, String repletName,
								String repositoryType,
								RepletRequestStruct request) {
		
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		
		initThreadGroup();
			
		Principal principal = getPrincipal(ticket);
		// The enum name and the request struct are translated on the calling thread before any
		// task runs.
		int repositoryEnum = EnumTranslator.fromRepletRepositoryEnum(repositoryType);
		final RepletRequest req = ObjectTranslator.toRepletRequest(request);
		final String repletId = createReplet(repletName, principal, repositoryEnum, ticket);

    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                    repository.generateReplet(repletId, req);
                } catch(Exception e) {
                	try {
                		// A failed generation destroys the just-created replet before the fault is
                		// raised, so the id does not stay bound to a half-built replet.
                		repository.destroy(repletId, 2000);
                	} catch(Exception ex) {
                		SreeLog.print(ex, SreeLog.ERROR);
                	}
                	throwException(e);
				}
            }
        };
    	invokeThread(threadGroup, runnable, principal);
    	return repletId;
	}
	
	/**
	 * Runs repository.createReplet inside the thread group with the given principal and repository
	 * enum. The ticket parameter is not used, and the result is null if the task set no id.
	 */
	private String createReplet(final String name, final Principal principal, 
								final int repositoryEnum, String ticket) {

		final String[] returnValue = new String[1];

    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	returnValue[0] = (String)repository.createReplet(name, principal, repositoryEnum);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, principal);
    	return returnValue[0];
	
	}
	
	/**
	 * The ticket only authorizes the call and supplies the principal recorded for the thread; the
	 * replet is addressed by id alone.
	 */
	public void destroyReplet(String ticket, final String repletId) {
		
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	repository.destroy(repletId, 2000);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
		
	}
	
	/**
	 * Returns 0 if the task leaves returnValue unset.
	 */
	public int getPageCount(String ticket, final String repletId) {
		
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

		final int[] returnValue = new int[1];
    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	returnValue[0] = repository.getPageCount(repletId);
                	
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return returnValue[0];
	}
	
	/**
	 * The result starts as false and becomes true only after repository.mailTo returns without an
	 * exception; nulls are passed for the two arguments between recipients and from.
	 */
	public boolean mailTo(String ticket, final String repletId, 
						   	final String recipients, final String from,
							final String subject, final String msg, final String fmt) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

		final boolean[] returnValue = new boolean[1];
		returnValue[0] = false;
    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	repository.mailTo(repletId, recipients, null, null,
                		from, subject, msg, fmt);
                	returnValue[0] = true;
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return returnValue[0];
	}
	
	/**
	 * The format name is mapped to the repository's int code before the task runs, and the export
	 * result is returned as its toString() text.
	 */
	public String export(String ticket, String repletId, String format) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

    	final int fmt = EnumTranslator.fromFormatEnum(format);
		final String[] returnValue = new String[1];
		// A copy for the runnable to capture, since an anonymous class may only use final or
		// effectively final locals.
		final String id = repletId;
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					returnValue[0] = repository.export(id, fmt).toString();
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return returnValue[0];
	}

	/**
	 * Returns the length the repository reports for the resource id, or 0 if the task set nothing.
	 */
	public long getResourceLength(String ticket, final String resourceID) {
		
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

		final long[] returnValue = new long[1];
    	final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	returnValue[0] = repository.getResourceLength(resourceID);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return returnValue[0];
	}
	
	/**
	 * A Vector carries the block out of the runnable; if the task added nothing, get(0) throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte[] nextBlock(String ticket, final String resourceID) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();
    	
    	final Vector returnValueContainer = new Vector();
		
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					returnValueContainer.add(repository.nextBlock(resourceID));
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return (byte[])returnValueContainer.get(0);
		
	}
	
	/**
	 * Returns the printer names the repository reports; the ticket only authorizes the call.
	 */
	public String[] getPrinters(String ticket) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		
		initThreadGroup();
	   	final Vector returnValueContainer = new Vector();
		
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					returnValueContainer.add(repository.getPrinters());
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return (String[])returnValueContainer.get(0);
	}

	/**
	 * pageList is passed to repository.print unchanged.
	 */
	public void print(String ticket, final String repletId,
								final String printer, final int[] pageList) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		
		initThreadGroup();
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					repository.print(repletId, printer, pageList);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
	}

	/*
	 * Obtain the archive option of the repository.
	 */
	public String getArchiveOption(String ticket) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		
		initThreadGroup();
		final String[] returnValue = new String[1];

	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					// The repository's int option is turned into its enum name by
					// EnumTranslator.toRepletRepositoryEnum.
					returnValue[0] = EnumTranslator.toRepletRepositoryEnum(repository.getArchiveOption());
                } catch(Exception e) {
                	throwException(e);
                }
			}
		};
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return returnValue[0];

	}
 

	 
	/*
	 * Save a replet in the archive.
	 * 
	 * @param repletId  the id of the replet to be saved
	 * @param path  the archive path to which the replet is to be saved
	 * @param format  the file format
	 */

	public void saveInArchive(String ticket, final String repletId, final String path,
		String format, PermissionStruct permissionStruct, ArchiveRuleStruct archiveRuleStruct, final String comment) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		initThreadGroup();

		// Permission, archive rule and format are translated on the calling thread before the task
		// is handed to the thread group.
		final Permission permission = ObjectTranslator.toPermission(permissionStruct);
		final ArchiveRule rule = ObjectTranslator.toArchiveRule(archiveRuleStruct);
		final int fmt = EnumTranslator.fromFormatEnum(format);

		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					repository.saveInArchive(repletId, path, fmt, permission, rule, comment);
				} catch(Exception e) {
					throwException(e);
				}
			}
		};


		invokeThread(threadGroup, runnable, getPrincipal(ticket));

	}

	/**
	 * Returns null when the repository has no task of that name; otherwise returns the task
	 * translated into a struct.
	 */
	public ScheduleTaskStruct getScheduledTask(String ticket, final String name) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
	
    	initThreadGroup();

	    final ScheduleTaskStruct[] returnValue = new ScheduleTaskStruct[1];

		final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	ScheduleTask task = repository.getScheduleTask(name);
                	if(task != null) {
						returnValue[0] = ObjectTranslator.toScheduleTaskStruct(task); 
                	}
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
        
        invokeThread(threadGroup, runnable, getPrincipal(ticket));
		return returnValue[0];
	}
	
	/**
	 * Besides being recorded for the thread, the principal is also passed directly to
	 * repository.getArchiveReport.
	 */
	public String getArchiveReport(String ticket, final String path, final String ver) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
	
    	Principal principal = getPrincipal(ticket);
    	final String[] returnArchiveReport = new String[1];
    

	    initThreadGroup();
	
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
                	returnArchiveReport[0] = (String) repository.getArchiveReport(path, ver, principal);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
        
        invokeThread(threadGroup, runnable, principal);
		return returnArchiveReport[0];
	}
	
	
	/**
	 * repository.getScheduleTasks is queried with the ticket's principal, and its name array is
	 * returned through the Vector.
	 */
	public String[] getScheduleTasks(String ticket) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
	
    	final Principal principal = getPrincipal(ticket);
    	final Vector returnValueContainer = new Vector();
    

		final Runnable runnable = new Runnable() {
			public void run() {
                try {
	                returnValueContainer.add(repository.getScheduleTasks(principal));
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
        
        invokeThread(threadGroup, runnable, principal);
		return (String[]) returnValueContainer.get(0);
	}

	/**
	 * The struct is translated into a ScheduleTask inside the task, so translation errors also
	 * surface as SOAP faults.
	 */
	public void setScheduleTask(String ticket, final String name, final ScheduleTaskStruct taskStruct) {
	
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
	
    	initThreadGroup();
    	final Principal principal = getPrincipal(ticket);

		Runnable runnable = new Runnable() {
			public void run() {
                try {
                	ScheduleTask task = ObjectTranslator.toScheduleTask(taskStruct);
	                repository.setScheduleTask(principal, name, task);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
        
        invokeThread(threadGroup, runnable, principal);

	}

	/**
	 * Follows exactly the setScheduleTask path, including its ticket check.
	 */
	public void updateScheduledTask(String ticket, final String name, final ScheduleTaskStruct struct) {
		setScheduleTask(ticket, name, struct);
	}

	
	/**
	 * The named task is removed on behalf of the ticket's principal.
	 */
	public void removeScheduleTask(String ticket, final String name) {
		
		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		
		initThreadGroup();
		final Principal principal = getPrincipal(ticket);
		
		Runnable runnable = new Runnable() {
			public void run() {
                try {
	                repository.removeScheduleTask(principal, name);
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
        
        invokeThread(threadGroup, runnable, principal);
		
	}
	
	/**
	 * Each RepositoryEntry is translated one to one, keeping its order; an empty result gives an
	 * empty array.
	 */
	public RepositoryEntryStruct[] getFolders(String ticket, final String permission) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		final Principal principal = getPrincipal(ticket);
		final Vector returnValueContainer = new Vector();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					RepositoryEntry[] entries = repository.getFolders(principal, permission);
					RepositoryEntryStruct[] structs = new RepositoryEntryStruct[entries.length];
					for(int i=0; i<entries.length; i++) {
						structs[i] = ObjectTranslator.toRepositoryEntryStruct(entries[i]);
					}
					
					returnValueContainer.add(structs);
				} catch (Exception e) {
					throwException(e);
				}
			}
		};
		invokeThread(threadGroup, runnable, principal);
		return (RepositoryEntryStruct[]) returnValueContainer.get(0);

	}

	public RepositoryEntryStruct[] getReplets(String ticket, final String permission) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		final Principal principal = getPrincipal(ticket);
		final Vector returnValueContainer = new Vector();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					RepositoryEntry[] entries = repository.getReplets(principal, permission);
					RepositoryEntryStruct[] structs = new RepositoryEntryStruct[entries.length];
					for(int i=0; i<entries.length; i++) {
						structs[i] = ObjectTranslator.toRepositoryEntryStruct(entries[i]);
					}
					
					returnValueContainer.add(structs);
				} catch (Exception e) {
					throwException(e);
				}
			}
		};
		
		invokeThread(threadGroup, runnable, principal);
		return (RepositoryEntryStruct[]) returnValueContainer.get(0);
		
		
	}

	/**
	 * folder, permission and selector are passed straight to the repository, and the entries are
	 * translated as in getFolders.
	 */
	public RepositoryEntryStruct[] getRepositoryEntries(String ticket, final String folder, final String permission, final int selector) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		final Principal principal = getPrincipal(ticket);
		final Vector returnValueContainer = new Vector();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					RepositoryEntry[] entries = repository.getRepositoryEntries(folder, 
								principal, permission, selector);
					RepositoryEntryStruct[] structs = new RepositoryEntryStruct[entries.length];
					for(int i=0; i<entries.length; i++) {
						structs[i] = ObjectTranslator.toRepositoryEntryStruct(entries[i]);
					}
					
					returnValueContainer.add(structs);
				} catch (Exception e) {
					throwException(e);
				}
			}
		};
		
		invokeThread(threadGroup, runnable, principal);
		return (RepositoryEntryStruct[]) returnValueContainer.get(0);
		
	}

	/**
	 * Failures inside the task are logged and reported as false rather than as a SOAP fault; an
	 * invalid ticket still raises one.
	 */
	public boolean deleteRepletByName(String ticket, final String name) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		final Principal principal = getPrincipal(ticket);
		final Vector returnValueContainer = new Vector();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// The session id comes from the principal as an XPrincipal when there is one;
					// with a null principal, one is built from the "usr_" prefix and the replet
					// name.
					SUtil.deleteReplet(new RepositoryEntry(name, RepositoryEntry.REPLET), (principal == null)
					 ? XSessionService.createSessionID("usr_", name) : ((XPrincipal)principal).getSessionID(),
					principal, repository);

				} catch(Exception e) {
					 SreeLog.print(e, SreeLog.ERROR);
					 returnValueContainer.add(new Boolean(false));
					 return;
				}
				returnValueContainer.add(new Boolean(true));
			}
		};
		invokeThread(threadGroup, runnable, principal);
		return ((Boolean) returnValueContainer.get(0)).booleanValue();
	}

	/**
	 * Works like deleteRepletByName but takes a translated entry; with a null principal the
	 * session id is built from the entry's path.
	 */
	public boolean deleteReplet(String ticket, final RepositoryEntryStruct entryst) {

		if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		final Principal principal = getPrincipal(ticket);
		final Vector returnValueContainer = new Vector();
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					RepositoryEntry entry = ObjectTranslator.toRepositoryEntry(entryst);
					SUtil.deleteReplet(entry, (principal == null)
					? XSessionService.createSessionID("usr_", entry.getPath())
					: ((XPrincipal)principal).getSessionID(), principal, repository);
				} catch(Exception e) {
					 SreeLog.print(e, SreeLog.ERROR);
					 returnValueContainer.add(new Boolean(false));
					 return;
				}
				returnValueContainer.add(new Boolean(true));
			}
		};
		invokeThread(threadGroup, runnable, principal);
		return ((Boolean) returnValueContainer.get(0)).booleanValue();
	}


    /**
     * Creates a temporary replet, reads its parameters and destroys it. All of this happens inside
     * one thread-group task that calls executeReplet, getParameters and destroyReplet, and each of
     * those hands off a task of its own.
     */
    public RepletParametersStruct getRepletParameters(String ticket, final String repletName) {
    	if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}

		final Vector returnValueContainer = new Vector();
    	Runnable runnable = new Runnable() {
			public void run() {
				try {
					// create the replet
					RepletRequestStruct request = new RepletRequestStruct();
					// The request name "create" matches the request name that getParameters asks
					// the repository about.
					request.setName("create");
					// executeReplet checks the ticket again and returns the id of the new replet.
					String repletId = executeReplet(ticket, repletName, "REPLET", request);
					try {
						// get the replet parameters using repletId
						RepletParametersStruct params  = getParameters(ticket, repletId);
						returnValueContainer.add(params);
					} finally {
						// the replet is only needed to read its parameters
						destroyReplet(ticket, repletId);
					}
				} catch(Exception e) {
					 throwException(e);
				}
			}
		};
		final Principal principal = getPrincipal(ticket);
		invokeThread(threadGroup, runnable, principal);
		return (RepletParametersStruct) returnValueContainer.get(0);
    }

	/**
	 * When the repository returns null parameters for the "create" request, an empty
	 * RepletParametersStruct is added instead of a translated one.
	 */
	private RepletParametersStruct getParameters(String ticket, final String repletId) {
		final Vector returnValueContainer = new Vector();
    	Runnable runnable = new Runnable() {
			public void run() {
				try {
					RepletParameters params = repository.getRepletParameters(repletId, "create");
					RepletParametersStruct struct = new RepletParametersStruct();
					if(params != null) {
						struct = ObjectTranslator.toRepletParametersStruct(params);
					}
					returnValueContainer.add(struct);
				} catch(Exception e) {
					 throwException(e);
				}
			}
		};
		final Principal principal = getPrincipal(ticket);
		invokeThread(threadGroup, runnable, principal);
		return (RepletParametersStruct) returnValueContainer.get(0);
	}
	
	/**
	 * Prototype names come from the global RepletRegistry, not from the repository.
	 */
	public String[] getPrototypes(String ticket) {
    	if(!authenticateTicket(ticket)) {
			throwException(AUTHENTICATION_FAILURE);
		}
		initThreadGroup();
		
		final Vector returnValueContainer = new Vector();
		
	    final Runnable runnable = new Runnable() {
			public void run() {
                try {
					returnValueContainer.add(RepletRegistry.getRegistry().getAllPrototypes());
                } catch(Exception e) {
                	throwException(e);
                }
            }
        };
    	invokeThread(threadGroup, runnable, getPrincipal(ticket));
    	return (String[]) returnValueContainer.get(0);
	}

	/**
	 * Records the principal against the current thread through KeyRing, then hands the runnable to
	 * Tool.invokeThread; every operation passes the principal looked up from its own ticket.
	 */
	private void invokeThread(ThreadGroup threadGroup, Runnable runnable, Principal principal) {
		KeyRing.setPrincipal(Thread.currentThread(), principal);
		Tool.invokeThread(threadGroup, runnable);
	}

    /**
     * Logs the exception, then throws a SOAPFaultException whose fault string is e.toString(),
     * with actor "Replet Repository" and no detail; callers rely on it never returning.
     */
    private void throwException(Exception e) {
		SreeLog.print(e, SreeLog.ERROR);
        throw new SOAPFaultException(new QName("http://fendato.com", "soap"), 
                                    e.toString(), 
                                    "Replet Repository", 
                                    null);
    }

    /**
     * Raises the same kind of fault, using the given message as the fault string.
     */
    private void throwException(String message) {
		SreeLog.print(message, SreeLog.ERROR);
        throw new SOAPFaultException(new QName("http://fendato.com", "soap"), 
                                    message, 
                                    "Replet Repository", 
                                    null);
    }
    
     
    /**
     * Builds a new group only when none exists or the old one is destroyed. Each new group is
     * given the sree home key and the UserEnv catalog getter, so tasks run in it can use both.
     */
    private void initThreadGroup() {
    	if(threadGroup == null || threadGroup.isDestroyed()) {
    		threadGroup = new ThreadGroup("SOAP Repository");
			KeyRing.setKey(threadGroup, sreeHome);	
			Catalog.setCatalogGetter(threadGroup, UserEnv.getCatalogGetter());		
        }
            
    }
    
    /**
     * Delegates to repository.authenticate. The return null after throwException is there only
     * because the compiler cannot see that throwException always throws.
     */
    private Principal authenticate(ClientInfo clientInfo, Object ticket) {

    	try {
    		return repository.authenticate(clientInfo, ticket);
    	} catch(Exception e) {
    		throwException(e);
    		return null;
    	}
    	
    }
	
}
