/*
 * Holds the settings and messages shared by submission processing. The constructor loads the
 * default properties bundle and reads the BLAT client and the per-organism assembly build versions
 * from it. Flags chosen by the caller steer later steps, and deleteObjects reads the force-delete
 * flag. Warnings and errors build up in lists, and hasErrors is what LifecycleHelper checks to
 * stop a deletion.
 */
package org.dramevel.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.dramevel.api.OrganismType;
import org.dramevel.util.PropertiesEvaluator;

/**
 * Global state for submission processing
 */
public class SubmissionContext {
  public static final String DEFAULT_PROPERTIES_RESOURCE_NAME = "processor-default";
  public static final String PROP_ASSEMBLY_BUILD_VERSION_BASE_KEY = "assembly.buildVersion.";
  /**
   * Property key holding the default BLAT web client.
   */
  private static final String sf_blatClient = "blat.webClient";

  private PropertiesEvaluator m_properties;
  private String m_defaultBlatWebClient;
  /**
   * An organism whose build-version key is missing has no entry here.
   */
  private Map<OrganismType, String> m_assemblyBuildVersionMap = Maps.newHashMap();
  private List<String>  m_warnings = Lists.newArrayList();
  private List<String> m_errors = Lists.newArrayList();
  private boolean m_updateExistingVariants;
  /**
   * Defaults to true; the other two flags default to false.
   */
  private boolean m_updateExistingSampleAlleleReports = true;
  private boolean m_forceDeleteSpecialObjects;

  public SubmissionContext() {
    // ResourceBundle.getBundle throws MissingResourceException when the bundle cannot be found, so
    // construction fails in that case.
    m_properties = new PropertiesEvaluator(ResourceBundle.getBundle(DEFAULT_PROPERTIES_RESOURCE_NAME));
    m_defaultBlatWebClient = m_properties.getProperty(sf_blatClient);
    for (OrganismType type : OrganismType.getAllSortedByName()) {
      try {
        // The key is the base key followed by the organism's short name; a missing key is caught
        // below and that organism is skipped.
        m_assemblyBuildVersionMap.put(type, getProperties().getProperty(PROP_ASSEMBLY_BUILD_VERSION_BASE_KEY + type.getShortName()));
      } catch (MissingResourceException ex) {
        // the build version doesn't exist in the properties
      }
    }
  }

  public final PropertiesEvaluator getProperties() {
    return m_properties;
  }

  public final String getDefaultBlatWebClient() {
    return m_defaultBlatWebClient;
  }

  public final Map<OrganismType, String> getAssemblyBuildVersionMap() {
    return m_assemblyBuildVersionMap;
  }

  public boolean isUpdateExistingSampleAlleleReports() {
    return m_updateExistingSampleAlleleReports;
  }

  public void setUpdateExistingSampleAlleleReports(boolean updateExistingSampleAlleleReports) {
    m_updateExistingSampleAlleleReports = updateExistingSampleAlleleReports;
  }

  public boolean isUpdateExistingVariants() {
    return m_updateExistingVariants;
  }

  public void setUpdateExistingVariants(boolean updateExistingVariants) {
    m_updateExistingVariants = updateExistingVariants;
  }

  public boolean isForceDeleteSpecialObjects() {
    return m_forceDeleteSpecialObjects;
  }

  public void setForceDeleteSpecialObjects(boolean forceDeleteSpecialObjects) {
    m_forceDeleteSpecialObjects = forceDeleteSpecialObjects;
  }

  public final boolean hasWarnings() {
    return m_warnings.size() != 0;
  }

  /**
   * Returns the field itself, so a caller's changes to the list are seen by this context.
   */
  public final List<String> getWarnings() {
    return m_warnings;
  }

  public final void addWarning(String warning) {
    m_warnings.add(warning);
  }

  /**
   * Becomes true after the first addError and stays true, because no method here removes errors.
   */
  public final boolean hasErrors() {
    return m_errors.size() != 0;
  }

  public final List<String> getErrors() {
    return m_errors;
  }

  public final void addError(String error) {
    m_errors.add(error);
  }
}
