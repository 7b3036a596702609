package fendato.util.team;

/**
 * LockChangeEvent that represents a change in lock.
 */
public class LockChangeEvent {
	/**
	 * Constructor.
	 */
	public LockChangeEvent(String type, String path, long eventTime) {
		this.type = type;
		this.path = path;
		this.eventTime = eventTime;
	}

	/**
	 * Get the type of the lock.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get the path of the locked resource.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Get the event time.
	 */
	public long getEventTime() {
		return eventTime;
	}

	/**
	 * String representation of this object.
	 */
	public String toString() {
		return "LockChangeEvent: [" + type + "," + path + "," +
			eventTime + "]";
	}

	private String type;
	/**
	 * A null path is used when an event covers every lock of the type.
	 */
	private String path; // null means multiple locks
	private long eventTime;
}
