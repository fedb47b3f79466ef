package com.google.apphosting.base.protos;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HttpPb {
    private static final Descriptors.Descriptor internal_static_java_apphosting_ParsedHttpHeader_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_java_apphosting_ParsedHttpHeader_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_java_apphosting_HttpRequest_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_java_apphosting_HttpRequest_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_java_apphosting_HttpResponse_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_java_apphosting_HttpResponse_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor of http.proto
        String[] descriptorData = {"\n\nhttp.proto\u0012\u000fjava.apphosting\".\n\u0010ParsedHttpHeader\u0012\u000b\n\u0003key\u0018\u0001 \u0002(\t\u0012\r\n\u0005value\u0018\u0002 \u0002(\t\"\u008d\u0005\n\u000bHttpRequest\u0012\u000b\n\u0003url\u0018\u0001 \u0002(\t\u0012\u0014\n\bpostdata\u0018\u0002 \u0001(\fB\u0002\b\u0001\u00122\n\u0007headers\u0018\u0003 \u0003(\u000b2!.java.apphosting.ParsedHttpHeader\u0012\u000f\n\u0007user_ip\u0018\u0004 \u0002(\t\u0012\u0011\n\tserver_ip\u0018\u0010 \u0001(\t\u0012\u0016\n\u0007trusted\u0018\u0005 \u0001(\b:\u0005false\u0012\u0010\n\bprotocol\u0018\u0006 \u0002(\t\u0012\u001f\n\u0017original_request_method\u0018\u0018 \u0001(\t\u0012\u001e\n\fhttp_version\u0018\u0007 \u0001(\t:\bHTTP/1.1\u0012\u0017\n\bis_https\u0018\b \u0001(\b:\u0005false\u0012\u0019\n\nis_offline\u0018\t \u0001(\b:\u0005false\u0012\"\n\u0014enable_pending_queue\u0018\n \u0001(\b:\u0004true\u0012\u0015\n\rappserver_bns\u0018\u000b \u0001(\t\u0012\u001e\n\u000fwarming_request\u0018\f \u0001(\b:\u0005false\u0012\u001e\n\u0012warming_request_id\u0018\u0016 \u0001(\u0003:\u0002-1\u0012!\n\u0019shutdown_request_clone_id\u0018\u0011 \u0001(\t\u0012#\n\u001bbackground_request_clone_id\u0018\u0012 \u0001(\t\u0012\u0010\n\bclone_id\u0018\u0015 \u0001(\t\u0012\u0017\n\bgzip_gfe\u0018\u000f \u0001(\b:\u0005false\u0012@\n\u0013serving_destination\u0018\u0013 \u0001(\u000e2#.java.apphosting.ServingDestination\u0012\"\n\u001aqfe_node_selection_request\u0018\u0017 \u0001(\bJ\u0004\b\r\u0010\u000eJ\u0004\b\u000e\u0010\u000fJ\u0004\b\u0014\u0010\u0015\"\u00e7\u0001\n\fHttpResponse\u0012\u0014\n\fresponsecode\u0018\u0001 \u0002(\u0005\u00129\n\u000eoutput_headers\u0018\u0002 \u0003(\u000b2!.java.apphosting.ParsedHttpHeader\u0012\u0010\n\bresponse\u0018\u0003 \u0002(\f\u0012:\n\u000foutput_trailers\u0018\u0006 \u0003(\u000b2!.java.apphosting.ParsedHttpHeader\u0012\u0019\n\u0011uncompressed_size\u0018\u0004 \u0001(\u0003\u0012\u001d\n\u0015uncompress_for_client\u0018\u0005 \u0001(\b*9\n\u0012ServingDestination\u0012\n\n\u0006WORKER\u0010\0\u0012\u0017\n\u0013TITANIUM_SUPERVISOR\u0010\u0001B.\n!com.google.apphosting.base.protosB\u0006HttpPb\u00f8\u0001\u0001"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[0]);
        internal_static_java_apphosting_ParsedHttpHeader_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(0);
        internal_static_java_apphosting_ParsedHttpHeader_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_java_apphosting_ParsedHttpHeader_descriptor,
                new String[]{"Key", "Value"});
        internal_static_java_apphosting_HttpRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(1);
        internal_static_java_apphosting_HttpRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_java_apphosting_HttpRequest_descriptor,
                new String[]{"Url", "Postdata", "Headers", "UserIp", "ServerIp", "Trusted", "Protocol",
                "OriginalRequestMethod", "HttpVersion", "IsHttps", "IsOffline", "EnablePendingQueue", "AppserverBns",
                "WarmingRequest", "WarmingRequestId", "ShutdownRequestCloneId", "BackgroundRequestCloneId", "CloneId",
                "GzipGfe", "ServingDestination", "QfeNodeSelectionRequest"});
        internal_static_java_apphosting_HttpResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
                .getMessageTypes().get(2);
        internal_static_java_apphosting_HttpResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_java_apphosting_HttpResponse_descriptor,
                new String[]{"Responsecode", "OutputHeaders", "Response", "OutputTrailers", "UncompressedSize",
                "UncompressForClient"});
    }

    private HttpPb() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public enum ServingDestination implements ProtocolMessageEnum {
        WORKER(0),
        TITANIUM_SUPERVISOR(1);

        public static final int WORKER_VALUE = 0;
        public static final int TITANIUM_SUPERVISOR_VALUE = 1;
        private static final Internal.EnumLiteMap<ServingDestination> internalValueMap = new Internal.EnumLiteMap<ServingDestination>() {
            public ServingDestination findValueByNumber(int number) {
                return ServingDestination.forNumber(number);
            }
        };
        private static final ServingDestination[] VALUES = values();
        private final int value;

        ServingDestination(int value) {
            this.value = value;
        }

        @Deprecated
        public static ServingDestination valueOf(int value) {
            return forNumber(value);
        }

        public static ServingDestination forNumber(int value) {
            switch (value) {
                case 0:
                    return WORKER;
                case 1:
                    return TITANIUM_SUPERVISOR;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<ServingDestination> internalGetValueMap() {
            return internalValueMap;
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return (Descriptors.EnumDescriptor) HttpPb.getDescriptor().getEnumTypes().get(0);
        }

        public static ServingDestination valueOf(Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            } else {
                return VALUES[desc.getIndex()];
            }
        }

        public final int getNumber() {
            return this.value;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.ordinal());
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }
    }

    public static final class HttpRequest extends GeneratedMessageV3 implements HttpRequestOrBuilder {
        public static final int URL_FIELD_NUMBER = 1;
        public static final int POSTDATA_FIELD_NUMBER = 2;
        public static final int HEADERS_FIELD_NUMBER = 3;
        public static final int USER_IP_FIELD_NUMBER = 4;
        public static final int SERVER_IP_FIELD_NUMBER = 16;
        public static final int TRUSTED_FIELD_NUMBER = 5;
        public static final int PROTOCOL_FIELD_NUMBER = 6;
        public static final int ORIGINAL_REQUEST_METHOD_FIELD_NUMBER = 24;
        public static final int HTTP_VERSION_FIELD_NUMBER = 7;
        public static final int IS_HTTPS_FIELD_NUMBER = 8;
        public static final int IS_OFFLINE_FIELD_NUMBER = 9;
        public static final int ENABLE_PENDING_QUEUE_FIELD_NUMBER = 10;
        public static final int APPSERVER_BNS_FIELD_NUMBER = 11;
        public static final int WARMING_REQUEST_FIELD_NUMBER = 12;
        public static final int WARMING_REQUEST_ID_FIELD_NUMBER = 22;
        public static final int SHUTDOWN_REQUEST_CLONE_ID_FIELD_NUMBER = 17;
        public static final int BACKGROUND_REQUEST_CLONE_ID_FIELD_NUMBER = 18;
        public static final int CLONE_ID_FIELD_NUMBER = 21;
        public static final int GZIP_GFE_FIELD_NUMBER = 15;
        public static final int SERVING_DESTINATION_FIELD_NUMBER = 19;
        public static final int QFE_NODE_SELECTION_REQUEST_FIELD_NUMBER = 23;
        @Deprecated
        public static final Parser<HttpRequest> PARSER = new AbstractParser<HttpRequest>() {
            public HttpRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                HttpRequest.Builder builder = HttpRequest.newBuilder();

                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(builder.buildPartial());
                }

                return builder.buildPartial();
            }
        };
        private static final long serialVersionUID = 0L;
        private static final HttpRequest DEFAULT_INSTANCE = new HttpRequest();
        private int bitField0_;
        private volatile Object url_;
        private ByteString postdata_;
        private List<ParsedHttpHeader> headers_;
        private volatile Object userIp_;
        private volatile Object serverIp_;
        private boolean trusted_;
        private volatile Object protocol_;
        private volatile Object originalRequestMethod_;
        private volatile Object httpVersion_;
        private boolean isHttps_;
        private boolean isOffline_;
        private boolean enablePendingQueue_;
        private volatile Object appserverBns_;
        private boolean warmingRequest_;
        private long warmingRequestId_;
        private volatile Object shutdownRequestCloneId_;
        private volatile Object backgroundRequestCloneId_;
        private volatile Object cloneId_;
        private boolean gzipGfe_;
        private int servingDestination_;
        private boolean qfeNodeSelectionRequest_;
        private byte memoizedIsInitialized;

        private HttpRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.url_ = "";
            this.postdata_ = ByteString.EMPTY;
            this.userIp_ = "";
            this.serverIp_ = "";
            this.protocol_ = "";
            this.originalRequestMethod_ = "";
            this.httpVersion_ = "HTTP/1.1";
            this.enablePendingQueue_ = true;
            this.appserverBns_ = "";
            this.warmingRequestId_ = -1L;
            this.shutdownRequestCloneId_ = "";
            this.backgroundRequestCloneId_ = "";
            this.cloneId_ = "";
            this.servingDestination_ = 0;
            this.memoizedIsInitialized = -1;
        }

        private HttpRequest() {
            this.memoizedIsInitialized = -1;
            this.url_ = "";
            this.postdata_ = ByteString.EMPTY;
            this.headers_ = Collections.emptyList();
            this.userIp_ = "";
            this.serverIp_ = "";
            this.protocol_ = "";
            this.originalRequestMethod_ = "";
            this.httpVersion_ = "HTTP/1.1";
            this.enablePendingQueue_ = true;
            this.appserverBns_ = "";
            this.warmingRequestId_ = -1L;
            this.shutdownRequestCloneId_ = "";
            this.backgroundRequestCloneId_ = "";
            this.cloneId_ = "";
            this.servingDestination_ = 0;
        }

        public static HttpRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return HttpPb.internal_static_java_apphosting_HttpRequest_descriptor;
        }

        public static HttpRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpRequest parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static HttpRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpRequest parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static HttpRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static HttpRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static HttpRequest.Builder newBuilder(HttpRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static Parser<HttpRequest> parser() {
            return PARSER;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new HttpRequest();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return HttpPb.internal_static_java_apphosting_HttpRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpRequest.class, HttpRequest.Builder.class);
        }

        public boolean hasUrl() {
            return (this.bitField0_ & 1) != 0;
        }

        public String getUrl() {
            Object ref = this.url_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.url_ = s;
                }

                return s;
            }
        }

        public ByteString getUrlBytes() {
            Object ref = this.url_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.url_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasPostdata() {
            return (this.bitField0_ & 2) != 0;
        }

        public ByteString getPostdata() {
            return this.postdata_;
        }

        public List<ParsedHttpHeader> getHeadersList() {
            return this.headers_;
        }

        public List<? extends ParsedHttpHeaderOrBuilder> getHeadersOrBuilderList() {
            return this.headers_;
        }

        public int getHeadersCount() {
            return this.headers_.size();
        }

        public ParsedHttpHeader getHeaders(int index) {
            return this.headers_.get(index);
        }

        public ParsedHttpHeaderOrBuilder getHeadersOrBuilder(int index) {
            return this.headers_.get(index);
        }

        public boolean hasUserIp() {
            return (this.bitField0_ & 4) != 0;
        }

        public String getUserIp() {
            Object ref = this.userIp_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.userIp_ = s;
                }

                return s;
            }
        }

        public ByteString getUserIpBytes() {
            Object ref = this.userIp_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.userIp_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasServerIp() {
            return (this.bitField0_ & 8) != 0;
        }

        public String getServerIp() {
            Object ref = this.serverIp_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.serverIp_ = s;
                }

                return s;
            }
        }

        public ByteString getServerIpBytes() {
            Object ref = this.serverIp_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.serverIp_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasTrusted() {
            return (this.bitField0_ & 16) != 0;
        }

        public boolean getTrusted() {
            return this.trusted_;
        }

        public boolean hasProtocol() {
            return (this.bitField0_ & 32) != 0;
        }

        public String getProtocol() {
            Object ref = this.protocol_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.protocol_ = s;
                }

                return s;
            }
        }

        public ByteString getProtocolBytes() {
            Object ref = this.protocol_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.protocol_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasOriginalRequestMethod() {
            return (this.bitField0_ & 64) != 0;
        }

        public String getOriginalRequestMethod() {
            Object ref = this.originalRequestMethod_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.originalRequestMethod_ = s;
                }

                return s;
            }
        }

        public ByteString getOriginalRequestMethodBytes() {
            Object ref = this.originalRequestMethod_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.originalRequestMethod_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasHttpVersion() {
            return (this.bitField0_ & 128) != 0;
        }

        public String getHttpVersion() {
            Object ref = this.httpVersion_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.httpVersion_ = s;
                }

                return s;
            }
        }

        public ByteString getHttpVersionBytes() {
            Object ref = this.httpVersion_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.httpVersion_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasIsHttps() {
            return (this.bitField0_ & 256) != 0;
        }

        public boolean getIsHttps() {
            return this.isHttps_;
        }

        public boolean hasIsOffline() {
            return (this.bitField0_ & 512) != 0;
        }

        public boolean getIsOffline() {
            return this.isOffline_;
        }

        public boolean hasEnablePendingQueue() {
            return (this.bitField0_ & 1024) != 0;
        }

        public boolean getEnablePendingQueue() {
            return this.enablePendingQueue_;
        }

        public boolean hasAppserverBns() {
            return (this.bitField0_ & 2048) != 0;
        }

        public String getAppserverBns() {
            Object ref = this.appserverBns_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.appserverBns_ = s;
                }

                return s;
            }
        }

        public ByteString getAppserverBnsBytes() {
            Object ref = this.appserverBns_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.appserverBns_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasWarmingRequest() {
            return (this.bitField0_ & 4096) != 0;
        }

        public boolean getWarmingRequest() {
            return this.warmingRequest_;
        }

        public boolean hasWarmingRequestId() {
            return (this.bitField0_ & 8192) != 0;
        }

        public long getWarmingRequestId() {
            return this.warmingRequestId_;
        }

        public boolean hasShutdownRequestCloneId() {
            return (this.bitField0_ & 16384) != 0;
        }

        public String getShutdownRequestCloneId() {
            Object ref = this.shutdownRequestCloneId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.shutdownRequestCloneId_ = s;
                }

                return s;
            }
        }

        public ByteString getShutdownRequestCloneIdBytes() {
            Object ref = this.shutdownRequestCloneId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.shutdownRequestCloneId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasBackgroundRequestCloneId() {
            return (this.bitField0_ & 32768) != 0;
        }

        public String getBackgroundRequestCloneId() {
            Object ref = this.backgroundRequestCloneId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.backgroundRequestCloneId_ = s;
                }

                return s;
            }
        }

        public ByteString getBackgroundRequestCloneIdBytes() {
            Object ref = this.backgroundRequestCloneId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.backgroundRequestCloneId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasCloneId() {
            return (this.bitField0_ & 65536) != 0;
        }

        public String getCloneId() {
            Object ref = this.cloneId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.cloneId_ = s;
                }

                return s;
            }
        }

        public ByteString getCloneIdBytes() {
            Object ref = this.cloneId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.cloneId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasGzipGfe() {
            return (this.bitField0_ & 131072) != 0;
        }

        public boolean getGzipGfe() {
            return this.gzipGfe_;
        }

        public boolean hasServingDestination() {
            return (this.bitField0_ & 262144) != 0;
        }

        public ServingDestination getServingDestination() {
            ServingDestination result = HttpPb.ServingDestination.forNumber(this.servingDestination_);
            return result == null ? HttpPb.ServingDestination.WORKER : result;
        }

        public boolean hasQfeNodeSelectionRequest() {
            return (this.bitField0_ & 524288) != 0;
        }

        public boolean getQfeNodeSelectionRequest() {
            return this.qfeNodeSelectionRequest_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else if (!this.hasUrl()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!this.hasUserIp()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!this.hasProtocol()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                for (int i = 0; i < this.getHeadersCount(); ++i) {
                    if (!this.getHeaders(i).isInitialized()) {
                        this.memoizedIsInitialized = 0;
                        return false;
                    }
                }

                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                GeneratedMessageV3.writeString(output, 1, this.url_);
            }

            if ((this.bitField0_ & 2) != 0) {
                output.writeBytes(2, this.postdata_);
            }

            int i;
            for (i = 0; i < this.headers_.size(); ++i) {
                output.writeMessage(3, this.headers_.get(i));
            }

            if ((this.bitField0_ & 4) != 0) {
                GeneratedMessageV3.writeString(output, 4, this.userIp_);
            }

            if ((this.bitField0_ & 16) != 0) {
                output.writeBool(5, this.trusted_);
            }

            if ((this.bitField0_ & 32) != 0) {
                GeneratedMessageV3.writeString(output, 6, this.protocol_);
            }

            if ((this.bitField0_ & 128) != 0) {
                GeneratedMessageV3.writeString(output, 7, this.httpVersion_);
            }

            if ((this.bitField0_ & 256) != 0) {
                output.writeBool(8, this.isHttps_);
            }

            if ((this.bitField0_ & 512) != 0) {
                output.writeBool(9, this.isOffline_);
            }

            if ((this.bitField0_ & 1024) != 0) {
                output.writeBool(10, this.enablePendingQueue_);
            }

            if ((this.bitField0_ & 2048) != 0) {
                GeneratedMessageV3.writeString(output, 11, this.appserverBns_);
            }

            if ((this.bitField0_ & 4096) != 0) {
                output.writeBool(12, this.warmingRequest_);
            }

            if ((this.bitField0_ & 131072) != 0) {
                output.writeBool(15, this.gzipGfe_);
            }

            if ((this.bitField0_ & 8) != 0) {
                GeneratedMessageV3.writeString(output, 16, this.serverIp_);
            }

            if ((this.bitField0_ & 16384) != 0) {
                GeneratedMessageV3.writeString(output, 17, this.shutdownRequestCloneId_);
            }

            if ((this.bitField0_ & 32768) != 0) {
                GeneratedMessageV3.writeString(output, 18, this.backgroundRequestCloneId_);
            }

            if ((this.bitField0_ & 262144) != 0) {
                output.writeEnum(19, this.servingDestination_);
            }

            if ((this.bitField0_ & 65536) != 0) {
                GeneratedMessageV3.writeString(output, 21, this.cloneId_);
            }

            if ((this.bitField0_ & 8192) != 0) {
                output.writeInt64(22, this.warmingRequestId_);
            }

            if ((this.bitField0_ & 524288) != 0) {
                output.writeBool(23, this.qfeNodeSelectionRequest_);
            }

            if ((this.bitField0_ & 64) != 0) {
                GeneratedMessageV3.writeString(output, 24, this.originalRequestMethod_);
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) != 0) {
                    size += GeneratedMessageV3.computeStringSize(1, this.url_);
                }

                if ((this.bitField0_ & 2) != 0) {
                    size += CodedOutputStream.computeBytesSize(2, this.postdata_);
                }

                int i;
                for (i = 0; i < this.headers_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(3, this.headers_.get(i));
                }

                if ((this.bitField0_ & 4) != 0) {
                    size += GeneratedMessageV3.computeStringSize(4, this.userIp_);
                }

                if ((this.bitField0_ & 16) != 0) {
                    size += CodedOutputStream.computeBoolSize(5, this.trusted_);
                }

                if ((this.bitField0_ & 32) != 0) {
                    size += GeneratedMessageV3.computeStringSize(6, this.protocol_);
                }

                if ((this.bitField0_ & 128) != 0) {
                    size += GeneratedMessageV3.computeStringSize(7, this.httpVersion_);
                }

                if ((this.bitField0_ & 256) != 0) {
                    size += CodedOutputStream.computeBoolSize(8, this.isHttps_);
                }

                if ((this.bitField0_ & 512) != 0) {
                    size += CodedOutputStream.computeBoolSize(9, this.isOffline_);
                }

                if ((this.bitField0_ & 1024) != 0) {
                    size += CodedOutputStream.computeBoolSize(10, this.enablePendingQueue_);
                }

                if ((this.bitField0_ & 2048) != 0) {
                    size += GeneratedMessageV3.computeStringSize(11, this.appserverBns_);
                }

                if ((this.bitField0_ & 4096) != 0) {
                    size += CodedOutputStream.computeBoolSize(12, this.warmingRequest_);
                }

                if ((this.bitField0_ & 131072) != 0) {
                    size += CodedOutputStream.computeBoolSize(15, this.gzipGfe_);
                }

                if ((this.bitField0_ & 8) != 0) {
                    size += GeneratedMessageV3.computeStringSize(16, this.serverIp_);
                }

                if ((this.bitField0_ & 16384) != 0) {
                    size += GeneratedMessageV3.computeStringSize(17, this.shutdownRequestCloneId_);
                }

                if ((this.bitField0_ & 32768) != 0) {
                    size += GeneratedMessageV3.computeStringSize(18, this.backgroundRequestCloneId_);
                }

                if ((this.bitField0_ & 262144) != 0) {
                    size += CodedOutputStream.computeEnumSize(19, this.servingDestination_);
                }

                if ((this.bitField0_ & 65536) != 0) {
                    size += GeneratedMessageV3.computeStringSize(21, this.cloneId_);
                }

                if ((this.bitField0_ & 8192) != 0) {
                    size += CodedOutputStream.computeInt64Size(22, this.warmingRequestId_);
                }

                if ((this.bitField0_ & 524288) != 0) {
                    size += CodedOutputStream.computeBoolSize(23, this.qfeNodeSelectionRequest_);
                }

                if ((this.bitField0_ & 64) != 0) {
                    size += GeneratedMessageV3.computeStringSize(24, this.originalRequestMethod_);
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof HttpRequest)) {
                return super.equals(obj);
            } else {
                HttpRequest other = (HttpRequest) obj;
                if (this.hasUrl() != other.hasUrl()) {
                    return false;
                }
                if (this.hasUrl() && !this.getUrl().equals(other.getUrl())) {
                    return false;
                }
                if (this.hasPostdata() != other.hasPostdata()) {
                    return false;
                }
                if (this.hasPostdata() && !this.getPostdata().equals(other.getPostdata())) {
                    return false;
                }
                if (!this.getHeadersList().equals(other.getHeadersList())) {
                    return false;
                }
                if (this.hasUserIp() != other.hasUserIp()) {
                    return false;
                }
                if (this.hasUserIp() && !this.getUserIp().equals(other.getUserIp())) {
                    return false;
                }
                if (this.hasServerIp() != other.hasServerIp()) {
                    return false;
                }
                if (this.hasServerIp() && !this.getServerIp().equals(other.getServerIp())) {
                    return false;
                }
                if (this.hasTrusted() != other.hasTrusted()) {
                    return false;
                }
                if (this.hasTrusted() && this.getTrusted() != other.getTrusted()) {
                    return false;
                }
                if (this.hasProtocol() != other.hasProtocol()) {
                    return false;
                }
                if (this.hasProtocol() && !this.getProtocol().equals(other.getProtocol())) {
                    return false;
                }
                if (this.hasOriginalRequestMethod() != other.hasOriginalRequestMethod()) {
                    return false;
                }
                if (this.hasOriginalRequestMethod() && !this.getOriginalRequestMethod().equals(other.getOriginalRequestMethod())) {
                    return false;
                }
                if (this.hasHttpVersion() != other.hasHttpVersion()) {
                    return false;
                }
                if (this.hasHttpVersion() && !this.getHttpVersion().equals(other.getHttpVersion())) {
                    return false;
                }
                if (this.hasIsHttps() != other.hasIsHttps()) {
                    return false;
                }
                if (this.hasIsHttps() && this.getIsHttps() != other.getIsHttps()) {
                    return false;
                }
                if (this.hasIsOffline() != other.hasIsOffline()) {
                    return false;
                }
                if (this.hasIsOffline() && this.getIsOffline() != other.getIsOffline()) {
                    return false;
                }
                if (this.hasEnablePendingQueue() != other.hasEnablePendingQueue()) {
                    return false;
                }
                if (this.hasEnablePendingQueue() && this.getEnablePendingQueue() != other.getEnablePendingQueue()) {
                    return false;
                }
                if (this.hasAppserverBns() != other.hasAppserverBns()) {
                    return false;
                }
                if (this.hasAppserverBns() && !this.getAppserverBns().equals(other.getAppserverBns())) {
                    return false;
                }
                if (this.hasWarmingRequest() != other.hasWarmingRequest()) {
                    return false;
                }
                if (this.hasWarmingRequest() && this.getWarmingRequest() != other.getWarmingRequest()) {
                    return false;
                }
                if (this.hasWarmingRequestId() != other.hasWarmingRequestId()) {
                    return false;
                }
                if (this.hasWarmingRequestId() && this.getWarmingRequestId() != other.getWarmingRequestId()) {
                    return false;
                }
                if (this.hasShutdownRequestCloneId() != other.hasShutdownRequestCloneId()) {
                    return false;
                }
                if (this.hasShutdownRequestCloneId() && !this.getShutdownRequestCloneId().equals(other.getShutdownRequestCloneId())) {
                    return false;
                }
                if (this.hasBackgroundRequestCloneId() != other.hasBackgroundRequestCloneId()) {
                    return false;
                }
                if (this.hasBackgroundRequestCloneId() && !this.getBackgroundRequestCloneId().equals(other.getBackgroundRequestCloneId())) {
                    return false;
                }
                if (this.hasCloneId() != other.hasCloneId()) {
                    return false;
                }
                if (this.hasCloneId() && !this.getCloneId().equals(other.getCloneId())) {
                    return false;
                }
                if (this.hasGzipGfe() != other.hasGzipGfe()) {
                    return false;
                }
                if (this.hasGzipGfe() && this.getGzipGfe() != other.getGzipGfe()) {
                    return false;
                }
                if (this.hasServingDestination() != other.hasServingDestination()) {
                    return false;
                }
                if (this.hasServingDestination() && this.servingDestination_ != other.servingDestination_) {
                    return false;
                }
                if (this.hasQfeNodeSelectionRequest() != other.hasQfeNodeSelectionRequest()) {
                    return false;
                }
                if (this.hasQfeNodeSelectionRequest() && this.getQfeNodeSelectionRequest() != other.getQfeNodeSelectionRequest()) {
                    return false;
                }
                return this.getUnknownFields().equals(other.getUnknownFields());
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.hasUrl()) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getUrl().hashCode();
                }

                if (this.hasPostdata()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getPostdata().hashCode();
                }

                if (this.getHeadersCount() > 0) {
                    hash = 37 * hash + 3;
                    hash = 53 * hash + this.getHeadersList().hashCode();
                }

                if (this.hasUserIp()) {
                    hash = 37 * hash + 4;
                    hash = 53 * hash + this.getUserIp().hashCode();
                }

                if (this.hasServerIp()) {
                    hash = 37 * hash + 16;
                    hash = 53 * hash + this.getServerIp().hashCode();
                }

                if (this.hasTrusted()) {
                    hash = 37 * hash + 5;
                    hash = 53 * hash + Internal.hashBoolean(this.getTrusted());
                }

                if (this.hasProtocol()) {
                    hash = 37 * hash + 6;
                    hash = 53 * hash + this.getProtocol().hashCode();
                }

                if (this.hasOriginalRequestMethod()) {
                    hash = 37 * hash + 24;
                    hash = 53 * hash + this.getOriginalRequestMethod().hashCode();
                }

                if (this.hasHttpVersion()) {
                    hash = 37 * hash + 7;
                    hash = 53 * hash + this.getHttpVersion().hashCode();
                }

                if (this.hasIsHttps()) {
                    hash = 37 * hash + 8;
                    hash = 53 * hash + Internal.hashBoolean(this.getIsHttps());
                }

                if (this.hasIsOffline()) {
                    hash = 37 * hash + 9;
                    hash = 53 * hash + Internal.hashBoolean(this.getIsOffline());
                }

                if (this.hasEnablePendingQueue()) {
                    hash = 37 * hash + 10;
                    hash = 53 * hash + Internal.hashBoolean(this.getEnablePendingQueue());
                }

                if (this.hasAppserverBns()) {
                    hash = 37 * hash + 11;
                    hash = 53 * hash + this.getAppserverBns().hashCode();
                }

                if (this.hasWarmingRequest()) {
                    hash = 37 * hash + 12;
                    hash = 53 * hash + Internal.hashBoolean(this.getWarmingRequest());
                }

                if (this.hasWarmingRequestId()) {
                    hash = 37 * hash + 22;
                    hash = 53 * hash + Internal.hashLong(this.getWarmingRequestId());
                }

                if (this.hasShutdownRequestCloneId()) {
                    hash = 37 * hash + 17;
                    hash = 53 * hash + this.getShutdownRequestCloneId().hashCode();
                }

                if (this.hasBackgroundRequestCloneId()) {
                    hash = 37 * hash + 18;
                    hash = 53 * hash + this.getBackgroundRequestCloneId().hashCode();
                }

                if (this.hasCloneId()) {
                    hash = 37 * hash + 21;
                    hash = 53 * hash + this.getCloneId().hashCode();
                }

                if (this.hasGzipGfe()) {
                    hash = 37 * hash + 15;
                    hash = 53 * hash + Internal.hashBoolean(this.getGzipGfe());
                }

                if (this.hasServingDestination()) {
                    hash = 37 * hash + 19;
                    hash = 53 * hash + this.servingDestination_;
                }

                if (this.hasQfeNodeSelectionRequest()) {
                    hash = 37 * hash + 23;
                    hash = 53 * hash + Internal.hashBoolean(this.getQfeNodeSelectionRequest());
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public HttpRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        protected HttpRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            HttpRequest.Builder builder = new HttpRequest.Builder(parent);
            return builder;
        }

        public HttpRequest.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new HttpRequest.Builder() : (new HttpRequest.Builder()).mergeFrom(this);
        }

        public HttpRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public Parser<HttpRequest> getParserForType() {
            return PARSER;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<HttpRequest.Builder> implements HttpRequestOrBuilder {
            private int bitField0_;
            private Object url_;
            private ByteString postdata_;
            private List<ParsedHttpHeader> headers_;
            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> headersBuilder_;
            private Object userIp_;
            private Object serverIp_;
            private boolean trusted_;
            private Object protocol_;
            private Object originalRequestMethod_;
            private Object httpVersion_;
            private boolean isHttps_;
            private boolean isOffline_;
            private boolean enablePendingQueue_;
            private Object appserverBns_;
            private boolean warmingRequest_;
            private long warmingRequestId_;
            private Object shutdownRequestCloneId_;
            private Object backgroundRequestCloneId_;
            private Object cloneId_;
            private boolean gzipGfe_;
            private int servingDestination_;
            private boolean qfeNodeSelectionRequest_;

            private Builder() {
                this.url_ = "";
                this.postdata_ = ByteString.EMPTY;
                this.headers_ = Collections.emptyList();
                this.userIp_ = "";
                this.serverIp_ = "";
                this.protocol_ = "";
                this.originalRequestMethod_ = "";
                this.httpVersion_ = "HTTP/1.1";
                this.enablePendingQueue_ = true;
                this.appserverBns_ = "";
                this.warmingRequestId_ = -1L;
                this.shutdownRequestCloneId_ = "";
                this.backgroundRequestCloneId_ = "";
                this.cloneId_ = "";
                this.servingDestination_ = 0;
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.url_ = "";
                this.postdata_ = ByteString.EMPTY;
                this.headers_ = Collections.emptyList();
                this.userIp_ = "";
                this.serverIp_ = "";
                this.protocol_ = "";
                this.originalRequestMethod_ = "";
                this.httpVersion_ = "HTTP/1.1";
                this.enablePendingQueue_ = true;
                this.appserverBns_ = "";
                this.warmingRequestId_ = -1L;
                this.shutdownRequestCloneId_ = "";
                this.backgroundRequestCloneId_ = "";
                this.cloneId_ = "";
                this.servingDestination_ = 0;
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return HttpPb.internal_static_java_apphosting_HttpRequest_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return HttpPb.internal_static_java_apphosting_HttpRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpRequest.class, HttpRequest.Builder.class);
            }

            public HttpRequest.Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.url_ = "";
                this.postdata_ = ByteString.EMPTY;
                if (this.headersBuilder_ == null) {
                    this.headers_ = Collections.emptyList();
                } else {
                    this.headers_ = null;
                    this.headersBuilder_.clear();
                }

                this.bitField0_ &= -5;
                this.userIp_ = "";
                this.serverIp_ = "";
                this.trusted_ = false;
                this.protocol_ = "";
                this.originalRequestMethod_ = "";
                this.httpVersion_ = "HTTP/1.1";
                this.isHttps_ = false;
                this.isOffline_ = false;
                this.enablePendingQueue_ = true;
                this.appserverBns_ = "";
                this.warmingRequest_ = false;
                this.warmingRequestId_ = -1L;
                this.shutdownRequestCloneId_ = "";
                this.backgroundRequestCloneId_ = "";
                this.cloneId_ = "";
                this.gzipGfe_ = false;
                this.servingDestination_ = 0;
                this.qfeNodeSelectionRequest_ = false;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return HttpPb.internal_static_java_apphosting_HttpRequest_descriptor;
            }

            public HttpRequest getDefaultInstanceForType() {
                return HttpRequest.getDefaultInstance();
            }

            public HttpRequest build() {
                HttpRequest result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public HttpRequest buildPartial() {
                HttpRequest result = new HttpRequest(this);
                this.buildPartialRepeatedFields(result);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(HttpRequest result) {
                if (this.headersBuilder_ == null) {
                    if ((this.bitField0_ & 4) != 0) {
                        this.headers_ = Collections.unmodifiableList(this.headers_);
                        this.bitField0_ &= -5;
                    }

                    result.headers_ = this.headers_;
                } else {
                    result.headers_ = this.headersBuilder_.build();
                }

            }

            private void buildPartial0(HttpRequest result) {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) != 0) {
                    result.url_ = this.url_;
                    to_bitField0_ |= 1;
                }

                if ((from_bitField0_ & 2) != 0) {
                    result.postdata_ = this.postdata_;
                    to_bitField0_ |= 2;
                }

                if ((from_bitField0_ & 8) != 0) {
                    result.userIp_ = this.userIp_;
                    to_bitField0_ |= 4;
                }

                if ((from_bitField0_ & 16) != 0) {
                    result.serverIp_ = this.serverIp_;
                    to_bitField0_ |= 8;
                }

                if ((from_bitField0_ & 32) != 0) {
                    result.trusted_ = this.trusted_;
                    to_bitField0_ |= 16;
                }

                if ((from_bitField0_ & 64) != 0) {
                    result.protocol_ = this.protocol_;
                    to_bitField0_ |= 32;
                }

                if ((from_bitField0_ & 128) != 0) {
                    result.originalRequestMethod_ = this.originalRequestMethod_;
                    to_bitField0_ |= 64;
                }

                if ((from_bitField0_ & 256) != 0) {
                    result.httpVersion_ = this.httpVersion_;
                    to_bitField0_ |= 128;
                }

                if ((from_bitField0_ & 512) != 0) {
                    result.isHttps_ = this.isHttps_;
                    to_bitField0_ |= 256;
                }

                if ((from_bitField0_ & 1024) != 0) {
                    result.isOffline_ = this.isOffline_;
                    to_bitField0_ |= 512;
                }

                if ((from_bitField0_ & 2048) != 0) {
                    result.enablePendingQueue_ = this.enablePendingQueue_;
                    to_bitField0_ |= 1024;
                }

                if ((from_bitField0_ & 4096) != 0) {
                    result.appserverBns_ = this.appserverBns_;
                    to_bitField0_ |= 2048;
                }

                if ((from_bitField0_ & 8192) != 0) {
                    result.warmingRequest_ = this.warmingRequest_;
                    to_bitField0_ |= 4096;
                }

                if ((from_bitField0_ & 16384) != 0) {
                    result.warmingRequestId_ = this.warmingRequestId_;
                    to_bitField0_ |= 8192;
                }

                if ((from_bitField0_ & 32768) != 0) {
                    result.shutdownRequestCloneId_ = this.shutdownRequestCloneId_;
                    to_bitField0_ |= 16384;
                }

                if ((from_bitField0_ & 65536) != 0) {
                    result.backgroundRequestCloneId_ = this.backgroundRequestCloneId_;
                    to_bitField0_ |= 32768;
                }

                if ((from_bitField0_ & 131072) != 0) {
                    result.cloneId_ = this.cloneId_;
                    to_bitField0_ |= 65536;
                }

                if ((from_bitField0_ & 262144) != 0) {
                    result.gzipGfe_ = this.gzipGfe_;
                    to_bitField0_ |= 131072;
                }

                if ((from_bitField0_ & 524288) != 0) {
                    result.servingDestination_ = this.servingDestination_;
                    to_bitField0_ |= 262144;
                }

                if ((from_bitField0_ & 1048576) != 0) {
                    result.qfeNodeSelectionRequest_ = this.qfeNodeSelectionRequest_;
                    to_bitField0_ |= 524288;
                }

                result.bitField0_ |= to_bitField0_;
            }

            public HttpRequest.Builder clone() {
                return super.clone();
            }

            public HttpRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public HttpRequest.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public HttpRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public HttpRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public HttpRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public HttpRequest.Builder mergeFrom(Message other) {
                if (other instanceof HttpRequest) {
                    return this.mergeFrom((HttpRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public HttpRequest.Builder mergeFrom(HttpRequest other) {
                if (other == HttpRequest.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasUrl()) {
                        this.url_ = other.url_;
                        this.bitField0_ |= 1;
                        this.onChanged();
                    }

                    if (other.hasPostdata()) {
                        this.setPostdata(other.getPostdata());
                    }

                    if (this.headersBuilder_ == null) {
                        if (!other.headers_.isEmpty()) {
                            if (this.headers_.isEmpty()) {
                                this.headers_ = other.headers_;
                                this.bitField0_ &= -5;
                            } else {
                                this.ensureHeadersIsMutable();
                                this.headers_.addAll(other.headers_);
                            }

                            this.onChanged();
                        }
                    } else if (!other.headers_.isEmpty()) {
                        if (this.headersBuilder_.isEmpty()) {
                            this.headersBuilder_.dispose();
                            this.headersBuilder_ = null;
                            this.headers_ = other.headers_;
                            this.bitField0_ &= -5;
                            this.headersBuilder_ = HttpRequest.alwaysUseFieldBuilders ? this.getHeadersFieldBuilder() : null;
                        } else {
                            this.headersBuilder_.addAllMessages(other.headers_);
                        }
                    }

                    if (other.hasUserIp()) {
                        this.userIp_ = other.userIp_;
                        this.bitField0_ |= 8;
                        this.onChanged();
                    }

                    if (other.hasServerIp()) {
                        this.serverIp_ = other.serverIp_;
                        this.bitField0_ |= 16;
                        this.onChanged();
                    }

                    if (other.hasTrusted()) {
                        this.setTrusted(other.getTrusted());
                    }

                    if (other.hasProtocol()) {
                        this.protocol_ = other.protocol_;
                        this.bitField0_ |= 64;
                        this.onChanged();
                    }

                    if (other.hasOriginalRequestMethod()) {
                        this.originalRequestMethod_ = other.originalRequestMethod_;
                        this.bitField0_ |= 128;
                        this.onChanged();
                    }

                    if (other.hasHttpVersion()) {
                        this.httpVersion_ = other.httpVersion_;
                        this.bitField0_ |= 256;
                        this.onChanged();
                    }

                    if (other.hasIsHttps()) {
                        this.setIsHttps(other.getIsHttps());
                    }

                    if (other.hasIsOffline()) {
                        this.setIsOffline(other.getIsOffline());
                    }

                    if (other.hasEnablePendingQueue()) {
                        this.setEnablePendingQueue(other.getEnablePendingQueue());
                    }

                    if (other.hasAppserverBns()) {
                        this.appserverBns_ = other.appserverBns_;
                        this.bitField0_ |= 4096;
                        this.onChanged();
                    }

                    if (other.hasWarmingRequest()) {
                        this.setWarmingRequest(other.getWarmingRequest());
                    }

                    if (other.hasWarmingRequestId()) {
                        this.setWarmingRequestId(other.getWarmingRequestId());
                    }

                    if (other.hasShutdownRequestCloneId()) {
                        this.shutdownRequestCloneId_ = other.shutdownRequestCloneId_;
                        this.bitField0_ |= 32768;
                        this.onChanged();
                    }

                    if (other.hasBackgroundRequestCloneId()) {
                        this.backgroundRequestCloneId_ = other.backgroundRequestCloneId_;
                        this.bitField0_ |= 65536;
                        this.onChanged();
                    }

                    if (other.hasCloneId()) {
                        this.cloneId_ = other.cloneId_;
                        this.bitField0_ |= 131072;
                        this.onChanged();
                    }

                    if (other.hasGzipGfe()) {
                        this.setGzipGfe(other.getGzipGfe());
                    }

                    if (other.hasServingDestination()) {
                        this.setServingDestination(other.getServingDestination());
                    }

                    if (other.hasQfeNodeSelectionRequest()) {
                        this.setQfeNodeSelectionRequest(other.getQfeNodeSelectionRequest());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                if (!this.hasUrl()) {
                    return false;
                } else if (!this.hasUserIp()) {
                    return false;
                } else if (!this.hasProtocol()) {
                    return false;
                } else {
                    for (int i = 0; i < this.getHeadersCount(); ++i) {
                        if (!this.getHeaders(i).isInitialized()) {
                            return false;
                        }
                    }

                    return true;
                }
            }

            public HttpRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                } else {
                    try {
                        boolean done = false;

                        while (!done) {
                            int tag = input.readTag();
                            ParsedHttpHeader m;
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    this.url_ = input.readBytes();
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    this.postdata_ = input.readBytes();
                                    this.bitField0_ |= 2;
                                    break;
                                case 26:
                                    m = input.readMessage(ParsedHttpHeader.PARSER, extensionRegistry);
                                    if (this.headersBuilder_ == null) {
                                        this.ensureHeadersIsMutable();
                                        this.headers_.add(m);
                                    } else {
                                        this.headersBuilder_.addMessage(m);
                                    }
                                    break;
                                case 34:
                                    this.userIp_ = input.readBytes();
                                    this.bitField0_ |= 8;
                                    break;
                                case 40:
                                    this.trusted_ = input.readBool();
                                    this.bitField0_ |= 32;
                                    break;
                                case 50:
                                    this.protocol_ = input.readBytes();
                                    this.bitField0_ |= 64;
                                    break;
                                case 58:
                                    this.httpVersion_ = input.readBytes();
                                    this.bitField0_ |= 256;
                                    break;
                                case 64:
                                    this.isHttps_ = input.readBool();
                                    this.bitField0_ |= 512;
                                    break;
                                case 72:
                                    this.isOffline_ = input.readBool();
                                    this.bitField0_ |= 1024;
                                    break;
                                case 80:
                                    this.enablePendingQueue_ = input.readBool();
                                    this.bitField0_ |= 2048;
                                    break;
                                case 90:
                                    this.appserverBns_ = input.readBytes();
                                    this.bitField0_ |= 4096;
                                    break;
                                case 96:
                                    this.warmingRequest_ = input.readBool();
                                    this.bitField0_ |= 8192;
                                    break;
                                case 120:
                                    this.gzipGfe_ = input.readBool();
                                    this.bitField0_ |= 262144;
                                    break;
                                case 130:
                                    this.serverIp_ = input.readBytes();
                                    this.bitField0_ |= 16;
                                    break;
                                case 138:
                                    this.shutdownRequestCloneId_ = input.readBytes();
                                    this.bitField0_ |= 32768;
                                    break;
                                case 146:
                                    this.backgroundRequestCloneId_ = input.readBytes();
                                    this.bitField0_ |= 65536;
                                    break;
                                case 152:
                                    int tmpRaw = input.readEnum();
                                    ServingDestination tmpValue = HttpPb.ServingDestination.forNumber(tmpRaw);
                                    if (tmpValue == null) {
                                        this.mergeUnknownVarintField(19, tmpRaw);
                                    } else {
                                        this.servingDestination_ = tmpRaw;
                                        this.bitField0_ |= 524288;
                                    }
                                    break;
                                case 170:
                                    this.cloneId_ = input.readBytes();
                                    this.bitField0_ |= 131072;
                                    break;
                                case 176:
                                    this.warmingRequestId_ = input.readInt64();
                                    this.bitField0_ |= 16384;
                                    break;
                                case 184:
                                    this.qfeNodeSelectionRequest_ = input.readBool();
                                    this.bitField0_ |= 1048576;
                                    break;
                                case 194:
                                    this.originalRequestMethod_ = input.readBytes();
                                    this.bitField0_ |= 128;
                                    break;
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        this.onChanged();
                    }

                    return this;
                }
            }

            public boolean hasUrl() {
                return (this.bitField0_ & 1) != 0;
            }

            public String getUrl() {
                Object ref = this.url_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.url_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getUrlBytes() {
                Object ref = this.url_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.url_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setUrl(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.url_ = value;
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearUrl() {
                this.url_ = HttpRequest.getDefaultInstance().getUrl();
                this.bitField0_ &= -2;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setUrlBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.url_ = value;
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasPostdata() {
                return (this.bitField0_ & 2) != 0;
            }

            public ByteString getPostdata() {
                return this.postdata_;
            }

            public HttpRequest.Builder setPostdata(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.postdata_ = value;
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearPostdata() {
                this.bitField0_ &= -3;
                this.postdata_ = HttpRequest.getDefaultInstance().getPostdata();
                this.onChanged();
                return this;
            }

            private void ensureHeadersIsMutable() {
                if ((this.bitField0_ & 4) == 0) {
                    this.headers_ = new ArrayList<>(this.headers_);
                    this.bitField0_ |= 4;
                }

            }

            public List<ParsedHttpHeader> getHeadersList() {
                return this.headersBuilder_ == null ? Collections.unmodifiableList(this.headers_) : this.headersBuilder_.getMessageList();
            }

            public int getHeadersCount() {
                return this.headersBuilder_ == null ? this.headers_.size() : this.headersBuilder_.getCount();
            }

            public ParsedHttpHeader getHeaders(int index) {
                return this.headersBuilder_ == null ? this.headers_.get(index) : this.headersBuilder_.getMessage(index);
            }

            public HttpRequest.Builder setHeaders(int index, ParsedHttpHeader value) {
                if (this.headersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureHeadersIsMutable();
                    this.headers_.set(index, value);
                    this.onChanged();
                } else {
                    this.headersBuilder_.setMessage(index, value);
                }

                return this;
            }

            public HttpRequest.Builder setHeaders(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.headersBuilder_ == null) {
                    this.ensureHeadersIsMutable();
                    this.headers_.set(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.headersBuilder_.setMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpRequest.Builder addHeaders(ParsedHttpHeader value) {
                if (this.headersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureHeadersIsMutable();
                    this.headers_.add(value);
                    this.onChanged();
                } else {
                    this.headersBuilder_.addMessage(value);
                }

                return this;
            }

            public HttpRequest.Builder addHeaders(int index, ParsedHttpHeader value) {
                if (this.headersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureHeadersIsMutable();
                    this.headers_.add(index, value);
                    this.onChanged();
                } else {
                    this.headersBuilder_.addMessage(index, value);
                }

                return this;
            }

            public HttpRequest.Builder addHeaders(ParsedHttpHeader.Builder builderForValue) {
                if (this.headersBuilder_ == null) {
                    this.ensureHeadersIsMutable();
                    this.headers_.add(builderForValue.build());
                    this.onChanged();
                } else {
                    this.headersBuilder_.addMessage(builderForValue.build());
                }

                return this;
            }

            public HttpRequest.Builder addHeaders(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.headersBuilder_ == null) {
                    this.ensureHeadersIsMutable();
                    this.headers_.add(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.headersBuilder_.addMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpRequest.Builder addAllHeaders(Iterable<? extends ParsedHttpHeader> values) {
                if (this.headersBuilder_ == null) {
                    this.ensureHeadersIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.headers_);
                    this.onChanged();
                } else {
                    this.headersBuilder_.addAllMessages(values);
                }

                return this;
            }

            public HttpRequest.Builder clearHeaders() {
                if (this.headersBuilder_ == null) {
                    this.headers_ = Collections.emptyList();
                    this.bitField0_ &= -5;
                    this.onChanged();
                } else {
                    this.headersBuilder_.clear();
                }

                return this;
            }

            public HttpRequest.Builder removeHeaders(int index) {
                if (this.headersBuilder_ == null) {
                    this.ensureHeadersIsMutable();
                    this.headers_.remove(index);
                    this.onChanged();
                } else {
                    this.headersBuilder_.remove(index);
                }

                return this;
            }

            public ParsedHttpHeader.Builder getHeadersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getHeadersFieldBuilder().getBuilder(index);
            }

            public ParsedHttpHeaderOrBuilder getHeadersOrBuilder(int index) {
                return this.headersBuilder_ == null ? this.headers_.get(index) : this.headersBuilder_.getMessageOrBuilder(index);
            }

            public List<? extends ParsedHttpHeaderOrBuilder> getHeadersOrBuilderList() {
                return this.headersBuilder_ != null ? this.headersBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.headers_);
            }

            public ParsedHttpHeader.Builder addHeadersBuilder() {
                return (ParsedHttpHeader.Builder) this.getHeadersFieldBuilder().addBuilder(ParsedHttpHeader.getDefaultInstance());
            }

            public ParsedHttpHeader.Builder addHeadersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getHeadersFieldBuilder().addBuilder(index, ParsedHttpHeader.getDefaultInstance());
            }

            public List<ParsedHttpHeader.Builder> getHeadersBuilderList() {
                return this.getHeadersFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> getHeadersFieldBuilder() {
                if (this.headersBuilder_ == null) {
                    this.headersBuilder_ = new RepeatedFieldBuilderV3<>(this.headers_, (this.bitField0_ & 4) != 0, this.getParentForChildren(), this.isClean());
                    this.headers_ = null;
                }

                return this.headersBuilder_;
            }

            public boolean hasUserIp() {
                return (this.bitField0_ & 8) != 0;
            }

            public String getUserIp() {
                Object ref = this.userIp_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.userIp_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getUserIpBytes() {
                Object ref = this.userIp_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.userIp_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setUserIp(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.userIp_ = value;
                    this.bitField0_ |= 8;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearUserIp() {
                this.userIp_ = HttpRequest.getDefaultInstance().getUserIp();
                this.bitField0_ &= -9;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setUserIpBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.userIp_ = value;
                    this.bitField0_ |= 8;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasServerIp() {
                return (this.bitField0_ & 16) != 0;
            }

            public String getServerIp() {
                Object ref = this.serverIp_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.serverIp_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getServerIpBytes() {
                Object ref = this.serverIp_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.serverIp_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setServerIp(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.serverIp_ = value;
                    this.bitField0_ |= 16;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearServerIp() {
                this.serverIp_ = HttpRequest.getDefaultInstance().getServerIp();
                this.bitField0_ &= -17;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setServerIpBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.serverIp_ = value;
                    this.bitField0_ |= 16;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasTrusted() {
                return (this.bitField0_ & 32) != 0;
            }

            public boolean getTrusted() {
                return this.trusted_;
            }

            public HttpRequest.Builder setTrusted(boolean value) {
                this.trusted_ = value;
                this.bitField0_ |= 32;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearTrusted() {
                this.bitField0_ &= -33;
                this.trusted_ = false;
                this.onChanged();
                return this;
            }

            public boolean hasProtocol() {
                return (this.bitField0_ & 64) != 0;
            }

            public String getProtocol() {
                Object ref = this.protocol_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.protocol_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getProtocolBytes() {
                Object ref = this.protocol_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.protocol_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setProtocol(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.protocol_ = value;
                    this.bitField0_ |= 64;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearProtocol() {
                this.protocol_ = HttpRequest.getDefaultInstance().getProtocol();
                this.bitField0_ &= -65;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setProtocolBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.protocol_ = value;
                    this.bitField0_ |= 64;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasOriginalRequestMethod() {
                return (this.bitField0_ & 128) != 0;
            }

            public String getOriginalRequestMethod() {
                Object ref = this.originalRequestMethod_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.originalRequestMethod_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getOriginalRequestMethodBytes() {
                Object ref = this.originalRequestMethod_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.originalRequestMethod_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setOriginalRequestMethod(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.originalRequestMethod_ = value;
                    this.bitField0_ |= 128;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearOriginalRequestMethod() {
                this.originalRequestMethod_ = HttpRequest.getDefaultInstance().getOriginalRequestMethod();
                this.bitField0_ &= -129;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setOriginalRequestMethodBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.originalRequestMethod_ = value;
                    this.bitField0_ |= 128;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasHttpVersion() {
                return (this.bitField0_ & 256) != 0;
            }

            public String getHttpVersion() {
                Object ref = this.httpVersion_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.httpVersion_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getHttpVersionBytes() {
                Object ref = this.httpVersion_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.httpVersion_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setHttpVersion(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.httpVersion_ = value;
                    this.bitField0_ |= 256;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearHttpVersion() {
                this.httpVersion_ = HttpRequest.getDefaultInstance().getHttpVersion();
                this.bitField0_ &= -257;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setHttpVersionBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.httpVersion_ = value;
                    this.bitField0_ |= 256;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasIsHttps() {
                return (this.bitField0_ & 512) != 0;
            }

            public boolean getIsHttps() {
                return this.isHttps_;
            }

            public HttpRequest.Builder setIsHttps(boolean value) {
                this.isHttps_ = value;
                this.bitField0_ |= 512;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearIsHttps() {
                this.bitField0_ &= -513;
                this.isHttps_ = false;
                this.onChanged();
                return this;
            }

            public boolean hasIsOffline() {
                return (this.bitField0_ & 1024) != 0;
            }

            public boolean getIsOffline() {
                return this.isOffline_;
            }

            public HttpRequest.Builder setIsOffline(boolean value) {
                this.isOffline_ = value;
                this.bitField0_ |= 1024;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearIsOffline() {
                this.bitField0_ &= -1025;
                this.isOffline_ = false;
                this.onChanged();
                return this;
            }

            public boolean hasEnablePendingQueue() {
                return (this.bitField0_ & 2048) != 0;
            }

            public boolean getEnablePendingQueue() {
                return this.enablePendingQueue_;
            }

            public HttpRequest.Builder setEnablePendingQueue(boolean value) {
                this.enablePendingQueue_ = value;
                this.bitField0_ |= 2048;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearEnablePendingQueue() {
                this.bitField0_ &= -2049;
                this.enablePendingQueue_ = true;
                this.onChanged();
                return this;
            }

            public boolean hasAppserverBns() {
                return (this.bitField0_ & 4096) != 0;
            }

            public String getAppserverBns() {
                Object ref = this.appserverBns_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.appserverBns_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getAppserverBnsBytes() {
                Object ref = this.appserverBns_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.appserverBns_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setAppserverBns(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.appserverBns_ = value;
                    this.bitField0_ |= 4096;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearAppserverBns() {
                this.appserverBns_ = HttpRequest.getDefaultInstance().getAppserverBns();
                this.bitField0_ &= -4097;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setAppserverBnsBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.appserverBns_ = value;
                    this.bitField0_ |= 4096;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasWarmingRequest() {
                return (this.bitField0_ & 8192) != 0;
            }

            public boolean getWarmingRequest() {
                return this.warmingRequest_;
            }

            public HttpRequest.Builder setWarmingRequest(boolean value) {
                this.warmingRequest_ = value;
                this.bitField0_ |= 8192;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearWarmingRequest() {
                this.bitField0_ &= -8193;
                this.warmingRequest_ = false;
                this.onChanged();
                return this;
            }

            public boolean hasWarmingRequestId() {
                return (this.bitField0_ & 16384) != 0;
            }

            public long getWarmingRequestId() {
                return this.warmingRequestId_;
            }

            public HttpRequest.Builder setWarmingRequestId(long value) {
                this.warmingRequestId_ = value;
                this.bitField0_ |= 16384;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearWarmingRequestId() {
                this.bitField0_ &= -16385;
                this.warmingRequestId_ = -1L;
                this.onChanged();
                return this;
            }

            public boolean hasShutdownRequestCloneId() {
                return (this.bitField0_ & 32768) != 0;
            }

            public String getShutdownRequestCloneId() {
                Object ref = this.shutdownRequestCloneId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.shutdownRequestCloneId_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getShutdownRequestCloneIdBytes() {
                Object ref = this.shutdownRequestCloneId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.shutdownRequestCloneId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setShutdownRequestCloneId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.shutdownRequestCloneId_ = value;
                    this.bitField0_ |= 32768;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearShutdownRequestCloneId() {
                this.shutdownRequestCloneId_ = HttpRequest.getDefaultInstance().getShutdownRequestCloneId();
                this.bitField0_ &= -32769;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setShutdownRequestCloneIdBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.shutdownRequestCloneId_ = value;
                    this.bitField0_ |= 32768;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasBackgroundRequestCloneId() {
                return (this.bitField0_ & 65536) != 0;
            }

            public String getBackgroundRequestCloneId() {
                Object ref = this.backgroundRequestCloneId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.backgroundRequestCloneId_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getBackgroundRequestCloneIdBytes() {
                Object ref = this.backgroundRequestCloneId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.backgroundRequestCloneId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setBackgroundRequestCloneId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.backgroundRequestCloneId_ = value;
                    this.bitField0_ |= 65536;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearBackgroundRequestCloneId() {
                this.backgroundRequestCloneId_ = HttpRequest.getDefaultInstance().getBackgroundRequestCloneId();
                this.bitField0_ &= -65537;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setBackgroundRequestCloneIdBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.backgroundRequestCloneId_ = value;
                    this.bitField0_ |= 65536;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasCloneId() {
                return (this.bitField0_ & 131072) != 0;
            }

            public String getCloneId() {
                Object ref = this.cloneId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.cloneId_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getCloneIdBytes() {
                Object ref = this.cloneId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.cloneId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public HttpRequest.Builder setCloneId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.cloneId_ = value;
                    this.bitField0_ |= 131072;
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearCloneId() {
                this.cloneId_ = HttpRequest.getDefaultInstance().getCloneId();
                this.bitField0_ &= -131073;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder setCloneIdBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.cloneId_ = value;
                    this.bitField0_ |= 131072;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasGzipGfe() {
                return (this.bitField0_ & 262144) != 0;
            }

            public boolean getGzipGfe() {
                return this.gzipGfe_;
            }

            public HttpRequest.Builder setGzipGfe(boolean value) {
                this.gzipGfe_ = value;
                this.bitField0_ |= 262144;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearGzipGfe() {
                this.bitField0_ &= -262145;
                this.gzipGfe_ = false;
                this.onChanged();
                return this;
            }

            public boolean hasServingDestination() {
                return (this.bitField0_ & 524288) != 0;
            }

            public ServingDestination getServingDestination() {
                ServingDestination result = HttpPb.ServingDestination.forNumber(this.servingDestination_);
                return result == null ? HttpPb.ServingDestination.WORKER : result;
            }

            public HttpRequest.Builder setServingDestination(ServingDestination value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 524288;
                    this.servingDestination_ = value.getNumber();
                    this.onChanged();
                    return this;
                }
            }

            public HttpRequest.Builder clearServingDestination() {
                this.bitField0_ &= -524289;
                this.servingDestination_ = 0;
                this.onChanged();
                return this;
            }

            public boolean hasQfeNodeSelectionRequest() {
                return (this.bitField0_ & 1048576) != 0;
            }

            public boolean getQfeNodeSelectionRequest() {
                return this.qfeNodeSelectionRequest_;
            }

            public HttpRequest.Builder setQfeNodeSelectionRequest(boolean value) {
                this.qfeNodeSelectionRequest_ = value;
                this.bitField0_ |= 1048576;
                this.onChanged();
                return this;
            }

            public HttpRequest.Builder clearQfeNodeSelectionRequest() {
                this.bitField0_ &= -1048577;
                this.qfeNodeSelectionRequest_ = false;
                this.onChanged();
                return this;
            }

            public final HttpRequest.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final HttpRequest.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public static final class HttpResponse extends GeneratedMessageV3 implements HttpResponseOrBuilder {
        public static final int RESPONSECODE_FIELD_NUMBER = 1;
        public static final int OUTPUT_HEADERS_FIELD_NUMBER = 2;
        public static final int RESPONSE_FIELD_NUMBER = 3;
        public static final int OUTPUT_TRAILERS_FIELD_NUMBER = 6;
        public static final int UNCOMPRESSED_SIZE_FIELD_NUMBER = 4;
        public static final int UNCOMPRESS_FOR_CLIENT_FIELD_NUMBER = 5;
        @Deprecated
        public static final Parser<HttpResponse> PARSER = new AbstractParser<HttpResponse>() {
            public HttpResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                HttpResponse.Builder builder = HttpResponse.newBuilder();

                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(builder.buildPartial());
                }

                return builder.buildPartial();
            }
        };
        private static final long serialVersionUID = 0L;
        private static final HttpResponse DEFAULT_INSTANCE = new HttpResponse();
        private int bitField0_;
        private int responsecode_;
        private List<ParsedHttpHeader> outputHeaders_;
        private ByteString response_;
        private List<ParsedHttpHeader> outputTrailers_;
        private long uncompressedSize_;
        private boolean uncompressForClient_;
        private byte memoizedIsInitialized;

        private HttpResponse(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.response_ = ByteString.EMPTY;
            this.memoizedIsInitialized = -1;
        }

        private HttpResponse() {
            this.memoizedIsInitialized = -1;
            this.outputHeaders_ = Collections.emptyList();
            this.response_ = ByteString.EMPTY;
            this.outputTrailers_ = Collections.emptyList();
        }

        public static HttpResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return HttpPb.internal_static_java_apphosting_HttpResponse_descriptor;
        }

        public static HttpResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static HttpResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static HttpResponse parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static HttpResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpResponse parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static HttpResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpResponse parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static HttpResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static HttpResponse.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static HttpResponse.Builder newBuilder(HttpResponse prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static Parser<HttpResponse> parser() {
            return PARSER;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new HttpResponse();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return HttpPb.internal_static_java_apphosting_HttpResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpResponse.class, HttpResponse.Builder.class);
        }

        public boolean hasResponsecode() {
            return (this.bitField0_ & 1) != 0;
        }

        public int getResponsecode() {
            return this.responsecode_;
        }

        public List<ParsedHttpHeader> getOutputHeadersList() {
            return this.outputHeaders_;
        }

        public List<? extends ParsedHttpHeaderOrBuilder> getOutputHeadersOrBuilderList() {
            return this.outputHeaders_;
        }

        public int getOutputHeadersCount() {
            return this.outputHeaders_.size();
        }

        public ParsedHttpHeader getOutputHeaders(int index) {
            return this.outputHeaders_.get(index);
        }

        public ParsedHttpHeaderOrBuilder getOutputHeadersOrBuilder(int index) {
            return this.outputHeaders_.get(index);
        }

        public boolean hasResponse() {
            return (this.bitField0_ & 2) != 0;
        }

        public ByteString getResponse() {
            return this.response_;
        }

        public List<ParsedHttpHeader> getOutputTrailersList() {
            return this.outputTrailers_;
        }

        public List<? extends ParsedHttpHeaderOrBuilder> getOutputTrailersOrBuilderList() {
            return this.outputTrailers_;
        }

        public int getOutputTrailersCount() {
            return this.outputTrailers_.size();
        }

        public ParsedHttpHeader getOutputTrailers(int index) {
            return this.outputTrailers_.get(index);
        }

        public ParsedHttpHeaderOrBuilder getOutputTrailersOrBuilder(int index) {
            return this.outputTrailers_.get(index);
        }

        public boolean hasUncompressedSize() {
            return (this.bitField0_ & 4) != 0;
        }

        public long getUncompressedSize() {
            return this.uncompressedSize_;
        }

        public boolean hasUncompressForClient() {
            return (this.bitField0_ & 8) != 0;
        }

        public boolean getUncompressForClient() {
            return this.uncompressForClient_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else if (!this.hasResponsecode()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!this.hasResponse()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                int i;
                for (i = 0; i < this.getOutputHeadersCount(); ++i) {
                    if (!this.getOutputHeaders(i).isInitialized()) {
                        this.memoizedIsInitialized = 0;
                        return false;
                    }
                }

                for (i = 0; i < this.getOutputTrailersCount(); ++i) {
                    if (!this.getOutputTrailers(i).isInitialized()) {
                        this.memoizedIsInitialized = 0;
                        return false;
                    }
                }

                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                output.writeInt32(1, this.responsecode_);
            }

            int i;
            for (i = 0; i < this.outputHeaders_.size(); ++i) {
                output.writeMessage(2, this.outputHeaders_.get(i));
            }

            if ((this.bitField0_ & 2) != 0) {
                output.writeBytes(3, this.response_);
            }

            if ((this.bitField0_ & 4) != 0) {
                output.writeInt64(4, this.uncompressedSize_);
            }

            if ((this.bitField0_ & 8) != 0) {
                output.writeBool(5, this.uncompressForClient_);
            }

            for (i = 0; i < this.outputTrailers_.size(); ++i) {
                output.writeMessage(6, this.outputTrailers_.get(i));
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) != 0) {
                    size += CodedOutputStream.computeInt32Size(1, this.responsecode_);
                }

                int i;
                for (i = 0; i < this.outputHeaders_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(2, this.outputHeaders_.get(i));
                }

                if ((this.bitField0_ & 2) != 0) {
                    size += CodedOutputStream.computeBytesSize(3, this.response_);
                }

                if ((this.bitField0_ & 4) != 0) {
                    size += CodedOutputStream.computeInt64Size(4, this.uncompressedSize_);
                }

                if ((this.bitField0_ & 8) != 0) {
                    size += CodedOutputStream.computeBoolSize(5, this.uncompressForClient_);
                }

                for (i = 0; i < this.outputTrailers_.size(); ++i) {
                    size += CodedOutputStream.computeMessageSize(6, this.outputTrailers_.get(i));
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof HttpResponse)) {
                return super.equals(obj);
            } else {
                HttpResponse other = (HttpResponse) obj;
                if (this.hasResponsecode() != other.hasResponsecode()) {
                    return false;
                }
                if (this.hasResponsecode() && this.getResponsecode() != other.getResponsecode()) {
                    return false;
                }
                if (!this.getOutputHeadersList().equals(other.getOutputHeadersList())) {
                    return false;
                }
                if (this.hasResponse() != other.hasResponse()) {
                    return false;
                }
                if (this.hasResponse() && !this.getResponse().equals(other.getResponse())) {
                    return false;
                }
                if (!this.getOutputTrailersList().equals(other.getOutputTrailersList())) {
                    return false;
                }
                if (this.hasUncompressedSize() != other.hasUncompressedSize()) {
                    return false;
                }
                if (this.hasUncompressedSize() && this.getUncompressedSize() != other.getUncompressedSize()) {
                    return false;
                }
                if (this.hasUncompressForClient() != other.hasUncompressForClient()) {
                    return false;
                }
                if (this.hasUncompressForClient() && this.getUncompressForClient() != other.getUncompressForClient()) {
                    return false;
                }
                return this.getUnknownFields().equals(other.getUnknownFields());
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.hasResponsecode()) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getResponsecode();
                }

                if (this.getOutputHeadersCount() > 0) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getOutputHeadersList().hashCode();
                }

                if (this.hasResponse()) {
                    hash = 37 * hash + 3;
                    hash = 53 * hash + this.getResponse().hashCode();
                }

                if (this.getOutputTrailersCount() > 0) {
                    hash = 37 * hash + 6;
                    hash = 53 * hash + this.getOutputTrailersList().hashCode();
                }

                if (this.hasUncompressedSize()) {
                    hash = 37 * hash + 4;
                    hash = 53 * hash + Internal.hashLong(this.getUncompressedSize());
                }

                if (this.hasUncompressForClient()) {
                    hash = 37 * hash + 5;
                    hash = 53 * hash + Internal.hashBoolean(this.getUncompressForClient());
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public HttpResponse.Builder newBuilderForType() {
            return newBuilder();
        }

        protected HttpResponse.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            HttpResponse.Builder builder = new HttpResponse.Builder(parent);
            return builder;
        }

        public HttpResponse.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new HttpResponse.Builder() : (new HttpResponse.Builder()).mergeFrom(this);
        }

        public HttpResponse getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public Parser<HttpResponse> getParserForType() {
            return PARSER;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<HttpResponse.Builder> implements HttpResponseOrBuilder {
            private int bitField0_;
            private int responsecode_;
            private List<ParsedHttpHeader> outputHeaders_;
            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> outputHeadersBuilder_;
            private ByteString response_;
            private List<ParsedHttpHeader> outputTrailers_;
            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> outputTrailersBuilder_;
            private long uncompressedSize_;
            private boolean uncompressForClient_;

            private Builder() {
                this.outputHeaders_ = Collections.emptyList();
                this.response_ = ByteString.EMPTY;
                this.outputTrailers_ = Collections.emptyList();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.outputHeaders_ = Collections.emptyList();
                this.response_ = ByteString.EMPTY;
                this.outputTrailers_ = Collections.emptyList();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return HttpPb.internal_static_java_apphosting_HttpResponse_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return HttpPb.internal_static_java_apphosting_HttpResponse_fieldAccessorTable.ensureFieldAccessorsInitialized(HttpResponse.class, HttpResponse.Builder.class);
            }

            public HttpResponse.Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.responsecode_ = 0;
                if (this.outputHeadersBuilder_ == null) {
                    this.outputHeaders_ = Collections.emptyList();
                } else {
                    this.outputHeaders_ = null;
                    this.outputHeadersBuilder_.clear();
                }

                this.bitField0_ &= -3;
                this.response_ = ByteString.EMPTY;
                if (this.outputTrailersBuilder_ == null) {
                    this.outputTrailers_ = Collections.emptyList();
                } else {
                    this.outputTrailers_ = null;
                    this.outputTrailersBuilder_.clear();
                }

                this.bitField0_ &= -9;
                this.uncompressedSize_ = 0L;
                this.uncompressForClient_ = false;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return HttpPb.internal_static_java_apphosting_HttpResponse_descriptor;
            }

            public HttpResponse getDefaultInstanceForType() {
                return HttpResponse.getDefaultInstance();
            }

            public HttpResponse build() {
                HttpResponse result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public HttpResponse buildPartial() {
                HttpResponse result = new HttpResponse(this);
                this.buildPartialRepeatedFields(result);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartialRepeatedFields(HttpResponse result) {
                if (this.outputHeadersBuilder_ == null) {
                    if ((this.bitField0_ & 2) != 0) {
                        this.outputHeaders_ = Collections.unmodifiableList(this.outputHeaders_);
                        this.bitField0_ &= -3;
                    }

                    result.outputHeaders_ = this.outputHeaders_;
                } else {
                    result.outputHeaders_ = this.outputHeadersBuilder_.build();
                }

                if (this.outputTrailersBuilder_ == null) {
                    if ((this.bitField0_ & 8) != 0) {
                        this.outputTrailers_ = Collections.unmodifiableList(this.outputTrailers_);
                        this.bitField0_ &= -9;
                    }

                    result.outputTrailers_ = this.outputTrailers_;
                } else {
                    result.outputTrailers_ = this.outputTrailersBuilder_.build();
                }

            }

            private void buildPartial0(HttpResponse result) {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) != 0) {
                    result.responsecode_ = this.responsecode_;
                    to_bitField0_ |= 1;
                }

                if ((from_bitField0_ & 4) != 0) {
                    result.response_ = this.response_;
                    to_bitField0_ |= 2;
                }

                if ((from_bitField0_ & 16) != 0) {
                    result.uncompressedSize_ = this.uncompressedSize_;
                    to_bitField0_ |= 4;
                }

                if ((from_bitField0_ & 32) != 0) {
                    result.uncompressForClient_ = this.uncompressForClient_;
                    to_bitField0_ |= 8;
                }

                result.bitField0_ |= to_bitField0_;
            }

            public HttpResponse.Builder clone() {
                return super.clone();
            }

            public HttpResponse.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public HttpResponse.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public HttpResponse.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public HttpResponse.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public HttpResponse.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public HttpResponse.Builder mergeFrom(Message other) {
                if (other instanceof HttpResponse) {
                    return this.mergeFrom((HttpResponse) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public HttpResponse.Builder mergeFrom(HttpResponse other) {
                if (other == HttpResponse.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasResponsecode()) {
                        this.setResponsecode(other.getResponsecode());
                    }

                    if (this.outputHeadersBuilder_ == null) {
                        if (!other.outputHeaders_.isEmpty()) {
                            if (this.outputHeaders_.isEmpty()) {
                                this.outputHeaders_ = other.outputHeaders_;
                                this.bitField0_ &= -3;
                            } else {
                                this.ensureOutputHeadersIsMutable();
                                this.outputHeaders_.addAll(other.outputHeaders_);
                            }

                            this.onChanged();
                        }
                    } else if (!other.outputHeaders_.isEmpty()) {
                        if (this.outputHeadersBuilder_.isEmpty()) {
                            this.outputHeadersBuilder_.dispose();
                            this.outputHeadersBuilder_ = null;
                            this.outputHeaders_ = other.outputHeaders_;
                            this.bitField0_ &= -3;
                            this.outputHeadersBuilder_ = HttpResponse.alwaysUseFieldBuilders ? this.getOutputHeadersFieldBuilder() : null;
                        } else {
                            this.outputHeadersBuilder_.addAllMessages(other.outputHeaders_);
                        }
                    }

                    if (other.hasResponse()) {
                        this.setResponse(other.getResponse());
                    }

                    if (this.outputTrailersBuilder_ == null) {
                        if (!other.outputTrailers_.isEmpty()) {
                            if (this.outputTrailers_.isEmpty()) {
                                this.outputTrailers_ = other.outputTrailers_;
                                this.bitField0_ &= -9;
                            } else {
                                this.ensureOutputTrailersIsMutable();
                                this.outputTrailers_.addAll(other.outputTrailers_);
                            }

                            this.onChanged();
                        }
                    } else if (!other.outputTrailers_.isEmpty()) {
                        if (this.outputTrailersBuilder_.isEmpty()) {
                            this.outputTrailersBuilder_.dispose();
                            this.outputTrailersBuilder_ = null;
                            this.outputTrailers_ = other.outputTrailers_;
                            this.bitField0_ &= -9;
                            this.outputTrailersBuilder_ = HttpResponse.alwaysUseFieldBuilders ? this.getOutputTrailersFieldBuilder() : null;
                        } else {
                            this.outputTrailersBuilder_.addAllMessages(other.outputTrailers_);
                        }
                    }

                    if (other.hasUncompressedSize()) {
                        this.setUncompressedSize(other.getUncompressedSize());
                    }

                    if (other.hasUncompressForClient()) {
                        this.setUncompressForClient(other.getUncompressForClient());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                if (!this.hasResponsecode()) {
                    return false;
                } else if (!this.hasResponse()) {
                    return false;
                } else {
                    int i;
                    for (i = 0; i < this.getOutputHeadersCount(); ++i) {
                        if (!this.getOutputHeaders(i).isInitialized()) {
                            return false;
                        }
                    }

                    for (i = 0; i < this.getOutputTrailersCount(); ++i) {
                        if (!this.getOutputTrailers(i).isInitialized()) {
                            return false;
                        }
                    }

                    return true;
                }
            }

            public HttpResponse.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                } else {
                    try {
                        boolean done = false;

                        while (!done) {
                            int tag = input.readTag();
                            ParsedHttpHeader m;
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    this.responsecode_ = input.readInt32();
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    m = input.readMessage(ParsedHttpHeader.PARSER, extensionRegistry);
                                    if (this.outputHeadersBuilder_ == null) {
                                        this.ensureOutputHeadersIsMutable();
                                        this.outputHeaders_.add(m);
                                    } else {
                                        this.outputHeadersBuilder_.addMessage(m);
                                    }
                                    break;
                                case 26:
                                    this.response_ = input.readBytes();
                                    this.bitField0_ |= 4;
                                    break;
                                case 32:
                                    this.uncompressedSize_ = input.readInt64();
                                    this.bitField0_ |= 16;
                                    break;
                                case 40:
                                    this.uncompressForClient_ = input.readBool();
                                    this.bitField0_ |= 32;
                                    break;
                                case 50:
                                    m = input.readMessage(ParsedHttpHeader.PARSER, extensionRegistry);
                                    if (this.outputTrailersBuilder_ == null) {
                                        this.ensureOutputTrailersIsMutable();
                                        this.outputTrailers_.add(m);
                                    } else {
                                        this.outputTrailersBuilder_.addMessage(m);
                                    }
                                    break;
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        this.onChanged();
                    }

                    return this;
                }
            }

            public boolean hasResponsecode() {
                return (this.bitField0_ & 1) != 0;
            }

            public int getResponsecode() {
                return this.responsecode_;
            }

            public HttpResponse.Builder setResponsecode(int value) {
                this.responsecode_ = value;
                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public HttpResponse.Builder clearResponsecode() {
                this.bitField0_ &= -2;
                this.responsecode_ = 0;
                this.onChanged();
                return this;
            }

            private void ensureOutputHeadersIsMutable() {
                if ((this.bitField0_ & 2) == 0) {
                    this.outputHeaders_ = new ArrayList<>(this.outputHeaders_);
                    this.bitField0_ |= 2;
                }

            }

            public List<ParsedHttpHeader> getOutputHeadersList() {
                return this.outputHeadersBuilder_ == null ? Collections.unmodifiableList(this.outputHeaders_) : this.outputHeadersBuilder_.getMessageList();
            }

            public int getOutputHeadersCount() {
                return this.outputHeadersBuilder_ == null ? this.outputHeaders_.size() : this.outputHeadersBuilder_.getCount();
            }

            public ParsedHttpHeader getOutputHeaders(int index) {
                return this.outputHeadersBuilder_ == null ? this.outputHeaders_.get(index) : this.outputHeadersBuilder_.getMessage(index);
            }

            public HttpResponse.Builder setOutputHeaders(int index, ParsedHttpHeader value) {
                if (this.outputHeadersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.set(index, value);
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.setMessage(index, value);
                }

                return this;
            }

            public HttpResponse.Builder setOutputHeaders(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.outputHeadersBuilder_ == null) {
                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.set(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.setMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addOutputHeaders(ParsedHttpHeader value) {
                if (this.outputHeadersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.add(value);
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.addMessage(value);
                }

                return this;
            }

            public HttpResponse.Builder addOutputHeaders(int index, ParsedHttpHeader value) {
                if (this.outputHeadersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.add(index, value);
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.addMessage(index, value);
                }

                return this;
            }

            public HttpResponse.Builder addOutputHeaders(ParsedHttpHeader.Builder builderForValue) {
                if (this.outputHeadersBuilder_ == null) {
                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.add(builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.addMessage(builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addOutputHeaders(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.outputHeadersBuilder_ == null) {
                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.add(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.addMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addAllOutputHeaders(Iterable<? extends ParsedHttpHeader> values) {
                if (this.outputHeadersBuilder_ == null) {
                    this.ensureOutputHeadersIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.outputHeaders_);
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.addAllMessages(values);
                }

                return this;
            }

            public HttpResponse.Builder clearOutputHeaders() {
                if (this.outputHeadersBuilder_ == null) {
                    this.outputHeaders_ = Collections.emptyList();
                    this.bitField0_ &= -3;
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.clear();
                }

                return this;
            }

            public HttpResponse.Builder removeOutputHeaders(int index) {
                if (this.outputHeadersBuilder_ == null) {
                    this.ensureOutputHeadersIsMutable();
                    this.outputHeaders_.remove(index);
                    this.onChanged();
                } else {
                    this.outputHeadersBuilder_.remove(index);
                }

                return this;
            }

            public ParsedHttpHeader.Builder getOutputHeadersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getOutputHeadersFieldBuilder().getBuilder(index);
            }

            public ParsedHttpHeaderOrBuilder getOutputHeadersOrBuilder(int index) {
                return this.outputHeadersBuilder_ == null ? this.outputHeaders_.get(index) : this.outputHeadersBuilder_.getMessageOrBuilder(index);
            }

            public List<? extends ParsedHttpHeaderOrBuilder> getOutputHeadersOrBuilderList() {
                return this.outputHeadersBuilder_ != null ? this.outputHeadersBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.outputHeaders_);
            }

            public ParsedHttpHeader.Builder addOutputHeadersBuilder() {
                return (ParsedHttpHeader.Builder) this.getOutputHeadersFieldBuilder().addBuilder(ParsedHttpHeader.getDefaultInstance());
            }

            public ParsedHttpHeader.Builder addOutputHeadersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getOutputHeadersFieldBuilder().addBuilder(index, ParsedHttpHeader.getDefaultInstance());
            }

            public List<ParsedHttpHeader.Builder> getOutputHeadersBuilderList() {
                return this.getOutputHeadersFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> getOutputHeadersFieldBuilder() {
                if (this.outputHeadersBuilder_ == null) {
                    this.outputHeadersBuilder_ = new RepeatedFieldBuilderV3<>(this.outputHeaders_, (this.bitField0_ & 2) != 0, this.getParentForChildren(), this.isClean());
                    this.outputHeaders_ = null;
                }

                return this.outputHeadersBuilder_;
            }

            public boolean hasResponse() {
                return (this.bitField0_ & 4) != 0;
            }

            public ByteString getResponse() {
                return this.response_;
            }

            public HttpResponse.Builder setResponse(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.response_ = value;
                    this.bitField0_ |= 4;
                    this.onChanged();
                    return this;
                }
            }

            public HttpResponse.Builder clearResponse() {
                this.bitField0_ &= -5;
                this.response_ = HttpResponse.getDefaultInstance().getResponse();
                this.onChanged();
                return this;
            }

            private void ensureOutputTrailersIsMutable() {
                if ((this.bitField0_ & 8) == 0) {
                    this.outputTrailers_ = new ArrayList<>(this.outputTrailers_);
                    this.bitField0_ |= 8;
                }

            }

            public List<ParsedHttpHeader> getOutputTrailersList() {
                return this.outputTrailersBuilder_ == null ? Collections.unmodifiableList(this.outputTrailers_) : this.outputTrailersBuilder_.getMessageList();
            }

            public int getOutputTrailersCount() {
                return this.outputTrailersBuilder_ == null ? this.outputTrailers_.size() : this.outputTrailersBuilder_.getCount();
            }

            public ParsedHttpHeader getOutputTrailers(int index) {
                return this.outputTrailersBuilder_ == null ? this.outputTrailers_.get(index) : this.outputTrailersBuilder_.getMessage(index);
            }

            public HttpResponse.Builder setOutputTrailers(int index, ParsedHttpHeader value) {
                if (this.outputTrailersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.set(index, value);
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.setMessage(index, value);
                }

                return this;
            }

            public HttpResponse.Builder setOutputTrailers(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.outputTrailersBuilder_ == null) {
                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.set(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.setMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addOutputTrailers(ParsedHttpHeader value) {
                if (this.outputTrailersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.add(value);
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.addMessage(value);
                }

                return this;
            }

            public HttpResponse.Builder addOutputTrailers(int index, ParsedHttpHeader value) {
                if (this.outputTrailersBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }

                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.add(index, value);
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.addMessage(index, value);
                }

                return this;
            }

            public HttpResponse.Builder addOutputTrailers(ParsedHttpHeader.Builder builderForValue) {
                if (this.outputTrailersBuilder_ == null) {
                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.add(builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.addMessage(builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addOutputTrailers(int index, ParsedHttpHeader.Builder builderForValue) {
                if (this.outputTrailersBuilder_ == null) {
                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.add(index, builderForValue.build());
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.addMessage(index, builderForValue.build());
                }

                return this;
            }

            public HttpResponse.Builder addAllOutputTrailers(Iterable<? extends ParsedHttpHeader> values) {
                if (this.outputTrailersBuilder_ == null) {
                    this.ensureOutputTrailersIsMutable();
                    AbstractMessageLite.Builder.addAll(values, this.outputTrailers_);
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.addAllMessages(values);
                }

                return this;
            }

            public HttpResponse.Builder clearOutputTrailers() {
                if (this.outputTrailersBuilder_ == null) {
                    this.outputTrailers_ = Collections.emptyList();
                    this.bitField0_ &= -9;
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.clear();
                }

                return this;
            }

            public HttpResponse.Builder removeOutputTrailers(int index) {
                if (this.outputTrailersBuilder_ == null) {
                    this.ensureOutputTrailersIsMutable();
                    this.outputTrailers_.remove(index);
                    this.onChanged();
                } else {
                    this.outputTrailersBuilder_.remove(index);
                }

                return this;
            }

            public ParsedHttpHeader.Builder getOutputTrailersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getOutputTrailersFieldBuilder().getBuilder(index);
            }

            public ParsedHttpHeaderOrBuilder getOutputTrailersOrBuilder(int index) {
                return this.outputTrailersBuilder_ == null ? this.outputTrailers_.get(index) : this.outputTrailersBuilder_.getMessageOrBuilder(index);
            }

            public List<? extends ParsedHttpHeaderOrBuilder> getOutputTrailersOrBuilderList() {
                return this.outputTrailersBuilder_ != null ? this.outputTrailersBuilder_.getMessageOrBuilderList() : Collections.unmodifiableList(this.outputTrailers_);
            }

            public ParsedHttpHeader.Builder addOutputTrailersBuilder() {
                return (ParsedHttpHeader.Builder) this.getOutputTrailersFieldBuilder().addBuilder(ParsedHttpHeader.getDefaultInstance());
            }

            public ParsedHttpHeader.Builder addOutputTrailersBuilder(int index) {
                return (ParsedHttpHeader.Builder) this.getOutputTrailersFieldBuilder().addBuilder(index, ParsedHttpHeader.getDefaultInstance());
            }

            public List<ParsedHttpHeader.Builder> getOutputTrailersBuilderList() {
                return this.getOutputTrailersFieldBuilder().getBuilderList();
            }

            private RepeatedFieldBuilderV3<ParsedHttpHeader, ParsedHttpHeader.Builder, ParsedHttpHeaderOrBuilder> getOutputTrailersFieldBuilder() {
                if (this.outputTrailersBuilder_ == null) {
                    this.outputTrailersBuilder_ = new RepeatedFieldBuilderV3<>(this.outputTrailers_, (this.bitField0_ & 8) != 0, this.getParentForChildren(), this.isClean());
                    this.outputTrailers_ = null;
                }

                return this.outputTrailersBuilder_;
            }

            public boolean hasUncompressedSize() {
                return (this.bitField0_ & 16) != 0;
            }

            public long getUncompressedSize() {
                return this.uncompressedSize_;
            }

            public HttpResponse.Builder setUncompressedSize(long value) {
                this.uncompressedSize_ = value;
                this.bitField0_ |= 16;
                this.onChanged();
                return this;
            }

            public HttpResponse.Builder clearUncompressedSize() {
                this.bitField0_ &= -17;
                this.uncompressedSize_ = 0L;
                this.onChanged();
                return this;
            }

            public boolean hasUncompressForClient() {
                return (this.bitField0_ & 32) != 0;
            }

            public boolean getUncompressForClient() {
                return this.uncompressForClient_;
            }

            public HttpResponse.Builder setUncompressForClient(boolean value) {
                this.uncompressForClient_ = value;
                this.bitField0_ |= 32;
                this.onChanged();
                return this;
            }

            public HttpResponse.Builder clearUncompressForClient() {
                this.bitField0_ &= -33;
                this.uncompressForClient_ = false;
                this.onChanged();
                return this;
            }

            public final HttpResponse.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final HttpResponse.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public static final class ParsedHttpHeader extends GeneratedMessageV3 implements ParsedHttpHeaderOrBuilder {
        public static final int KEY_FIELD_NUMBER = 1;
        public static final int VALUE_FIELD_NUMBER = 2;
        @Deprecated
        public static final Parser<ParsedHttpHeader> PARSER = new AbstractParser<ParsedHttpHeader>() {
            public ParsedHttpHeader parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                ParsedHttpHeader.Builder builder = ParsedHttpHeader.newBuilder();

                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(builder.buildPartial());
                }

                return builder.buildPartial();
            }
        };
        private static final long serialVersionUID = 0L;
        private static final ParsedHttpHeader DEFAULT_INSTANCE = new ParsedHttpHeader();
        private int bitField0_;
        private volatile Object key_;
        private volatile Object value_;
        private byte memoizedIsInitialized;

        private ParsedHttpHeader(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.key_ = "";
            this.value_ = "";
            this.memoizedIsInitialized = -1;
        }

        private ParsedHttpHeader() {
            this.memoizedIsInitialized = -1;
            this.key_ = "";
            this.value_ = "";
        }

        public static ParsedHttpHeader getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return HttpPb.internal_static_java_apphosting_ParsedHttpHeader_descriptor;
        }

        public static ParsedHttpHeader parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ParsedHttpHeader parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParsedHttpHeader parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ParsedHttpHeader parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParsedHttpHeader parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ParsedHttpHeader parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ParsedHttpHeader parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParsedHttpHeader parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParsedHttpHeader parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ParsedHttpHeader parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParsedHttpHeader parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ParsedHttpHeader parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ParsedHttpHeader.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ParsedHttpHeader.Builder newBuilder(ParsedHttpHeader prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public static Parser<ParsedHttpHeader> parser() {
            return PARSER;
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ParsedHttpHeader();
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return HttpPb.internal_static_java_apphosting_ParsedHttpHeader_fieldAccessorTable.ensureFieldAccessorsInitialized(ParsedHttpHeader.class, ParsedHttpHeader.Builder.class);
        }

        public boolean hasKey() {
            return (this.bitField0_ & 1) != 0;
        }

        public String getKey() {
            Object ref = this.key_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.key_ = s;
                }

                return s;
            }
        }

        public ByteString getKeyBytes() {
            Object ref = this.key_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.key_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasValue() {
            return (this.bitField0_ & 2) != 0;
        }

        public String getValue() {
            Object ref = this.value_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.value_ = s;
                }

                return s;
            }
        }

        public ByteString getValueBytes() {
            Object ref = this.value_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.value_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else if (!this.hasKey()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!this.hasValue()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                GeneratedMessageV3.writeString(output, 1, this.key_);
            }

            if ((this.bitField0_ & 2) != 0) {
                GeneratedMessageV3.writeString(output, 2, this.value_);
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) != 0) {
                    size += GeneratedMessageV3.computeStringSize(1, this.key_);
                }

                if ((this.bitField0_ & 2) != 0) {
                    size += GeneratedMessageV3.computeStringSize(2, this.value_);
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ParsedHttpHeader)) {
                return super.equals(obj);
            } else {
                ParsedHttpHeader other = (ParsedHttpHeader) obj;
                if (this.hasKey() != other.hasKey()) {
                    return false;
                }
                if (this.hasKey() && !this.getKey().equals(other.getKey())) {
                    return false;
                }
                if (this.hasValue() != other.hasValue()) {
                    return false;
                }
                if (this.hasValue() && !this.getValue().equals(other.getValue())) {
                    return false;
                }
                return this.getUnknownFields().equals(other.getUnknownFields());
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                if (this.hasKey()) {
                    hash = 37 * hash + 1;
                    hash = 53 * hash + this.getKey().hashCode();
                }

                if (this.hasValue()) {
                    hash = 37 * hash + 2;
                    hash = 53 * hash + this.getValue().hashCode();
                }

                hash = 29 * hash + this.getUnknownFields().hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public ParsedHttpHeader.Builder newBuilderForType() {
            return newBuilder();
        }

        protected ParsedHttpHeader.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            ParsedHttpHeader.Builder builder = new ParsedHttpHeader.Builder(parent);
            return builder;
        }

        public ParsedHttpHeader.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new ParsedHttpHeader.Builder() : (new ParsedHttpHeader.Builder()).mergeFrom(this);
        }

        public ParsedHttpHeader getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public Parser<ParsedHttpHeader> getParserForType() {
            return PARSER;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<ParsedHttpHeader.Builder> implements ParsedHttpHeaderOrBuilder {
            private int bitField0_;
            private Object key_;
            private Object value_;

            private Builder() {
                this.key_ = "";
                this.value_ = "";
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.key_ = "";
                this.value_ = "";
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return HttpPb.internal_static_java_apphosting_ParsedHttpHeader_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return HttpPb.internal_static_java_apphosting_ParsedHttpHeader_fieldAccessorTable.ensureFieldAccessorsInitialized(ParsedHttpHeader.class, ParsedHttpHeader.Builder.class);
            }

            public ParsedHttpHeader.Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.key_ = "";
                this.value_ = "";
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return HttpPb.internal_static_java_apphosting_ParsedHttpHeader_descriptor;
            }

            public ParsedHttpHeader getDefaultInstanceForType() {
                return ParsedHttpHeader.getDefaultInstance();
            }

            public ParsedHttpHeader build() {
                ParsedHttpHeader result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public ParsedHttpHeader buildPartial() {
                ParsedHttpHeader result = new ParsedHttpHeader(this);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(result);
                }

                this.onBuilt();
                return result;
            }

            private void buildPartial0(ParsedHttpHeader result) {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) != 0) {
                    result.key_ = this.key_;
                    to_bitField0_ |= 1;
                }

                if ((from_bitField0_ & 2) != 0) {
                    result.value_ = this.value_;
                    to_bitField0_ |= 2;
                }

                result.bitField0_ |= to_bitField0_;
            }

            public ParsedHttpHeader.Builder clone() {
                return super.clone();
            }

            public ParsedHttpHeader.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public ParsedHttpHeader.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ParsedHttpHeader.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ParsedHttpHeader.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ParsedHttpHeader.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public ParsedHttpHeader.Builder mergeFrom(Message other) {
                if (other instanceof ParsedHttpHeader) {
                    return this.mergeFrom((ParsedHttpHeader) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ParsedHttpHeader.Builder mergeFrom(ParsedHttpHeader other) {
                if (other == ParsedHttpHeader.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasKey()) {
                        this.key_ = other.key_;
                        this.bitField0_ |= 1;
                        this.onChanged();
                    }

                    if (other.hasValue()) {
                        this.value_ = other.value_;
                        this.bitField0_ |= 2;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                if (!this.hasKey()) {
                    return false;
                } else {
                    return this.hasValue();
                }
            }

            public ParsedHttpHeader.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                } else {
                    try {
                        boolean done = false;

                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    this.key_ = input.readBytes();
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    this.value_ = input.readBytes();
                                    this.bitField0_ |= 2;
                                    break;
                                default:
                                    if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.unwrapIOException();
                    } finally {
                        this.onChanged();
                    }

                    return this;
                }
            }

            public boolean hasKey() {
                return (this.bitField0_ & 1) != 0;
            }

            public String getKey() {
                Object ref = this.key_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.key_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getKeyBytes() {
                Object ref = this.key_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.key_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ParsedHttpHeader.Builder setKey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.key_ = value;
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public ParsedHttpHeader.Builder clearKey() {
                this.key_ = ParsedHttpHeader.getDefaultInstance().getKey();
                this.bitField0_ &= -2;
                this.onChanged();
                return this;
            }

            public ParsedHttpHeader.Builder setKeyBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.key_ = value;
                    this.bitField0_ |= 1;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasValue() {
                return (this.bitField0_ & 2) != 0;
            }

            public String getValue() {
                Object ref = this.value_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        this.value_ = s;
                    }

                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getValueBytes() {
                Object ref = this.value_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.value_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ParsedHttpHeader.Builder setValue(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.value_ = value;
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public ParsedHttpHeader.Builder clearValue() {
                this.value_ = ParsedHttpHeader.getDefaultInstance().getValue();
                this.bitField0_ &= -3;
                this.onChanged();
                return this;
            }

            public ParsedHttpHeader.Builder setValueBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.value_ = value;
                    this.bitField0_ |= 2;
                    this.onChanged();
                    return this;
                }
            }

            public final ParsedHttpHeader.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final ParsedHttpHeader.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public interface HttpResponseOrBuilder extends MessageOrBuilder {
        boolean hasResponsecode();

        int getResponsecode();

        List<ParsedHttpHeader> getOutputHeadersList();

        ParsedHttpHeader getOutputHeaders(int index);

        int getOutputHeadersCount();

        List<? extends ParsedHttpHeaderOrBuilder> getOutputHeadersOrBuilderList();

        ParsedHttpHeaderOrBuilder getOutputHeadersOrBuilder(int index);

        boolean hasResponse();

        ByteString getResponse();

        List<ParsedHttpHeader> getOutputTrailersList();

        ParsedHttpHeader getOutputTrailers(int index);

        int getOutputTrailersCount();

        List<? extends ParsedHttpHeaderOrBuilder> getOutputTrailersOrBuilderList();

        ParsedHttpHeaderOrBuilder getOutputTrailersOrBuilder(int index);

        boolean hasUncompressedSize();

        long getUncompressedSize();

        boolean hasUncompressForClient();

        boolean getUncompressForClient();
    }

    public interface HttpRequestOrBuilder extends MessageOrBuilder {
        boolean hasUrl();

        String getUrl();

        ByteString getUrlBytes();

        boolean hasPostdata();

        ByteString getPostdata();

        List<ParsedHttpHeader> getHeadersList();

        ParsedHttpHeader getHeaders(int index);

        int getHeadersCount();

        List<? extends ParsedHttpHeaderOrBuilder> getHeadersOrBuilderList();

        ParsedHttpHeaderOrBuilder getHeadersOrBuilder(int index);

        boolean hasUserIp();

        String getUserIp();

        ByteString getUserIpBytes();

        boolean hasServerIp();

        String getServerIp();

        ByteString getServerIpBytes();

        boolean hasTrusted();

        boolean getTrusted();

        boolean hasProtocol();

        String getProtocol();

        ByteString getProtocolBytes();

        boolean hasOriginalRequestMethod();

        String getOriginalRequestMethod();

        ByteString getOriginalRequestMethodBytes();

        boolean hasHttpVersion();

        String getHttpVersion();

        ByteString getHttpVersionBytes();

        boolean hasIsHttps();

        boolean getIsHttps();

        boolean hasIsOffline();

        boolean getIsOffline();

        boolean hasEnablePendingQueue();

        boolean getEnablePendingQueue();

        boolean hasAppserverBns();

        String getAppserverBns();

        ByteString getAppserverBnsBytes();

        boolean hasWarmingRequest();

        boolean getWarmingRequest();

        boolean hasWarmingRequestId();

        long getWarmingRequestId();

        boolean hasShutdownRequestCloneId();

        String getShutdownRequestCloneId();

        ByteString getShutdownRequestCloneIdBytes();

        boolean hasBackgroundRequestCloneId();

        String getBackgroundRequestCloneId();

        ByteString getBackgroundRequestCloneIdBytes();

        boolean hasCloneId();

        String getCloneId();

        ByteString getCloneIdBytes();

        boolean hasGzipGfe();

        boolean getGzipGfe();

        boolean hasServingDestination();

        ServingDestination getServingDestination();

        boolean hasQfeNodeSelectionRequest();

        boolean getQfeNodeSelectionRequest();
    }

    public interface ParsedHttpHeaderOrBuilder extends MessageOrBuilder {
        boolean hasKey();

        String getKey();

        ByteString getKeyBytes();

        boolean hasValue();

        String getValue();

        ByteString getValueBytes();
    }
}
