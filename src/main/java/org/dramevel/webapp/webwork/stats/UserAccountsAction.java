/*
 * Collects account statistics for the stats page: totals per user status, monthly request counts,
 * and, for approved users only, counts by email domain, country, state and project. execute first
 * seeds every counter map with zero entries, since the process methods look up keys that must
 * already exist. It then reads one row per user and profile pair, counts every user into its
 * request month and status total, and sends approved users through the domain, state and country
 * tallies. A second query counts approved users' roles per project nickname. Exceptions are
 * recorded as action errors and SUCCESS is still returned, so the getters show whatever was
 * counted before the failure.
 */
package org.dramevel.webapp.webwork.stats;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.dramevel.model.user.UserStatus;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Lists user account information
 */
public class UserAccountsAction extends BasicAction implements HibernateAware
{
  /**
   * Index 5, "Others", is the catch-all bucket; the other entries are matched against the
   * lower-cased text from the last dot of an email onward.
   */
  private static final String[] sf_email_domains = new String[]{".com", ".edu", ".gov", ".org", ".net", "Others"};
  private static final String sf_total = "total";

  private int m_approved_accounts_total;
  private int m_denied_accounts_total;
  private int m_pending_accounts_total;
  private int m_retired_accounts_total;
  /**
   * Keys are the first day of each month at 12:00:00.000 in the default time zone; the inner map
   * holds a count per status short name plus the "total" key.
   */
  private Map<Date, Map<String, Integer>> m_accounts_monthly; //monthly grouped
  private Map<String, Integer> m_accounts_email = Maps.newHashMap(); //only for approved accounts
  private Map<String, Integer> m_accounts_country; //only for approved accounts
  private Map<String, Integer> m_accounts_state; //only for approved accounts
  private Map<String, String> m_country_alias; //key is lower case country name
  private Map<String, String> m_state_alias; //key is lower case state name, value is like "NM"
  private Map<String, Integer> m_accounts_project = Maps.newTreeMap();

  public int getApprovedAccountsTotal()
  {
    return m_approved_accounts_total;
  }

  public int getDeniedAccountsTotal()
  {
    return m_denied_accounts_total;
  }

  public int getPendingAccountsTotal()
  {
    return m_pending_accounts_total;
  }

  public int getRetiredAccountsTotal()
  {
    return m_retired_accounts_total;
  }

  /**
   * Approved, denied, retired and not approved accounts
   */
  public Map<Date, Map<String, Integer>> getAccountsMonthly()
  {
    return m_accounts_monthly;
  }

  /**
   * Approved account Only
   */
  public Map getAccountsEmail()
  {
    return m_accounts_email;
  }


  /**
   * Approved account only
   */
  public Map getAccountsCountry()
  {
    return m_accounts_country;
  }

  /**
   * Approved account only
   */
  public Map getAccountsState()
  {
    return m_accounts_state;
  }

  public Map getAccountsProject()
  {
    return m_accounts_project;
  }

