package org.dramevel.search;

import java.io.File;
import java.io.PrintWriter;

/**
 * Command-line start of the search indexers:
 * <ul>
 * <li>{@code main <dir> [new]}: the main index ({@link PgkbIndexer#index(File, boolean)})</li>
 * <li>{@code clinpgx <dir> [new]}: the clinical index ({@link ClinicalPgxIndexer#index(File, boolean)})</li>
 * <li>{@code dictionary}: rebuilds the dictionary index ({@link DictionaryIndexer#index()})</li>
 * <li>{@code smiles <file>}: writes the SMILES list ({@link DrugSimilarityIndexer#dumpSmiles(File)})</li>
 * <li>{@code similarity <near-neighbour file>}: the drug similarity index
 * ({@link DrugSimilarityIndexer#makeIndex(String)})</li>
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
    } else {
      System.err.println("Usage: IndexCommand main|clinpgx <dir> [new] | dictionary | smiles <file> | similarity <file>");
      System.exit(1);
    }
  }
}
