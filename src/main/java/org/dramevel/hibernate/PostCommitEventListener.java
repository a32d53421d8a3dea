package org.dramevel.hibernate;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;

/**
 * This custom {@link org.hibernate.event.spi.EventListener} is used to delay
 * when callbacks are performed to after a transaction is actually committed.<p>
 * <p/>
 * This listener detects entities in insert/update which implement {@link PostCommitEventHandler}
 * and calls their post commit handler.
 *
 */
public class PostCommitEventListener implements PostInsertEventListener, PostUpdateEventListener {

  /**
   * Fires after commit only because PgkbIntegrator registers it for the POST_COMMIT event types.
   * Deletes never reach it.
   */
  @Override
  public void onPostInsert(PostInsertEvent event) {
    if (event.getEntity() instanceof PostCommitEventHandler) {
      ((PostCommitEventHandler)(event.getEntity())).handlePostCommitEvent(event.getSession());
    }
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    if (event.getEntity() instanceof PostCommitEventHandler) {
      ((PostCommitEventHandler)(event.getEntity())).handlePostCommitEvent(event.getSession());
    }
  }
}
