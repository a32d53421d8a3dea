package org.dramevel.exporter;

import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.pathway.Control;
import org.dramevel.api.pathway.Conversion;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.pathway.DbControl;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.PathwayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the evidence of a pathway as a tab-separated spreadsheet: one row for each article that
 * supports a reaction (conversion) of the pathway, naming the reaction's inputs, outputs and
 * controllers and the article's PubMed id, title, journal and year. An article counts for a
 * reaction when it is cited by the reaction itself or by one of its controls, as on the pathway
 * page. A reaction without an article gets one row with empty article columns.
 */
public class PathwayEvidenceExporter {
  private static final Logger sf_logger = LoggerFactory.getLogger(PathwayEvidenceExporter.class);

  /** The header row. */
  static final String HEADER = "From\tTo\tControlled by\tPMID\tTitle\tJournal\tYear";

  private PathwayEvidenceExporter() {
  }

  /**
   * Writes the evidence spreadsheet of a pathway, reading it from the default database. The
   * stream is flushed but not closed.
   *
   * @param out stream to write to, as UTF-8 text
   * @param pathwayId accession id of the pathway
   * @throws PgkbException if there is no such pathway or it can't be read
   */
  public static void generatePathwayEvidence(OutputStream out, String pathwayId) throws PgkbException {
    Session session = null;
    try {
      session = HibernateUtils.getSession();
      Pathway pathway = (Pathway)session.get(DbPathway.class, pathwayId);
      if (pathway == null) {
        throw new PgkbException("No pathway " + pathwayId);
      }
      sf_logger.info("Writing evidence of pathway {}", pathwayId);
      writeEvidence(session, pathway, out);
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Writes the evidence rows of a pathway read through the given session.
   */
  @SuppressWarnings("unchecked")
  static void writeEvidence(Session session, Pathway pathway, OutputStream out) throws PgkbException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    writer.println(HEADER);
    SortedSet<Conversion> conversions = (SortedSet<Conversion>)PathwayUtils.getConversions(session, pathway, false)[0];
    for (Conversion conversion : conversions) {
      StringBuilder reaction = new StringBuilder()
          .append(cell(PathwayUtils.resolveEntities(session, conversion.getInputs()))).append("\t")
          .append(cell(PathwayUtils.resolveEntities(session, conversion.getOutputs()))).append("\t")
          .append(cell(PathwayUtils.resolveControls(session, conversion.getControls())));
      SortedMap<String, Literature> articles = getArticles(session, conversion);
      if (articles.isEmpty()) {
        writer.println(reaction + "\t\t\t\t");
      }
      for (Literature article : articles.values()) {
        writer.println(reaction + "\t" + text(article.getResourceId()) + "\t" + text(article.getTitle()) + "\t" +
            text(article.getJournal()) + "\t" + (article.getYear() > 0 ? String.valueOf(article.getYear()) : ""));
      }
    }
    writer.flush();
  }

  /**
   * The articles cited by a conversion and its controls, by PubMed id.
   */
  private static SortedMap<String, Literature> getArticles(Session session, Conversion conversion) {
    SortedMap<String, Literature> articles = Maps.newTreeMap();
    addArticles(articles, conversion.getLiterature());
    if (conversion.getControls() != null) {
      for (AccessionIdentifier ai : conversion.getControls()) {
        Control control = (Control)session.load(DbControl.class, ai.getAccessionId());
        addArticles(articles, control.getLiterature());
      }
    }
    return articles;
  }

  private static void addArticles(SortedMap<String, Literature> articles, Set<Literature> literature) {
    if (literature != null) {
      for (Literature lit : literature) {
        if (lit.getType() == LiteratureType.ARTICLE && lit.getResourceId() != null) {
          articles.put(lit.getResourceId(), lit);
        }
      }
    }
  }

  /**
   * Writes objects as "id:symbol" entries joined by ";", using the name when there is no symbol.
   */
  private static String cell(Set<AccessionIdentifier> objects) {
    StringBuilder buf = new StringBuilder();
    for (AccessionIdentifier ai : objects) {
      if (buf.length() > 0) {
        buf.append(";");
      }
      buf.append(ai.getAccessionId()).append(":").append(ai.getSymbol() != null ? ai.getSymbol() : ai.getName());
    }
    return text(buf.toString());
  }

  /**
   * Keeps a value on one spreadsheet cell: tabs and line breaks become spaces.
   */
  private static String text(String value) {
    return value == null ? "" : StringUtils.normalizeSpace(value.replaceAll("[\\t\\r\\n]", " "));
  }
}
