-- SQL*Loader control file of NcbiRefSeqSource (data source ncbiRefSeq), run by
-- DictionaryUtils.runSqlLoader with the data file as data=. The data: NCBI's seq_gene.md (mapview),
-- a header line starting with # and then 15 tab-separated columns a feature: tax_id, chromosome,
-- chr_start, chr_stop, chr_orient, contig, ctg_start, ctg_stop, ctg_orient, feature_name,
-- feature_id, feature_type, group_label, transcript, evidence_code. The rows replace those of
-- ncbi_refseq (DbNcbiRefSeq.hbm.xml), each keyed by the sequence its mapping names.
OPTIONS (SKIP=1)
LOAD DATA
CHARACTERSET UTF8
REPLACE
INTO TABLE DICTIONARY.ncbi_refseq
FIELDS TERMINATED BY X'09'
TRAILING NULLCOLS
(
  id EXPRESSION "DICTIONARY.ncbi_seq.nextval",
  taxId CHAR(20),
  chromosome CHAR(50),
  chrStart INTEGER EXTERNAL,
  chrStop INTEGER EXTERNAL,
  chrOrient CHAR(5),
  contig CHAR(50),
  contigStart INTEGER EXTERNAL,
  contigStop INTEGER EXTERNAL,
  contigOrient CHAR(5),
  featureName CHAR(100),
  featureId CHAR(100),
  featureType CHAR(50),
  groupLabel CHAR(100),
  transcript CHAR(100),
  evidenceCode CHAR(100)
)
