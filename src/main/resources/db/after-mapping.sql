-- Run by org.dramevel.hibernate.DatabaseServer after Hibernate's schema update has made the mapped
-- tables. Statements end with a semicolon at the end of a line.

-- DbAccessionObject.ensureExistenceInLive inserts DramevelObjects rows naming only the id, the
-- type and the name; the other columns take these values, as an unsaved object has them.
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN version SET DEFAULT 0;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN syncVersion SET DEFAULT -1;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN isCurated SET DEFAULT 0;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN isAnnotated SET DEFAULT 0;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN hasVariantData SET DEFAULT 0;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN hasPhenotypeData SET DEFAULT 0;
ALTER TABLE PREVIEW.DramevelObjects ALTER COLUMN hasRelationData SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN version SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN syncVersion SET DEFAULT -1;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN isCurated SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN isAnnotated SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN hasVariantData SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN hasPhenotypeData SET DEFAULT 0;
ALTER TABLE LIVE.DramevelObjects ALTER COLUMN hasRelationData SET DEFAULT 0;

-- The standing submission that dictionary updates are recorded under
-- (LifecycleHelper.DUMMY_SUBMISSION_ID; the drug, gene and disease commands load it):
-- type Miscellaneous (4), status Approved (3).
INSERT INTO PGKBCOMM.Submissions (submissionId, submissionTitle, submissionType, status, version)
  SELECT 'PS0', 'Dictionary updates', 4, 3, 0 FROM DUAL
  WHERE NOT EXISTS (SELECT 1 FROM PGKBCOMM.Submissions WHERE submissionId = 'PS0');

-- DbAccessionIdentifier reads the accession objects through the read-only view AccessionInfoView.
-- The schema update makes a table of that name (it can't make views); it is replaced by the view
-- (DROP TABLE ... IF EXISTS also drops the view a former start made).
DROP TABLE PREVIEW.AccessionInfoView IF EXISTS;
CREATE VIEW PREVIEW.AccessionInfoView AS
  SELECT dramevelAccessionId, dramevelObjTypeId, name, symbol, hasVariantData, hasPhenotypeData,
    hasRelationData, isAnnotated, version, syncVersion FROM PREVIEW.DramevelObjects;
DROP TABLE LIVE.AccessionInfoView IF EXISTS;
CREATE VIEW LIVE.AccessionInfoView AS
  SELECT dramevelAccessionId, dramevelObjTypeId, name, symbol, hasVariantData, hasPhenotypeData,
    hasRelationData, isAnnotated, version, syncVersion FROM LIVE.DramevelObjects;

-- lastUpdated of annotations and attachments is read-only in the mappings: the database keeps it.
ALTER TABLE PGKBCOMM.Attachments ALTER COLUMN lastUpdated SET DEFAULT CURRENT_TIMESTAMP;
CREATE TRIGGER PGKBCOMM.Attachments_lastUpdated BEFORE UPDATE ON PGKBCOMM.Attachments
  REFERENCING NEW ROW AS newrow FOR EACH ROW SET newrow.lastUpdated = CURRENT_TIMESTAMP;
ALTER TABLE PREVIEW.Annotations ALTER COLUMN lastUpdated SET DEFAULT CURRENT_TIMESTAMP;
CREATE TRIGGER PREVIEW.Annotations_lastUpdated BEFORE UPDATE ON PREVIEW.Annotations
  REFERENCING NEW ROW AS newrow FOR EACH ROW SET newrow.lastUpdated = CURRENT_TIMESTAMP;
ALTER TABLE LIVE.Annotations ALTER COLUMN lastUpdated SET DEFAULT CURRENT_TIMESTAMP;
CREATE TRIGGER LIVE.Annotations_lastUpdated BEFORE UPDATE ON LIVE.Annotations
  REFERENCING NEW ROW AS newrow FOR EACH ROW SET newrow.lastUpdated = CURRENT_TIMESTAMP;

-- The chromosomes (ObjectType.CHROMOSOME, id 31), which no loader creates and which genes and
-- their loaders (NcbiGeneInfoSource, UcscChromosomeSequenceSource) look up by name, in PREVIEW and LIVE.
INSERT INTO PREVIEW.DramevelObjects (dramevelAccessionId, dramevelObjTypeId, name)
  SELECT 'PA' || CAST(NEXT VALUE FOR PGKBCOMM.accession_seq AS VARCHAR(20)), 31, TRIM(c.name)
  FROM (VALUES ('chr1'), ('chr2'), ('chr3'), ('chr4'), ('chr5'), ('chr6'), ('chr7'), ('chr8'), ('chr9'),
    ('chr10'), ('chr11'), ('chr12'), ('chr13'), ('chr14'), ('chr15'), ('chr16'), ('chr17'), ('chr18'),
    ('chr19'), ('chr20'), ('chr21'), ('chr22'), ('chrX'), ('chrY'), ('chrM')) AS c(name)
  WHERE NOT EXISTS (SELECT 1 FROM PREVIEW.DramevelObjects o WHERE o.dramevelObjTypeId = 31);
INSERT INTO PGKBCOMM.Chromosomes (chromosomeId, chromosomeDesc)
  SELECT o.dramevelAccessionId, 'Chromosome ' || SUBSTRING(o.name FROM 4) FROM PREVIEW.DramevelObjects o
  WHERE o.dramevelObjTypeId = 31 AND NOT EXISTS (SELECT 1 FROM PGKBCOMM.Chromosomes c WHERE c.chromosomeId = o.dramevelAccessionId);
INSERT INTO LIVE.DramevelObjects (dramevelAccessionId, dramevelObjTypeId, name)
  SELECT o.dramevelAccessionId, o.dramevelObjTypeId, o.name FROM PREVIEW.DramevelObjects o
  WHERE o.dramevelObjTypeId = 31 AND NOT EXISTS (SELECT 1 FROM LIVE.DramevelObjects l WHERE l.dramevelAccessionId = o.dramevelAccessionId);
-- Each chromosome gets an empty current sequence row (the mapping needs one to load a chromosome);
-- UcscChromosomeSequenceSource writes the sequence of each genome build in a row of its own.
INSERT INTO PGKBCOMM.ChromosomeSequences (chromosomeSequenceId, version, chromosomeId)
  SELECT NEXT VALUE FOR PGKBCOMM.id_seq, 0, c.chromosomeId FROM PGKBCOMM.Chromosomes c
  WHERE NOT EXISTS (SELECT 1 FROM PGKBCOMM.ChromosomeSequences s WHERE s.chromosomeId = c.chromosomeId);
UPDATE PGKBCOMM.Chromosomes c SET currentClobId = (SELECT MIN(s.chromosomeSequenceId)
  FROM PGKBCOMM.ChromosomeSequences s WHERE s.chromosomeId = c.chromosomeId) WHERE c.currentClobId IS NULL;

-- The DrameVel ontology terms of phase 1 and phase 2 metabolism (OntologyResource.DRAMEVEL, id 8),
-- which DrugUtils.makeMetabolization (the metabolite editor) looks up and no loader or page creates.
INSERT INTO PGKBCOMM.OntologyTerms (ontologyTermId, version, ontologyId, termId, term)
  SELECT NEXT VALUE FOR PGKBCOMM.id_seq, 0, 8, t.termId, t.term
  FROM (VALUES ('METAB1', 'Phase 1 metabolism'), ('METAB2', 'Phase 2 metabolism')) AS t(termId, term)
  WHERE NOT EXISTS (SELECT 1 FROM PGKBCOMM.OntologyTerms o WHERE o.ontologyId = 8 AND o.termId = t.termId);
