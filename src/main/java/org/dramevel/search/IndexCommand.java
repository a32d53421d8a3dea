package org.dramevel.search;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.ObjectType;
import org.dramevel.util.autocomplete.AutoCompleteHelper;
import org.hibernate.Session;

/**
 * Command-line start of the search indexers:
 * <ul>
 * <li>{@code main <dir> [new]}: the main index ({@link PgkbIndexer#index(File, boolean)})</li>
 * <li>{@code clinpgx <dir> [new]}: the clinical index ({@link ClinicalPgxIndexer#index(File, boolean)})</li>
 * <li>{@code dictionary}: rebuilds the dictionary index ({@link DictionaryIndexer#index()})</li>
 * <li>{@code smiles <file>}: writes the SMILES list ({@link DrugSimilarityIndexer#dumpSmiles(File)})</li>
 * <li>{@code similarity <near-neighbour file>}: the drug similarity index
 * ({@link DrugSimilarityIndexer#makeIndex(String)})</li>
 * <li>{@code autocomplete}: the autocomplete indexes under {@code autoComplete.dir}, one per suggested
 * type and {@code All} ({@link AutoCompleteHelper#createAutocompleteIndex(File)})</li>
 * </ul>
 */
public final class IndexCommand {

  private IndexCommand() {
  }

  /**
   * Runs the indexer named by the first argument.
   */
  public static void main(String[] args) throws Exception {
    String job = args.length > 0 ? args[0] : "";
    boolean newIndex = args.length > 2 && "new".equals(args[2]);
    if (job.equals("main") && args.length > 1) {
      PgkbIndexer indexer = new PgkbIndexer();
      indexer.setVerboseMode(true);
      indexer.setWriter(new PrintWriter(System.out, true));
      indexer.index(new File(args[1]), newIndex);
    } else if (job.equals("clinpgx") && args.length > 1) {
      ClinicalPgxIndexer indexer = new ClinicalPgxIndexer();
      indexer.setVerboseMode(true);
      indexer.setWriter(new PrintWriter(System.out, true));
      indexer.index(new File(args[1]), newIndex);
    } else if (job.equals("dictionary")) {
      new DictionaryIndexer().index();
    } else if (job.equals("smiles") && args.length > 1) {
      new DrugSimilarityIndexer().dumpSmiles(new File(args[1]));
    } else if (job.equals("similarity") && args.length > 1) {
      new DrugSimilarityIndexer().makeIndex(args[1]);
    } else if (job.equals("autocomplete")) {
      autocomplete();
    } else {
      System.err.println("Usage: IndexCommand main|clinpgx <dir> [new] | dictionary | smiles <file> | similarity <file> | autocomplete");
      System.exit(1);
    }
  }

  /**
   * Writes the names and symbols of the stored genes, drugs and diseases to the word file of their
   * type (and all of them to the {@code All} file) and rebuilds each autocomplete index from it.
   */
  @SuppressWarnings("unchecked")
  private static void autocomplete() throws Exception {
    Set<String> all = Sets.newTreeSet();
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      for (ObjectType type : new ObjectType[] {ObjectType.GENE, ObjectType.DRUG, ObjectType.DISEASE}) {
        Set<String> words = Sets.newTreeSet();
        for (Object[] row : (List<Object[]>)session.createQuery("select ai.name, ai.symbol from DbAccessionIdentifier ai where ai.objectType=?")
            .setParameter(0, type).list()) {
          for (Object word : row) {
            if (word != null) {
              words.add((String)word);
            }
          }
        }
        all.addAll(words);
        autocomplete(type, words);
      }
    } finally {
      HibernateUtils.close(session);
    }
    autocomplete(null, all);
  }

  private static void autocomplete(ObjectType type, Set<String> words) throws Exception {
    File file = AutoCompleteHelper.getAutoCompleteDataFile(type);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), words, StandardCharsets.UTF_8);
    AutoCompleteHelper helper = new AutoCompleteHelper(AutoCompleteHelper.getAutoCompleteIndexDirectory(type));
    try {
      helper.clearIndex();
      helper.createAutocompleteIndex(file);
    } finally {
      helper.close();
    }
    System.out.println((type == null ? "All" : type.getShortName()) + ": " + words.size() + " words");
  }
}
