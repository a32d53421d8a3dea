/*
 * Feeds NcbiGeneXmlParser a minimal gene record in NCBI's Entrezgene XML and checks the strand it
 * reads from it.
 */
package org.dramevel.util.parser;

import static org.junit.Assert.assertSame;

import org.dramevel.api.Strand;
import org.junit.Test;

public class NcbiGeneXmlParserTest {

  @Test
  public void readsStrandOfPrimaryAssembly() throws Exception {
    // One locus commentary, for the primary assembly, holds a single interval whose Na-strand
    // value is minus.
    String xml = "<Entrezgene-Set><Entrezgene>"
        + "<Entrezgene_track-info><Gene-track><Gene-track_geneid>1565</Gene-track_geneid></Gene-track>"
        + "</Entrezgene_track-info>"
        + "<Entrezgene_gene><Gene-ref><Gene-ref_maploc>22q13.2</Gene-ref_maploc></Gene-ref></Entrezgene_gene>"
        + "<Entrezgene_locus><Gene-commentary>"
        + "<Gene-commentary_heading>Reference GRCh38 Primary Assembly</Gene-commentary_heading>"
        + "<Gene-commentary_label>Primary Assembly</Gene-commentary_label>"
        + "<Gene-commentary_seqs><Seq-loc><Seq-loc_int><Seq-interval>"
        + "<Seq-interval_from>42126498</Seq-interval_from><Seq-interval_to>42130880</Seq-interval_to>"
        + "<Seq-interval_strand><Na-strand value=\"minus\"/></Seq-interval_strand>"
        + "</Seq-interval></Seq-loc_int></Seq-loc></Gene-commentary_seqs>"
        + "</Gene-commentary></Entrezgene_locus>"
        + "</Entrezgene></Entrezgene-Set>";

    // assertSame requires the returned strand to be the Strand.MINUS instance itself.
    assertSame(Strand.MINUS, new NcbiGeneXmlParser().parseNcbiGene(xml).getStrand());
  }
}
