/*
 * Adds no members beyond NamedBasicObject, giving ingredients a type of their own.
 */
package org.dramevel.api;

import org.dramevel.model.NamedBasicObject;

public interface Ingredient extends NamedBasicObject {
}
