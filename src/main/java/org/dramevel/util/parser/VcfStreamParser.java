package org.dramevel.util.parser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.tika.io.IOUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.importer.VcfDataset;
import org.dramevel.importer.VcfPosition;
import org.dramevel.importer.VcfSample;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides streaming VCF parsing: the file can be significantly larger than free memory on the system
 *
 */
public class VcfStreamParser implements Closeable{
    private static final Logger sf_logger = LoggerFactory.getLogger(VcfStreamParser.class);
    private File m_file = null;
    private VcfDataset m_dataset = null;
    private BufferedReader m_reader = null;
    private int m_currentLine = 0;
    //First position line, already read while scanning past the meta info
    private String m_pendingLine = null;

    /**
     * Opens the file and consumes all header lines before returning, so the dataset's header data
     * is filled in before the first call to next().
     */
    public VcfStreamParser(File file) throws PgkbException{
        m_file = file;
        init();
    }

    /**
     * Parse vcf file meta info and init parser
     * @throws PgkbException if the file can't be read
     */
    private void init() throws PgkbException{
        try{
            m_dataset = new VcfDataset();
            if(m_file.getName().endsWith(".gz")){
                // The uncompressed copy is written beside the source with ".gz" removed from the
                // path, e.g. calls.vcf.gz becomes calls.vcf. All later reads use this copy.
                File uncompressedFile = new File(m_file.getAbsolutePath().replaceAll("\\.gz$", ""));
                FileWriter uncommpressedFileWriter = new FileWriter(uncompressedFile);
                FileInputStream compressedStream = null;
                GZIPInputStream gzipStream = null;
                try{
                    compressedStream = new FileInputStream(m_file);
                    gzipStream = new GZIPInputStream(compressedStream);
                    IOUtils.copy(gzipStream, uncommpressedFileWriter);
                }
                finally{
                    IOUtils.closeQuietly(gzipStream);
                    IOUtils.closeQuietly(compressedStream);
                    IOUtils.closeQuietly(uncommpressedFileWriter);
                }
                m_file = uncompressedFile;
            }
            m_reader = new BufferedReader(new FileReader(m_file));
            String line = "";
            // Header lines are read until the first line that doesn't start with "#". That line is
            // already consumed here, so it is kept in m_pendingLine for next(). It stays null when
            // the file holds only header lines.
            while((line = m_reader.readLine()) != null && line.startsWith("#")){
                m_currentLine++;
                parseMetainfo(m_dataset, line);
            }
            m_pendingLine = line;
        }
        catch (IOException ex){
            throw new PgkbException("Error parsing VCF file",ex);
        }
    }

