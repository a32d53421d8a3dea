package org.dramevel.xwork;

/**
 * Just a marker interface.
 *
 */
public interface SecurityRequired
{
  
}
