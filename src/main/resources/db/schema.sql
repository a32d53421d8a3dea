-- The schemas, users, sequences and the tables that only given SQL uses, for the HSQLDB server
-- that stands in for the Oracle database (see README, "Database").
-- org.dramevel.hibernate.DatabaseServer runs this as SA at every start before Hibernate's schema
-- update creates the mapped tables; a statement whose object already exists is skipped.
-- Statements end with a semicolon at the end of a line.

SET DATABASE SQL SYNTAX ORA TRUE;
SET DATABASE DEFAULT TABLE TYPE CACHED;

-- schemas: the two curation schemas, the shared ones the entities name, the dictionary's
CREATE SCHEMA PREVIEW AUTHORIZATION DBA;
CREATE SCHEMA LIVE AUTHORIZATION DBA;
CREATE SCHEMA PGKBCOMM AUTHORIZATION DBA;
CREATE SCHEMA WEB AUTHORIZATION DBA;
CREATE SCHEMA PDRUG AUTHORIZATION DBA;
CREATE SCHEMA PDIS AUTHORIZATION DBA;
CREATE SCHEMA PSNP AUTHORIZATION DBA;
CREATE SCHEMA PUMLSKS AUTHORIZATION DBA;
CREATE SCHEMA DICTIONARY AUTHORIZATION DBA;
CREATE SCHEMA DBMON AUTHORIZATION DBA;

-- users: each works in its own schema and reads the others (DbMetadataWork and DbUtils treat
-- user "live" as the live schema and "preview" as the preview schema)
CREATE USER PREVIEW PASSWORD 'preview';
CREATE USER LIVE PASSWORD 'live';
CREATE USER DICTIONARY PASSWORD 'dictionary';
CREATE USER DBMON PASSWORD 'dbmon';
ALTER USER PREVIEW SET INITIAL SCHEMA PREVIEW;
ALTER USER LIVE SET INITIAL SCHEMA LIVE;
ALTER USER DICTIONARY SET INITIAL SCHEMA DICTIONARY;
ALTER USER DBMON SET INITIAL SCHEMA DBMON;
GRANT DBA TO PREVIEW;
GRANT DBA TO LIVE;
GRANT DBA TO DICTIONARY;
GRANT DBA TO DBMON;

-- Ids for new objects (HibernateUtils.newInstance, DbUtils): decimal, so "nextval" reads as
-- BigDecimal. One sequence of each serves both curation schemas (a synonym in each), so an id
-- is never given twice, even in the PgkbComm tables they share.
CREATE SEQUENCE PGKBCOMM.accession_seq AS DECIMAL(19) START WITH 1;
CREATE SEQUENCE PGKBCOMM.id_seq AS DECIMAL(19) START WITH 1;
CREATE SEQUENCE PGKBCOMM.submission_seq AS DECIMAL(19) START WITH 1;
CREATE SYNONYM PREVIEW.accession_seq FOR PGKBCOMM.accession_seq;
CREATE SYNONYM PREVIEW.id_seq FOR PGKBCOMM.id_seq;
CREATE SYNONYM PREVIEW.submission_seq FOR PGKBCOMM.submission_seq;
CREATE SYNONYM LIVE.accession_seq FOR PGKBCOMM.accession_seq;
CREATE SYNONYM LIVE.id_seq FOR PGKBCOMM.id_seq;
CREATE SYNONYM LIVE.submission_seq FOR PGKBCOMM.submission_seq;

-- sequences behind the generators: lit_sequence (model/lit), pdrug_sequence (dictionary/drug/db)
-- and the row keys of the dictionary tables mapped in hbm files
CREATE SEQUENCE PGKBCOMM.lit_seq START WITH 1;
CREATE SEQUENCE PDRUG.pdrug_seq START WITH 1;
CREATE SEQUENCE PSNP.psnp_seq START WITH 1;
CREATE SEQUENCE DICTIONARY.ncbi_seq START WITH 1;