  public String execute()
  {
    // Resets every domain bucket to zero so the increments below always find an Integer.
    for (String emailDomains : sf_email_domains)
    {
      m_accounts_email.put(emailDomains, 0);
    }
    initMonthlyAccounts();
    initAccountsCountry();
    initAccountsState();

    Session session = getHibernateSession();
    try
    {
      // Row layout: 0 email, 1 state, 2 country, 3 request timestamp, 4 status; the inner join
      // leaves out users without a profile.
      List rez = session.createQuery("select user.email, p.state, p.country, p.requestTimestamp, user.status from " +
        "DbUser user, DbProfile p where user.userId = p.userId").list();
      for (Object obj: rez)
      {
        Object[] data = (Object[]) obj;

        UserStatus status = (UserStatus) data[4];
        // Every status is counted monthly, not only approved accounts.
        processMonthlyAccounts((java.util.Date)data[3], status);

        if (status == UserStatus.APPROVED)
        {
          String email = (String) data[0];
          int index = email.lastIndexOf(".");
          if(index>0)
          {
            String domainStr = email.toLowerCase().substring(index);

            if (m_accounts_email.keySet().contains(domainStr))
            {
              m_accounts_email.put(domainStr, m_accounts_email.get(domainStr) + 1);
            }
            else
            {
              m_accounts_email.put(sf_email_domains[5], m_accounts_email.get(sf_email_domains[5]) + 1);
            }
          }
          else
          {
            m_accounts_email.put(sf_email_domains[5], m_accounts_email.get(sf_email_domains[5]) + 1);
          }

          String state = (String) data[1];
          processAccountsState(state);

          String country = (String) data[2];
          processAccountsCountry(country);

          m_approved_accounts_total++;
        }
        else if (status == UserStatus.DENIED)
        {
          m_denied_accounts_total++;
        }
        else if (status == UserStatus.NOT_APPROVED)
        {
          m_pending_accounts_total++;
        }
        else if (status == UserStatus.RETIRED)
        {
          m_retired_accounts_total++;
        }
      }

      // One row per role of an approved user, so a user with roles in two projects counts once in
      // each; the TreeMap keeps nicknames sorted.
      rez = getHibernateSession().createQuery("select role.project.nickname from DbUser user join user.roles role where user.status=?")
        .setParameter(0, UserStatus.APPROVED)
        .list();

      for (Object r : rez)
      {
        String nickname = (String) r;

        if (m_accounts_project.containsKey(nickname))
        {
          m_accounts_project.put(nickname, m_accounts_project.get(nickname) + 1);
        }
        else
        {
          m_accounts_project.put(nickname, 1);
        }
      }
    }
    catch (Exception ex)
    {
      String msg = "Error retrieving stats from DB.";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  /**
   * Seeds a zeroed bucket for every month from January 2001 through the month before the current
   * one. The current month is left out: if the current month index is 2, this year gets only
   * months 0 and 1, and in January (index 0) maxMonth is -1, so this year gets none.
   */
  private void initMonthlyAccounts()
  {
    Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);//0-11

    calendar.set(Calendar.DAY_OF_MONTH, 1);
    // With AM_PM set to PM, HOUR 0 means 12:00 noon; processMonthlyAccounts applies the same
    // fields so both produce equal Date keys, and any difference would make every lookup miss.
    calendar.set(Calendar.AM_PM, Calendar.PM);
    calendar.set(Calendar.HOUR, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    m_accounts_monthly = Maps.newTreeMap();
    for (int yr = year; yr >= 2001; yr--)
    {
      int maxMonth = 11;
      if (yr == year)
      {
        maxMonth = month - 1;
      }
      for (int mn = maxMonth; mn >= 0; mn--)
      {
        // The one Calendar is reused, so only year and month change; day 1 exists in every month,
        // so setting them never rolls over.
        calendar.set(Calendar.YEAR, yr);
        calendar.set(Calendar.MONTH, mn);
        Map<String, Integer> mi = Maps.newTreeMap();
        mi.put(UserStatus.APPROVED.getShortName(), 0);
        mi.put(UserStatus.DENIED.getShortName(), 0);
        mi.put(UserStatus.NOT_APPROVED.getShortName(), 0);
        mi.put(UserStatus.RETIRED.getShortName(), 0);
        mi.put(sf_total, 0);
        m_accounts_monthly.put(calendar.getTime(), mi);
      }
    }
  }

  private void processMonthlyAccounts(java.util.Date requestTimestamp, UserStatus status)
  {
    Calendar c = Calendar.getInstance();
    c.setTime(requestTimestamp);
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.AM_PM, Calendar.PM);
    c.set(Calendar.HOUR, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    // Requests outside the seeded range, such as the current month or before 2001, find no bucket
    // and are skipped here while still counting in the status totals.
    Map<String, Integer> monthMap = m_accounts_monthly.get(c.getTime());
    if (monthMap != null)
    {
      // The status count and "total" are raised together, so each month's total equals the sum of
      // its four status counts.
      int cnt = monthMap.get(status.getShortName());
      monthMap.put(status.getShortName(), ++cnt);
      
      int totalCnt = monthMap.get(sf_total);
      monthMap.put(sf_total, ++totalCnt);
    }
  }

  private void initAccountsCountry()
  {
    String[] countrys = new String[]{
      "Argentina", "Australia", "Austria", "Belgium", "Brazil", "Bulgaria", "Canada", "Chile",
      "Croatia", "Czech Republic", "Denmark", "Estonia", "Finland", "France", "Germany", "Greece"
      , "Hong Kong", "Hungary", "Iceland", "India", "Ireland", "Israel", "Italy"
      , "Japan", "Korea", "Latvia", "Luxemburg"
      , "Macedonia", "Mexico", "Netherlands", "New Zealand", "Norway"
      , "Pakistan", "Peru", "P.R.China", "Philippines", "Poland", "Portugal"
      , "Republic Of China", "Russia"
      , "Scotland", "Serbia&Montenegro", "Singapore", "Slovenia", "South Africa", "Spain", "Sweden" , "Switzerland"
      , "Thailand", "Tunisia", "Turkey"
      , "United Kingdom", "Unknown", "USA"
      , "Zimbabwe"
    };

    // A TreeMap so countries are listed in sorted key order.
    m_accounts_country = Maps.newTreeMap();
    for (String country : countrys)
    {
      m_accounts_country.put(country, 0);
    }

    // Lower-casing each canonical name makes matching case-insensitive; the entries added below
    // map extra spellings, and each of their values is a canonical key.
    m_country_alias = Maps.newHashMap();
    for (String alias : m_accounts_country.keySet())
    {
      m_country_alias.put(alias.toLowerCase(), alias);
    }

    m_country_alias.put("argentine", "Argentina");
    m_country_alias.put("china", "P.R.China");
    m_country_alias.put("beijing", "P.R.China");
    m_country_alias.put("taiwan", "Republic Of China");
    m_country_alias.put("taipei", "Republic Of China");
    m_country_alias.put("r.o.c.", "Republic Of China");
    m_country_alias.put("roc", "Republic Of China");
    m_country_alias.put("england", "United Kingdom");
    m_country_alias.put("great britain", "United Kingdom");
    m_country_alias.put("uk", "United Kingdom");
    m_country_alias.put("united kingdon", "United Kingdom");
    m_country_alias.put("wales,uk", "United Kingdom");
    m_country_alias.put("italia", "Italy");
    m_country_alias.put("korea, republic of", "Korea");
    m_country_alias.put("rep. of korea", "Korea");
    m_country_alias.put("republic of korea", "Korea");
    m_country_alias.put("south korea", "Korea");
    m_country_alias.put("southkorea", "Korea");
    m_country_alias.put("nrw", "Norway");
    m_country_alias.put("russian federation", "Russia");
    m_country_alias.put("swtzerland", "Switzerland");
    m_country_alias.put("the netheralnds", "Netherlands");
    m_country_alias.put("the netherlands", "Netherlands");
    m_country_alias.put("u. s. a.", "USA");
    m_country_alias.put("u.s.", "USA");
    m_country_alias.put("u.s.a", "USA");
    m_country_alias.put("ucsf", "USA");
    m_country_alias.put("united states", "USA");
    m_country_alias.put("united states of america", "USA");
    m_country_alias.put("us", "USA");
    m_country_alias.put("usa", "USA");
  }

  /**
   * Tries an exact, case-sensitive match first, then the lower-cased alias table, and otherwise
   * counts "Unknown": "u.s." becomes "USA", "usa" is matched through its alias, and an unlisted
   * name such as "Atlantis" goes to "Unknown".
   */
  private void processAccountsCountry(String country)
  {
    //Countries list isn't validated whether internal or user input country.
    if (m_accounts_country.containsKey(country))
    {
      int count = m_accounts_country.get(country);
      m_accounts_country.put(country, ++count);
    }
    else if (m_country_alias.containsKey(country.toLowerCase()))
    {
      // Alias values are all keys of m_accounts_country, so this get never returns null.
      String countryName = m_country_alias.get(country.toLowerCase());
      int count = m_accounts_country.get(countryName);
      m_accounts_country.put(countryName, ++count);
    }
    else
    {
      int count = m_accounts_country.get("Unknown");
      m_accounts_country.put("Unknown", ++count);
    }
  }

  private void initAccountsState()
  {
    String[] states = new String[]{
      "AL", "AR", "AZ",
      "CA", "CO", "CT",
      "DC", "DE",
      "FL",
      "GA",
      "HI",
      "IA", "ID", "IL", "IN",
      "KS", "KY",
      "LA",
      "MA", "MD", "ME", "MI", "MN", "MO", "MS",
      "NC", "ND", "NH", "NJ", "NM", "NV", "NY",
      "OH", "OK", "OR",
      "PA",
      "SC",
      "TN", "TX",
      "US VIRGIN ISLANDS", "UT",
      "VA",
      "WA", "WI"
    };

    // Keys include "US VIRGIN ISLANDS" besides the two-letter codes, and lower-cased keys become
    // aliases as for countries.
    m_accounts_state = Maps.newTreeMap();

    for (String state : states)
    {
      m_accounts_state.put(state, 0);
    }

    m_state_alias = Maps.newHashMap();
    for (String alias : m_accounts_state.keySet())
    {
      m_state_alias.put(alias.toLowerCase(), alias);
    }
    m_state_alias.put("alabama", "AL");
    m_state_alias.put("arizona", "AZ");
    m_state_alias.put("calfornia", "CA");
    m_state_alias.put("california", "CA");
    m_state_alias.put("colorado", "CO");
    m_state_alias.put("delaware", "DE");
    m_state_alias.put("florida", "FL");
    m_state_alias.put("illinois", "IL");
    m_state_alias.put("indiana", "IN");
    m_state_alias.put("iowa", "IA");
    m_state_alias.put("kansas", "KS");
    m_state_alias.put("kentucky", "KY");
    m_state_alias.put("los angeles/ca", "CA");
    m_state_alias.put("louisiana", "LA");
    m_state_alias.put("maryland", "MD");
    m_state_alias.put("maine", "ME");
    m_state_alias.put("massachusets", "MA");
    m_state_alias.put("massachusetts", "MA");
    m_state_alias.put("minnesota", "MN");
    m_state_alias.put("mississippi", "MS");
    m_state_alias.put("missouri", "MO");
    m_state_alias.put("n.y.", "NY");
    m_state_alias.put("new jersey", "NJ");
    m_state_alias.put("new york", "NY");
    m_state_alias.put("new mexico", "NM");
    m_state_alias.put("north carolina", "NC");
    m_state_alias.put("ohio", "OH");
    m_state_alias.put("oregon", "OR");
    m_state_alias.put("tennessee", "TN");
    m_state_alias.put("texas", "TX");
    m_state_alias.put("utah", "UT");
    m_state_alias.put("virginia", "VA");
    m_state_alias.put("washington", "WA");
    m_state_alias.put("wisconsin", "WI");
  }

  /**
   * Unlike countries there is no fallback bucket: an unmatched value such as "Ontario" is not
   * counted, so the state counts can sum to less than the approved total.
   */
  private void processAccountsState(String state)
  {
    //State list isn't validated whether internal or user input state
    if (m_accounts_state.containsKey(state))
    {
      int count = m_accounts_state.get(state);
      m_accounts_state.put(state, ++count);
    }
    else if (m_state_alias.containsKey(state.toLowerCase()))
    {
      String stateName = m_state_alias.get(state.toLowerCase());
      int count = m_accounts_state.get(stateName);
      m_accounts_state.put(stateName, ++count);
    }
  }
}