    /**
     * Parse the meta info and add information to given {@link VcfDataset}
     * Metainfo lines start with "##" or "#"
     * @param dataset the dataset to fill
     * @param line the meta info line
     */
    protected static void parseMetainfo(VcfDataset dataset,String line){
        if (line.startsWith("#")){
            if (line.startsWith("##")){
                line = line.substring(2);
                // Every "##" line must contain "=". Without one, indexOf returns -1 and substring
                // throws StringIndexOutOfBoundsException.
                String propName = line.substring(0,line.indexOf("="));
                String propValue = line.substring(line.indexOf("=")+1);
                sf_logger.debug(propName+" : "+propValue);

                if (propName.equalsIgnoreCase("fileFormat")){
                    dataset.setFormat(propValue);
                }
                else if (propName.equalsIgnoreCase("fileDate")){
                    dataset.setFiledate(propValue);
                }
                else if (propName.equalsIgnoreCase("source")){
                    dataset.setSource(propValue);
                }
                else if (propName.equalsIgnoreCase("reference")){
                    dataset.setReference(propValue);
                }
                else if (propName.equalsIgnoreCase("phasing")){
                    dataset.setPhasing(propValue);
                }

                else if (propName.equalsIgnoreCase("filter")){
                    // Drops the first and last characters, expecting the value to be wrapped in <
                    // and >. Keys other than ID and Description are ignored, and a missing key
                    // stores the empty string.
                    propValue = propValue.substring(1, propValue.length()-1);
                    String id = "";
                    String desc = "";
                    for (String field: Arrays.asList(propValue.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))){
                        String[] tokens = field.split("=");
                        if (tokens[0].equalsIgnoreCase("id")){
                            id = tokens[1];
                        }
                        else if (tokens[0].equalsIgnoreCase("description")){
                            desc = tokens[1];
                        }
                    }
                    dataset.putFilter(id, desc);
                }
                else if (propName.equalsIgnoreCase("format")){
                    propValue = propValue.substring(1, propValue.length()-1);//Trim < and >
                    String id = "";
                    String desc = "";
                    for (String field: Arrays.asList(propValue.split(","))){
                        String[] tokens = field.split("=");
                        if (tokens[0].equalsIgnoreCase("id")){
                            id = tokens[1];
                        }
                        else if (tokens[0].equalsIgnoreCase("description")){
                            desc = tokens[1];
                        }
                    }
                    dataset.putFormat(id, desc);
                }
            }
            //Parse out the names of each column
            else{
                // This is the "#CHROM" line. Names are appended in order, and parsePosition maps
                // each tab field to its column by this position.
                line = line.substring(1);
                List<String> tokens = Arrays.asList(line.split("\t"));
                dataset.getColumnHeaders().addAll(tokens);
            }
        }
        else{
            sf_logger.warn("Given line is not metainfo:\n" + line);
        }
    }

    /**
     * Parse the tab delimited position line and fill {@link VcfPosition} object
     * @param line the position line
     * @return the parsed position, or null if the line doesn't match the column headers
     */
    protected VcfPosition parsePosition(String line){

        List<String> tokens = Arrays.asList(line.split("\t"));
        // A row whose field count differs from the header count yields null. next() skips that
        // row and reads on.
        if (tokens.size() != m_dataset.getColumnHeaders().size()){
            sf_logger.warn("Position row doesn't match column descriptors");
            return null;
        }

        VcfPosition position = new VcfPosition();

        //Fill position object
        for (String colHeader : m_dataset.getColumnHeaders()){
            // indexOf returns the first match, so duplicate header names all read the first of
            // those columns.
            int idx = m_dataset.getColumnHeaders().indexOf(colHeader);
            String colValue = tokens.get(idx);
            // Column names match case-insensitively. Any name not listed below is taken as a
            // sample id.
            if (colHeader.equalsIgnoreCase("chrom")){
                position.setChromosome(colValue);
            }
            else if (colHeader.equalsIgnoreCase("pos")){
                // A non-numeric POS throws NumberFormatException, which is unchecked and escapes
                // next().
                position.setPosition(Integer.valueOf(colValue));
            }
            else if (colHeader.equalsIgnoreCase("id")){
                for(String id : Arrays.asList(colValue.split(";"))){
                    position.addId(id.trim());
                }
            }
            else if(colHeader.equalsIgnoreCase("ref")){
                for(String base : Arrays.asList(colValue.split(","))){
                    position.addRefBase(base.trim());
                }
            }
            else if (colHeader.equalsIgnoreCase("alt")){
                for (String base : Arrays.asList(colValue.split(","))){
                    position.addAltBase(base.trim());
                }
            }
            else if(colHeader.equalsIgnoreCase("qual")){
                try{
                    position.setQuality(Double.valueOf(colValue));
                }
                catch(NumberFormatException ex){
                    // "." marks a missing quality and is skipped without a warning. In either case
                    // the quality stays unset.
                    if (!colValue.equals(".")){
                        sf_logger.warn("Unknown quality number: "+colValue);
                    }
                }
            }
            else if(colHeader.equalsIgnoreCase("filter")){
                for (String filter : Arrays.asList(colValue.split(";"))){
                    position.addFilter(filter.trim());
                }
            }
            else if(colHeader.equalsIgnoreCase("info")){
                for(String info: Arrays.asList(colValue.split(";"))){
                    // Flags without "=" are stored with a null value. The split is at the first
                    // "=", so "AF=0.5=x" gives key "AF" and value "0.5=x".
                    if (info.contains("=")){
                        String key = info.substring(0, info.indexOf("="));
                        String value= info.substring(info.indexOf("=")+1);
                        position.addInfo(key, value);
                    }
                    else{
                        position.addInfo(info, null);
                    }
                }
            }
            else if(colHeader.equalsIgnoreCase("format")){
                //FORMAT field specifies sample fields in the SAMPLE column
                for(String field: Arrays.asList(colValue.split(":"))){
                    position.addSampleField(field);
                }
            }
            else{
                //Sample columns
                VcfSample sample = new VcfSample();
                sample.setSampleId(colHeader);
                sample.setPosition(position);
                //Fill fields for this sample
                for (String field: Arrays.asList(colValue.split(":"))){
                    sample.addField(field);
                }
                position.addVcfSample(sample);
            }
        }//end for

        return position;
    }

    /**
     * Return next line, or null if end is reached
     * @return the next position, or null
     * @throws PgkbException if the line can't be read
     */
    public VcfPosition next() throws PgkbException{
        VcfPosition position = null;
        try{
            while (position == null && ready()){
                // Counted before reading, so the error message names the line that failed.
                m_currentLine++;
                // The line buffered by init() must be used first, or the first position would be
                // skipped.
                String line = m_pendingLine != null ? m_pendingLine : m_reader.readLine();
                m_pendingLine = null;
                position = parsePosition(line);
            }
        }
        catch (IOException ex){
            throw new PgkbException("Error parsing line "+m_currentLine,ex);
        }

        return position;
    }

    /**
     * Check to make sure reader is ready
     * @return true if another line can be read
     * @throws PgkbException if the reader fails or the wait is interrupted
     */
    public boolean ready() throws PgkbException{
        if (m_reader == null){
            sf_logger.warn("VCF Reader not initialized");
            return false;
        }
        // A buffered line is available without asking the reader.
        if (m_pendingLine != null){
            return true;
        }
        try{
            int waitTime = 0;
            // End of file is reported at once instead of waiting for more data.
            m_reader.mark(1);
            if (m_reader.read() == -1){
                return false;
            }
            m_reader.reset();
            //Loop until ready or waited too long (1 min)
            while(m_reader.ready() == false && waitTime<60000){
                sf_logger.warn("VCF reader not ready, sleeping 5 sec");
                waitTime += 5000;
                // An interrupt during the sleep is caught below and reported as an error.
                Thread.sleep(5000);
            }
            if (m_reader.ready()){
                return true;
            }
            else{
                sf_logger.warn("VCF reader unready for too long");
                return m_reader.ready();
            }
        }
        catch (InterruptedException ex){
            Thread.currentThread().interrupt();
            throw new PgkbException("VCF reader interrupted, last line read "+m_currentLine,ex);
        }
        catch (IOException ex){
            throw new PgkbException("VCF reader failed, last line read "+m_currentLine,ex);
        }
    }

    /**
     * Closes the file
     */
    @Override
    public void close(){
        IOUtils.closeQuietly(m_reader);
    }
}
