/*
 * Immutable value holding a permission's class name, name and optional actions; the constructor
 * rejects a null class name or name, and equals, hashCode and toString work field by field.
 */
package com.google.apphosting.utils.config;

import javax.annotation.Nullable;

final class AutoValue_AppEngineWebXml_UserPermission extends AppEngineWebXml.UserPermission {

  private final String className;
  private final String name;
  private final @Nullable String actions;

  AutoValue_AppEngineWebXml_UserPermission(
      String className,
      String name,
      @Nullable String actions) {
    // Checks run in field order, so a null className is reported before a null name.
    if (className == null) {
      throw new NullPointerException("Null className");
    }
    this.className = className;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    this.actions = actions;
  }

  @Override
  String getClassName() {
    return className;
  }

  @Override
  String getName() {
    return name;
  }

  @Override
  @Nullable String getActions() {
    return actions;
  }

  @Override
  public String toString() {
    return "UserPermission{"
        + "className=" + className + ", "
        + "name=" + name + ", "
        + "actions=" + actions
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any UserPermission through its getters; actions count as equal when both are null.
    if (o instanceof AppEngineWebXml.UserPermission) {
      AppEngineWebXml.UserPermission that = (AppEngineWebXml.UserPermission) o;
      return this.className.equals(that.getClassName())
          && this.name.equals(that.getName())
          && (this.actions == null ? that.getActions() == null : this.actions.equals(that.getActions()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next field's hash, with null actions
    // counting as 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= className.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= (actions == null) ? 0 : actions.hashCode();
    return h$;
  }

}
