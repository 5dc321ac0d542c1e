/*
 * Runs SQL over JDBC for the native side, which supplies the driver classes, URL, credentials, SQL
 * and mode. Modes "2" and "4" run updates and pass each row count to getJDBCSQL2, which returns
 * the next statement or null. Other modes run queries and send the column names and types once
 * through sendMeta. Mode "1" stops there; the rest send each row through sendData and ask
 * getJDBCSQL for further queries, whose columns must match the first. An exception is sent back as
 * stack-trace text, and the statement and connection are then closed.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class AnatellaJDBC {

  public static void main(String[] args) {
	
	// Both arguments are needed: the first must parse as an int, and parseInt runs outside any try
	// block.
	if ( args.length < 2 ) {
		return;
	}
	int i, ns, nd, refNC;
	int iSQL, nc, columnType;
	double dd;
	String sStackTrace;
	boolean numIsFloat, notUseInt64;
	AnatellaInterface ai = new AnatellaInterface();
	String[] vs = ai.getJDBCClassUrlUserPassSQL( Integer.parseInt(args[0]), args[1] ) ;
	// vs <- c(myClass, url, user, pass, ssql, mode, notUseInt64, numIsFloat)
	String myClass = vs[0];
	String url = vs[1];
	String user = vs[2];
	String password = vs[3];
	String ssql = vs[4];
	String mode = vs[5];
	Connection conn = null;
	Statement stmt = null;
	// The update path reads only vs[6], and the query path reads only vs[7].
	if ( mode.equals( "2" ) || mode.equals( "4" ) ) {
		try {
			notUseInt64 = vs[6].equals( "1" );
			String[] myClassA = myClass.split(";");
			// Each semicolon-separated class name is loaded, last to first, so its driver can
			// register with DriverManager; "a.Driver;b.Driver" loads b.Driver before a.Driver.
			for (i = myClassA.length; i>0 ;) { Class.forName(myClassA[--i]); }
			// With an empty user, the URL-only overload is used and the password is ignored.
			if (user.length() > 0) {
				conn = DriverManager.getConnection(url, user, password);
			} else {
				conn = DriverManager.getConnection(url);
			}
			stmt = conn.createStatement();
			int nRowsAffected;
			// vs[6] equal to "1" selects int row counts; otherwise counts come from
			// executeLargeUpdate as long.
			if ( notUseInt64 ) {
				// The do-while always runs the first statement, and a null from getJDBCSQL2 ends
				// the loop.
				do {
					nRowsAffected = stmt.executeUpdate( ssql );
					ssql = ai.getJDBCSQL2( nRowsAffected );
				} while ( ssql != null );
			} else {
				do {
					long nRowsAffectedLong = stmt.executeLargeUpdate( ssql );
					ssql = ai.getJDBCSQL2( nRowsAffectedLong );
				} while ( ssql != null );
			}
			stmt.close();
			conn.close();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			sStackTrace = sw.toString();
			// Update-path failures are reported through sendError2, while query failures go
			// through sendError.
			ai.sendError2( sStackTrace );
			// On failure the statement (with its result set) and the connection are closed here.
			try {
				if ( stmt != null ) stmt.close();
				if ( conn != null ) conn.close();
			} catch (Exception e2) { }
		}
	} else {
		try {
			numIsFloat = vs[7].equals( "1" );
			String[] myClassA = myClass.split(";");
			for (i = myClassA.length; i>0;) { Class.forName(myClassA[--i]); }
			if (user.length() > 0) {
				conn = DriverManager.getConnection(url, user, password);
			} else {
				conn = DriverManager.getConnection(url);
			}

			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(ssql);
			ResultSetMetaData metaData = rs.getMetaData();
			nc = metaData.getColumnCount();
			ns = 0;
			nd = 0;
			refNC = nc;  //  init
			iSQL = 1;    //  init
			String refColName[] = new String[ nc ];
			char refColType[] = new char[ nc ];
			int idxString[] = new int[ nc ];
			int idxDouble[] = new int[ nc ];
			// Each column is typed from its JDBC type: 'F' columns are read as double and 'U'
			// columns as string, with their 1-based positions kept in idxDouble and idxString. For
			// example, VARCHAR, INTEGER, DOUBLE with numIsFloat false gives U,U,F, idxString [1,2]
			// and idxDouble [3].
			for ( i=0 ; i<nc ; i++ ) {
				refColName[i] = metaData.getColumnName(i+1);
				columnType = metaData.getColumnType(i+1);
				switch( columnType ) {
					case java.sql.Types.DECIMAL :
					case java.sql.Types.NUMERIC :
					case java.sql.Types.INTEGER :
					case java.sql.Types.BIGINT :
						if ( numIsFloat ) {
							idxDouble[ nd++ ] = i+1;
							refColType[i] = 'F';
							break;
						}
						// otherwise read as a string
					default  :
						idxString[ ns++ ] = i+1;
						refColType[i] = 'U';
						break;
					case java.sql.Types.FLOAT :
					case java.sql.Types.REAL :
					case java.sql.Types.DOUBLE :
						idxDouble[ nd++ ] = i+1 ;
						refColType[i] = 'F';
						break;
				}
			}			
			ai.sendMeta( refColName, refColType );
	    // Mode "1" calls getJDBCSQL once, ignores its result and closes without reading any rows.
	    if ( mode.equals( "1" ) ) {
	      ai.getJDBCSQL();
	      stmt.close();
	      conn.close();
	      return;
	    }
			// The first query's column counts size these buffers, and they are reused for every
			// row and every later query. nullData covers only the double columns; a NULL string
			// arrives as a null entry in sData.
			String[] sData = new String[ ns ];
			double[] dData = new double[ nd ];
			boolean[] nullData = new boolean[ nd ];
			// every further SQL statement must yield the same columns as the first one
			while (true) {
				while (rs.next()) {
					for ( i=ns; i-- > 0 ; ) {
						sData[i] = rs.getString( idxString[i] );
					}
					for ( i=nd; i-- > 0 ; ) {
						dd = rs.getDouble( idxDouble[i] ) ;
						if ( ! rs.wasNull() ) {
							// For a NULL value, dData[i] keeps the value from an earlier row, so
							// only nullData[i] marks it as missing.
							dData[i] = dd;
							nullData[i] = false;
						} else {
							nullData[i] = true;
						}
					}
					ai.sendData( sData , dData , nullData );
				}
				rs.close();
				ssql = ai.getJDBCSQL();
				if ( ssql == null ) {
					break;
				}
				// we have more sql
				iSQL++;
				rs = stmt.executeQuery(ssql);
				metaData = rs.getMetaData();
				nc = metaData.getColumnCount();
				// A mismatch in column count, name or type category throws, and the exception
				// reaches sendError.
				if ( nc != refNC ) {
					throw new Exception( "Invalid number of columns (" + refNC + "!=" + nc + ") in SQL statement number " + iSQL );
				}
				for ( i=0 ; i<nc ; i++ ) {
					if ( ! refColName[i].equals( metaData.getColumnName(i+1) ) )  {
						throw new Exception( "Invalid column name at col position " + i + " in SQL statement number " + iSQL );
					}
					columnType = metaData.getColumnType(i+1);
					switch( columnType ) {
						case java.sql.Types.DECIMAL :
						case java.sql.Types.NUMERIC :
						case java.sql.Types.INTEGER :
						case java.sql.Types.BIGINT :
							// A numeric column must be in the category that numIsFloat chose for
							// the first query: 'F' if it is set, else 'U'.
							if ( refColType[i] != ( numIsFloat ? 'F' : 'U' ) ) {
								throw new Exception( "Invalid column type at col position " + i + " in SQL statement number " + iSQL );
							}
							break;
						case java.sql.Types.DOUBLE :
						case java.sql.Types.FLOAT :
						case java.sql.Types.REAL :
							if ( refColType[i] != 'F' ) {
								throw new Exception( "Invalid column type at col position " + i + " in SQL statement number " + iSQL );
							}
							break;
						default  :
							if ( refColType[i] != 'U' ) {
								throw new Exception( "Invalid column type at col position " + i + " in SQL statement number " + iSQL );
							}
							break;
					}
				}
				// We have now all the details of the meta-data
			}
			stmt.close();
			conn.close();
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			sStackTrace = sw.toString();
			ai.sendError( sStackTrace );
			// On failure the statement (with its result set) and the connection are closed here.
			try {
				if ( stmt != null ) stmt.close();
				if ( conn != null ) conn.close();
			} catch (Exception e2) { }
		}
	}
  }
}
