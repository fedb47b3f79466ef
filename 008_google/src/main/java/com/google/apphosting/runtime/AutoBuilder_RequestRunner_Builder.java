/*
 * Collects the per-request inputs for a RequestRunner (handler, request manager, coordinator, app
 * version, RPC context, request and mutable response) and builds it in one call. Object setters
 * reject null, and the single boolean, compressResponse, marks bit 1 of propertiesSet when set. No
 * getters are overridden, and build() requires all eight properties before calling the
 * constructor.
 */
package com.google.apphosting.runtime;

import com.google.apphosting.base.protos.RuntimePb;
import com.google.apphosting.runtime.anyrpc.AnyRpcServerContext;

class AutoBuilder_RequestRunner_Builder extends RequestRunner.Builder {
  private UPRequestHandler upRequestHandler;
  private RequestManager requestManager;
  private BackgroundRequestCoordinator coordinator;
  private boolean compressResponse;
  private AppVersion appVersion;
  private AnyRpcServerContext rpc;
  private RuntimePb.UPRequest upRequest;
  private MutableUpResponse upResponse;
  /**
   * Only bit 1 is ever written, for compressResponse, so the value is 1 once that setter ran and 0
   * before.
   */
  private byte propertiesSet;

  @Override
  public RequestRunner.Builder setUpRequestHandler(UPRequestHandler upRequestHandler) {
    if (upRequestHandler == null) {
      throw new NullPointerException("Null upRequestHandler");
    }
    this.upRequestHandler = upRequestHandler;
    return this;
  }

  @Override
  public RequestRunner.Builder setRequestManager(RequestManager requestManager) {
    if (requestManager == null) {
      throw new NullPointerException("Null requestManager");
    }
    this.requestManager = requestManager;
    return this;
  }

  @Override
  public RequestRunner.Builder setCoordinator(BackgroundRequestCoordinator coordinator) {
    if (coordinator == null) {
      throw new NullPointerException("Null coordinator");
    }
    this.coordinator = coordinator;
    return this;
  }

  @Override
  public RequestRunner.Builder setCompressResponse(boolean compressResponse) {
    // Marking the bit lets build() tell an explicit false from a setter that was never called.
    this.compressResponse = compressResponse;
    propertiesSet |= 1;
    return this;
  }

  @Override
  public RequestRunner.Builder setAppVersion(AppVersion appVersion) {
    if (appVersion == null) {
      throw new NullPointerException("Null appVersion");
    }
    this.appVersion = appVersion;
    return this;
  }

  @Override
  public RequestRunner.Builder setRpc(AnyRpcServerContext rpc) {
    if (rpc == null) {
      throw new NullPointerException("Null rpc");
    }
    this.rpc = rpc;
    return this;
  }

  @Override
  public RequestRunner.Builder setUpRequest(RuntimePb.UPRequest upRequest) {
    if (upRequest == null) {
      throw new NullPointerException("Null upRequest");
    }
    this.upRequest = upRequest;
    return this;
  }

  @Override
  public RequestRunner.Builder setUpResponse(MutableUpResponse upResponse) {
    if (upResponse == null) {
      throw new NullPointerException("Null upResponse");
    }
    this.upResponse = upResponse;
    return this;
  }

  @Override
  public RequestRunner build() {
    // propertiesSet != 1 fails exactly when compressResponse was never set, since no other bit is
    // written.
    if (this.propertiesSet != 1 || this.upRequestHandler == null || this.requestManager == null || this.coordinator == null || this.appVersion == null || this.rpc == null || this.upRequest == null || this.upResponse == null) {
      // All properties are checked so one exception names every missing one; e.g. omitting both
      // rpc and upRequest gives "Missing required properties: rpc upRequest".
      StringBuilder missing = new StringBuilder();
      if (upRequestHandler == null) { missing.append(" upRequestHandler");}
      if (requestManager == null) { missing.append(" requestManager");}
      if (coordinator == null) { missing.append(" coordinator");}
      if ((propertiesSet & 1) == 0) {
        missing.append(" compressResponse");
      }
      if (appVersion == null) { missing.append(" appVersion");}
      if (rpc == null) { missing.append(" rpc");}
      if (upRequest == null) { missing.append(" upRequest");}
      if (upResponse == null) { missing.append(" upResponse");}
      throw new IllegalStateException("Missing required properties:" + missing);
    }
    // Arguments are positional and follow the field order declared above.
    return new RequestRunner(
        this.upRequestHandler,
        this.requestManager,
        this.coordinator,
        this.compressResponse,
        this.appVersion,
        this.rpc,
        this.upRequest,
        this.upResponse);
  }
}
