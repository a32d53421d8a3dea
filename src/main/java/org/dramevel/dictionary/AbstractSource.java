package org.dramevel.dictionary;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.schlichtherle.io.File;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.AlternateNamesAware;
import org.dramevel.api.DataSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.AlternateNameUtils;
import org.dramevel.util.HttpCookieManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the base class for all dictionary sources.
 */
public abstract class AbstractSource {
  /**
   * Splitters trim each piece but keep empty ones, so "a | |b" on the pipe splitter gives ["a",
   * "", "b"].
   */
  public static final String DEFAULT_PROPERTIES_RESOURCE_NAME = "processor-default";
  public static final String SOURCE_PROPS = "org.dramevel.dictionary.Sources";
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractSource.class);
  protected static final Splitter sf_pipeSplitter = Splitter.on("|").trimResults();
  protected static final Splitter sf_colonSplitter = Splitter.on(":").trimResults();
  protected static final Splitter sf_tabSplitter = Splitter.on("\t").trimResults();
  protected static final Splitter sf_commaSplitter = Splitter.on(",").trimResults();
  /**
   * Set lazily by getDownloadDir unless setDownloadDir ran first.
   */
  private File m_dataDir;
  private Set<File> m_dataFiles = Sets.newHashSet();

  public AbstractSource() {
  }

  /**
   * Loads local data files into a source: {@code AbstractSource <source class> <file>...}. The
   * source class is a full name or a name relative to {@code org.dramevel.dictionary}, e.g.
   * {@code gene.datasource.NcbiGeneInfoSource}.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: AbstractSource <source class> <data file>...");
      System.exit(1);
    }
    String className = args[0].startsWith("org.") ? args[0] : "org.dramevel.dictionary." + args[0];
    AbstractSource source = (AbstractSource)Class.forName(className).getDeclaredConstructor().newInstance();
    try {
      // as downloadData does: some sources write their results into the download folder
      //noinspection ResultOfMethodCallIgnored
      source.getDownloadDir().mkdirs();
      for (int x = 1; x < args.length; x++) {
        source.addDataFile(new File(args[x]));
      }
      source.processFiles();
    } finally {
      source.close();
    }
  }

  /**
   * Get the PGKB references for this data source.
   *
   */
  @SuppressWarnings({"unused", "SameReturnValue"})
  public abstract DataSource getDataSource();

  /**
   * Get the data URL(s).
   *
   */
  @SuppressWarnings("WeakerAccess")
  public abstract String[] getUrls();

  /**
   * Get the directory the source is located in.
   *
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public File getDownloadDir() {
    // Defaults to DOWNLOAD_DIR/<short name of the data source>, computed once and then kept.
    if (m_dataDir == null) {
      m_dataDir = new File(DictionaryUtils.DOWNLOAD_DIR, getDataSource().getShortName());
    }
    return m_dataDir;
  }

  /**
   * Set the directory the data sources will use.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public void setDownloadDir(String path) {
    m_dataDir = new File(path);
  }

  /**
   * Get the data files this source uses.
   */
  @SuppressWarnings("WeakerAccess")
  public Set<File> getDataFiles() {
    // Returns the backing set itself, so callers that change it change what processFiles will
    // load.
    return m_dataFiles;
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public void addDataFile(File file) {
    m_dataFiles.add(file);
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public void removeDataFile(File file) {
    m_dataFiles.remove(file);
  }

  /**
   * Map a compressed file to the text file inside it, stripping off the package extension.
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  protected File handleCompressedFile(File file) {
    String filename = file.getName();
    if (filename.endsWith(".gz")) {
      // For an archive such as "genes.gz" this addresses the entry "genes.txt" inside it, since
      // this File type treats archives as directories.
      return new File(file, filename.substring(0, filename.lastIndexOf(".gz")) + ".txt");
    } else if (filename.endsWith(".zip")) {
      return new File(file, filename.substring(0, filename.lastIndexOf(".zip")) + ".txt");
    } else {
      // Only the exact lower-case ".gz" and ".zip" suffixes are mapped; anything else passes
      // through unchanged.
      return file;
    }
  }

  /**
   * Get the persistent filename to save data to.
   *
   */
  @SuppressWarnings("unused")
  protected String getDownloadedFilenameHint() {
    // Null means the name is taken from the last URL segment. A non-null hint is used only when
    // there is exactly one URL.
    return null;
  }

  /**
   * Download the data needed for the source.
   *
   * @param replaceFile true to replace files that were already downloaded
   */
  public void downloadData(boolean replaceFile) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Downloading " + getDataSource().getDisplayName() + " data...");
    }
    //noinspection ResultOfMethodCallIgnored
    getDownloadDir().mkdirs();
    HttpCookieManager cookieMgr = new HttpCookieManager();
    for (String url : getUrls()) {
      String filename;
      // With several URLs every file keeps its URL name, so the hint cannot make them overwrite
      // each other.
      if (getUrls().length == 1 && getDownloadedFilenameHint() != null) {
        filename = getDownloadedFilenameHint();
      } else {
        filename = url.substring(url.lastIndexOf("/") + 1);
      }
      File file = new File(getDownloadDir(), filename);
      DictionaryUtils.downloadFile(url, file, replaceFile, cookieMgr);
      // if this is an archive, use the files inside it instead of the archive itself
      if (file.isArchive()) {
        // Archive entries replace the archive in the data file set; an archive that lists as null
        // adds nothing.
        File[] files = (File[]) file.listFiles();
        if (files != null) {
          for (File archiveFile : files) {
            addDataFile(archiveFile);
          }
        }
      } else {
        addDataFile(file);
      }
    }
  }

  protected String[] buildUrlList(String baseUrl, String filePattern) throws PgkbException {
    List<String> urlList = Lists.newArrayList();
    FTPClient ftpClient = null;
    try {
      URL url = new URL(baseUrl);
      ftpClient = new FTPClient();
      ftpClient.connect(url.getHost());
      ftpClient.login("anonymous", "guest@downloads.example");
      FTPFile[] ftpFiles = ftpClient.listFiles(url.getFile());
      List<FTPFile> ftpFileList = Arrays.asList(ftpFiles);
      Pattern pattern = Pattern.compile(filePattern);
      for (FTPFile ftpFile : ftpFileList) {
        Matcher matcher = pattern.matcher(ftpFile.getName());
        if (matcher.matches()) {
          urlList.add(url.toString() + "/" + ftpFile.getName());
        }
      }
      ftpClient.disconnect();
    } catch (IOException ex) {
      throw new PgkbException("Error getting list of files", ex);
    } finally {
      if (ftpClient != null) {
        try {
          ftpClient.disconnect();
        } catch (IOException ex) {
          sf_logger.error("Failed to close FTP client", ex);
        }
      }
    }

    return urlList.toArray(new String[urlList.size()]);
  }

  /**
   * Process the data file(s) for a data source.
   */
  public void processFiles() throws PgkbException {
    // Files are loaded in hash set order, so no load may depend on another file having gone first.
    for (File file : m_dataFiles) {
      storeData(file);
    }
  }

  /**
   * Actually write the data to the database.
   *
   * @param file file to process
   */
  protected void storeData(File file) throws PgkbException {
    File workingFile = file;

    // A gzip file is loaded from its uncompressed ".txt" copy beside it.
    if (file.getAbsolutePath().toLowerCase().endsWith(".gz")) {
      workingFile = DictionaryUtils.gunzipDataFile(file);
    }

    // make sure the file ends with .dat so sqlLoader doesn't get confused
    if (!workingFile.getName().contains(".")) {
      // If the rename fails the file is loaded under its original name.
      File datFile = new File(workingFile + ".dat");
      if (workingFile.renameTo(datFile)) {
        workingFile = datFile;
      }
    }

    // find the control file
    URL url = getClass().getResource(getClass().getSimpleName() + ".class");
    if (url == null) {
      throw new PgkbException("Cannot figure out directory class is in");
    }
    try {
      File classFile = new File(url.getFile());
      // Two levels up from the class file's directory, e.g. X.class in .../org/dramevel/dictionary
      // gives .../org/dramevel/db/ctl/<short name>.ctl. This needs the class resource to resolve
      // to a file path.
      File controlFile = new File(new File(classFile.getParent()).getParent() + "/db/ctl/" +
          getDataSource().getShortName() + ".ctl");
      if (!controlFile.exists()) {
        throw new PgkbException("Cannot find control file " + controlFile.getCanonicalPath());
      }

      DictionaryUtils.runSqlLoader(controlFile, workingFile);
    } catch (IOException ex) {
      throw new PgkbException("Cannot figure out control directory");
    }
  }

  /**
   * Clear out the given table in the database.
   *
   * @param session the session
   * @param tableName table to clear out
   */
  public void clearAll(Session session, String tableName) throws PgkbException {
    // purge table first
    try {
      // Deletes every row and commits at once; any failure, including in the commit, comes back as
      // PgkbException.
      Query query = session.createSQLQuery("delete from " + tableName);
      query.executeUpdate();
      HibernateUtils.commit(session);
    } catch (Exception ex) {
      throw new PgkbException("Error clearing out table", ex);
    }
  }

  /**
   * Write a set of alternate names for a given object directly to the db.
   *
   * @param session session
   * @param altNames Set<String> of alternative names
   * @param type type of name
   * @param source source of the alt name
   * @param object object
   */
  @SuppressWarnings({"WeakerAccess"})
  protected void storeAltNames(Session session,
      Set<String> altNames, AlternateNameType type, DataSource source, AccessionIdentifier object)
      throws PgkbException {
    for (String name : altNames) {
      // Names the object already has are skipped. The object must also implement
      // AlternateNamesAware or the cast fails.
      if (!AlternateNameUtils.containsName((AlternateNamesAware)object, name)) {
        AlternateName altName = AlternateNameUtils.newAltName(session, name, source, type);
        altName.setObject(object);
      }
    }
  }

  /**
   * Cleanup.
   */
  public void close() {
  }

}
