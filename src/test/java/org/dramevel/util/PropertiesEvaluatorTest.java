package org.dramevel.util;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Settings may refer to other keys or to -D system properties as $(key).
 */
public class PropertiesEvaluatorTest {
  private static final PropertiesEvaluator sf_properties = new PropertiesEvaluator(new ListResourceBundle() {
    @Override
    protected Object[][] getContents() {
      return new Object[][] {
          {"data.dir", "$(core.test.home)/data"},
          {"index.dir", " $(data.dir)/index/$(data.dir) "},
          {"broken.dir", "$(no.such.key)/x"},
          {"geneset.row", "parent"},
          {"geneset.web.row", "$(no.such.key)"},
      };
    }
  });

  @Test(timeout = 5000)
  public void referencesAreReplaced() {
    System.setProperty("core.test.home", "/home/u");
    assertEquals("/home/u/data", sf_properties.getProperty("data.dir"));
    // nested and repeated references, value trimmed
    assertEquals("/home/u/data/index//home/u/data", sf_properties.getProperty("index.dir"));
    // with inherit, an unresolved key falls back to the key one level up
    assertEquals("parent", sf_properties.getProperty("geneset.web.row", true));
  }

  @Test(timeout = 5000)
  public void unresolvedReferenceFails() {
    try {
      sf_properties.getProperty("broken.dir");
      fail("an unresolved reference must fail");
    } catch (MissingResourceException ex) {
      // expected
    }
  }
}
