package org.dramevel.xwork;

/**
 * Interface to let the web app know that this action won't render anything and needs to cleanup.
 */
public interface Cancellable
{
  /**
   * True once the action will render nothing and must call cleanupOnCancel instead.
   */
  public boolean isCancelled();
  public void setCancelled(boolean canceled);

  public void cleanupOnCancel();
}
