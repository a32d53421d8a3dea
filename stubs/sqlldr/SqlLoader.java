/*
 * Reads the command line into a parameter map and parses the control file with regular expressions
 * into a Control holding its Column list. It turns that list into one parameterized INSERT whose
 * placeholders are tied to field names, and runs it over a JDBC connection for each line of the
 * data file, writing rejected lines to the bad file and the report to the log. One data line is
 * always one logical record here: SQL*Loader can also join physical lines into one record with
 * CONTINUEIF or CONCATENATE, which this stub does not read.
 */
package sqlldr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle SQL*Loader ({@code sqlldr}, run by the script {@code stubs/sqlldr/sqlldr}, which
 * DictionaryUtils.runSqlLoader runs as named by {@code sqlLoader.path} in processor-default.properties):
 * {@code sqlldr user/password[@//host:port/database] data=<file> control=<file.ctl> log=<file> bad=<file>}.
 * It loads the data file into the HSQLDB database that stands in for Oracle, as the control file
 * says: {@code OPTIONS (SKIP=n, ERRORS=n)}, {@code INFILE} (the data argument wins), the load method
 * ({@code INSERT} into an empty table, {@code APPEND}, {@code REPLACE} or {@code TRUNCATE}),
 * {@code INTO TABLE}, {@code FIELDS TERMINATED BY} (a character, {@code X'hh'} or {@code WHITESPACE})
 * with {@code OPTIONALLY ENCLOSED BY}, {@code TRAILING NULLCOLS} and the column list (a column per
 * field, {@code FILLER} fields, datatypes, SQL strings in double quotes that name fields as
 * {@code :field}, and {@code EXPRESSION "sql"} columns that read no field). Each record's values go
 * to the database as parameters. Rejected records go to the bad file, the report to the log file;
 * the exit code is 0 when every record loaded, 2 when some were rejected, 1 when nothing could be
 * loaded and 3 when the load stopped part way.
 */
public final class SqlLoader {
  private static final Pattern sf_options = Pattern.compile("(?is)^\\s*OPTIONS\\s*\\(([^)]*)\\)");
  private static final Pattern sf_infile = Pattern.compile("(?is)\\bINFILE\\s+('([^']*)'|\"([^\"]*)\"|(\\S+))");
  private static final Pattern sf_method = Pattern.compile("(?is)\\b(INSERT|APPEND|REPLACE|TRUNCATE)\\b");
  private static final Pattern sf_table = Pattern.compile("(?is)\\bINTO\\s+TABLE\\s+(\"[^\"]+\"(?:\\.\"[^\"]+\")?|[\\w$#.]+)");
  private static final Pattern sf_terminated = Pattern.compile("(?is)\\bTERMINATED\\s+BY\\s+(X'([0-9A-F]+)'|'([^']*)'|\"([^\"]*)\"|WHITESPACE)");
  private static final Pattern sf_enclosed = Pattern.compile("(?is)\\bENCLOSED\\s+BY\\s+('([^']*)'|\"([^\"]*)\")");
  private static final Pattern sf_nullcols = Pattern.compile("(?is)\\bTRAILING\\s+NULLCOLS\\b");
  private static final Pattern sf_bind = Pattern.compile(":\"?([A-Za-z_][\\w$#]*)\"?");
  private static final int sf_commitEvery = 1000;

  private SqlLoader() {
  }

  /** One entry of the column list. */
  private static final class Column {
    private String m_name;
    /** reads a field of the record */
    private boolean m_isField = true;
    /** a field that is read but not loaded */
    private boolean m_isFiller;
    /** SQL string with :field references, or null for the plain value */
    private String m_sql;
  }

  /** The parts of a control file this stand-in reads. */
  private static final class Control {
    private int m_skip;
    private int m_errors = 50;
    private String m_infile;
    private String m_method = "INSERT";
    private String m_table;
    /** null splits on white space */
    private String m_terminator;
    private String m_enclosure;
    private boolean m_trailingNullcols;
    private final List<Column> m_columns = new ArrayList<>();
  }


  /**
   * Loads as SQL*Loader does; see the class comment for the arguments.
   */
  public static void main(String[] args) {
    Map<String, String> params = new HashMap<>();
    for (String arg : args) {
      int equals = arg.indexOf('=');
      if (equals > 0) {
        params.put(arg.substring(0, equals).toLowerCase(Locale.ROOT), arg.substring(equals + 1));
      } else if (!params.containsKey("userid")) {
        params.put("userid", arg);
      }
    }
    if (params.get("userid") == null || params.get("control") == null) {
      System.err.println("usage: sqlldr user/password[@//host:port/database] control=<file.ctl> [data=<file>] [log=<file>] [bad=<file>] [skip=n] [errors=n]");
      System.exit(1);
    }
    File controlFile = new File(params.get("control"));
    String base = controlFile.getName().replaceFirst("\\.[^.]*$", "");
    File logFile = new File(params.getOrDefault("log", base + ".log"));
    int exitCode;
    try (PrintWriter log = new PrintWriter(logFile, StandardCharsets.UTF_8)) {
      log.println("SQL*Loader stand-in (stubs/sqlldr), HSQLDB standing in for Oracle");
      log.println();
      exitCode = load(params, controlFile, log);
    } catch (IOException ex) {
      System.out.println("SQL*Loader-500: Unable to open file (" + logFile + "): " + ex.getMessage());
      exitCode = 1;
    }
    System.exit(exitCode);
  }

  private static int load(Map<String, String> params, File controlFile, PrintWriter log) {
    Control control;
    try {
      control = parse(new String(Files.readAllBytes(controlFile.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | IllegalArgumentException ex) {
      log.println("SQL*Loader-350: Syntax error in control file " + controlFile + ": " + ex.getMessage());
      System.out.println("SQL*Loader-350: Syntax error in control file " + controlFile);
      return 1;
    }
    if (params.containsKey("skip")) {
      control.m_skip = Integer.parseInt(params.get("skip"));
    }
    if (params.containsKey("errors")) {
      control.m_errors = Integer.parseInt(params.get("errors"));
    }
    String dataName = params.getOrDefault("data", control.m_infile);
    // INFILE * is not read: SQL*Loader takes the data after BEGINDATA in the control file, while
    // this stub stops with exit code 1.
    if (dataName == null || dataName.equals("*")) {
      log.println("SQL*Loader-500: No data file named (data in the control file is not read by this stand-in)");
      return 1;
    }
    File dataFile = new File(dataName);
    File badFile = new File(params.getOrDefault("bad", dataFile.getPath().replaceFirst("\\.[^./]*$", "") + ".bad"));
    log.println("Control File:   " + controlFile);
    log.println("Data File:      " + dataFile);
    log.println("  Bad File:     " + badFile);
    log.println("Number to skip: " + control.m_skip);
    log.println("Errors allowed: " + control.m_errors);
    log.println();
    log.println("Table " + control.m_table + ", loaded from every logical record.");
    log.println("Insert option in effect for this table: " + control.m_method);
    log.println("TRAILING NULLCOLS option in effect: " + (control.m_trailingNullcols ? "yes" : "no"));
    log.println();
    for (Column column : control.m_columns) {
      log.println(String.format("   %-30s %s", column.m_name,
          column.m_isFiller ? "FILLER FIELD" : column.m_isField ? (column.m_sql == null ? "CHARACTER" : "SQL string \"" + column.m_sql + "\"")
              : "EXPRESSION \"" + column.m_sql + "\""));
    }
    log.println();

    String[] connect = parseConnect(params.get("userid"));
    int read = 0;
    int loaded = 0;
    int rejected = 0;
    int skipped = 0;
    boolean stopped = false;
    try (Connection connection = DriverManager.getConnection(connect[0], connect[1], connect[2]);
         BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
         PrintWriter bad = new PrintWriter(badFile, StandardCharsets.UTF_8)) {
      connection.setAutoCommit(false);
      prepareTable(connection, control);
      List<String> fieldNames = new ArrayList<>();
      for (Column column : control.m_columns) {
        if (column.m_isField) {
          fieldNames.add(column.m_name.toUpperCase(Locale.ROOT));
        }
      }
      List<String> binds = new ArrayList<>();
      try (PreparedStatement insert = connection.prepareStatement(insertSql(control, binds))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (skipped < control.m_skip) {
            skipped++;
            continue;
          }
          read++;
          try {
            List<String> fields = split(line, control);
            if (fields.size() < fieldNames.size() && !control.m_trailingNullcols) {
              throw new IllegalArgumentException("Column not found before end of logical record (use TRAILING NULLCOLS)");
            }
            for (int x = 0; x < binds.size(); x++) {
              int field = fieldNames.indexOf(binds.get(x));
              if (field < 0) {
                throw new IllegalArgumentException("no field named " + binds.get(x));
              }
              String value = field < fields.size() ? fields.get(field) : null;
              // Datatypes and date masks from the column list are not applied: every value is
              // bound as a string for the database to convert, where SQL*Loader converts each
              // field by its datatype first.
              insert.setString(x + 1, value == null || value.isEmpty() ? null : value);
            }
            insert.executeUpdate();
            loaded++;
            if (loaded % sf_commitEvery == 0) {
              connection.commit();
              System.out.println("Commit point reached - logical record count " + read);
            }
          } catch (SQLException | IllegalArgumentException ex) {
            rejected++;
            bad.println(line);
            log.println("Record " + (read + skipped) + ": Rejected - Error on table " + control.m_table + ".");
            log.println(ex.getMessage());
            log.println();
            if (rejected > control.m_errors) {
              log.println("MAXIMUM ERROR COUNT EXCEEDED - Above statistics reflect partial run.");
              stopped = true;
              break;
            }
          }
        }
      }
      connection.commit();
      System.out.println("Commit point reached - logical record count " + read);
    } catch (SQLException | IOException ex) {
      log.println("SQL*Loader-704: Internal error: " + ex.getMessage());
      System.out.println("SQL*Loader-704: Internal error: " + ex.getMessage());
      return loaded == 0 ? 1 : 3;
    }
    log.println();
    log.println("Table " + control.m_table + ":");
    log.println("  " + loaded + " Rows successfully loaded.");
    log.println("  " + rejected + " Rows not loaded due to data errors.");
    // WHEN clauses, discard files and all-null records are not handled, so these counts always
    // print zero.
    log.println("  0 Rows not loaded because all WHEN clauses were failed.");
    log.println("  0 Rows not loaded because all fields were null.");
    log.println();
    log.println("Total logical records skipped:   " + skipped);
    log.println("Total logical records read:      " + read);
    log.println("Total logical records rejected:  " + rejected);
    log.println("Total logical records discarded: 0");
    if (rejected == 0) {
      //noinspection ResultOfMethodCallIgnored
      badFile.delete();
    }
    // A load stopped by the error limit exits with 3 here; SQL*Loader gives 2, its warning code,
    // for a discontinued load and keeps 3 for fatal errors.
    return stopped ? 3 : rejected > 0 ? 2 : 0;
  }

  /**
   * user/password[@[//]host[:port][/database]] as a JDBC URL, user and password.
   */
  private static String[] parseConnect(String userid) {
    String database = "//localhost:9001/dramevel";
    int at = userid.indexOf('@');
    if (at >= 0) {
      database = userid.substring(at + 1);
      userid = userid.substring(0, at);
      if (!database.startsWith("//")) {
        database = "//" + database;
      }
    }
    int slash = userid.indexOf('/');
    String user = slash < 0 ? userid : userid.substring(0, slash);
    String password = slash < 0 ? "" : userid.substring(slash + 1);
    return new String[] {"jdbc:hsqldb:hsql:" + database, user, password};
  }

  private static void prepareTable(Connection connection, Control control) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      if (control.m_method.equals("REPLACE") || control.m_method.equals("TRUNCATE")) {
        // TRUNCATE also clears the table with DELETE here, rather than with TRUNCATE TABLE as
        // SQL*Loader does.
        statement.executeUpdate("DELETE FROM " + control.m_table);
      } else if (control.m_method.equals("INSERT")) {
        try (java.sql.ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + control.m_table)) {
          rows.next();
          if (rows.getLong(1) > 0) {
            throw new SQLException("SQL*Loader-601: For INSERT option, table must be empty.  Error on table " + control.m_table);
          }
        }
      }
    }
  }

  /**
   * The INSERT of one record; <code>binds</code> gets the field name of each parameter in order.
   */
  private static String insertSql(Control control, List<String> binds) {
    StringBuilder names = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (Column column : control.m_columns) {
      if (column.m_isFiller) {
        continue;
      }
      if (names.length() > 0) {
        names.append(", ");
        values.append(", ");
      }
      names.append(column.m_name);
      if (column.m_sql == null) {
        values.append('?');
        binds.add(column.m_name.toUpperCase(Locale.ROOT));
      } else {
        Matcher bind = sf_bind.matcher(column.m_sql);
        StringBuffer sql = new StringBuffer();
        while (bind.find()) {
          binds.add(bind.group(1).toUpperCase(Locale.ROOT));
          bind.appendReplacement(sql, "?");
        }
        bind.appendTail(sql);
        values.append(sql);
      }
    }
    return "INSERT INTO " + control.m_table + " (" + names + ") VALUES (" + values + ")";
  }

  private static List<String> split(String line, Control control) {
    List<String> fields = new ArrayList<>();
    if (control.m_terminator == null) {
      for (String field : line.trim().split("\\s+")) {
        fields.add(unenclose(field, control.m_enclosure));
      }
      return fields;
    }
    int start = 0;
    while (start <= line.length()) {
      int end;
      if (control.m_enclosure != null && line.startsWith(control.m_enclosure, start)) {
        // The next enclosure character always ends the field, whereas SQL*Loader reads two
        // enclosure characters in a row inside an enclosed field as one literal character.
        int close = line.indexOf(control.m_enclosure, start + 1);
        end = close < 0 ? line.length() : line.indexOf(control.m_terminator, close + 1);
        if (end < 0) {
          end = line.length();
        }
        fields.add(unenclose(line.substring(start, end), control.m_enclosure));
      } else {
        end = line.indexOf(control.m_terminator, start);
        if (end < 0) {
          end = line.length();
        }
        fields.add(line.substring(start, end));
      }
      start = end + control.m_terminator.length();
    }
    return fields;
  }

  private static String unenclose(String field, String enclosure) {
    if (enclosure != null && field.length() >= 2 * enclosure.length() && field.startsWith(enclosure) && field.endsWith(enclosure)) {
      return field.substring(enclosure.length(), field.length() - enclosure.length());
    }
    return field;
  }

  private static Control parse(String text) {
    // comments run from -- to the end of the line
    text = text.replaceAll("(?m)--.*$", "");
    Control control = new Control();
    Matcher matcher = sf_options.matcher(text);
    if (matcher.find()) {
      for (String option : matcher.group(1).split(",")) {
        String[] pair = option.split("=");
        if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("SKIP")) {
          control.m_skip = Integer.parseInt(pair[1].trim());
        } else if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("ERRORS")) {
          control.m_errors = Integer.parseInt(pair[1].trim());
        }
      }
      text = text.substring(matcher.end());
    }
    int open = columnListStart(text);
    if (open < 0) {
      throw new IllegalArgumentException("no column list");
    }
    String head = text.substring(0, open);
    matcher = sf_infile.matcher(head);
    if (matcher.find()) {
      control.m_infile = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
    }
    matcher = sf_method.matcher(head);
    if (matcher.find()) {
      control.m_method = matcher.group(1).toUpperCase(Locale.ROOT);
    }
    matcher = sf_table.matcher(head);
    if (!matcher.find()) {
      throw new IllegalArgumentException("no INTO TABLE");
    }
    control.m_table = matcher.group(1);
    matcher = sf_terminated.matcher(head);
    if (matcher.find()) {
      if (matcher.group(2) != null) {
        StringBuilder terminator = new StringBuilder();
        for (int x = 0; x + 1 < matcher.group(2).length(); x += 2) {
          terminator.append((char)Integer.parseInt(matcher.group(2).substring(x, x + 2), 16));
        }
        control.m_terminator = terminator.toString();
      } else if (matcher.group(3) != null || matcher.group(4) != null) {
        control.m_terminator = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
      }
    } else {
      throw new IllegalArgumentException("no FIELDS TERMINATED BY");
    }
    matcher = sf_enclosed.matcher(head);
    if (matcher.find()) {
      control.m_enclosure = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }
    control.m_trailingNullcols = sf_nullcols.matcher(head).find();
    for (String spec : splitColumns(text.substring(open + 1, text.lastIndexOf(')')))) {
      control.m_columns.add(parseColumn(spec.trim()));
    }
    return control;
  }

  /** The opening parenthesis of the column list: the first one after INTO TABLE. */
  private static int columnListStart(String text) {
    Matcher table = sf_table.matcher(text);
    if (!table.find()) {
      return -1;
    }
    boolean quoted = false;
    for (int x = table.end(); x < text.length(); x++) {
      char c = text.charAt(x);
      if (c == '\'') {
        quoted = !quoted;
      } else if (c == '(' && !quoted) {
        return x;
      }
    }
    return -1;
  }

  private static List<String> splitColumns(String list) {
    List<String> specs = new ArrayList<>();
    int depth = 0;
    boolean single = false;
    boolean dbl = false;
    int start = 0;
    for (int x = 0; x < list.length(); x++) {
      char c = list.charAt(x);
      if (c == '\'' && !dbl) {
        single = !single;
      } else if (c == '"' && !single) {
        dbl = !dbl;
      } else if (!single && !dbl) {
        if (c == '(') {
          depth++;
        } else if (c == ')') {
          depth--;
        } else if (c == ',' && depth == 0) {
          specs.add(list.substring(start, x));
          start = x + 1;
        }
      }
    }
    if (!list.substring(start).trim().isEmpty()) {
      specs.add(list.substring(start));
    }
    return specs;
  }

  private static Column parseColumn(String spec) {
    Column column = new Column();
    Matcher name = Pattern.compile("^(\"[^\"]+\"|[\\w$#]+)\\s*(.*)$", Pattern.DOTALL).matcher(spec);
    if (!name.matches()) {
      throw new IllegalArgumentException("bad column " + spec);
    }
    column.m_name = name.group(1).replace("\"", "");
    String rest = name.group(2);
    Matcher sql = Pattern.compile("\"((?:[^\"]|\"\")*)\"\\s*$", Pattern.DOTALL).matcher(rest);
    if (sql.find()) {
      column.m_sql = sql.group(1).replace("\"\"", "\"");
      rest = rest.substring(0, sql.start());
    }
    String upper = rest.toUpperCase(Locale.ROOT);
    // Only FILLER and EXPRESSION change how a column is read; CONSTANT, SEQUENCE and RECNUM
    // columns still take a field here, while SQL*Loader fills them without reading the record.
    if (upper.matches("(?s).*\\b(BOUND)?FILLER\\b.*")) {
      column.m_isFiller = true;
    } else if (upper.matches("(?s).*\\bEXPRESSION\\b.*")) {
      column.m_isField = false;
    }
    return column;
  }
}
