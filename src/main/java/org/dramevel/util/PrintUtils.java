package org.dramevel.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.dramevel.api.Person;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.user.Project;
import org.dramevel.web.HtmlUtils;
import org.dramevel.webapp.util.WebUtils;

public class PrintUtils {
  public static final String GOLDEN_PATH_VERSION = "hg18";

  // Prevent instantiation
  private PrintUtils() { }


  /**
   * Method that replaces '[[' and ']]' in a string with '<' and '>' to
   * be used in an HTML string.
   *
   * @param dbString   a String with text to be outputted
   * @return           a String with HTML tags added to text
   */
  public static String decodeDbStringToHtml(String dbString) {
    if (dbString == null) return "";

    // make sure the text has no HTML characters
    dbString = prepareTextForWeb(dbString);

    // repair common HTML-related private tags
    dbString = dbString.replaceAll("\\[\\[","<")
                       .replaceAll("\\]\\]",">")
                       .replaceAll("<a href=&quot;", "<a href=\"")
                       .replaceAll("&quot;>", "\">");

    // convert web links into HTML links
    int idx = dbString.indexOf("http://");
    if (idx != -1 && (idx == 0 || dbString.charAt(idx-1) != '"')) {
      StringBuffer textBuf = new StringBuffer(dbString);
      while (idx != -1) {
        // get the end of the line
        int endIdx = textBuf.indexOf(" ", idx);
        if (endIdx == -1) {
          endIdx = textBuf.length()-1;
        } else {
          endIdx--;
        }

        // need to strip any periods and commas from the end-of-line
        while (endIdx > idx && (textBuf.charAt(endIdx) == '.'  ||
                                textBuf.charAt(endIdx) == ',')) {
          endIdx--;
        }
        String url = textBuf.substring(idx, endIdx+1);

        // shorten long URLs
        String displayUrl;
        if (url.length() > 60) {
          // skip the http:// part and go for next part between slashes
          int p1 = url.indexOf("//");
          if (p1 == -1) {
            displayUrl = url;   // can't shorten this URL it has no slashes
          } else {
            int p2 = url.indexOf("/", p1+2);
            if (p2 == -1) {
              displayUrl = url; // can't shorten this URL
            } else {
              // get the final slash before the file name
              int p3 = url.lastIndexOf("/");

              // add three dots and the last part of the URL so we show the first
              // and last part in the displayed text
              int end = url.length() - p3;
              p2++;
              if (p2+end < 55) {
                // pad the p2 value so we get exactly 60 characters displayed in short form always
                p2 = 55-end;
              }
              displayUrl = url.substring(0, p2) + " ... " + url.substring(p3);
            }
          }
        } else {
          displayUrl = url;
        }

        // replace the URL with a link with that URL
        textBuf.delete(idx, endIdx+1)
               .insert(idx, "<a href=\"" + url + "\">" + displayUrl + "</a>");
        idx = textBuf.indexOf("http://", idx + url.length() + displayUrl.length() + 15);
      }

      // convert the buffer back into a String
      dbString = textBuf.toString();
    }

    return dbString;
  }



  /**
   * Method that replaces any characters in the input text that need
   * to be escaped to be used on a web page.
   *
   * @param text     a String of text that may contain HTML-related characters
   * @return         a String of text with HTML related characters escaped
   */
  public static String prepareTextForWeb(String text) {
    if (text == null) return "";
    return StringEscapeUtils.escapeHtml(text).replaceAll("\n\n", "</p><p>");
  }

  /**
   * Method that prints a link for the specified project object.
   *
   * @param out      a Writer to send the text
   * @param project  a Project object to make a link for
   */
  private static void printShortProjectLink(Writer out, Project project) throws IOException {
    // null projects print nothing
    if (project != null) {
      if (project.isPgrnMember() && project.getNickname() != null) {
        out.write("<a href=\"/do/serve?objCls=Project&objId=");
        out.write(Long.toString(project.getId()));
        out.write("\">");
      } else if (project.getUrl() != null) {
        printOffsiteHref(out, project.getUrl());
      }

      if (project.getNickname() != null) {
        out.write(StringEscapeUtils.escapeHtml(project.getNickname()));
      } else if (project.getName() != null) {
        out.write(StringEscapeUtils.escapeHtml(project.getName()));
      }

      if ((project.isPgrnMember() && project.getNickname() != null) || project.getUrl() != null) {
        out.write("</a>");
      }
    }
  }

  /**
   * Method that prints the opening tag of an HTML link to the website
   * specified in the given URL, routed through the redirect page.
   *
   * @param out      a Writer to send the text
   * @param url      a String with the link to make up into an HTML link
   */
  private static void printOffsiteHref(Writer out, String url) throws IOException {
    out.write("<a href=\"/redirect.jsp?p=");
    out.write(HtmlUtils.urlEncode(url));
    out.write("\" target=\"offsite\"");
    out.write(">");
  }