-- LOB tables read and written through BlobHelper/ClobHelper (DbAttachment, DbSubmissionEvent,
-- DbChromosomeSequence, DbReferenceSequence). The owners of the first three live in PgkbComm, so
-- their LOBs do too; the code names the last two without a schema (synonyms below).
CREATE TABLE PGKBCOMM.AttachmentBlobs (AttachmentId NUMERIC(19,0) PRIMARY KEY, AttachmentBlob BLOB);
CREATE TABLE PGKBCOMM.TrackingEventBlobs (TrackingEventId NUMERIC(19,0) PRIMARY KEY, TrackingEventBlob BLOB);
CREATE TABLE PGKBCOMM.ChromosomeSequenceClobs (chromosomeSequenceId NUMERIC(19,0) PRIMARY KEY, chromosomeClob CLOB);
CREATE TABLE PREVIEW.ReferenceSequenceClobs (referenceSequenceId VARCHAR(20) PRIMARY KEY, sequence CLOB);
CREATE TABLE LIVE.ReferenceSequenceClobs (referenceSequenceId VARCHAR(20) PRIMARY KEY, sequence CLOB);

-- drug similarities (DrugSimilarityIndexer: insert into pgkbcomm.drugsimilarity values (?,?,?))
CREATE TABLE PGKBCOMM.DrugSimilarity (dataAnnotationId1 VARCHAR(20), dataAnnotationId2 VARCHAR(20), score DOUBLE);

-- replaced cross reference ids (CrossReferenceUtils.lookupCurrentId and writeToRetired)
CREATE TABLE PGKBCOMM.DramevelXrefReplace (resourceId NUMERIC(10,0) NOT NULL, oldId VARCHAR(255) NOT NULL, currentId VARCHAR(255) NOT NULL, name VARCHAR(4000));

-- association tables that DiseaseDictUtils.getDiseaseIdsWithData reads and nothing maps
CREATE TABLE PREVIEW.PhenotypeDatasetDiseaseAssoc (phenotypeDatasetId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20) NOT NULL);
CREATE TABLE PREVIEW.RelationshipReports (relationshipReportId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20), interactingDiseaseId VARCHAR(20));
CREATE TABLE PREVIEW.LitAnnRelatedDiseases (literatureAnnotationId NUMERIC(19,0) NOT NULL, dramevelAccessionId VARCHAR(20) NOT NULL);
CREATE TABLE PREVIEW.LitAnnInteractingDiseases (literatureAnnotationId NUMERIC(19,0) NOT NULL, dramevelAccessionId VARCHAR(20) NOT NULL);
CREATE TABLE PREVIEW.PwyAffiliatedDiseaseAssoc (pathwayId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20) NOT NULL);
CREATE TABLE LIVE.PhenotypeDatasetDiseaseAssoc (phenotypeDatasetId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20) NOT NULL);
CREATE TABLE LIVE.RelationshipReports (relationshipReportId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20), interactingDiseaseId VARCHAR(20));
CREATE TABLE LIVE.LitAnnRelatedDiseases (literatureAnnotationId NUMERIC(19,0) NOT NULL, dramevelAccessionId VARCHAR(20) NOT NULL);
CREATE TABLE LIVE.LitAnnInteractingDiseases (literatureAnnotationId NUMERIC(19,0) NOT NULL, dramevelAccessionId VARCHAR(20) NOT NULL);
CREATE TABLE LIVE.PwyAffiliatedDiseaseAssoc (pathwayId VARCHAR(20) NOT NULL, diseaseId VARCHAR(20) NOT NULL);

-- DbControl.targets and DbConversion.controls both own the join table PwyCtrlTargetAssoc, so copying a
-- pathway writes each row from both sides; made here without the primary key the schema update would
-- give it.
CREATE TABLE PREVIEW.PwyCtrlTargetAssoc (controlId VARCHAR(4000) NOT NULL, targetAccessionId VARCHAR(4000) NOT NULL);
CREATE TABLE LIVE.PwyCtrlTargetAssoc (controlId VARCHAR(4000) NOT NULL, targetAccessionId VARCHAR(4000) NOT NULL);
