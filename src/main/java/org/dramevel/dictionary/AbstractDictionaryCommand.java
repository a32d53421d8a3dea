package org.dramevel.dictionary;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.DataSource;
import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that runs a list of operations on a dictionary: it holds the operations, writes them
 * to and reads them from a change list, and leaves validation, execution and the making of new
 * operations to each dictionary.
 * <p>
 * A change list is XML, one {@code operation} element per operation, in order:
 * <pre>
 * &lt;changelist&gt;
 *   &lt;operation type="MIGRATE" system="MeSH" source="D003924"&gt;
 *     &lt;target&gt;PA444&lt;/target&gt;
 *   &lt;/operation&gt;
 * &lt;/changelist&gt;
 * </pre>
 * {@code type} is the {@link OperationType} short name and is required; {@code system} is the
 * {@link DataSource} short name and {@code source} the source identifier, both left out when unset;
 * each {@code target} is a target identifier.
 *
 * @param <T> the operation type
 */
public abstract class AbstractDictionaryCommand<T extends AbstractDictionaryOperation> extends AbstractDictionaryCommandBase {
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractDictionaryCommand.class);
  private static final String sf_changelistElement = "changelist";
  private static final String sf_operationElement = "operation";
  private static final String sf_targetElement = "target";
  private static final String sf_typeAttribute = "type";
  private static final String sf_systemAttribute = "system";
  private static final String sf_sourceAttribute = "source";
  private final List<T> m_operations = Lists.newArrayList();


  /**
   * Opens the sessions and loads the submission.
   *
   * @throws PgkbException if a session can't be opened or the submission is missing
   */
  public AbstractDictionaryCommand() throws PgkbException {
    super();
  }


  /**
   * Makes a new operation that belongs to this command and is added to its operations.
   *
   * @return the new operation
   */
  public abstract T getNewOperation();

  /**
   * Checks the operations before they are run.
   *
   * @throws PgkbException if the operations are not valid
   */
  protected abstract void validate() throws PgkbException;

  /**
   * Runs the operations.
   *
   * @throws PgkbException if an operation fails in fail-fast mode or on a database error
   */
  public abstract void execute() throws PgkbException;


  /**
   * Gets the operations, in run order. This is the list itself.
   */
  public List<T> getOperations() {
    return m_operations;
  }

  /**
   * Adds an operation at the end of the list.
   */
  public void addOperation(T operation) {
    m_operations.add(operation);
  }

  /**
   * Removes an operation from the list.
   */
  public void removeOperation(T operation) {
    if (!m_operations.remove(operation)) {
      sf_logger.warn("Operation not removed: " + operation);
    }
  }

  /**
   * Removes all operations.
   */
  public void removeAllOperations() {
    m_operations.clear();
  }


  /**
   * Adds an APPROVE operation for each accession id this command has modified, then writes all
   * operations as a change list.
   *
   * @param file the change list to write
   * @throws PgkbException if the file can't be written
   */
  public void makeApproveFile(File file) throws PgkbException {
    for (String accId : Lists.newArrayList(getModifiedAccIds())) {
      T op = getNewOperation();
      op.setType(OperationType.APPROVE);
      op.setSourceIdentifier(accId);
    }
    writeXmlChangelist(file);
  }


  /**
   * Writes the operations to a change list file (format in the class comment).
   *
   * @param file the file to write
   * @throws PgkbException if the file can't be written
   */
  public void writeXmlChangelist(File file) throws PgkbException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      writeXmlChangelist(out);
    } catch (IOException ex) {
      throw new PgkbException("Error writing change list " + file, ex);
    }
    sf_logger.info("Wrote " + m_operations.size() + " operations to " + file);
  }


  private void writeXmlChangelist(OutputStream out) throws PgkbException {
    try {
      XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      writer.writeStartDocument("UTF-8", "1.0");
      writer.writeCharacters("\n");
      writer.writeStartElement(sf_changelistElement);
      for (T op : m_operations) {
        if (op.getType() == null) {
          throw new PgkbException("Operation without a type: " + op);
        }
        writer.writeCharacters("\n  ");
        writer.writeStartElement(sf_operationElement);
        writer.writeAttribute(sf_typeAttribute, op.getType().getShortName());
        if (op.getSystem() != null) {
          writer.writeAttribute(sf_systemAttribute, op.getSystem().getShortName());
        }
        if (op.getSourceIdentifier() != null) {
          writer.writeAttribute(sf_sourceAttribute, op.getSourceIdentifier());
        }
        for (Object target : op.getTargetIdentifiers()) {
          writer.writeCharacters("\n    ");
          writer.writeStartElement(sf_targetElement);
          writer.writeCharacters((String)target);
          writer.writeEndElement();
        }
        if (!op.getTargetIdentifiers().isEmpty()) {
          writer.writeCharacters("\n  ");
        }
        writer.writeEndElement();
      }
      writer.writeCharacters("\n");
      writer.writeEndElement();
      writer.writeCharacters("\n");
      writer.writeEndDocument();
      writer.close();
    } catch (XMLStreamException ex) {
      throw new PgkbException("Error writing change list", ex);
    }
  }


  /**
   * Reads a change list written by {@link #writeXmlChangelist(File)} and adds its operations, in
   * file order, through {@link #getNewOperation()}.
   *
   * @param file the change list to read
   * @throws PgkbException if the file can't be read or isn't a valid change list
   */
  public void readXmlChangelist(File file) throws PgkbException {
    int before = m_operations.size();
    try {
      readXmlChangelist(file, this::getNewOperation);
    } catch (PgkbException ex) {
      // an invalid file adds no operations
      m_operations.subList(before, m_operations.size()).clear();
      throw ex;
    }
  }


  /**
   * Reads a change list in the format of the class comment, filling one operation from the given
   * factory per {@code operation} element, in file order. Commands that keep their operations
   * elsewhere read change lists through this.
   *
   * @param file the change list to read
   * @param newOperation makes each operation
   * @param <O> the operation type
   * @return the operations read
   * @throws PgkbException if the file can't be read or isn't a valid change list
   */
  public static <O extends AbstractDictionaryOperation> List<O> readXmlChangelist(File file,
      Supplier<O> newOperation) throws PgkbException {
    List<O> operations = Lists.newArrayList();
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      readXmlChangelist(in, newOperation, operations);
    } catch (IOException ex) {
      throw new PgkbException("Error reading change list " + file, ex);
    }
    sf_logger.info("Read " + operations.size() + " operations from " + file);
    return operations;
  }


  private static <O extends AbstractDictionaryOperation> void readXmlChangelist(InputStream in,
      Supplier<O> newOperation, List<O> operations) throws PgkbException {
    try {
      XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
      reader.nextTag();
      if (!sf_changelistElement.equals(reader.getLocalName())) {
        throw new PgkbException("Not a change list: root element is " + reader.getLocalName());
      }
      while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
        if (!sf_operationElement.equals(reader.getLocalName())) {
          throw new PgkbException("Unexpected element " + reader.getLocalName() + " at line " +
              reader.getLocation().getLineNumber());
        }
        int line = reader.getLocation().getLineNumber();
        String typeName = reader.getAttributeValue(null, sf_typeAttribute);
        OperationType type = OperationType.lookupByName(typeName);
        if (type == null) {
          throw new PgkbException("Unknown operation type '" + typeName + "' at line " + line);
        }
        DataSource system = null;
        String systemName = reader.getAttributeValue(null, sf_systemAttribute);
        if (systemName != null) {
          system = DataSource.lookupByName(systemName);
          if (system == null) {
            throw new PgkbException("Unknown system '" + systemName + "' at line " + line);
          }
        }
        O op = newOperation.get();
        operations.add(op);
        op.setType(type);
        op.setSystem(system);
        op.setSourceIdentifier(reader.getAttributeValue(null, sf_sourceAttribute));
        while (reader.nextTag() == XMLStreamConstants.START_ELEMENT) {
          if (!sf_targetElement.equals(reader.getLocalName())) {
            throw new PgkbException("Unexpected element " + reader.getLocalName() + " at line " +
                reader.getLocation().getLineNumber());
          }
          String target = StringUtils.trimToNull(reader.getElementText());
          if (target != null) {
            op.addTargetIdentifier(target);
          }
        }
      }
      reader.close();
    } catch (XMLStreamException ex) {
      throw new PgkbException("Error reading change list", ex);
    }
  }
}
