package org.dramevel.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedSet;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.lang.StringUtils;
import org.dramevel.api.MappingRegion;
import org.dramevel.api.MappingRegionTypeEnum;
import org.dramevel.api.OrganismType;
import org.dramevel.api.Region;
import org.dramevel.api.Strand;
import org.dramevel.db.DbMappingRegion;
import org.dramevel.db.DbRegion;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ServiceNotAvailableException;
import org.dramevel.xml.axis.ExtendedEnumMappingFactory;
import org.dramevel.xml.axis.ReaderMappingFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for aligning sequences using gfClient/gfServer or BLAT web service.
 */
@SuppressWarnings("WeakerAccess")
public class BlatRunner {
  public static final String DEFAULT_BLAT_RESOURCE_NAME = "blat";
  // properties
  public static final String PARAM_WORK_DIR = "blat.workDir";
  public static final String PARAM_GF_CLIENT = "blat.gfClient";
  public static final String PARAM_GF_SERVER = "blat.gfServer";
  public static final String PARAM_WEB_CLIENT = "blat.webClient";
  public static final String PARAM_RETRY_COUNT = "blat.retry";
  public static final String PARAM_LIST = "blat.list";
  /**
   * These three prefixes take the suffix shortName.build, with .1, .2 and so on for further
   * servers of the same build.
   */
  public static final String PARAM_SERVER = "blat.server.";
  public static final String PARAM_PARAMS = "blat.params.";
  public static final String PARAM_NIB_DIR = "blat.nibDir.";

  private static final Logger sf_logger = LoggerFactory.getLogger(BlatRunner.class);

  // indexes of PSL columns
  private static final int COL_NUM_MATCHING_BASES = 0;
  private static final int COL_NUM_UNMATCHED_BASES = 1;
  private static final int COL_NUM_MATCHING_REPEATED_BASES = 2;
  private static final int COL_NUM_INSERTS_IN_QUERY = 4;
  private static final int COL_NUM_INSERTS_IN_TARGET = 6;
  private static final int COL_QUERY_STRAND = 8;
  private static final int COL_QUERY_LENGTH = 10;
  private static final int COL_START_POSITION_IN_QUERY = 11;
  private static final int COL_STOP_POSITION_IN_QUERY = 12;
  private static final int COL_TARGET_NAME = 13;
  private static final int COL_START_POSITION_IN_TARGET = 15;
  private static final int COL_STOP_POSITION_IN_TARGET = 16;
  private static final int COL_BLOCK_COUNT = 17;
  private static final int COL_BLOCK_SIZES = 18;
  private static final int COL_START_POSITIONS_IN_QUERY = 19;
  private static final int COL_START_POSITIONS_IN_TARGET = 20;

  private File m_gfServer;
  private File m_gfClient;
  private File m_workDir;
  private String m_webClient;
  private int m_retryCount = 2;
  /**
   * Maps organism to build version to the servers for that build, which are tried in list order.
   */
  private Map<OrganismType, Map<String, List<BlatCallProperties>>> m_assemblies = Maps.newHashMap();
  private int m_maxAlignableChunkLength = 25000;