  public static void printCollection(Writer out, Collection collection, String divider, String none)
        throws IOException {
    printCollection(out, collection, divider, none, null, false);
  }
  /**
   * Method that prints the specified collection to the given Writer. AccessionIdentifier,
   * Person and Project objects are printed as links; any other object is printed
   * with its toString() value.
   *
   * @param out           a Writer to send the text to
   * @param collection    a Collection of objects to print
   * @param divider       a String value between items on the list; expected to be HTML markup
   * @param none          a String to print if the collection is empty or null;
   *                        or, send null to print nothing
   * @param last          a String to print between the last and next to last items on the list;
   *                        or, send null to use the same divider.
   * @param isStarted     true if text precedes the collection, so a divider is written first
   * @see #printCollection(Writer, Collection, String, String)
   */
  public static void printCollection(Writer out, Collection collection, String divider,
        String none, String last, boolean isStarted) throws IOException {
    if (collection == null || collection.size() == 0) {
      if (none != null) {
        out.write(none);
      }
      return;
    }
    // write opening boundary if there is more text before the ensuing collection
    if (isStarted) {
      if (collection.size() == 1 && last != null) {
        out.write(last);
      } else {
        out.write(divider);
      }
    }
    // write the tags that make up the collection of items
    Iterator it = collection.iterator();
    Object obj = it.next();
    while (true) {
      if (obj instanceof AccessionIdentifier) {
        printAccessionIdentifier(out, (AccessionIdentifier)obj);
      } else if (obj instanceof Person) {
        printPerson(out, (Person)obj);
      } else if (obj instanceof Project) {
        printShortProjectLink(out, (Project)obj);
      } else {
        out.write(obj.toString());
      }

      if (!it.hasNext()) {
        break;
      }
      obj = it.next();
      // add divider between elements, using 'last' before the final one if given
      if (!it.hasNext() && last != null) {
        out.write(last);
      } else {
        out.write(divider);
      }
    }
  }

  /**
   * Method that prints an HTML link for the specified AccessionIdentifier.
   *
   * @param out       a Writer to send the text
   * @param accId     a AccessionIdentifier object
   */
  private static void printAccessionIdentifier(Writer out, AccessionIdentifier accId)
        throws IOException {
    out.write("<a href=\"");
    out.write(WebUtils.buildLink(accId, null));
    out.write("\">");
    if (accId.getObjectType() == ObjectType.GENE && accId.getSymbol() != null) {
      out.write(StringEscapeUtils.escapeHtml(accId.getSymbol()));
    } else if (accId.getName() != null) {
      out.write(StringEscapeUtils.escapeHtml(accId.getName()));
    } else {
      out.write(StringEscapeUtils.escapeHtml(accId.getAccessionId()));
    }
    out.write("</a>");
  }

  /**
   * Method that prints person text with a divider between names. The 'last'
   * delimiter of the five-argument overload is printed between the last two
   * names unless the last name is "et al"; otherwise the divider is used.
   *
   * @param out           a Writer to send the text to
   * @param collection    a Collection of people objects to print
   * @param divider       a String value between items on the list; expected to be HTML markup
   * @param none          a String to print if the collection is empty or null;
   *                        or, send null to print nothing
   * @see #printCollection(Writer, Collection, String, String)
   */
  public static void printPeople(Writer out, Collection collection, String divider, String none)
        throws IOException {
    printPeople(out, collection, divider, none, null);
  }
  public static void printPeople(Writer out, Collection collection, String divider,
        String none, String last) throws IOException {
    if (collection == null || collection.size() == 0) {
      if (none != null) {
        out.write(none);
      }
      return;
    }
    // write the tags that make up the collection of items
    Iterator it = collection.iterator();
    Person person = (Person)it.next();
    while (true) {
      printPerson(out, person);

      if (!it.hasNext()) {
        break;
      }
      person = (Person)it.next();
      // add divider between names, using 'last' before the final one unless it is "et al"
      if (!it.hasNext() && !person.getName().equals("et al") && last != null) {
        out.write(last);
      } else {
        out.write(divider);
      }
    }
  }

  /**
   * Method that prints a person name, linked to their e-mail address
   * if they have one.
   *
   * @param out         a Writer to send the text
   * @param person      a Person object
   */
  private static void printPerson(Writer out, Person person) throws IOException {
    if (person.getEmail() != null) {
      out.write("<a href=\"mailto:");
      out.write(StringEscapeUtils.escapeHtml(person.getEmail()));
      out.write("\">");
    }
    out.write(StringEscapeUtils.escapeHtml(person.getName()));
    if (person.getEmail() != null) {
      out.write("</a>");
    }
  }

}
