package org.dramevel.util;

import java.io.IOException;
import java.io.Reader;

public abstract class ReinitializableReader extends Reader
{

  /**
   * Reinitializes this reader.
   *
   * @throws IOException if the reader cannot be reinitialized
   */
  public abstract void reinitialize() throws IOException;

}
