package org.dramevel.hibernate;

import java.sql.Types;

import org.hibernate.dialect.HSQLDialect;

/**
 * The HSQLDB dialect with the column types of the Oracle schema the code was written for: whole
 * numbers and flags are NUMERIC columns, as Oracle's NUMBER, so raw SQL reads them as BigDecimal
 * just as it does on Oracle; LOB columns take no length. Hibernate's schema tools make no foreign
 * keys: several association tables serve more than one owner (e.g. BasicObjEvidenceAssoc,
 * AnnotationSources) and the PgkbComm tables are shared by PREVIEW and LIVE, so a foreign key to
 * any one owner's table would refuse the rows of the others.
 */
public class OracleTypesHSQLDialect extends HSQLDialect {

  public OracleTypesHSQLDialect() {
    super();
    registerColumnType(Types.BIT, "numeric(1,0)");
    registerColumnType(Types.BOOLEAN, "numeric(1,0)");
    registerColumnType(Types.TINYINT, "numeric(3,0)");
    registerColumnType(Types.SMALLINT, "numeric(5,0)");
    registerColumnType(Types.INTEGER, "numeric(10,0)");
    registerColumnType(Types.BIGINT, "numeric(19,0)");
    registerColumnType(Types.BLOB, "blob");
    registerColumnType(Types.CLOB, "clob");
  }

  /**
   * Keeps the schema tools from adding foreign keys (the only ALTER TABLE they would issue for a
   * new table).
   */
  @Override
  public boolean hasAlterTable() {
    return false;
  }
}