  /**
   * Reads binaries, work directory, web client, retry count and the available assemblies from the given bundle.
   */
  public BlatRunner(ResourceBundle propertyBundle) throws ServiceNotAvailableException {
    PropertiesEvaluator properties = new PropertiesEvaluator(propertyBundle);

    // check for gfServer binary
    m_gfServer = new File(properties.getProperty(PARAM_GF_SERVER));
    // A missing binary is kept as null. isBlatServerRunning then throws, and every runGfClient
    // attempt fails, so the web client is used.
    if (!m_gfServer.exists()) {
      m_gfServer = null;
    }

    // check for gfClient
    m_gfClient = new File(properties.getProperty(PARAM_GF_CLIENT));
    if (!m_gfClient.exists()) {
      m_gfClient = null;
    }

    // check for work directory
    m_workDir = new File(properties.getProperty(PARAM_WORK_DIR));
    if (!m_workDir.exists()) {
      //noinspection ResultOfMethodCallIgnored
      m_workDir.mkdir();
    } else if (!m_workDir.isDirectory()) {
      throw new ServiceNotAvailableException("Invalid work directory: " + m_workDir.getPath());
    }

    // is there a webClient and do we have retries
    m_webClient = properties.getProperty(PARAM_WEB_CLIENT);
    // The default of 2 stays in effect when the property is missing.
    try {
      m_retryCount = properties.getIntProperty(PARAM_RETRY_COUNT);
    } catch (MissingResourceException ex) {
      // ignore
    }
    // A value of zero or less would skip every attempt in the retry loops.
    if (m_retryCount < 1) {
      sf_logger.warn("Retry count cannot be less than 1, resetting to 1");
      m_retryCount = 1;
    }

    // load configuration information about servers, parameters and nibs
    String list = properties.getProperty(PARAM_LIST);
    if (StringUtils.isNotEmpty(list)) {
      String[] items = list.split(",");
      for (String item : items) {
        // Each comma-separated item must have the form organism:build with a colon. Surrounding
        // whitespace is stripped.
        String[] line = StringUtils.strip(item).split(":");
        OrganismType organismType = OrganismType.lookupByName(line[0]);

        Map<String, List<BlatCallProperties>> buildVersions = m_assemblies.get(organismType);
        if (buildVersions == null) {
          buildVersions = Maps.newHashMap();
          m_assemblies.put(organismType, buildVersions);
        }

        // build version can be listed only once
        if (!buildVersions.containsKey(line[1])) {
          List<BlatCallProperties> callProps = Lists.newArrayList();
          try {
            // loop ends when the next nibDir property is missing
            for (int y = 0; ;y++) {
              // Entry 0 uses the suffix shortName.build, and later entries add .1, .2 and so on.
              // The numbering must be contiguous, because the first missing nibDir key throws
              // MissingResourceException and ends the loop.
              String suffix = organismType.getShortName() + "." + line[1];
              if (y > 0) {
                suffix += "." + y;
              }

              File nibDir = new File(properties.getProperty(PARAM_NIB_DIR + suffix));
              if ((!nibDir.exists()) || (!nibDir.isDirectory())) {
                sf_logger.error("'" + nibDir.getPath() + "' is not a valid directory");
                // An invalid directory skips only this entry. The index still advances, so later
                // numbered entries are still read.
                continue;
              }

              BlatCallProperties callProp = new BlatCallProperties();

              // A missing server or params key also throws MissingResourceException and ends the
              // loop, dropping this entry and every later one.
              callProp.ic_server = properties.getProperty(PARAM_SERVER + suffix);
              callProp.ic_params = properties.getProperty(PARAM_PARAMS + suffix);
              callProp.ic_nibDir = nibDir;

              callProps.add(callProp);
            }
          } catch (MissingResourceException ex) {
            // ignore
          }
          // Stored even when empty. runGfClient then returns null for this build, so alignment
          // goes to the web client.
          buildVersions.put(line[1], callProps);
        }

      }
    }
  }

  /**
   * Creates a new runner from the "blat" bundle on every call.
   */
  public static BlatRunner getBlatRunner() throws ServiceNotAvailableException {
    return new BlatRunner(ResourceBundle.getBundle(DEFAULT_BLAT_RESOURCE_NAME));
  }

  public String getWebClient() {
    return m_webClient;
  }

  public void setWebClient(String webClient) {
    m_webClient = webClient;
  }

  /**
   * Returns a map of available assemblies, where key is an organism type and value is a map of
   * build versions to their call properties (could be empty if we don't have nibs).
   */
  public Map<OrganismType, Map<String, List<BlatCallProperties>>> getAvailableAssemblies() {
    // The internal map itself is returned, so changes to it affect later alignments.
    return m_assemblies;
  }

  /**
   * Max length of alignable chunk. Used to split bigger alignments into several jobs automatically.
   */
  public int getMaxAlignableChunkLength() {
    return m_maxAlignableChunkLength;
  }

  public void setMaxAlignableChunkLength(int maxAlignableChunkLength) {
    // Must be positive. With zero, align divides by zero for any non-empty sequence.
    m_maxAlignableChunkLength = maxAlignableChunkLength;
  }

