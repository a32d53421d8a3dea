package org.dramevel.util;

import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.CSException;
import de.intarsys.pdf.content.text.CSTextExtractor;
import de.intarsys.pdf.cos.COSVisitorException;
import de.intarsys.pdf.parser.COSLoadException;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;
import de.intarsys.pdf.pd.PDPageTree;
import de.intarsys.pdf.tools.kernel.PDFGeometryTools;
import de.intarsys.tools.locator.FileLocator;

import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.dramevel.exception.PgkbException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfConverter {
   public static final String PDF_FILE_START = "%PDF";
   private static final Logger sf_logger = LoggerFactory.getLogger(PdfConverter.class);
   private static final Map<String, String> sf_mimeMap = new HashMap<String, String>();
   private static final String sf_converterUrl = "http://10.0.0.141:8080/jodconverter/service";


   static {
      sf_mimeMap.put(".doc", "application/msword");
      sf_mimeMap.put(".xls", "application/vnd.ms-excel");
      sf_mimeMap.put(".txt", "text/plain");
   }

   private PdfConverter() {
   }

   /**
    * Converts the given file to PDF via the conversion server and returns the result.
    */
   public static File convertToPdf(File fin)
         throws PgkbException {
      File fout = new File(fin.getAbsoluteFile() + ".pdf");
      convertToPdf(fin, fout);
      return fout;
   }

   /**
    * Converts the given file to PDF via the conversion server and puts the result in the requested location.
    */
   public static void convertToPdf(File fin, File fout)
         throws PgkbException {
      convertToPdf(sf_converterUrl, fin, fout);
   }

   /**
    * Converts the given file to PDF and puts the result in the requested location, using the given server URL.
    */
   public static void convertToPdf(String converterUrl, File fin, File fout)
         throws PgkbException {
      int dotIdx = fin.getName().lastIndexOf(".");
      String fileSuffix = (dotIdx == -1) ? "" : fin.getName().substring(dotIdx).toLowerCase();
      if (!sf_mimeMap.keySet().contains(fileSuffix)) {
         throw new PgkbException("Incompatible filetype or file: " + fin.getAbsolutePath());
      }

      if (sf_logger.isDebugEnabled()) {
         sf_logger.debug("converting: " + fin.getAbsoluteFile() + "\n\t -> " + fout.getAbsoluteFile());
      }

      DataOutputStream dos = null;
      FileInputStream fis = null;
      InputStream dis = null;
      FileOutputStream fos = null;
      try {
         URL url = new URL(converterUrl);
         HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
         urlc.setRequestProperty("Content-Type", sf_mimeMap.get(fileSuffix));
         urlc.setRequestProperty("Accept", "application/pdf");
         urlc.setDoOutput(true);
         urlc.setDoInput(true);
         urlc.setRequestMethod("POST");
         urlc.setAllowUserInteraction(false);

         dos = new DataOutputStream(urlc.getOutputStream());
         fis = new FileInputStream(fin);
         StreamUtils.copy(fis, dos);         // write doc to OOo      
         dis = urlc.getInputStream();
         fos = new FileOutputStream(fout);
         StreamUtils.copy(dis, fos);               // write PDF from OOo
      } catch (IOException ex) {
         throw new PgkbException("Error during PDF conversion of " + converterUrl, ex);
      } finally {
         IOUtils.closeQuietly(dos);
         IOUtils.closeQuietly(fis);
         IOUtils.closeQuietly(dis);
         IOUtils.closeQuietly(fos);
      }
   }

   /**
    * Reads the file in to determine if it is a PDF file.  It looks for the "%PDF" string at the start of the first
    * non-blank line.
    */
   public static boolean isPdfFile(File pdfFile)
         throws IOException {
      BufferedReader reader = null;
      try {
         reader = new BufferedReader(new FileReader(pdfFile));
         return isPdfFile(reader);
      } finally {
         IOUtils.closeQuietly(reader);
      }
   }

   /**
    * Reads the file in to determine if it is a PDF file.  It looks for the "%PDF" string at the start of the first
    * non-blank line.
    */
   private static boolean isPdfFile(BufferedReader reader)
         throws IOException {
      String line = reader.readLine();
      while (line != null && StringUtils.isBlank(line)) {
         line = reader.readLine();
      }
      return (line != null && line.startsWith(PDF_FILE_START));
   }

   /**
    * Reads the URL's content to determine if it is a PDF file.  It looks for the "%PDF" string at the start of the
    * first non-blank line.
    */
   public static boolean isPdfFile(URL url)
         throws IOException {
      BufferedReader reader = null;
      try {
         URLConnection conn = url.openConnection();
         reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         return isPdfFile(reader);
      } finally {
         IOUtils.closeQuietly(reader);
      }
   }

   /**
    * Converts a PDF file into text.  If conversion with PDFBox fails, a second attempt is made with JPod.
    */
   public static String convertToText(File pdfFile)
         throws PgkbException {
      try {
         if (!isPdfFile(pdfFile)) {
            throw new NotPdfFileException("Not a PDF file: " + pdfFile.getPath());
         }
      } catch (IOException ex) {
         throw new PgkbException("Error reading file", ex);
      }

      try {
         // try PDFBox first
         return convertToTextPdfBox(pdfFile, false);
      } catch (IOException ex) {
         try {
            // fall back to JPod
            sf_logger.warn("Error converting PDF to text with PDFBox", ex);
            return convertToTextJpod(pdfFile);
         } catch (Exception ex2) {
            // give up
            throw new PgkbException("Error converting PDF to text with JPod", ex2);
         }
      }
   }

   /**
    * Converts a PDF file into text using PDFBox.
    */
   public static String convertToTextPdfBox(File pdfFile, boolean sortByPosition) throws IOException {
      FileInputStream input = null;
      PDDocument pdfDocument = null;
      try {
         if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Converting " + pdfFile.getPath() + " to text using PDFBox");
         }
         input = new FileInputStream(pdfFile);
         pdfDocument = PDDocument.load(input);
         StringWriter writer = new StringWriter();
         PDFTextStripper stripper = new PDFTextStripper();
         stripper.setSortByPosition(sortByPosition);
         stripper.writeText(pdfDocument, writer);
         if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Done converting");
         }
         return writer.getBuffer().toString();
      } finally {
         IOUtils.closeQuietly(input);
         if (pdfDocument != null) {
            try {
               pdfDocument.close();
            } catch (IOException ex) {
               sf_logger.warn("Error closing PDF document", ex);
            }
         }
      }
   }

   /**
    * Converts a PDF file into text using JPod.
    */
   public static String convertToTextJpod(File pdfFile) throws COSLoadException, COSVisitorException, IOException {
      FileLocator locator = new FileLocator(pdfFile);
      de.intarsys.pdf.pd.PDDocument doc = null;
      PrintWriter writer = null;
      try {
         if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Converting " + pdfFile.getPath() + " to text using JPod");
         }
         doc = de.intarsys.pdf.pd.PDDocument.createFromLocator(locator);
         StringWriter stringWriter = new StringWriter();
         writer = new PrintWriter(stringWriter);
         extractText(doc.getPageTree(), writer);
         if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Done converting");
         }
         return stringWriter.getBuffer().toString();
      } finally {
         IOUtils.closeQuietly(writer);
         if (doc != null) {
            try {
               doc.close();
            } catch (IOException ex) {
               sf_logger.warn("Error closing PDF document", ex);
            }
         }
      }
   }

   /**
    * Extracts text from PDF pages.
    */
   private static void extractText(PDPageTree pageTree, PrintWriter writer) {
      for (Object o : pageTree.getKids()) {
         PDPageNode node = (PDPageNode) o;
         if (node.isPage()) {
            try {
               CSTextExtractor extractor = new CSTextExtractor();
               PDPage page;
               page = (PDPage)node;
               AffineTransform pageTx = new AffineTransform();
               PDFGeometryTools.adjustTransform(pageTx, page);
               extractor.setDeviceTransform(pageTx);
               CSDeviceBasedInterpreter interpreter = new CSDeviceBasedInterpreter(null, extractor);
               interpreter.process(page.getContentStream(), page.getResources());
               writer.print(extractor.getContent());
            } catch (CSException e) {
               sf_logger.error("Error extracting text from PDF page; page text omitted", e);
            }
         } else {
            extractText((PDPageTree)node, writer);
         }
      }
   }
}
