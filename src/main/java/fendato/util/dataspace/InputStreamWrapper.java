/*
 * Streams the content column of the dataspace_table row whose path matches, using a connection
 * borrowed from the data space's pool. The constructor runs the query and keeps the connection,
 * statement and result set open for as long as the stream is read. dispose closes the result set
 * and statement and returns the connection, and both close and finalize lead to it. Once disposed,
 * reads return -1, skip and available return 0, and close, mark and reset do nothing.
 */
package fendato.util.dataspace;

import fendato.report.ReportLog;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class extends the java.io.InputStream class in order to provide
 * stream access to an entry stored in the database.
 *
 */
public class InputStreamWrapper extends InputStream {
	protected DBDataSpace space;
	protected String path;
	protected Connection con;
	protected PreparedStatement stmt;
	protected ResultSet rs;
	protected InputStream in;
	/**
	 * failed records that the underlying stream threw an IOException; over marks that the
	 * resources were released.
	 */
	protected boolean failed, over;

	protected static final String SELECT
		= "SELECT content FROM dataspace_table WHERE path = ?";

	public InputStreamWrapper(DBDataSpace space, String path) throws IOException {
		initInputStream(space, path);
	}

	protected void initInputStream(DBDataSpace space, String path) throws IOException {
		this.space = space;
		this.path = path;
		// The connection stays out of the pool until dispose, so every open stream occupies one
		// pool slot.
		con = this.space.getPool().getConnection();

		if(con == null) {
			throw new IOException("Can not get connection!");
		}

		try {
			stmt = con.prepareStatement(SELECT);
			stmt.setString(1, path);
			rs = stmt.executeQuery();

			// Only the first matching row is used; a null content value leaves in null.
			if(rs.next()) {
				in = rs.getBinaryStream(1);
			}
		}
		catch(Exception ex) {
			// On failure, the result set and statement are closed and the connection is returned
			// before the IOException is thrown, so a failed constructor holds nothing.
			if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                }
                catch(SQLException e) {
                }
            }

			if(stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                }
                catch(SQLException e) {
                }
            }

			this.space.getPool().releaseConnection(con);
			ReportLog.print(ex, ReportLog.ERROR);
			throw new IOException(ex.toString());
		}
		
		// A missing row or null content is cleaned up the same way and reported as file not found.
		if(in == null) {
			if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                }
                catch(SQLException e) {
                }
            }

			if(stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                }
                catch(SQLException e) {
                }
            }

			this.space.getPool().releaseConnection(con);
			throw new IOException("File not found: " + path);
		}
	}

	public void dispose() {
		// The guard makes the release run once, so the connection is not returned to the pool
		// twice.
		if(!over) {
			over = true;

			if(rs != null) {
                try {
                    rs.close();
                    rs = null;
                }
                catch(SQLException e) {
                }
            }

			if(stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                }
                catch(SQLException e) {
                }
            }

			space.getPool().releaseConnection(con);
		}
	}

	public String getPath() {
		return path;
	}

	// Called to get a single byte from the Stream.
	// This method should either return value of the byte dereferenced into an
	// integer, or -1 if EOF has been reached.
	@Override
    public int read() throws IOException {
		// Once disposed, the read forms return -1 while skip returns 0.
		if(over) {
			return -1;
		}

		try {
			return in.read();
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}
	
	@Override
    public int read(byte[] b) throws IOException {
		if(over) {
			return -1;
		}

		try {
			// Goes through this class's three-argument read, which has the same guard and sets
			// failed the same way.
			return read(b, 0, b.length);
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}

	@Override
    public int read(byte[] b, int off, int len) throws IOException {
		if(over) {
			return -1;
		}

		try {
			return in.read(b, off, len);
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}

	@Override
    public long skip(long n) throws IOException {
		if(over) {
			return 0L;
		}

		try {
			return in.skip(n);
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}
	
	@Override
    public int available() throws IOException {
		if(over) {
			return 0;
		}

		try {
			return in.available();
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}
	
	@Override
    public void close() throws IOException {
		if(over) {
			return;
		}

		// The finally block runs dispose even when the inner close throws.
		try {
			in.close();
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
		finally {
			dispose();
		}
	}

	@Override
    public synchronized void mark(int readlimit) {
		if(over) {
			return;
		}

		in.mark(readlimit);
	}

	@Override
    public synchronized void reset() throws IOException {
		if(over) {
			return;
		}

		try {
			in.reset();
		}
		catch(IOException ex) {
			failed = true;
			throw ex;
		}
	}

	@Override
    public boolean markSupported() {
		if(over) {
			return false;
		}

		return in.markSupported();
	}

	@Override
    protected void finalize() throws Throwable {
		// Returns the connection if the stream was never closed.
		dispose();
		super.finalize();
	}
}