  /**
   * Check if {@code gfServer} is running for given assembly.
   */
  public boolean isBlatServerRunning(OrganismType organism, String buildVersion)
      throws ServiceNotAvailableException {

    if (m_gfServer == null) {
      throw new ServiceNotAvailableException("Cannot acces gfServer binary");
    }

    Map<String, List<BlatCallProperties>> buildVersions = m_assemblies.get(organism);
    if (buildVersions == null) {
      return false;
    }

    List<BlatCallProperties> callProps = buildVersions.get(buildVersion);
    if ((callProps == null) || callProps.isEmpty()) {
      sf_logger.warn("No call properties for " + buildVersion);
      return false;
    }

    for (BlatCallProperties callProp : callProps) {
      StringBuilder sb = new StringBuilder(50).append(m_gfServer.getPath()).append(" status ").append(callProp.ic_server);

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Checking " + callProp.ic_server + " with: '" + sb.toString() + "'");
      }

      // Each server is tried up to m_retryCount times, in list order, and the first zero exit
      // status means it is running. A non-zero exit and an exception both count as a failed
      // attempt.
      for (int x = 0; x < m_retryCount; x++) {
        try {
          Process process = Runtime.getRuntime().exec(sb.toString());
          int exitVal = process.waitFor();
          if (exitVal != 0) {
            continue;
          }

          return true;
        } catch (Exception ex) {
          // does not really matter why
          sf_logger.warn("Error checking status", ex);
        }
      }
    }

