/*
 * Hooks the entity callback interfaces into Hibernate's event system by registering listeners on
 * the session factory's EventListenerRegistry. Delete and post-load events go to subclasses of
 * Hibernate's default listeners that call the entity's handler and then do the normal work.
 * Post-commit insert and update events go to one shared PostCommitEventListener.
 */
package org.dramevel.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.internal.DefaultDeleteEventListener;
import org.hibernate.event.internal.DefaultPostLoadEventListener;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.DeleteEvent;
import org.hibernate.event.spi.DeleteEventListener;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostLoadEvent;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.metamodel.source.MetadataImplementor;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Loads custom event listeners into the Hibernate platform.
 *
 */
public class PgkbIntegrator implements Integrator {
  /**
   * Same sequence names that HibernateUtils.newInstance queries for new ids.
   */
  public static final String SEQ_ACCESSION = "accession_seq";
  public static final String SEQ_BASIC = "id_seq";
  public static final String SEQ_SUBMISSION = "submission_seq";



  @Override
  public void integrate(Configuration configuration,
                        SessionFactoryImplementor sessionFactory,
                        SessionFactoryServiceRegistry serviceRegistry) {
    // Both bootstrap variants, configuration-based and metamodel-based, end in the same
    // registration.
    integrate(serviceRegistry);
  }


  @Override
  public void integrate(MetadataImplementor metadata,
                        SessionFactoryImplementor sessionFactory,
                        SessionFactoryServiceRegistry serviceRegistry) {
    integrate(serviceRegistry);
  }


  private void integrate(SessionFactoryServiceRegistry serviceRegistry) {
    EventListenerRegistry listenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);

    // setListeners replaces the DELETE listeners with this single one, so default delete behaviour
    // survives only through the super call.
    listenerRegistry.setListeners(EventType.DELETE, new DeleteEventListener[]{new DefaultDeleteEventListener() {
      @Override
      public void onDelete(DeleteEvent event) throws HibernateException {
        // The handler runs before super.onDelete, so an exception it throws stops the delete.
        if (event.getObject() instanceof DeleteEventHandler) {
          ((DeleteEventHandler)(event.getObject())).handleDeleteEvent(event.getSession());
        }
        super.onDelete(event);
      }
    }});

    listenerRegistry.setListeners(EventType.POST_LOAD, new PostLoadEventListener[]{new DefaultPostLoadEventListener() {
      @Override
      public void onPostLoad(PostLoadEvent event) {
        // Same order as delete: the entity's handler first, then the default post-load processing.
        if (event.getEntity() instanceof PostLoadEventHandler) {
          ((PostLoadEventHandler)(event.getEntity())).handlePostLoadEvent(event.getSession());
        }
        super.onPostLoad(event);
      }
    }});

    // calls PostCommitEventHandler entities once inserts and updates have been committed
    PostCommitEventListener pcListener = new PostCommitEventListener();
    // appendListeners keeps existing post-commit listeners and adds this one after them; one
    // instance serves both event types.
    listenerRegistry.appendListeners(EventType.POST_COMMIT_INSERT, new PostInsertEventListener[]{pcListener});
    listenerRegistry.appendListeners(EventType.POST_COMMIT_UPDATE, new PostUpdateEventListener[]{pcListener});
  }


  @Override
  public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
    // do nothing
  }
}
