/*
 * Reads a VCF text file line by line into one VcfDataset. parse hands a Guava LineProcessor to
 * Files.readLines, which calls processLine for each line and then getResult. Lines starting with
 * '#' go to parseMetainfo, and every other line is turned into a position by parsePosition and
 * added to the dataset. Order matters: the '#' column header line must be read before any data
 * row, because parsePosition maps each tab-separated token to the header at the same index in
 * dataset.getColumnHeaders().
 */
package org.dramevel.importer;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VCF file parser
 *
 */
public class VcfImporter {

    private static final Logger sf_logger = LoggerFactory.getLogger(VcfImporter.class);

    /**
     * Parses the VCF file given as the only argument and prints the dataset read from it.
     */
    public static void main(String[] args) throws PgkbException {
        // Exactly one argument, the file path, is accepted; any other count prints usage and ends
        // the JVM with status 1.
        if (args.length != 1) {
            System.err.println("Usage: VcfImporter <file.vcf>");
            System.exit(1);
        }
        VcfDataset dataset = parse(new File(args[0]));
        System.out.print(dataset);
        System.out.println(dataset.getVcfPositions().size() + " positions");
    }

    /**
     * Parse the given file into a VcfDataset object
     */
    public static VcfDataset parse(File file) throws PgkbException {

        if (file == null || !file.exists()) {
            throw new PgkbException("Required file does not exist");
        }

        sf_logger.info("Executing on " + file);

        try {

            // Files.readLines decodes the file as UTF-8 and feeds each line, without its line
            // terminator, to processLine in file order. It returns getResult() once the end of the
            // file is reached.
            return Files.readLines(file, Charsets.UTF_8, new LineProcessor<VcfDataset>() {

                VcfDataset dataset = new VcfDataset();

                int linesProcessed = 0;
                int positionsProcessed = 0;

                @Override public VcfDataset getResult() {
                    sf_logger.info("lines processed: " + linesProcessed);
                    sf_logger.info("positions processed: " + positionsProcessed);
                    return dataset;
                }

                @Override public boolean processLine(String line) {

                    linesProcessed++;

                    // Both '##' metainfo lines and the single '#' column header line go to
                    // parseMetainfo; every other line, a blank one included, counts as a position.
                    if (line.startsWith("#")) {
                        parseMetainfo(dataset, line);
                    } else {
                        positionsProcessed++;
                        VcfPosition position = parsePosition(dataset, line);
                        dataset.addVcfPosition(position);
                    }

                    return true;
                }
            });

        } catch (IOException ex) {

            // Only IOException is wrapped here. Runtime exceptions from processLine, such as a
            // NumberFormatException from a non-numeric POS value like '.', pass out unwrapped.
            throw new PgkbException("Error parsing VCF file", ex);
        }
    }

    /**
     * Parses a line into a position
     * @return VcfPosition
     */
    @SuppressWarnings("UnnecessaryBoxing")
    protected static VcfPosition parsePosition(VcfDataset dataset, String line) {

        List<String> tokens = Arrays.asList(line.split("\t"));

        // The token count must equal the number of headers read so far. A row with more or fewer
        // tabs, or one read before the '#' header line, is logged and yields null instead of a
        // position.
        if (tokens.size() != dataset.getColumnHeaders().size()) {
            sf_logger.warn("Position row doesn't match column descriptors");
            return null;
        }

        VcfPosition position = new VcfPosition();

        for (String colHeader : dataset.getColumnHeaders()) {

            // indexOf gives the first header with that name, so if two headers share a name, both
            // read the earlier token.
            int idx = dataset.getColumnHeaders().indexOf(colHeader);

            String colValue = tokens.get(idx);

            // Header names are compared ignoring case; any name not matched below is treated as a
            // sample column.
            if ( colHeader.equalsIgnoreCase("chrom") ) {

                position.setChromosome(colValue);

            } else if ( colHeader.equalsIgnoreCase("pos") ) {

                position.setPosition(Integer.valueOf(colValue));

            } else if ( colHeader.equalsIgnoreCase("id") ) {

                for (String id : Arrays.asList(colValue.split(";"))) {
                    position.addId(id.trim());
                }

            } else if ( colHeader.equalsIgnoreCase("ref") ) {

                for (String base : Arrays.asList(colValue.split(","))) {
                    position.addRefBase(base.trim());
                }

            } else if ( colHeader.equalsIgnoreCase("alt") ) {

                for (String base : Arrays.asList(colValue.split(","))) {
                    position.addAltBase(base.trim());
                }

            } else if ( colHeader.equalsIgnoreCase("qual") ) {
                try {
                    // A missing quality '.' fails to parse and leaves quality null without a
                    // warning; any other non-number is logged and also leaves it null.
                    position.setQuality(Double.valueOf(colValue));
                } catch (NumberFormatException ex) {
                    if (!colValue.equals(".")) {
                        sf_logger.warn("Unknown quality number: " + colValue);
                    }
                }
            } else if ( colHeader.equalsIgnoreCase("filter") ) {

                for (String filter : Arrays.asList(colValue.split(";"))) {

                    position.addFilter(filter.trim());
                }

            } else if ( colHeader.equalsIgnoreCase("info") ) {

                // Each entry splits at its first '=': 'DP=14' stores DP->14, 'X=a=b' stores
                // X->'a=b', and a bare flag such as 'DB' stores DB with a null value.
                for (String info : Arrays.asList(colValue.split(";"))) {

                    if (info.contains("=")) {
                        String key = info.substring(0, info.indexOf("="));
                        String value = info.substring(info.indexOf("=")+1);
                        position.addInfo(key, value);
                    } else {
                        position.addInfo(info, null);
                    }
                }

            } else if ( colHeader.equalsIgnoreCase("format") ) {

                // FORMAT keys are kept in order, e.g. 'GT:GQ' gives [GT, GQ], and sample values
                // are split on ':' below so their indexes line up with these keys.
                for (String field : Arrays.asList(colValue.split(":"))) {
                    position.addSampleField(field);
                }

            } else {
                // everything else has to be sample genotype data

                VcfSample sample = new VcfSample();
                // The column header becomes the sample id, and the sample keeps a link back to its
                // position; a value '0|1:48' becomes fields [0|1, 48].
                sample.setSampleId(colHeader);
                sample.setPosition(position);

                for (String field : Arrays.asList(colValue.split(":"))) {
                    sample.addField(field);
                }

                position.addVcfSample(sample);
            }
        }

        return position;
    }