    return false;
  }

  /**
   * Perform an alignment. Sequences longer than {@link #getMaxAlignableChunkLength()} are aligned in
   * overlapping chunks and merged into a single result.
   */
  public SortedSet<BlatResult> align(OrganismType organism, String buildVersion, String sequence) throws PgkbException {

    // make a few simple checks
    if (organism == null) {
      // Empty strings are also reported as NullPointerException.
      throw new NullPointerException("organism is null");
    }
    if (StringUtils.isEmpty(buildVersion)) {
      throw new NullPointerException("buildVersion is empty");
    }
    if (StringUtils.isEmpty(sequence)) {
      throw new NullPointerException("sequence is empty");
    }

    // we pass smaller sequences directly to BLAT
    if (sequence.length() <= m_maxAlignableChunkLength) {
      return doAlignment(organism, buildVersion, sequence);
    }

    // we have to deal with larger sequences...
    // split into chunks that we can process
    int numSegments = sequence.length() / m_maxAlignableChunkLength;
    if ((sequence.length() % m_maxAlignableChunkLength) != 0) {
      numSegments ++;
    }

    // set overlap -- not too big
    final int overlap = m_maxAlignableChunkLength > 100 ? 100 : m_maxAlignableChunkLength / 2;

    // align each part and append the results to previous part
    BlatResult previousResult = null;
    for (int i = 0; i < numSegments; i++) {
      int start = i * m_maxAlignableChunkLength;
      int end = start + m_maxAlignableChunkLength;

      // create overlap
      if (start > 0) {
        start -= overlap;
      }

      // make sure we don't go beyond
      if (end > sequence.length()) {
        end = sequence.length();
      }

      String blatSequence = sequence.substring(start, end);
      SortedSet<BlatResult> results = doAlignment(organism, buildVersion, blatSequence);
      BlatResult result = results.first();
      // Each chunk, overlap included, must be matched base for base by the first result of its
      // sorted set, or the whole alignment is aborted. An empty result set makes first() throw
      // NoSuchElementException here instead.
      if (result.getNumMatchingBases() != (end - start)) {
        throw new LongSequenceAlignmentException("Error aligning long sequence (more than " +
            m_maxAlignableChunkLength + " bases): imperfect alignment");
      }

      if (previousResult == null) {
        previousResult = result;
      } else {
        // Only the bases past the overlap are added. With a chunk length of 25000 and a 60000-base
        // sequence, chunk 1 spans 24900..50000 and adds 25000, and chunk 2 spans 49900..60000 and
        // adds 10000, for 60000 in total.
        appendResult(previousResult, result, (end - start) - overlap);
      }
    }

    // The merged result is returned as the only element.
    SortedSet<BlatResult> results = Sets.newTreeSet();
    results.add(previousResult);

    return results;
  }

  /**
   * Appends the result to previous one. We require strand and target to be the same and the result must have a
   * single block.
   */
  void appendResult(BlatResult previousResult, BlatResult result, int length) throws LongSequenceAlignmentException {

    // The merged result keeps one block, so a chunk whose alignment is split into several blocks
    // cannot be appended.
    if (result.getBlocks().size() > 1) {
      throw new LongSequenceAlignmentException("Multiple blocks not supported");
    }

    if (previousResult.getQueryStrand() != result.getQueryStrand()) {
      throw new LongSequenceAlignmentException("Error aligning long sequence (more than " +
          m_maxAlignableChunkLength + " bases): different query strands");
    }

    if (!previousResult.getTargetName().equalsIgnoreCase(result.getTargetName())) {
      throw new LongSequenceAlignmentException("Error aligning long sequence (more than " +
          m_maxAlignableChunkLength + " bases): different chromosomes");
    }

    // length counts only the new query bases, because the overlap was already counted in the
    // previous result.
    previousResult.setNumMatchingBases(previousResult.getNumMatchingBases() + length);
    previousResult.setQueryStopPosition(previousResult.getQueryStopPosition() + length);

    // Both results must have at least one block. Only the first block of the previous result is
    // extended, so it keeps spanning the whole merged query.
    Region prevRegion = previousResult.getBlocks().first();
    Region curRegion = result.getBlocks().first();
    // On the plus strand later query bases lie at larger genomic positions, so the target stop
    // moves. On the minus strand they lie at smaller positions, so the target start moves.
    if (result.getQueryStrand() == Strand.PLUS) {
      previousResult.setTargetStopPosition(result.getTargetStopPosition());

      prevRegion.setGpStopPosition(curRegion.getGpStopPosition());
    } else {
      previousResult.setTargetStartPosition(result.getTargetStartPosition());
      prevRegion.setGpStopPosition(curRegion.getGpStopPosition());
    }
    prevRegion.setStopPosition(prevRegion.getStopPosition() + length);
  }

  /**
   * This should handle up to {@link #m_maxAlignableChunkLength} bases.
   */
  private SortedSet<BlatResult> doAlignment(OrganismType organism, String buildVersion, String sequence) throws PgkbException {
    BufferedReader reader = null;
    try {
      // The local gfClient is preferred, and the web client is tried only when runGfClient returns
      // null. An IOException while parsing local output is not retried on the web.
      reader = runGfClient(organism, buildVersion, sequence);
      if (reader != null) {
        return parsePsl(reader);
      }
    } catch (IOException ex) {
      throw new PgkbException("Error parsing results", ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          // ignore
        }
      } else {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Couldn't run gfClient");
        }
      }
    }

    // try web
    try {
      reader = runWebClient(m_webClient, organism, buildVersion, sequence);
      if (reader == null) {
        throw new IOException("null result from web client [" + m_webClient + "]");
      }
      return parsePsl(reader);
    } catch (IOException ex) {
      throw new PgkbException("Error parsing results", ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          // ignore
        }
      }
    }

  }

  /**
   * Locates appropriate {@code gfServer} and runs {@code gfClient} with it to perform alignment.
   * @return {@link BufferedReader} of the PSL file or {@code null} if no BLAT server could be used
   */
  public BufferedReader runGfClient(OrganismType organism, String buildVersion, String sequence) {
    Map<String, List<BlatCallProperties>> buildVersions = m_assemblies.get(organism);
    if (buildVersions == null) {
      sf_logger.warn("Don't have assembly for " + organism);
      return null;
    }

    List<BlatCallProperties> callProps = buildVersions.get(buildVersion);
    if ((callProps == null) || callProps.isEmpty()) {
      sf_logger.warn("Don't know how to run gfClient");
      return null;
    }

    for (BlatCallProperties callProp : callProps) {

      // server, parameters and sequence directory (gfClient runs in the nib directory)
      final String cmd = callProp.ic_server + " " + callProp.ic_params + " .";

      // Each configured server gets m_retryCount attempts, in list order, and the first success
      // wins. Returning null after every attempt fails sends doAlignment to the web client.
      for (int attempt = 0; attempt < m_retryCount; attempt++) {
        try {
          // A missing gfClient binary also surfaces here as a PgkbException. It is logged once per
          // attempt, and the method ends up returning null.
          return runGfClient(cmd, callProp.ic_nibDir, sequence);
        } catch (PgkbException ex) {
          sf_logger.warn("Error running gfClient using [" + cmd + "]", ex);
        }
      }
    }

    return null;
  }
  /**
   * Runs {@code gfClient} to perform alignment.
   * @return {@link BufferedReader} of the PSL file
   * @throws PgkbException if gfClient is not available or fails
   */
  private BufferedReader runGfClient(String params, File nibDir, String sequence) throws PgkbException {

    if (m_gfClient == null) {
      throw new ServiceNotAvailableException("Cannot access gfClient binary");
    }

    File outFile = null;
    File inFile = null;
    BufferedReader reader = null;
    try {
      String baseName = m_workDir.getPath() + "/" + Long.toString(System.currentTimeMillis());
      outFile = new File(baseName + ".psl");
      inFile = new File(baseName + ".fa");

      StringBuilder sb = new StringBuilder(50).append(m_gfClient.getPath()).append(" ").append(params)
          .append(" ").append(inFile.getPath()).append(" ").append(outFile.getPath());

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Running gfClient: '" + sb.toString() + "'");
      }

      // create input file
      createInputFile(inFile, sequence);

      // execute gfClient
      Process process = Runtime.getRuntime().exec(sb.toString(), null, nibDir);
      int exitVal = process.waitFor();
      if (exitVal == 0) {
        // read output into memory so the file can be deleted
        reader = new BufferedReader(new FileReader(outFile));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          builder.append(line).append("\n");
        }
        return  new BufferedReader(new StringReader(builder.toString()));
      }

      StringWriter strWriter = new StringWriter();
      PrintWriter logWriter = new PrintWriter(strWriter);

      // build error message from process output
      logWriter.print("Tried running: [");
      logWriter.print(sb.toString());
      logWriter.print("] in [");
      logWriter.print(nibDir);
      logWriter.print("] but: [");

      // Standard error is read only when standard output produced no lines.
      if (!readMessage(process.getInputStream(), logWriter)) {
        readMessage(process.getErrorStream(), logWriter);
      }

      logWriter.print("]");
      logWriter.close();

      throw new PgkbException(strWriter.toString());

    } catch (PgkbException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new PgkbException("Error occurred while trying to run gfClient", ex);
    } finally {
      if ((inFile != null) && inFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        inFile.delete();
      }
      // The reader is closed before the output file is deleted, since some platforms refuse to
      // delete an open file. Both temporary files are removed on success and on failure.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          // do nothing
        }
      }
      if ((outFile != null) && outFile.exists()) {
        //noinspection ResultOfMethodCallIgnored
        outFile.delete();
      }
    }
  }

  private void createInputFile(File file, String sequence) throws IOException {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(file));
      writer.write(">input");
      writer.newLine();

      StringReader reader = new StringReader(sequence);
      char [] cbuf = new char[200];
      int len;
      // The sequence is written in lines of at most 200 characters, so 450 characters become lines
      // of 200, 200 and 50. read returns -1 at the end, which stops the loop.
      while ((len = reader.read(cbuf)) > 0) {
        writer.write(cbuf, 0, len);
        writer.newLine();
      }
      writer.flush();

    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex) {
          // do nothing
        }
      }
    }
  }

  /**
   * Reads through entire message and sends it to output, ending each line with a period.
   * @return true if any line was read
   */
  private boolean readMessage(InputStream in, PrintWriter out) throws IOException {
    boolean gotMessage = false;
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    while ((line = reader.readLine()) != null) {
      out.print(line);
      // A line that already ends in a period is followed directly by the next one, so "a." then
      // "b" gives "a.b. ".
      if (!line.endsWith(".")) {
        out.print(". ");
      }
      gotMessage = true;
    }
    return gotMessage;
  }

  /**
   * Runs a remote blat client ({@code webClient}).
   * @param uri URI of webservice
   * @param organism organism type
   * @param buildVersion version of the assembly
   * @param sequence sequence
   * @return {@link BufferedReader} of the PSL file as returned by the web service
   * @throws PgkbException if the web service call fails
   */
  public BufferedReader runWebClient(String uri, OrganismType organism, String buildVersion, String sequence) throws PgkbException {
    try {
      Service service = new Service();
      Call call = (Call)service.createCall();

      // deal with custom types
      call.registerTypeMapping(OrganismType.class, ExtendedEnumMappingFactory.XML_TYPE, ExtendedEnumMappingFactory.class, ExtendedEnumMappingFactory.class);
      call.registerTypeMapping(BufferedReader.class, ReaderMappingFactory.XML_TYPE, ReaderMappingFactory.class, ReaderMappingFactory.class);

      call.setTargetEndpointAddress(uri);
      // The endpoint URI also serves as the namespace of the align operation.
      call.setOperationName(new QName(uri, "align"));

      return (BufferedReader)call.invoke(new Object[] {organism, buildVersion, sequence});

    } catch (Exception ex) {
      throw new PgkbException("Error occured while trying to run BLAT web service", ex);
    }
  }

  /**
   * Parses PSL output into {@link BlatResult}s, converting positions to a 1-based coordinate system.
   *
   * @param reader result from gfClient or webClient
   * @return tree set with {@link BlatResult}s
   * @throws IOException if the stream cannot be read line by line
   */
  public SortedSet<BlatResult> parsePsl(BufferedReader reader) throws IOException {

    SortedSet<BlatResult> results = Sets.newTreeSet();
    String line;
    while ((line = reader.readLine()) != null) {
      // Every line is parsed as a tab-separated data row. A header or blank line makes the column
      // indexing or number parsing throw.
      String [] cols = line.split("\\t");

      Strand strand = cols[COL_QUERY_STRAND].startsWith("+") ? Strand.PLUS : Strand.MINUS;

      SortedSet<Region> blocks = null;
      // With zero blocks, blocks stays null and the result carries no regions.
      int blockCount = Integer.parseInt(cols[COL_BLOCK_COUNT]);
      if (blockCount > 0) {
        // PSL block lists end with a comma, and split drops the trailing empty string, so "10,20,"
        // yields two entries.
        String[] blockSizes = cols[COL_BLOCK_SIZES].split(",");
        String[] qStarts = cols[COL_START_POSITIONS_IN_QUERY].split(",");
        String[] tStarts = cols[COL_START_POSITIONS_IN_TARGET].split(",");

        // on the minus strand, query starts are counted from the end of the query
        long queryLength = Long.parseLong(cols[COL_QUERY_LENGTH]);

        blocks = Sets.newTreeSet();
        for (int x = 0; x < blockCount; x++) {
          Region region = new DbRegion();
          long length = Long.parseLong(blockSizes[x]);
          long startPos = Long.parseLong(tStarts[x]);
          if (strand == Strand.PLUS) {
            // +1 for conversion to 1-based coordinate system
            region.setGpStartPosition(startPos + 1);
            region.setGpStopPosition(startPos + length);

            startPos = Long.parseLong(qStarts[x]);
            // +1 for conversion to 1-based coordinate system
            region.setStartPosition(startPos + 1);
            region.setStopPosition(startPos + length);
          } else {

            // for minus strand the genomic positions are reversed
            region.setGpStartPosition(startPos + length);
            region.setGpStopPosition(startPos + 1);

            // convert query start from reverse-complement to forward coordinates
            startPos = queryLength - Long.parseLong(qStarts[x]);

            region.setStartPosition(startPos - length + 1);
            region.setStopPosition(startPos);
          }
          blocks.add(region);
        }
      }
      // Overall starts get +1 while stops stay as read, because a 0-based exclusive end equals the
      // 1-based inclusive end. Results that compare equal collapse into one entry in the tree set.
      results.add(new BlatResult(
          Long.parseLong(cols[COL_NUM_MATCHING_BASES]),
          Long.parseLong(cols[COL_NUM_UNMATCHED_BASES]),
          Long.parseLong(cols[COL_NUM_MATCHING_REPEATED_BASES]),
          Long.parseLong(cols[COL_NUM_INSERTS_IN_QUERY]),
          Long.parseLong(cols[COL_NUM_INSERTS_IN_TARGET]),
          strand,
          Long.parseLong(cols[COL_START_POSITION_IN_QUERY]) + 1,
          Long.parseLong(cols[COL_STOP_POSITION_IN_QUERY]),
          cols[COL_TARGET_NAME],
          Long.parseLong(cols[COL_START_POSITION_IN_TARGET]) + 1,
          Long.parseLong(cols[COL_STOP_POSITION_IN_TARGET]),
          blocks));
    }
    return results;
  }

  /**
   * Gets a sorted collection of {@link MappingRegion}s generated from a given set of BLAT result blocks.
   */
  public SortedSet<MappingRegion> getMappingRegions(Strand strand, long seqLength, SortedSet<Region> blocks) throws PgkbException {

    SortedSet<MappingRegion> mappingRegions = Sets.newTreeSet();

    // if the first region does not start at position 1, we have an insertion at start
    if (blocks.first().getStartPosition() != 1) {
      Region firstRegion = blocks.first();
      MappingRegion mr = new DbMappingRegion();
      mr.setType(MappingRegionTypeEnum.INSERTION);
      mr.setStartPosition(1L);
      mr.setStopPosition(firstRegion.getStartPosition() - 1);
      if (strand == Strand.PLUS) {
        // For example, a first block starting at query 6 and genome 101 gives an insertion of
        // query 1..5 placed at genome 100.
        mr.setGpStartPosition(firstRegion.getGpStartPosition() - 1);
      } else {
        mr.setGpStartPosition(firstRegion.getGpStartPosition() + 1);
      }
      mr.setGpStopPosition(mr.getGpStartPosition());
      mappingRegions.add(mr);
    }

    Region prevRegion = null;
    for (Region region : blocks) {
      // add gap between previous and current region
      if (prevRegion != null) {
        MappingRegion mr = new DbMappingRegion();
        // When blocks are adjacent in the query, the gap can only be in the genome and is recorded
        // as a deletion. Any query gap is recorded as an insertion, even if the genome also has a
        // gap there.
        if ((prevRegion.getStopPosition() + 1) != region.getStartPosition()) {
          mr.setType(MappingRegionTypeEnum.INSERTION);
          mr.setStartPosition(prevRegion.getStopPosition() + 1);
          mr.setStopPosition(region.getStartPosition() - 1);
          if (strand == Strand.PLUS) {
            mr.setGpStartPosition(prevRegion.getGpStopPosition());
          } else {
            mr.setGpStartPosition(region.getGpStartPosition());
          }
          mr.setGpStopPosition(mr.getGpStartPosition());
        } else {
          // regions are adjacent in the query, so the gap is a deletion in the target
          mr.setType(MappingRegionTypeEnum.DELETION);
          mr.setStartPosition(prevRegion.getStopPosition());
          mr.setStopPosition(mr.getStartPosition());
          if (strand == Strand.PLUS) {
            // For example, blocks at 101..150 and 161..200 give a deletion of 151..160, anchored
            // at the last query base of the previous block.
            mr.setGpStartPosition(prevRegion.getGpStopPosition() + 1);
            mr.setGpStopPosition(region.getGpStartPosition() - 1);
          } else {
            // The minus-strand deletion is stored high to low, like minus blocks: a previous
            // gpStop of 161 and a next gpStart of 150 give 160..151.
            mr.setGpStartPosition(prevRegion.getGpStopPosition() - 1);
            mr.setGpStopPosition(region.getGpStartPosition() + 1);
          }
        }
        mappingRegions.add(mr);
      }

      // add current region
      MappingRegion mr = new DbMappingRegion();
      mr.setType(MappingRegionTypeEnum.NORMAL);
      mr.setRegion(region);
      mappingRegions.add(mr);

      prevRegion = region;
    }

    // For example, a last block ending at 95 in a 100-base query gives a trailing insertion of
    // 96..100.
    if ((prevRegion != null) && (prevRegion.getStopPosition() < seqLength)) {
      MappingRegion mr = new DbMappingRegion();
      mr.setType(MappingRegionTypeEnum.INSERTION);
      mr.setStartPosition(prevRegion.getStopPosition() + 1);
      mr.setStopPosition(seqLength);
      if (strand == Strand.PLUS) {
        mr.setGpStartPosition(prevRegion.getGpStopPosition());
      } else {
        mr.setGpStartPosition(prevRegion.getGpStopPosition() - 1);
      }
      mr.setGpStopPosition(mr.getGpStartPosition());
      mappingRegions.add(mr);
    }

    return mappingRegions;
  }

  /**
   * Information about how to reach a BLAT server for one assembly: the server, the gfClient parameters
   * and the nib directory, read from the {@code blat.server.}, {@code blat.params.} and {@code blat.nibDir.}
   * properties.
   */
  private static class BlatCallProperties {
    private String ic_server;
    private String ic_params;
    private File ic_nibDir;
  }
}
