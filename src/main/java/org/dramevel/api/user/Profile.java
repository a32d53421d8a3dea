/*
 * Declares the bean-style contract for an end user's profile: user ID and name parts, position,
 * department and institution, a FundingSource, postal fields, account notes, request timestamp and
 * reason, referral source, a PseudoProject and an extra date. It also extends Comparator<Profile>,
 * so every implementation must supply compare for ordering profiles.
 */
package org.dramevel.api.user;

import java.util.Comparator;
import java.util.Date;

/**
 * A simple Java bean to represent information about a specific end user.
 */
public interface Profile extends Comparator<Profile>
{
    String getUserId();

    void setUserId(String id);

    String getNamePrefix();

    void setNamePrefix(String prefix);

    String getFirstName();

    void setFirstName(String name);

    String getMiddleName();

    void setMiddleName(String name);

    String getLastName();

    void setLastName(String name);

    String getNameSuffix();

    void setNameSuffix(String suffix);

    String getPosition();

    void setPosition(String position);

    String getDept();

    void setDept(String dept);

    String getInstitution();

    void setInstitution(String inst);

    /**
     * Holds one of the FundingSource constants, whose integer ID and display name are available
     * through that enum.
     */
    FundingSource getFundingSource();

    void setFundingSource(FundingSource type);

    String getAddr1();

    void setAddr1(String addr);

    String getAddr2();

    void setAddr2(String addr);

    String getCity();

    void setCity(String city);

    String getState();

    void setState(String state);

    String getZip();

    void setZip(String zip);

    String getCountry();

    void setCountry(String country);

    /**
     * Phone and fax accessors are deprecated, so compilers warn on new uses of them; the remaining
     * fields carry the rest of the contact data.
     */
    @Deprecated
    String getPhone();
    @Deprecated
    void setPhone(String phone);

    @Deprecated
    String getFax();
    @Deprecated
    void setFax(String fax);

    String getAccountNotes();

    void setAccountNotes(String acntNotes);

    /**
     * Request timestamp and reason are set through separate setters, so one can be present without
     * the other.
     */
    Date getRequestTimestamp();

    void setRequestTimestamp(Date date);

    String getRequestReason();

    void setRequestReason(String reason);

    /**
     * Where did they hear about DrameVel?
     */
    String getReferredFrom();

    void setReferredFrom(String referredFrom);

    PseudoProject getPseudoProject();

    void setPseudoProject(PseudoProject ppp);

    Date getOtlDate();

    void setOtlDate(Date date);
}
