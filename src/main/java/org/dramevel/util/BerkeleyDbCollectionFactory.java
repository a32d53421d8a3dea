/*
 * Creates Berkeley DB JE stored maps that share one environment directory, handing out a StoredMap
 * for each named or auto-named database. Setup opens the environment and a class-catalog database,
 * which every SerialBinding uses to record serialized class descriptions. Each getMap call opens
 * or reuses a database by id and wraps it with key and value bindings, taken from registerBiding
 * or built on demand from the catalog. close has to come last: it closes every opened database,
 * then the environment, and for a temporary factory deletes the whole data directory.
 */
package org.dramevel.util;

import com.google.common.collect.Maps;
import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handles all the BerkeleyDB "boiler-plate" code for setting up the database and
 * binding of class types.  Just create the BerkeleyDbCollectionFactory and use
 * getMap(Class, Class) and the Factory will handle creating and releasing resources.
 *
 */
public class BerkeleyDbCollectionFactory {
	private static final Logger sf_logger = LoggerFactory.getLogger(BerkeleyDbCollectionFactory.class);
	/**
	 * Database name reserved for the class catalog; it is stored in m_databases beside the map
	 * databases, so a map id equal to this string gets the catalog database itself.
	 */
	private static final String sf_catalogDb = "catalogDb";
	private File m_dataDir;
	private boolean m_isTemporary = true;
	private Environment m_databaseEnvironment;
	private DatabaseConfig m_databaseConfig;
	/**
	 * Open databases keyed by id, including the catalog; close walks this map, so each database
	 * opened through getDatabase is closed there.
	 */
	private Map<String, Database> m_databases = Maps.newHashMap();
	private StoredClassCatalog m_catalog;
	private Map<Class, EntryBinding> m_bindingMap = Maps.newHashMap();

	/**
	 * Automatically create a unique temporary directory inside the current working directory,
	 * and create a new database.
	 * @throws DatabaseException if there's a problem
	 */
	public BerkeleyDbCollectionFactory() throws DatabaseException {
		File dataDir = getUnusedSubdirectory();
		setup(dataDir, true);
	}

	public BerkeleyDbCollectionFactory(File dataDir, boolean isTemporary) throws DatabaseException {
		setup(dataDir, isTemporary);
	}

	/**
	 * Derives an unused subdirectory name.
	 * @return an unused subdirectory name
	 */
	public static File getUnusedSubdirectory() {
		File cwd = new File(System.getProperty("user.dir"));
		return getUnusedSubdirectory(cwd);
	}

	/**
	 * Derives an unused subdirectory name.
	 * @param workingDir an existing directory to start from
	 * @return an unused subdirectory name
	 */
	public static File getUnusedSubdirectory(File workingDir) {
		assert workingDir.isDirectory();

		// Candidate names are the working directory plus "bdb-" plus the current millisecond time,
		// and the loop retries until no file by that name exists; the directory is not created
		// here, and setup makes it with mkdir.
		String dirPrefix = workingDir.getAbsolutePath() + System.getProperty("file.separator") + "bdb-";
		File dataDir;
		do {
			dataDir = new File(dirPrefix + System.currentTimeMillis());
		} while (dataDir.exists());

		return dataDir;
	}

	public static void closeQuietly(EntityCursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (DatabaseException ex) {
				sf_logger.error("Error closing BerkeleyDB Cursor", ex);
			}
		}
	}

	public static void closeQuietly(EntityStore store) {
		if (store != null) {
			try {
				store.close();
			} catch (DatabaseException ex) {
				sf_logger.error("Error closing BerkeleyDB EntityStore", ex);
			}
		}
	}


	public static void closeQuietly(Environment dbEnv) {
		if (dbEnv != null) {
			try {
				dbEnv.close();
			} catch (DatabaseException ex) {
				sf_logger.error("Error closing BerkeleyDB environment", ex);
			}
		}
	}



	private void setup(File dataDir, boolean isTemporary) throws DatabaseException {
		m_dataDir = dataDir;
		if (!dataDir.exists()) {
			dataDir.mkdir();
		}
		m_isTemporary = isTemporary;
		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		m_databaseEnvironment = new Environment(dataDir, envConfig);
		m_databaseConfig = new DatabaseConfig();
		m_databaseConfig.setAllowCreate(true);
		// Deferred write is turned on only for temporary stores, whose data directory close
		// deletes.
		m_databaseConfig.setDeferredWrite(m_isTemporary);

		// The catalog must be open before any SerialBinding is built, because getBinding passes
		// m_catalog to each one.
		Database database = m_databaseEnvironment.openDatabase(null, sf_catalogDb, m_databaseConfig);
		m_databases.put(sf_catalogDb, database);
		m_catalog = new StoredClassCatalog(database);
	}

	/**
	 * Shuts down this BerkeleyDB resource.
	 */
	public void close() {
		// Databases are closed before the environment, which is shut next; an error is logged per
		// database so one failure does not stop the others from closing.
		for (Database db : m_databases.values()) {
			if (db != null) {
				try {
					db.close();
				} catch (DatabaseException ex) {
					sf_logger.error("Error closing BerkeleyDB", ex);
				}
			}
		}
		closeQuietly(m_databaseEnvironment);
		if (m_isTemporary) {
			try {
				FileUtils.deleteDirectory(m_dataDir);
			} catch (IOException ex) {
				sf_logger.error("Problem deleting BerkeleyDb data directory");
			}
		}
	}

	private String getAnonymousId() {
		String id = Long.toString(System.currentTimeMillis());
		// Retries until the millisecond id is not already a key in m_databases, so two quick
		// anonymous getMap calls get distinct databases.
		while (m_databases.containsKey(id)) {
			id = Long.toString(System.currentTimeMillis());
		}
		return id;
	}

	private Database getDatabase(String id) throws DatabaseException {
		Database database = m_databases.get(id);
		if (database == null) {
			database = m_databaseEnvironment.openDatabase(null, id, m_databaseConfig);
			m_databases.put(id, database);
		}
		return database;
	}

	private EntryBinding getBinding(Class clz) {
		EntryBinding o = m_bindingMap.get(clz);
		// An unregistered class gets a new SerialBinding over the shared catalog on each call; it
		// is not put into m_bindingMap, so only bindings from registerBiding are reused.
		if (o == null) {
			o = new SerialBinding(m_catalog, clz);
		}
		return o;
	}

	/**
	 * Creates Bindings for Objects.
	 */
	public void registerBiding(Class clz, EntryBinding binding) {
		m_bindingMap.put(clz, binding);
	}

	/**
	 * Get a Map.
	 */
	public StoredMap getMap(Class keyClass, Class valueClass) throws DatabaseException {
		return getMap(getAnonymousId(), keyClass, valueClass);
	}

	/**
	 * Get a Map.
	 */
	public StoredMap getMap(String id, Class keyClass, Class valueClass) throws DatabaseException {
		// The final true makes the map writable; repeat calls with the same id wrap the same
		// underlying database, so their maps see the same entries.
		return new StoredMap(getDatabase(id), getBinding(keyClass), getBinding(valueClass), true);
	}
}
