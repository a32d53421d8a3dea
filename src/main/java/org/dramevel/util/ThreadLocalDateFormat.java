package org.dramevel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.dramevel.Global;

/**
 * Utility class to cache date formats per thread.
 * Instances of this class can be used to avoid recreating SimpleDateFormat objects.
 *
 */
public class ThreadLocalDateFormat extends ThreadLocal<DateFormat> {
  private String m_format;
  private int m_dateStyle = -1;
  private int m_timeStyle = -1;

  /**
   * Constructor.
   */
  public ThreadLocalDateFormat() {
    Global.registerThreadLocal(this);
  }
  
  /**
   * Constructor.
   * @param dateStyle a dateStyle from SimpleDateFormat
   */
  public ThreadLocalDateFormat(int dateStyle) {
    m_dateStyle = dateStyle;
    Global.registerThreadLocal(this);
  }
  
  /**
   * Constructor.
   * @param dateStyle a dateStyle from SimpleDateFormat
   * @param timeStyle a timeStyle from SimpleDateFormat
   */
  public ThreadLocalDateFormat(int dateStyle, int timeStyle) {
    m_dateStyle = dateStyle;
    m_timeStyle = timeStyle;
    Global.registerThreadLocal(this);
  }
  
  /**
   * Constructor.
   * @param format A format string for creating a SimpleDateFormat instance
   */
  public ThreadLocalDateFormat(String format) {
    m_format = format;
    Global.registerThreadLocal(this);
  }
  
  /**
   * @see ThreadLocal#initialValue()
   */
  @Override
  protected DateFormat initialValue() {
    if (m_format != null) {
      return new SimpleDateFormat(m_format);
    }
    if (m_timeStyle == -1) {
      if (m_dateStyle == -1) {
        return SimpleDateFormat.getDateTimeInstance();      
      } 
      return SimpleDateFormat.getDateInstance(m_dateStyle);
    } 
    return SimpleDateFormat.getDateTimeInstance(m_dateStyle, m_timeStyle);
  }
}
