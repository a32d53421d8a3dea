/*
 * An administrator creates a project through /admin editProject, then edits it by id, and the
 * project is read back by nickname through loadProject, as the admin edit form sees it, and in the
 * consortia list and the list that includes defunct projects. A second test gives editProject a PI
 * id that names no user, expects the create to be refused with input, and checks that loadProjects
 * then still succeeds without errors.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.db.user.DbUser;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.webwork.LoadProjectAction;
import org.dramevel.webapp.webwork.dev.EditProjectAction;
import org.dramevel.xwork.actions.LoadProjectsAction;

/**
 * A project made and edited by an administrator, then shown by nickname and in the list of
 * projects, through the real XWork configuration.
 */
public class ProjectsTest {

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
  }

  /**
   * An admin made in memory with DRAMEVEL_ADMIN as its only privilege, placed in a fresh call's
   * session.
   */
  private static WebTestSupport.Call adminCall() {
    DbUser admin = new DbUser();
    admin.setUserId("projectAdmin");
    admin.setPrivileges(Sets.newTreeSet(Sets.newHashSet(UserPrivilege.DRAMEVEL_ADMIN)));
    WebTestSupport.Call call = new WebTestSupport.Call();
    call.m_session.put("pgkbUser", admin);
    return call;
  }

  @Test
  public void projectIsCreatedEditedAndShown() throws Exception {
    WebTestSupport.Call create = adminCall().param("name", "Trial network").param("nickname", "TRIAL").param("path", "trial")
        .param("active", "true");
    // No id is sent, so editProject creates the project.
    assertEquals("success", create.run("/admin", "editProject"));

    WebTestSupport.Call load = new WebTestSupport.Call().param("nick", "TRIAL");
    assertEquals("success", load.run("", "loadProject"));
    Project project = ((LoadProjectAction)load.action()).getProject();
    assertEquals("Trial network", project.getName());

    // The id makes this an edit; the nickname is not sent, yet the form below still shows TRIAL,
    // so an edit keeps fields it was not given.
    WebTestSupport.Call edit = adminCall().param("id", String.valueOf(project.getId())).param("name", "Trial consortium")
        .param("path", "trial").param("active", "true").param("consortium", "true").param("pgrnAlumni", "true");
    assertEquals("success", edit.run("/admin", "editProject"));
    WebTestSupport.Call form = adminCall().param("id", String.valueOf(project.getId()));
    assertEquals("success", form.run("/admin", "loadEditProject"));
    assertEquals("Trial consortium", ((EditProjectAction)form.action()).getName());
    assertEquals("TRIAL", ((EditProjectAction)form.action()).getNickname());
    assertTrue(((EditProjectAction)form.action()).isPgrnAlumni());

    WebTestSupport.Call consortia = new WebTestSupport.Call().param("type", "consortia");
    assertEquals("success", consortia.run("", "loadProjects"));
    boolean listed = false;
    for (Project p : ((LoadProjectsAction)consortia.action()).getSelectedProjects()) {
      // The |= keeps the flag set once any project has the nickname.
      listed |= "TRIAL".equals(p.getNickname());
    }
    assertTrue(listed);

    // including the defunct projects keeps the current ones
    WebTestSupport.Call withDefunct = new WebTestSupport.Call().param("includeDefunctProjects", "true");
    assertEquals("success", withDefunct.run("", "loadProjects"));
    listed = false;
    for (Project p : ((LoadProjectsAction)withDefunct.action()).getProjects()) {
      listed |= "TRIAL".equals(p.getNickname());
    }
    assertTrue(listed);
  }

  @Test
  public void unknownPiIsRefusedAndLeavesTheProjectListWorking() throws Exception {
    WebTestSupport.Call create = adminCall().param("name", "No PI network").param("nickname", "NOPI").param("path", "nopi")
        .param("active", "true").param("piId", "nobodyAtAll");
    assertEquals("input", create.run("/admin", "editProject"));
    // The refusal message carries the rejected id, "Invalid piId: " plus the value given.
    assertEquals("Invalid piId: nobodyAtAll", ((EditProjectAction)create.action()).getActionErrors().iterator().next());

    WebTestSupport.Call all = new WebTestSupport.Call();
    // The refused create must leave loadProjects able to run with no action errors.
    assertEquals("success", all.run("", "loadProjects"));
    assertTrue(((LoadProjectsAction)all.action()).getActionErrors().isEmpty());
  }
}
