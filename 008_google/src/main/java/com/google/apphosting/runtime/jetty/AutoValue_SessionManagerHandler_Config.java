/*
 * Immutable settings for SessionManagerHandler on the EE8 servlet stack. They record whether
 * sessions are enabled, whether they persist asynchronously, an optional queue name and the
 * org.eclipse.jetty.ee8 ServletContextHandler they apply to. Builder.build() refuses to create a
 * Config until enableSession and asyncPersistence have each been set and a handler supplied.
 * equals accepts any SessionManagerHandler.Config and compares the four properties through its
 * accessors.
 */
package com.google.apphosting.runtime.jetty;

import java.util.Optional;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;

final class AutoValue_SessionManagerHandler_Config extends SessionManagerHandler.Config {

  private final boolean enableSession;

  private final boolean asyncPersistence;

  private final Optional<String> asyncPersistenceQueueName;

  private final ServletContextHandler servletContextHandler;

  private AutoValue_SessionManagerHandler_Config(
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
    if (o instanceof SessionManagerHandler.Config) {
      SessionManagerHandler.Config that = (SessionManagerHandler.Config) o;
      // Boolean flags compare with ==, while the Optional and the handler use their equals
      // methods. This side's values are never null, because of the builder's default and its null
      // checks.
      return this.enableSession == that.enableSession()
          && this.asyncPersistence == that.asyncPersistence()
          && this.asyncPersistenceQueueName.equals(that.asyncPersistenceQueueName())
          && this.servletContextHandler.equals(that.servletContextHandler());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each of the four properties multiplies by 1000003 and XORs in its
    // hash. true contributes 1231 and false 1237, matching Boolean.hashCode, so configs that are
    // equal under equals get the same value.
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

  static final class Builder extends SessionManagerHandler.Config.Builder {
    private boolean enableSession;
    private boolean asyncPersistence;
    /**
     * Starts empty and is not tracked in set$0, so build() accepts a config with no queue name.
     */
    private Optional<String> asyncPersistenceQueueName = Optional.empty();
    private ServletContextHandler servletContextHandler;
    /**
     * Bit mask of the flags set so far: enableSession adds 1 and asyncPersistence adds 2, and
     * build() needs exactly 3.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public SessionManagerHandler.Config.Builder setEnableSession(boolean enableSession) {
      this.enableSession = enableSession;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public SessionManagerHandler.Config.Builder setAsyncPersistence(boolean asyncPersistence) {
      this.asyncPersistence = asyncPersistence;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public SessionManagerHandler.Config.Builder setAsyncPersistenceQueueName(String asyncPersistenceQueueName) {
      // Wrapping with Optional.of means a null argument throws NullPointerException rather than
      // clearing the name.
      this.asyncPersistenceQueueName = Optional.of(asyncPersistenceQueueName);
      return this;
    }
    @Override
    public SessionManagerHandler.Config.Builder setServletContextHandler(ServletContextHandler servletContextHandler) {
      if (servletContextHandler == null) {
        throw new NullPointerException("Null servletContextHandler");
      }
      this.servletContextHandler = servletContextHandler;
      return this;
    }
    @Override
    public SessionManagerHandler.Config build() {
      // Example: if both flags were set but setServletContextHandler was never called, set$0 is 3
      // but the handler is null, so the message is "Missing required properties:
      // servletContextHandler".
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
      return new AutoValue_SessionManagerHandler_Config(
          this.enableSession,
          this.asyncPersistence,
          this.asyncPersistenceQueueName,
          this.servletContextHandler);
    }
  }

}
