/*
 * Declares a persistent extra property of a user: a string value tagged with a UserPropertyType
 * and tied to a user ID.
 */
package org.dramevel.api.user;

import org.dramevel.model.BasicObject;

/**
 * Extra user properties
 */
public interface UserProperty extends BasicObject
{
    String getUserId();

    void setUserId(String userId);

    UserPropertyType getType();

    void setType(UserPropertyType type);

    String getValue();

    void setValue(String value);
}
