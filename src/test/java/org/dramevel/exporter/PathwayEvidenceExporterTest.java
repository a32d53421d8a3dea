/*
 * Builds a pathway of two conversions in memory, one with literature and a control and one with
 * none, and checks the tab-separated text that PathwayEvidenceExporter.writeEvidence writes for
 * it. No database runs. A dynamic-proxy Session answers only two-argument load or get calls, from
 * the m_objects map, so every object the exporter looks up must be registered there first. The
 * expected text has one row per article; inputs, outputs and controllers appear as id:symbol, or
 * id:name when the symbol is null. Tabs and newlines in titles become spaces.
 */
package org.dramevel.exporter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Test;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbConversion;
import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;

/**
 * Tests the rows of the pathway evidence spreadsheet.
 */
public class PathwayEvidenceExporterTest {

  private final Map<Serializable, Object> m_objects = new HashMap<Serializable, Object>();

  /** A session that loads the objects registered in m_objects by id. */
  private Session session() {
    // The class argument is ignored and only the id is used, so ids must be unique across types.
    // Any other call throws UnsupportedOperationException, so the test fails on it.
    return (Session)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class},
        (proxy, method, args) -> {
          if (("load".equals(method.getName()) || "get".equals(method.getName())) && args.length == 2) {
            return m_objects.get(args[1]);
          }
          throw new UnsupportedOperationException(method.getName());
        });
  }

  private AccessionIdentifier ref(String id, String name, String symbol) {
    DbAccessionIdentifier ai = new DbAccessionIdentifier();
    ai.setAccessionId(id);
    ai.setName(name);
    ai.setSymbol(symbol);
    ai.setObjectType(ObjectType.GENE);
    return ai;
  }

  /**
   * Registers the entity under its id so the proxy session can resolve it.
   */
  private DbEntity entity(String id, AccessionIdentifier reference) {
    DbEntity entity = new DbEntity();
    entity.setAccessionId(id);
    entity.setName(id);
    entity.setReference(reference);
    m_objects.put(id, entity);
    return entity;
  }

  /**
   * Journal and year are fixed, so every expected evidence row ends in J Pharm and 2010.
   */
  private Literature lit(LiteratureType type, String pmid, String title) {
    Literature lit = new Literature();
    lit.setType(type);
    lit.setResourceId(pmid);
    lit.setTitle(title);
    lit.setJournal("J Pharm");
    lit.setYear(2010);
    return lit;
  }

  @Test
  public void testRowsPerArticleOfConversionAndControls() throws Exception {
    DbControl control = new DbControl();
    control.setAccessionId("PA3");
    control.setName("catalysis");
    // The controller's reference has the symbol CYP2D6, so the third column reads PA128:CYP2D6
    // rather than the enzyme's name.
    control.addController(entity("PA30", ref("PA128", "cytochrome P450 2D6", "CYP2D6")));
    control.addLiterature(lit(LiteratureType.ARTICLE, "111", "First"));
    // A title with a tab and a newline, which the expected row shows as "Cited by both parts".
    control.addLiterature(lit(LiteratureType.ARTICLE, "222", "Cited\tby both\nparts"));
    m_objects.put("PA3", control);

    DbConversion withEvidence = new DbConversion();
    withEvidence.setAccessionId("PA1");
    withEvidence.setName("a");
    withEvidence.addInput(entity("PA10", ref("PA449088", "codeine", null)));
    withEvidence.addOutput(entity("PA11", ref("PA450550", "morphine", null)));
    withEvidence.addControl(control);
    // Article 222 sits on both the conversion and its control, yet the output has a single 222
    // row.
    withEvidence.addLiterature(lit(LiteratureType.ARTICLE, "222", "Cited\tby both\nparts"));
    // A literature entry with null type produces no row; 999 never appears.
    withEvidence.addLiterature(lit(null, "999", "Not an article"));
    m_objects.put("PA1", withEvidence);

    DbConversion withoutEvidence = new DbConversion();
    withoutEvidence.setAccessionId("PA2");
    withoutEvidence.setName("b");
    withoutEvidence.addInput(entity("PA12", ref("PA450550", "morphine", null)));
    withoutEvidence.addOutput(entity("PA13", ref("PA450551", "normorphine", null)));
    // With no control and no literature this conversion still gets one row, ending in five empty
    // cells.
    m_objects.put("PA2", withoutEvidence);

    DbPathway pathway = new DbPathway();
    pathway.addPathwayComponent(withEvidence);
    pathway.addPathwayComponent(withoutEvidence);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PathwayEvidenceExporter.writeEvidence(session(), pathway, out);

    String reaction = "PA449088:codeine\tPA450550:morphine\tPA128:CYP2D6";
    // Platform line separators are turned into \n, so the comparison also holds where println
    // writes \r\n.
    assertEquals(PathwayEvidenceExporter.HEADER + "\n" +
        reaction + "\t111\tFirst\tJ Pharm\t2010\n" +
        reaction + "\t222\tCited by both parts\tJ Pharm\t2010\n" +
        "PA450550:morphine\tPA450551:normorphine\t\t\t\t\t\n",
        out.toString(StandardCharsets.UTF_8.name()).replace(System.lineSeparator(), "\n"));
  }
}
