/*
 * Immutable settings for the EE10 session manager handler. They hold a session flag, an
 * asynchronous-persistence flag, an optional queue name and the ee10 ServletContextHandler. Values
 * come from Builder.build(), which marks the two flags in the set$0 bit mask and requires a
 * non-null handler before creating a Config. The queue name defaults to empty when it is never
 * set.
 */
package com.google.apphosting.runtime.jetty;

import java.util.Optional;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;

final class AutoValue_EE10SessionManagerHandler_Config extends EE10SessionManagerHandler.Config {

  private final boolean enableSession;

  private final boolean asyncPersistence;

  private final Optional<String> asyncPersistenceQueueName;

  private final ServletContextHandler servletContextHandler;

  private AutoValue_EE10SessionManagerHandler_Config(
      boolean enableSession,
      boolean asyncPersistence,
      Optional<String> asyncPersistenceQueueName,
      ServletContextHandler servletContextHandler) {
    this.enableSession = enableSession;
    this.asyncPersistence = asyncPersistence;
    this.asyncPersistenceQueueName = asyncPersistenceQueueName;
    this.servletContextHandler = servletContextHandler;
  }

  @Override
  public boolean enableSession() {
    return enableSession;
  }

  @Override
  public boolean asyncPersistence() {
    return asyncPersistence;
  }

  @Override
  public Optional<String> asyncPersistenceQueueName() {
    return asyncPersistenceQueueName;
  }

  @Override
  public ServletContextHandler servletContextHandler() {
    return servletContextHandler;
  }

  @Override
  public String toString() {
    return "Config{"
        + "enableSession=" + enableSession + ", "
        + "asyncPersistence=" + asyncPersistence + ", "
        + "asyncPersistenceQueueName=" + asyncPersistenceQueueName + ", "
        + "servletContextHandler=" + servletContextHandler
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EE10SessionManagerHandler.Config) {
      EE10SessionManagerHandler.Config that = (EE10SessionManagerHandler.Config) o;
      return this.enableSession == that.enableSession()
          && this.asyncPersistence == that.asyncPersistence()
          && this.asyncPersistenceQueueName.equals(that.asyncPersistenceQueueName())
          && this.servletContextHandler.equals(that.servletContextHandler());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same scheme of multiplying by 1000003 and then XORing, in field order. Booleans
    // hash as 1231 or 1237, like Boolean.hashCode. The Optional and handler hashes are taken as
    // they are, which relies on both being non-null; build() ensures this for the handler, and the
    // empty default ensures it for the queue name.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.enableSession ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.asyncPersistence ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.asyncPersistenceQueueName.hashCode();
    h$ *= 1000003;
    h$ ^= this.servletContextHandler.hashCode();
    return h$;
  }

  static final class Builder extends EE10SessionManagerHandler.Config.Builder {
    private boolean enableSession;
    private boolean asyncPersistence;
    /**
     * Callers that never set a queue name get Optional.empty(), and this property is not part of
     * the set$0 check.
     */
    private Optional<String> asyncPersistenceQueueName = Optional.empty();
    private ServletContextHandler servletContextHandler;
    /**
     * Bit 1 records setEnableSession and bit 2 records setAsyncPersistence, so 3 means both were
     * called; the handler is checked for null instead of by a bit.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public EE10SessionManagerHandler.Config.Builder setEnableSession(boolean enableSession) {
      this.enableSession = enableSession;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public EE10SessionManagerHandler.Config.Builder setAsyncPersistence(boolean asyncPersistence) {
      this.asyncPersistence = asyncPersistence;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public EE10SessionManagerHandler.Config.Builder setAsyncPersistenceQueueName(String asyncPersistenceQueueName) {
      // Optional.of throws NullPointerException for a null name, so this field is never null; to
      // leave the name unset, skip this call.
      this.asyncPersistenceQueueName = Optional.of(asyncPersistenceQueueName);
      return this;
    }
    @Override
    public EE10SessionManagerHandler.Config.Builder setServletContextHandler(ServletContextHandler servletContextHandler) {
      if (servletContextHandler == null) {
        throw new NullPointerException("Null servletContextHandler");
      }
      this.servletContextHandler = servletContextHandler;
      return this;
    }
    @Override
    public EE10SessionManagerHandler.Config build() {
      // Example: with only setEnableSession(true) called and no handler given, set$0 is 1 and the
      // message is "Missing required properties: asyncPersistence servletContextHandler".
      if (set$0 != 3
          || this.servletContextHandler == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" enableSession");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" asyncPersistence");
        }
        if (this.servletContextHandler == null) {
          missing.append(" servletContextHandler");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_EE10SessionManagerHandler_Config(
          this.enableSession,
          this.asyncPersistence,
          this.asyncPersistenceQueueName,
          this.servletContextHandler);
    }
  }

}
