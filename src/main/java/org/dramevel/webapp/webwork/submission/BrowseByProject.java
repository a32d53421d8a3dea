/*
 * Counts submissions per project for browsing, optionally split by submission type, and keeps each
 * project's id, name and principal investigator. execute builds one HQL query from the flags with
 * positional parameters and runs it for APPROVED submissions. Unless both the live-schema default
 * and filterOnLive hold, it runs the query again for the editor-visible statuses. parseQuery adds
 * each pass's counts into the same maps, keyed by project nickname, which the view then reads
 * through the getters.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.hibernate.Query;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.UserRole;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseByProject extends BasicAction implements HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(BrowseByProject.class);

  private boolean m_showDefunct;
  private boolean m_showDrameVel;
  private boolean m_showUserProjectsOnly;
  private boolean m_divideByType;
  private boolean m_filterOnLive = true;
  
  /**
   * TreeMaps, so projects are listed in nickname order and types in SubmissionType order.
   */
  private SortedMap<String, Integer> m_submissionCounts = Maps.newTreeMap();
  private SortedMap<String, SortedMap<SubmissionType, Integer>> m_submissionCountsByType = Maps.newTreeMap();
  /**
   * Each array holds the project id, name and principal investigator name; the last stays null
   * when the lookup finds none.
   */
  private Map<String, Object[]> m_submissionInfo = Maps.newHashMap();  

  public void setShowDefunct(boolean showDefunct) {
    m_showDefunct = showDefunct;
  }

  public void setShowDrameVel(boolean showDrameVel){
    m_showDrameVel = showDrameVel;
  }
  
  public void setShowUserProjectsOnly(boolean showUserProjectsOnly) {
    this.m_showUserProjectsOnly = showUserProjectsOnly;
  }

  public void setDivideByType(boolean divideByType){
    this.m_divideByType = divideByType;
  }

  
  public boolean getFilterOnLive() {
    return m_filterOnLive;
  }

  public void setFilterOnLive(boolean filterOnLive) {
    this.m_filterOnLive = filterOnLive;
  }

  public Set<String> getProjects(){
    // Returns the keys of whichever map execute filled, as chosen by divideByType.
    if(m_divideByType){
      return m_submissionCountsByType.keySet();
    }else {
      return m_submissionCounts.keySet();  
    }
      
  }
  
  /**
   * These getters expect a nickname that execute has filled; an unknown one throws
   * NullPointerException.
   */
  public long getId(String nickname){
    return (Long)m_submissionInfo.get(nickname)[0];
  }
  
  public String getName(String nickname){
    return (String)m_submissionInfo.get(nickname)[1];
  }

  public String getPrincipalInvestigator(String nickname){
    return (String)m_submissionInfo.get(nickname)[2];
  }
  
  public Set<SubmissionType> getTypes(String nickname){
    return m_submissionCountsByType.get(nickname).keySet();
  }
  
  public int getNumSubmissions(String nickname){
    return m_submissionCounts.get(nickname);
  }

  public int getNumSubmissions(String nickname, SubmissionType type){
    return m_submissionCountsByType.get(nickname).get(type);
  }
  
  public String execute(){

    List<Object> args = Lists.newArrayList();
    // The columns are id, nickname, name, an optional type and the count, so the count sits at
    // index 3, or at index 4 when divided by type.
    StringBuilder selectBuilder = new StringBuilder()
        .append("select proj.id, proj.nickname, proj.name");
    StringBuilder groupByBuilder = new StringBuilder()
      .append("group by proj.id, proj.nickname, proj.name");

    if(m_divideByType){
      selectBuilder.append(", sub.type");
      groupByBuilder.append(", sub.type");
    }

    // The where clause is finished at execution with the status test, so every filter fragment
    // begins with "and".
    selectBuilder.append(", count(*) from DbSubmission sub right outer join sub.projects as proj where ");

    StringBuilder filterBuilder = new StringBuilder();
    
    if (m_showUserProjectsOnly) {
      Iterator<UserRole> it = getUser().getRoles().iterator();
      // A user with no roles gets "1=0", which makes the query return no rows.
      if (!it.hasNext()) {
        filterBuilder.append("and 1=0 ");
      } else {
        // One placeholder is added per role. Roles in projects 5 and 9 give "and proj.id in (?,?)
        // " with arguments 5 and 9.
        filterBuilder.append("and proj.id in (");
        while (it.hasNext()){
          args.add(it.next().getProject().getId());
          filterBuilder.append("?");

          if (it.hasNext()){
            filterBuilder.append(",");
          }
        }
        filterBuilder.append(") ");
      }
    } else {
      // The defunct and project-id filters apply only when the list is not limited to the user's
      // projects.
      if(!m_showDefunct) {
        filterBuilder.append("and proj.defunct=? ");
        args.add(false);
      }
      if(!m_showDrameVel) {
        filterBuilder.append("and proj.id != 2 ");
      }
    }

    String select = selectBuilder.toString();
    String filter = filterBuilder.toString();
    String groupBy = groupByBuilder.toString();


    try {
      // get approved submissions
      args.add(0, SubmissionStatus.APPROVED);
      Query query = getHibernateSession().createQuery(select + "sub.status=? " + filter + groupBy);
      for(int x = 0; x < args.size(); ++x) {
        query.setParameter(x, args.get(x));
      }
      parseQuery(query, args);

      if (!Global.isDefaultToLiveSchema() || !m_filterOnLive) {
        // get editor visible submissions
        args.set(0, SubmissionStatus.AWAITING_APPROVAL);
        args.add(0, SubmissionStatus.PROCESSING);
        args.add(0, SubmissionStatus.PREPROCESSING);
        args.add(0, SubmissionStatus.ERROR);
        query = getHibernateSession().createQuery(select + "sub.status in (?,?,?,?) " + filter + groupBy);
        parseQuery(query, args);
      }
    } catch (PgkbException ex) {
      sf_logger.error("Error getting data", ex);
      addActionError(getText("err.default"));
    }

    if(m_divideByType){
      return "byType";
    }else{
      return "default";
    }
    
  }

  private void parseQuery(Query query, List args) throws PgkbException {

    for(int x = 0; x < args.size(); ++x) {
      query.setParameter(x, args.get(x));
    }
    int countIndex = 3;
    if (m_divideByType) {
      countIndex = 4;
    }
    for (Object obj: query.list()){
      Object[] line = (Object[])obj;
      String nickname = (String)line[1];
      SortedMap<SubmissionType, Integer> typeMap = null;
      SubmissionType subType = null;
      int count = 0;
      if (m_divideByType){
        subType = (SubmissionType)line[3];
        typeMap = m_submissionCountsByType.get(nickname);
        // A project's type map is created on its first row.
        if (typeMap == null) {
          typeMap = Maps.newTreeMap();
          m_submissionCountsByType.put(nickname, typeMap);
        }
        if (typeMap.containsKey(subType)) {
          count = typeMap.get(subType);
        }
      }else{
        if(m_submissionCounts.containsKey(nickname)){
          count = m_submissionCounts.get(nickname);
        }
      }
      
      // HQL count returns a Long and it is added to any earlier total, so 3 approved and 2
      // awaiting approval give 5.
      count += ((Long)line[countIndex]).intValue();
      
      if (m_divideByType){
        typeMap.put(subType, count);
      }else{
        m_submissionCounts.put(nickname, count);  
      }
      
      // Project details are fetched once per nickname; the principal investigator's name needs a
      // separate query by project id.
      if (! m_submissionInfo.containsKey(nickname)) {
        Object[] info = new Object[3];
        info[0] = line[0];
        info[1] = line[2];
        List piNames = getHibernateSession().createQuery("select proj.principalInvestigator.name from DbProject proj where proj.id=?")
            .setLong(0, (Long)info[0]).list();
        if (!piNames.isEmpty()) {
          info[2] = piNames.get(0);
        }
        m_submissionInfo.put(nickname, info);      
      }
    }    
  }
}