    /**
     * Parses metainfo lines and puts the information into the given dataset
     */
    protected static void parseMetainfo(VcfDataset dataset, String line) {

        if (!line.startsWith("#")) {
            sf_logger.warn("Given line is not metainfo:\n" + line);
            return;
        }

        if (line.startsWith("##")) {

            // A '##' line must contain '=': '##fileformat=VCFv4.1' gives key fileformat and value
            // VCFv4.1. Without '=', indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String lineData = line.substring(2);

            String propName = lineData.substring(0, lineData.indexOf("="));
            String propValue = lineData.substring(lineData.indexOf("=")+1);

            sf_logger.debug(propName + " : " + propValue);

            // Keys are matched ignoring case; keys not listed here are only logged at debug level
            // and otherwise dropped.
            if (propName.equalsIgnoreCase("fileFormat")) {

                dataset.setFormat(propValue);

            } else if (propName.equalsIgnoreCase("fileDate")) {

                dataset.setFiledate(propValue);

            } else if (propName.equalsIgnoreCase("source")) {

                dataset.setSource(propValue);

            } else if (propName.equalsIgnoreCase("reference")) {

                dataset.setReference(propValue);

            } else if (propName.equalsIgnoreCase("phasing")) {

                dataset.setPhasing(propValue);

            } else if (propName.equalsIgnoreCase("filter")) {

                String value = propValue.substring(1, propValue.length()-1);

                String id = "";
                String desc = "";

                // The value is first stripped of its first and last characters, the '<' and '>'.
                // The lookahead then splits only on commas followed by an even number of double
                // quotes, i.e. commas outside quoted text, so 'ID=q10,Description="low, bad"'
                // yields two fields. Only ID and Description are kept, the description with its
                // quotes, and an absent one is stored as an empty string.
                for (String field : Arrays.asList(value.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))) {
                    String[] tokens = field.split("=");

                    if (tokens[0].equalsIgnoreCase("id")) {
                        id = tokens[1];
                    } else if (tokens[0].equalsIgnoreCase("description")) {
                        desc = tokens[1];
                    }
                }

                dataset.putFilter(id, desc);

            } else if (propName.equalsIgnoreCase("format")) {

                String value = propValue.substring(1, propValue.length()-1);

                String id = "";
                String desc = "";

                // Here the attributes are split on every comma, then handled like the FILTER
                // entries above.
                for (String field : Arrays.asList(value.split(","))) {
                    String[] tokens = field.split("=");

                    if (tokens[0].equalsIgnoreCase("id")) {
                        id = tokens[1];
                    } else if (tokens[0].equalsIgnoreCase("description")) {
                        desc = tokens[1];
                    }
                }

                dataset.putFormat(id, desc);

            }

        } else {

            // '#CHROM\tPOS\t...\tFORMAT\tNA00001' loses its '#' and its tab-separated names are
            // appended to the existing header list rather than replacing it.
            String lineData = line.substring(1);

            List<String> tokens = Arrays.asList(lineData.split("\t"));

            dataset.getColumnHeaders().addAll(tokens);
        }
    }
}
