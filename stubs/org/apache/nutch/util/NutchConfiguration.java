package org.apache.nutch.util;

import org.apache.hadoop.conf.Configuration;

/**
 * Stand-in for Nutch's {@code org.apache.nutch.util.NutchConfiguration} (Nutch 1.x is not served by
 * any registry). It builds a Hadoop configuration from the {@code nutch-default.xml} and
 * {@code nutch-site.xml} resources found on the class path; the searcher reads its index directory
 * from the {@code searcher.dir} property there. Only the members the project calls are here.
 */
public class NutchConfiguration {

  private NutchConfiguration() {
  }

  /**
   * Creates a configuration holding the Nutch settings from the class path.
   *
   * @return new configuration
   */
  public static Configuration create() {
    Configuration conf = new Configuration();
    conf.addResource("nutch-default.xml");
    conf.addResource("nutch-site.xml");
    return conf;
  }
}
