/*
 * Tests the AnatellaJDBC program by starting it in a separate JVM, writing a request file for it
 * and checking what it prints. run writes the request and passes it to exec, which starts the
 * process and collects its output, errors and exit code. Within one test, all run calls share one
 * H2 database file, so later calls see tables that earlier ones created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the program as the host does, with the stand-in library of stubs/ printing what it is handed. */
public class AnatellaJDBCTest {

  /**
   * A new folder is made for each test method, so each test also starts with an empty database.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Tests change these partway through, and the change applies to every later run call in the same
   * test.
   */
  private String driver = "org.h2.Driver", urlOptions = "";

  /** Runs the program with these arguments; returns its standard output, standard error and exit code. */
  private String[] exec(String... args) throws Exception {
    // Uses the running JVM's own java binary and classpath, so the child process loads the same
    // compiled classes.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=target", "-cp", System.getProperty("java.class.path"), "AnatellaJDBC"));
    cmd.addAll(Arrays.asList(args));
    File out = tmp.newFile(), err = tmp.newFile();
    // Both streams go to files, so nothing has to drain them while waitFor blocks.
    int code = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
    return new String[] {new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath())), "" + code};
  }

  /** Runs a request on the test's H2 database; flags are request lines 6 to 8 (mode, notUseInt64, numIsFloat). */
  private String[] run(String sql, String flags, String... further) throws Exception {
    File request = tmp.newFile();
    // For example, flags "2 1 0" become request lines "2", "1" and "0".
    String lines = driver + "\njdbc:h2:" + tmp.getRoot() + "/db" + urlOptions + "\n\n\n" + sql + "\n" + flags.replace(' ', '\n');
    // Further statements follow the flags, one per line.
    Files.write(request.toPath(), (lines + "\n" + String.join("\n", further)).getBytes());
    return exec("0", request.getPath());
  }

  @Test
  public void updatesHandBackEachRowCount() throws Exception {
    assertEquals("0\n2\n1\n", run("CREATE TABLE A(X INT)", "2 1 0", "INSERT INTO A VALUES (1), (2)", "INSERT INTO A VALUES (3)")[0]);
    assertEquals("0\n2\n1\n", run("CREATE TABLE B(X INT)", "4 0 0", "INSERT INTO B VALUES (1), (2)", "INSERT INTO B VALUES (3)")[0]);
    urlOptions = ";TRACE_LEVEL_SYSTEM_OUT=3"; // H2 prints each JDBC call: line 7 picks the update method
    assertTrue(run("DELETE FROM A", "2 1 0")[0].contains(".executeUpdate("));
    assertTrue(run("DELETE FROM B", "4 0 0")[0].contains(".executeLargeUpdate("));
  }

  @Test
  public void queryStreamsRowsOfEveryStatement() throws Exception {
    run("CREATE TABLE T(I INTEGER, D DECIMAL(5,2), F DOUBLE, S VARCHAR(5))", "2 1 0",
        "INSERT INTO T VALUES (1, 2.5, 0.25, 'a'), (NULL, NULL, NULL, NULL)");
    String sql = "SELECT * FROM T ORDER BY I NULLS LAST", again = "SELECT * FROM T WHERE I = 1";
    // The header is written once, as name:type, and the second statement's rows follow it with no
    // header of their own.
    assertEquals("I:U\tD:U\tF:F\tS:U\n1\t2.50\t0.25\ta\nNULL\tNULL\tNULL\tNULL\n1\t2.50\t0.25\ta\n", run(sql, "0 0 0", again)[0]);
    assertEquals("I:F\tD:F\tF:F\tS:U\n1\t2.5\t0.25\ta\nNULL\tNULL\tNULL\tNULL\n1\t2.5\t0.25\ta\n", run(sql, "3 0 1", again)[0]);
  }

  @Test
  public void metadataOnlySendsTheHeader() throws Exception {
    assertEquals("A:U\tB:F\n", run("SELECT 1 AS A, CAST(2 AS DOUBLE) AS B", "1 0 0", "SELECT 2 AS A, CAST(3 AS DOUBLE) AS B")[0]);
  }

  @Test
  public void failuresReportTheirCause() throws Exception {
    String[][] mismatches = {
      {"SELECT 1 AS A, 2 AS B", "SELECT 1 AS A", "A:U\tB:U\n1\t2\n", "Invalid number of columns (2!=1) in SQL statement number 2"},
      {"SELECT 1 AS A", "SELECT 1 AS B", "A:U\n1\n", "Invalid column name at col position 0 in SQL statement number 2"},
      {"SELECT 1 AS A", "SELECT CAST(1 AS DOUBLE) AS A", "A:U\n1\n", "Invalid column type at col position 0 in SQL statement number 2"}};
    // In each case the first statement's output still reaches standard output before the error
    // about statement 2.
    for (String[] m : mismatches) {
      String[] result = run(m[0], "0 0 0", m[1]);
      assertEquals(m[2], result[0]);
      assertTrue(result[1], result[1].contains(m[3]));
    }
    assertTrue(run("INSERT INTO NOPE VALUES (1)", "2 1 0")[1].contains("Table \"NOPE\" not found"));
    driver = "no.such.Driver";
    assertTrue(run("SELECT 1", "0 0 0")[1].contains("ClassNotFoundException"));
  }

  @Test
  public void tooFewArgumentsExitQuietly() throws Exception {
    // With only one argument the program prints nothing and exits with code 0.
    assertEquals(Arrays.asList("", "", "0"), Arrays.asList(exec("0")));
  }
}
