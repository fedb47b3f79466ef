package com.google.storage.onestore.v3.proto2api;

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
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class OnestoreSnapshot {
    private static final Descriptors.Descriptor internal_static_storage_onestore_v3_Snapshot_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_storage_onestore_v3_Snapshot_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor of snapshot.proto
        String[] descriptorData = {"\n\u000esnapshot.proto\u0012\u0013storage_onestore_v3\":\n\bSnapshot\u0012\n\n\u0002ts\u0018\u0001 \u0002(\u0003\"\"\n\u0006Status\u0012\f\n\bINACTIVE\u0010\0\u0012\n\n\u0006ACTIVE\u0010\u0001BQ\n(com.google.storage.onestore.v3.proto2apiB\u0010OnestoreSnapshotZ\u0013storage_onestore_v3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[0]);
        internal_static_storage_onestore_v3_Snapshot_descriptor = OnestoreSnapshot.getDescriptor().getMessageTypes().get(0);
        internal_static_storage_onestore_v3_Snapshot_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_storage_onestore_v3_Snapshot_descriptor,
                new String[]{"Ts"});
    }

    private OnestoreSnapshot() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite extensionRegistryLite) {
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
        OnestoreSnapshot.registerAllExtensions((ExtensionRegistryLite)extensionRegistry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static final class Snapshot
    extends GeneratedMessageV3
    implements SnapshotOrBuilder {
        private static final long serialVersionUID = 0L;
        private int bitField0_;
        public static final int TS_FIELD_NUMBER = 1;
        private long ts_;
        private byte memoizedIsInitialized = (byte)-1;
        private static final Snapshot DEFAULT_INSTANCE;
        @Deprecated
        public static final Parser<Snapshot> PARSER;

        private Snapshot(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private Snapshot() {
            this.ts_ = 0L;
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unusedPrivateParameter) {
            return new Snapshot();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return OnestoreSnapshot.internal_static_storage_onestore_v3_Snapshot_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return OnestoreSnapshot.internal_static_storage_onestore_v3_Snapshot_fieldAccessorTable.ensureFieldAccessorsInitialized(Snapshot.class, Builder.class);
        }

        @Override
        public boolean hasTs() {
            return (this.bitField0_ & 1) != 0;
        }

        @Override
        public long getTs() {
            return this.ts_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (!this.hasTs()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                codedOutputStream.writeInt64(1, this.ts_);
            }
            this.getUnknownFields().writeTo(codedOutputStream);
        }

        @Override
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) != 0) {
                size += CodedOutputStream.computeInt64Size(1, this.ts_);
            }
            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (!(object instanceof Snapshot)) {
                return super.equals(object);
            }
            Snapshot snapshot = (Snapshot)object;
            if (this.hasTs() != snapshot.hasTs()) {
                return false;
            }
            if (this.hasTs() && this.getTs() != snapshot.getTs()) {
                return false;
            }
            return this.getUnknownFields().equals(snapshot.getUnknownFields());
        }

        @Override
        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            }
            int hash = 41;
            hash = 19 * hash + Snapshot.getDescriptor().hashCode();
            if (this.hasTs()) {
                hash = 37 * hash + 1;
                hash = 53 * hash + Internal.hashLong(this.getTs());
            }
            hash = 29 * hash + this.getUnknownFields().hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }

        public static Snapshot parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteBuffer);
        }

        public static Snapshot parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteBuffer, extensionRegistryLite);
        }

        public static Snapshot parseFrom(ByteString byteString) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteString);
        }

        public static Snapshot parseFrom(ByteString byteString, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(byteString, extensionRegistryLite);
        }

        public static Snapshot parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Snapshot parseFrom(byte[] data, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistryLite);
        }

        public static Snapshot parseFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, inputStream);
        }

        public static Snapshot parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, inputStream, extensionRegistryLite);
        }

        public static Snapshot parseDelimitedFrom(InputStream inputStream) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream);
        }

        public static Snapshot parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, inputStream, extensionRegistryLite);
        }

        public static Snapshot parseFrom(CodedInputStream codedInputStream) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream);
        }

        public static Snapshot parseFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, codedInputStream, extensionRegistryLite);
        }

        @Override
        public Builder newBuilderForType() {
            return Snapshot.newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(Snapshot snapshot) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(snapshot);
        }

        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent builderParent) {
            Builder builder = new Builder(builderParent);
            return builder;
        }

        public static Snapshot getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<Snapshot> parser() {
            return PARSER;
        }

        @Override
        public Parser<Snapshot> getParserForType() {
            return PARSER;
        }

        @Override
        public Snapshot getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        static {
            DEFAULT_INSTANCE = new Snapshot();
            PARSER = new AbstractParser<Snapshot>(){

                @Override
                public Snapshot parsePartialFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
                    Builder builder = Snapshot.newBuilder();
                    try {
                        builder.mergeFrom(codedInputStream, extensionRegistryLite);
                    }
                    catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                        throw invalidProtocolBufferException.setUnfinishedMessage(builder.buildPartial());
                    }
                    catch (UninitializedMessageException uninitializedMessageException) {
                        throw uninitializedMessageException.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                    }
                    catch (IOException iOException) {
                        throw new InvalidProtocolBufferException(iOException).setUnfinishedMessage(builder.buildPartial());
                    }
                    return builder.buildPartial();
                }
            };
        }

        public static final class Builder
        extends GeneratedMessageV3.Builder<Builder>
        implements SnapshotOrBuilder {
            private int bitField0_;
            private long ts_;

            public static final Descriptors.Descriptor getDescriptor() {
                return OnestoreSnapshot.internal_static_storage_onestore_v3_Snapshot_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return OnestoreSnapshot.internal_static_storage_onestore_v3_Snapshot_fieldAccessorTable.ensureFieldAccessorsInitialized(Snapshot.class, Builder.class);
            }

            private Builder() {
            }

            private Builder(GeneratedMessageV3.BuilderParent builderParent) {
                super(builderParent);
            }

            @Override
            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.ts_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return OnestoreSnapshot.internal_static_storage_onestore_v3_Snapshot_descriptor;
            }

            @Override
            public Snapshot getDefaultInstanceForType() {
                return Snapshot.getDefaultInstance();
            }

            @Override
            public Snapshot build() {
                Snapshot snapshot = this.buildPartial();
                if (!snapshot.isInitialized()) {
                    throw newUninitializedMessageException(snapshot);
                }
                return snapshot;
            }

            @Override
            public Snapshot buildPartial() {
                Snapshot snapshot = new Snapshot(this);
                if (this.bitField0_ != 0) {
                    this.buildPartial0(snapshot);
                }
                this.onBuilt();
                return snapshot;
            }

            private void buildPartial0(Snapshot snapshot) {
                int fromBitField0 = this.bitField0_;
                int toBitField0 = 0;
                if ((fromBitField0 & 1) != 0) {
                    snapshot.ts_ = this.ts_;
                    toBitField0 |= 1;
                }
                snapshot.bitField0_ |= toBitField0;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(Descriptors.FieldDescriptor fieldDescriptor, Object object) {
                return super.setField(fieldDescriptor, object);
            }

            @Override
            public Builder clearField(Descriptors.FieldDescriptor fieldDescriptor) {
                return super.clearField(fieldDescriptor);
            }

            @Override
            public Builder clearOneof(Descriptors.OneofDescriptor oneofDescriptor) {
                return super.clearOneof(oneofDescriptor);
            }

            @Override
            public Builder setRepeatedField(Descriptors.FieldDescriptor fieldDescriptor, int index, Object object) {
                return super.setRepeatedField(fieldDescriptor, index, object);
            }

            @Override
            public Builder addRepeatedField(Descriptors.FieldDescriptor fieldDescriptor, Object object) {
                return super.addRepeatedField(fieldDescriptor, object);
            }

            @Override
            public Builder mergeFrom(Message message) {
                if (message instanceof Snapshot) {
                    return this.mergeFrom((Snapshot)message);
                }
                super.mergeFrom(message);
                return this;
            }

            public Builder mergeFrom(Snapshot snapshot) {
                if (snapshot == Snapshot.getDefaultInstance()) {
                    return this;
                }
                if (snapshot.hasTs()) {
                    this.setTs(snapshot.getTs());
                }
                this.mergeUnknownFields(snapshot.getUnknownFields());
                this.onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!this.hasTs()) {
                    return false;
                }
                return true;
            }

            @Override
            public Builder mergeFrom(CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
                if (extensionRegistryLite == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = codedInputStream.readTag();
                        switch (tag) {
                            case 0: {
                                done = true;
                                break;
                            }
                            case 8: {
                                this.ts_ = codedInputStream.readInt64();
                                this.bitField0_ |= 1;
                                break;
                            }
                            default: {
                                if (this.parseUnknownField(codedInputStream, extensionRegistryLite, tag)) break;
                                done = true;
                            }
                        }
                    }
                    return this;
                }
                catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    throw invalidProtocolBufferException.unwrapIOException();
                }
                finally {
                    this.onChanged();
                }
            }

            @Override
            public boolean hasTs() {
                return (this.bitField0_ & 1) != 0;
            }

            @Override
            public long getTs() {
                return this.ts_;
            }

            public Builder setTs(long value) {
                this.ts_ = value;
                this.bitField0_ |= 1;
                this.onChanged();
                return this;
            }

            public Builder clearTs() {
                this.bitField0_ &= 0xFFFFFFFE;
                this.ts_ = 0L;
                this.onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.setUnknownFields(unknownFieldSet);
            }

            @Override
            public final Builder mergeUnknownFields(UnknownFieldSet unknownFieldSet) {
                return super.mergeUnknownFields(unknownFieldSet);
            }
        }

        public enum Status
        implements ProtocolMessageEnum {
            INACTIVE(0),
            ACTIVE(1);

            public static final int INACTIVE_VALUE = 0;
            public static final int ACTIVE_VALUE = 1;
            private static final Internal.EnumLiteMap<Status> internalValueMap;
            private static final Status[] VALUES;
            private final int value;

            @Override
            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static Status valueOf(int value) {
                return Status.forNumber(value);
            }

            public static Status forNumber(int value) {
                switch (value) {
                    case 0: {
                        return INACTIVE;
                    }
                    case 1: {
                        return ACTIVE;
                    }
                }
                return null;
            }

            public static Internal.EnumLiteMap<Status> internalGetValueMap() {
                return internalValueMap;
            }

            @Override
            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return Status.getDescriptor().getValues().get(this.ordinal());
            }

            @Override
            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return Status.getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return Snapshot.getDescriptor().getEnumTypes().get(0);
            }

            public static Status valueOf(Descriptors.EnumValueDescriptor enumValueDescriptor) {
                if (enumValueDescriptor.getType() != Status.getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[enumValueDescriptor.getIndex()];
            }

            Status(int value) {
                this.value = value;
            }

            static {
                internalValueMap = new Internal.EnumLiteMap<Status>(){

                    @Override
                    public Status findValueByNumber(int number) {
                        return Status.forNumber(number);
                    }
                };
                VALUES = Status.values();
            }
        }
    }

    public static interface SnapshotOrBuilder
    extends MessageOrBuilder {
        public boolean hasTs();

        public long getTs();
    }
}
