/*
 * Reads SQL text from the file named by the first argument, or from standard input, and parses it
 * with the SQLParser rule picked by the second argument into a UniformSQL. It then prints that
 * object's SQL string and writes its XML to a file, with timestamps printed before and after.
 */
package fendato.uql.util.sqlparser;

import fendato.uql.jdbc.UniformSQL;

import java.sql.Time;

/**
 * Test the SQL Parser.<p>
 */
class Main {
	public static String now() {
		// The first call stores its time in originTime, so diff starts at 0; calls at 1000 and
		// 1250 ms print diff 0 and 250.
		long this_time = System.currentTimeMillis();

		if (originTime == 0) {
			originTime = this_time;
		}

		return (new Time(this_time)) + "[ms:" + this_time + "]" +
			"[diff:" + (this_time - originTime) + "]";
	}

	public static void main(String[] argv) {
		UniformSQL usql = new UniformSQL();
		boolean dflag = false;
		boolean sflag = false;
		boolean sfflag = false;
		boolean expflag = false;

		// An unrecognized second argument leaves every flag false, so the default rule runs.
		if (argv.length > 1 && argv[1] != null) {
			if (argv[1].equals("-d")) {
				dflag = true;
			}
			else if (argv[1].equals("-s")) {
				sflag = true;
			}
			else if (argv[1].equals("-sf")) {
				sfflag = true;
			}
			else if (argv[1].equals("-exp")) {
				expflag = true;
			}
		}

		System.out.println(now());

		try {
			SQLLexer l;

			if (argv.length > 0) {
				l = new SQLLexer(new java.io.FileInputStream(argv[0]));
			}
			else {
				l = new SQLLexer(new java.io.DataInputStream(System.in));
			}

			SQLParser p = new SQLParser(l);

			// Only value_exp is called without usql.
			if(dflag)
				p.direct_select_stmt_n_rows_debug(usql);
			else if (sflag)
				p.only_select(usql);
			else if (sfflag)
				p.only_select_from(usql);
			else if (expflag)
				p.value_exp();
			else
				p.direct_select_stmt_n_rows(usql);

			System.out.println("oracle:" + usql.getSQLString());

			java.io.PrintWriter writer = null;
			try {
				// The output path comes from the sqlparser.output system property; if the file
				// cannot be opened, the program exits with status 0.
				writer = new java.io.PrintWriter(
					   new java.io.FileOutputStream(
						System.getProperty("sqlparser.output", "c:\\parserresult.xml")), true);
			}
			catch(Exception e) {
				e.printStackTrace();
				System.exit(0);
			}

			usql.writeXML(writer);
			writer.close();
		}
		catch (Exception e) {
			// Prints whatever SQL the parser collected before the failure.
			System.err.println(usql.getSQLString());
			System.err.println("exception:" + e);
			e.printStackTrace();
		}

		System.out.println(now());
	}

	/**
	 * Zero means the first now() call has not happened yet.
	 */
	private static long originTime = 0;
}
