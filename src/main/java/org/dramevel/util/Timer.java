package org.dramevel.util;

/**
 * This is a timer class used for measuring elapsed time.
 * Once created, an internal timer is started and for all code to know is that the timer has been running
 * since its creation. Use the method {@link #getElapsedTime()} to get the elapsed time.
 *
 */
public class Timer {
  private long m_startTime;

  /**
   * Default constructor.
   */
  public Timer() {
    m_startTime = System.currentTimeMillis();
  }
  
  
  /**
   * Reset the counter time to zero.
   */
  public void reset() {
    m_startTime = System.currentTimeMillis();
  }
  
  /**
   * Get the amount of time since the timer started.
   * @return an elapsed time in ms
   */
  public long getElapsedTime() {
    return System.currentTimeMillis() - m_startTime;
  }
  
  /**
   * Get a formatted elapsed time string.
   * @return the time string.
   */
  public String getElapsedTimeString() {
    long stopTime = System.currentTimeMillis();
    long time = stopTime - m_startTime;
    long minutes = time / 60000;
    
    StringBuilder sb = new StringBuilder();
    sb.append("Elapsed time: ");
    if (minutes > 0) {
      sb.append(minutes).append(" minutes and ");
    }
    
    sb.append((time - (minutes * 60000)) / 1000.0).append(" seconds").append(" (").append(time).append(")");
    return sb.toString();
    
  }
  
  
}
