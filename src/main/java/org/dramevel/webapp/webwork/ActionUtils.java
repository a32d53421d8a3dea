package org.dramevel.webapp.webwork;

import com.opensymphony.xwork.ActionContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads upload data from the current ActionContext parameters, whose values are arrays; only the
 * first element is returned, and a missing name gives null.
 */
public class ActionUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(ActionUtils.class);


  private ActionUtils() {
  }


  /**
   * Retrieves the data file associated with the given parameter name.
   */
  public static File getDataFile(String fileParam) {
    File[] files = (File[])ActionContext.getContext().getParameters().get(fileParam);
    if (files != null) {
      return files[0];
    }
    return null;
  }

  /**
   * Retrieves the data filename associated with the given parameter name.
   */
  public static String getDataFilename(String fileParam) {
    // The upload's original name is stored under the parameter name plus "FileName", so "upload"
    // is read from "uploadFileName".
    String[] fileNames = (String[])ActionContext.getContext().getParameters().get(fileParam + "FileName");
    if (fileNames != null) {
      return fileNames[0];
    }
    return null;
  }
}
