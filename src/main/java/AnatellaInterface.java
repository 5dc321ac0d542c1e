/**
 * Declares the native methods, backed by the AnatellaJDBC library loaded when the class
 * initializes, that supply connection settings and SQL and receive column metadata, rows, row
 * counts and errors.
 */
public class AnatellaInterface {

    static {
        System.loadLibrary("AnatellaJDBC");
    }

    public native String[] getJDBCClassUrlUserPassSQL(int i, String s );
    public native void sendMeta( String[] refColName, char[] refColType );
    public native void sendData( String[] sData , double[] dData , boolean[] nullData );
    public native void sendError( String sStackTrace );
    public native void sendError2( String sStackTrace );
    public native String getJDBCSQL();
    public native String getJDBCSQL2( long n );

}
