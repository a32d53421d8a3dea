package org.dramevel.dictionary.variant;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.dramevel.db.DbChromosome;
import org.dramevel.dictionary.AbstractDictionaryCommand;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variant Dictionary command
 */
public class Command extends AbstractDictionaryCommand<Operation>
{
  private static final Logger sf_logger = LoggerFactory.getLogger(Command.class);
  private static final int sf_sessionReload = 50;

  /**
   * Runs a variant dictionary change list from the command line: {@code <changelist.xml>
   * [failFast]}. ADD, UPDATE and UPDATENOMENCLATURE fetch each rsid from dbSNP.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.out.println("Usage: Command <changelist.xml> [failFast]");
      return;
    }
    Command command = new Command();
    try
    {
      command.setFailFast(args.length > 1 && args[1].equals("failFast"));
      command.readXmlChangelist(new File(args[0]));
      command.validate();
      command.execute();
    }
    finally
    {
      command.close();
    }
  }

  /**
   * Default constructor.
   */
  public Command() throws PgkbException
  {
    super();
  }

  /**
   * Validate a command.
   *
   * @throws org.dramevel.exception.PgkbException
   */
  @Override
  protected void validate() throws PgkbException
  {
    sf_logger.debug("Variant command debugger");
  }

  /**
   * Execute a command, committing and resetting the sessions every {@code sf_sessionReload} operations.
   *
   * @throws PgkbException @{linkplain PgkbException}
   */
  @Override
  public void execute() throws PgkbException
  {
    // Counts every attempted operation, including ones skipped after an error. With 120 operations
    // the session is committed after 50 and 100, and the final commit covers the last 20.
    int opsRun = 0;
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Executing command");
    }
    for(Operation operation : getOperations())
    {
      try
      {
        operation.execute();
      }
      catch(PgkbException ex)
      {
        // In fail-fast mode the rethrow skips every commit, so work done since the last batch
        // commit is left pending.
        if (isFailFast())
        {
          throw ex;
        }
        sf_logger.error("Skipping exception (don't fail mode)",ex);
      }
      opsRun++;
      if ((opsRun%sf_sessionReload)==0)
      {
        HibernateUtils.commit(getPreviewH3Session());
        resetSessions();
      }
    }
    HibernateUtils.commit(getPreviewH3Session());
    if (sf_logger.isDebugEnabled())
    {sf_logger.debug("Executed " + opsRun + " operations");}
  }

  /**
   * Returns a new instance of an operation for this command.
   * This method will associate the command with the new instance of the operation.
   * This method will add the newly created operation to the list of operations for this command.
   *
   * @return the new instance of an operation
   */
  @Override
  public Operation getNewOperation()
  {
    Operation newOp = new Operation();
    newOp.setCommand(this);
    addOperation(newOp);
    return newOp;
  }

  /**
   * #{make a map of chrName to chrId}
   *
   * @return {@linkplain Map} chrName, chrId
   */
  protected Map<String, String> makeChrMap(Session session) throws PgkbException
  {
    // If two chromosome rows share a name, the later row's accession replaces the earlier one.
    Map<String, String> chrMap = Maps.newHashMap();
    List results = session.createQuery("from DbChromosome").list();
    for (Object result : results)
    {
      DbChromosome chr = (DbChromosome) result;
      chrMap.put(chr.getName(), chr.getAccessionId());
    }
    return chrMap;
  }
}
