/*
 * Defines the protocol buffer message RetryParameters, which carries five optional numeric fields:
 * retry_limit, age_limit_sec, min_backoff_sec, max_backoff_sec and max_doublings. It also defines
 * the message's builder and parser, and the descriptor wiring both rely on. The outer class's
 * static block builds the file descriptor from serialized descriptor data, plus the reflection
 * accessor table that the message and builder both look up. Values reach a message either through
 * Builder setters or through PARSER, which feeds wire bytes into
 * Builder.mergeFrom(CodedInputStream, ...) and then calls buildPartial. Each field's presence is
 * one bit in bitField0_, and writing, sizing, equality and hashing look only at fields whose bit
 * is set.
 */
package com.google.apphosting.executor;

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
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holder class with a private constructor, so it is never instantiated; it only hosts the nested
 * message type and the static descriptor state read by the message's and builder's getDescriptor
 * and accessor-table methods.
 */
public final class Retry {
  private Retry() {}
  /**
   * This file declares no extensions, so registering into a lite registry adds nothing.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast picks the ExtensionRegistryLite overload; without it the call would resolve to this
    // same method and recurse until the stack overflows.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Read-only view shared by the immutable message and its Builder, so code can accept either.
   * Each field has a has-method for presence and a getter that returns the declared default when
   * the field is absent.
   */
  public interface RetryParametersOrBuilder extends
      // @@protoc_insertion_point(interface_extends:java.apphosting.RetryParameters)
      MessageOrBuilder {

    /**
     * <code>optional int32 retry_limit = 1;</code>
     * @return Whether the retryLimit field is set.
     */
    boolean hasRetryLimit();
    /**
     * <code>optional int32 retry_limit = 1;</code>
     * @return The retryLimit.
     */
    int getRetryLimit();

    /**
     * <code>optional int64 age_limit_sec = 2;</code>
     * @return Whether the ageLimitSec field is set.
     */
    boolean hasAgeLimitSec();
    /**
     * <code>optional int64 age_limit_sec = 2;</code>
     * @return The ageLimitSec.
     */
    long getAgeLimitSec();

    /**
     * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
     * @return Whether the minBackoffSec field is set.
     */
    boolean hasMinBackoffSec();
    /**
     * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
     * @return The minBackoffSec.
     */
    double getMinBackoffSec();

    /**
     * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
     * @return Whether the maxBackoffSec field is set.
     */
    boolean hasMaxBackoffSec();
    /**
     * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
     * @return The maxBackoffSec.
     */
    double getMaxBackoffSec();

    /**
     * <code>optional int32 max_doublings = 5 [default = 16];</code>
     * @return Whether the maxDoublings field is set.
     */
    boolean hasMaxDoublings();
    /**
     * <code>optional int32 max_doublings = 5 [default = 16];</code>
     * @return The maxDoublings.
     */
    int getMaxDoublings();
  }
  /**
   * Protobuf type {@code java.apphosting.RetryParameters}
   */
  public static final class RetryParameters extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:java.apphosting.RetryParameters)
      RetryParametersOrBuilder {
  private static final long serialVersionUID = 0L;
    // Use RetryParameters.newBuilder() to construct.
    private RetryParameters(GeneratedMessageV3.Builder<?> builder) {
      // Only superclass state comes from the builder here; field values and presence bits are
      // copied in afterwards by Builder.buildPartial0.
      super(builder);
    }
    /**
     * Used for DEFAULT_INSTANCE and newInstance; it sets the declared defaults 0.1, 3600 and 16,
     * so an empty message reports them from its getters while every presence bit stays clear.
     */
    private RetryParameters() {
      minBackoffSec_ = 0.1D;
      maxBackoffSec_ = 3600D;
      maxDoublings_ = 16;
    }

    /**
     * Hook the protobuf runtime calls to create a fresh empty instance reflectively.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new RetryParameters();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // The descriptor is a static field of the outer class, so reading it triggers the outer
      // static block if that has not run yet.
      return Retry.internal_static_java_apphosting_RetryParameters_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // ensureFieldAccessorsInitialized binds the camel-case names given in the outer static block
      // to the accessor methods of this class and Builder, so renaming a getter or setter breaks
      // reflective access.
      return Retry.internal_static_java_apphosting_RetryParameters_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RetryParameters.class, RetryParameters.Builder.class);
    }

    /**
     * Presence bits: 0x01 retry_limit, 0x02 age_limit_sec, 0x04 min_backoff_sec, 0x08
     * max_backoff_sec, 0x10 max_doublings. Within the message they are written only by
     * Builder.buildPartial0.
     */
    private int bitField0_;
    public static final int RETRY_LIMIT_FIELD_NUMBER = 1;
    private int retryLimit_ = 0;
    /**
     * <code>optional int32 retry_limit = 1;</code>
     * @return Whether the retryLimit field is set.
     */
    @Override
    public boolean hasRetryLimit() {
      // Example: a message built with only setMaxBackoffSec has bitField0_ equal to 0x08, so this
      // returns false while getRetryLimit still returns 0.
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional int32 retry_limit = 1;</code>
     * @return The retryLimit.
     */
    @Override
    public int getRetryLimit() {
      return retryLimit_;
    }

    public static final int AGE_LIMIT_SEC_FIELD_NUMBER = 2;
    private long ageLimitSec_ = 0L;
    /**
     * <code>optional int64 age_limit_sec = 2;</code>
     * @return Whether the ageLimitSec field is set.
     */
    @Override
    public boolean hasAgeLimitSec() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional int64 age_limit_sec = 2;</code>
     * @return The ageLimitSec.
     */
    @Override
    public long getAgeLimitSec() {
      return ageLimitSec_;
    }

    public static final int MIN_BACKOFF_SEC_FIELD_NUMBER = 3;
    /**
     * The getter returns 0.1 when the field was never set; only hasMinBackoffSec tells an explicit
     * 0.1 apart from an absent value.
     */
    private double minBackoffSec_ = 0.1D;
    /**
     * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
     * @return Whether the minBackoffSec field is set.
     */
    @Override
    public boolean hasMinBackoffSec() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
     * @return The minBackoffSec.
     */
    @Override
    public double getMinBackoffSec() {
      return minBackoffSec_;
    }

    public static final int MAX_BACKOFF_SEC_FIELD_NUMBER = 4;
    private double maxBackoffSec_ = 3600D;
    /**
     * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
     * @return Whether the maxBackoffSec field is set.
     */
    @Override
    public boolean hasMaxBackoffSec() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
     * @return The maxBackoffSec.
     */
    @Override
    public double getMaxBackoffSec() {
      return maxBackoffSec_;
    }

    public static final int MAX_DOUBLINGS_FIELD_NUMBER = 5;
    /**
     * Same pattern: getMaxDoublings returns 16 for an absent field, and only hasMaxDoublings shows
     * whether the value was set.
     */
    private int maxDoublings_ = 16;
    /**
     * <code>optional int32 max_doublings = 5 [default = 16];</code>
     * @return Whether the maxDoublings field is set.
     */
    @Override
    public boolean hasMaxDoublings() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional int32 max_doublings = 5 [default = 16];</code>
     * @return The maxDoublings.
     */
    @Override
    public int getMaxDoublings() {
      return maxDoublings_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 1 means true, 0 means false.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // This type has no required fields to check, so the answer is cached as 1 and true is
      // returned.
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Writes only present fields, in ascending field-number order, then the unknown fields kept
     * from parsing, so a parse-and-write round trip keeps data this type does not recognize.
     */
    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        output.writeInt32(1, retryLimit_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt64(2, ageLimitSec_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        output.writeDouble(3, minBackoffSec_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeDouble(4, maxBackoffSec_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeInt32(5, maxDoublings_);
      }
      getUnknownFields().writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize is -1 until first computed; the message cannot change after it is built, so
      // the cached size stays valid.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      // Example: retry_limit 5 costs one tag byte plus one varint byte, 2 bytes in all; each
      // present double field costs one tag byte plus 8 fixed bytes, 9 in all.
      if (((bitField0_ & 0x00000001) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(1, retryLimit_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += CodedOutputStream
          .computeInt64Size(2, ageLimitSec_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += CodedOutputStream
          .computeDoubleSize(3, minBackoffSec_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeDoubleSize(4, maxBackoffSec_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(5, maxDoublings_);
      }
      // Unknown fields count toward the size because writeTo emits them too.
      size += getUnknownFields().getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // A message of another type falls back to the superclass comparison instead of returning
      // false outright.
      if (!(obj instanceof RetryParameters)) {
        return super.equals(obj);
      }
      RetryParameters other = (RetryParameters) obj;

      // Presence must match first, so an unset field and a field set explicitly to its default
      // value compare unequal.
      if (hasRetryLimit() != other.hasRetryLimit()) return false;
      if (hasRetryLimit()) {
        if (getRetryLimit()
            != other.getRetryLimit()) return false;
      }
      if (hasAgeLimitSec() != other.hasAgeLimitSec()) return false;
      if (hasAgeLimitSec()) {
        if (getAgeLimitSec()
            != other.getAgeLimitSec()) return false;
      }
      if (hasMinBackoffSec() != other.hasMinBackoffSec()) return false;
      if (hasMinBackoffSec()) {
        // Doubles compare by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ; hashCode
        // uses the same bits, which keeps the two methods consistent.
        if (Double.doubleToLongBits(getMinBackoffSec())
            != Double.doubleToLongBits(
                other.getMinBackoffSec())) return false;
      }
      if (hasMaxBackoffSec() != other.hasMaxBackoffSec()) return false;
      if (hasMaxBackoffSec()) {
        if (Double.doubleToLongBits(getMaxBackoffSec())
            != Double.doubleToLongBits(
                other.getMaxBackoffSec())) return false;
      }
      if (hasMaxDoublings() != other.hasMaxDoublings()) return false;
      if (hasMaxDoublings()) {
        if (getMaxDoublings()
            != other.getMaxDoublings()) return false;
      }
      if (!getUnknownFields().equals(other.getUnknownFields())) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Zero marks the hash as not yet computed; a hash that really comes out as zero is simply
      // recomputed on each call.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      int hash = 41;
      // Each present field mixes in its field number as well as its value, so the same value in
      // different fields hashes differently; absent fields add nothing, matching equals.
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasRetryLimit()) {
        hash = (37 * hash) + RETRY_LIMIT_FIELD_NUMBER;
        hash = (53 * hash) + getRetryLimit();
      }
      if (hasAgeLimitSec()) {
        hash = (37 * hash) + AGE_LIMIT_SEC_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
            getAgeLimitSec());
      }
      if (hasMinBackoffSec()) {
        hash = (37 * hash) + MIN_BACKOFF_SEC_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
            Double.doubleToLongBits(getMinBackoffSec()));
      }
      if (hasMaxBackoffSec()) {
        hash = (37 * hash) + MAX_BACKOFF_SEC_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashLong(
            Double.doubleToLongBits(getMaxBackoffSec()));
      }
      if (hasMaxDoublings()) {
        hash = (37 * hash) + MAX_DOUBLINGS_FIELD_NUMBER;
        hash = (53 * hash) + getMaxDoublings();
      }
      hash = (29 * hash) + getUnknownFields().hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER. The in-memory ones throw
     * InvalidProtocolBufferException on malformed bytes, while the stream ones go through
     * parseWithIOException so that plain I/O failures surface as IOException.
     */
    public static RetryParameters parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RetryParameters parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RetryParameters parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RetryParameters parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RetryParameters parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RetryParameters parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RetryParameters parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static RetryParameters parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages written
     * one after another can be read back in turn from one stream.
     */
    public static RetryParameters parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }

    public static RetryParameters parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static RetryParameters parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static RetryParameters parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Starting from the default instance yields a builder with every presence bit clear and the
      // declared defaults in place.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(RetryParameters prototype) {
      // Copies only the prototype's present fields and its unknown fields into a fresh builder.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so it gets a plain new Builder without a merge.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The parent lets the protobuf runtime edit this message inside an enclosing message's
      // builder.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code java.apphosting.RetryParameters}
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:java.apphosting.RetryParameters)
        RetryParametersOrBuilder {
      /**
       * Builder keeps its own mutable copies of the five fields and their presence bits until
       * build; it reports the same descriptor as the message.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return Retry.internal_static_java_apphosting_RetryParameters_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return Retry.internal_static_java_apphosting_RetryParameters_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RetryParameters.class, RetryParameters.Builder.class);
      }

      // Construct using Retry.RetryParameters.newBuilder()
      private Builder() {

      }

      private Builder(
          BuilderParent parent) {
        super(parent);

      }
      /**
       * Resets every field to its declared default and clears every presence bit, and super.clear
       * drops unknown fields, leaving the builder equal to a fresh newBuilder().
       */
      @Override
      public Builder clear() {
        super.clear();
        bitField0_ = 0;
        retryLimit_ = 0;
        ageLimitSec_ = 0L;
        minBackoffSec_ = 0.1D;
        maxBackoffSec_ = 3600D;
        maxDoublings_ = 16;
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return Retry.internal_static_java_apphosting_RetryParameters_descriptor;
      }

      @Override
      public RetryParameters getDefaultInstanceForType() {
        return RetryParameters.getDefaultInstance();
      }

      @Override
      public RetryParameters build() {
        // RetryParameters.isInitialized returns true for every instance, so this check does not
        // throw for this type.
        RetryParameters result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public RetryParameters buildPartial() {
        RetryParameters result = new RetryParameters(this);
        // With no bit set there is nothing to copy: the new message already holds the defaults
        // from its field initializers.
        if (bitField0_ != 0) { buildPartial0(result); }
        onBuilt();
        return result;
      }

      /**
       * Copies only fields whose bit is set and ORs those bits into the result, so fields left
       * unset keep the message's defaults and report absent.
       */
      private void buildPartial0(RetryParameters result) {
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          result.retryLimit_ = retryLimit_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.ageLimitSec_ = ageLimitSec_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.minBackoffSec_ = minBackoffSec_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.maxBackoffSec_ = maxBackoffSec_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.maxDoublings_ = maxDoublings_;
          to_bitField0_ |= 0x00000010;
        }
        result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(
          Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(
          Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(
          Descriptors.FieldDescriptor field,
          int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(
          Descriptors.FieldDescriptor field,
          Object value) {
        return super.addRepeatedField(field, value);
      }
      @Override
      public Builder mergeFrom(Message other) {
        // A RetryParameters takes the typed path that reads fields directly; any other Message
        // goes through the reflective superclass merge.
        if (other instanceof RetryParameters) {
          return mergeFrom((RetryParameters)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(RetryParameters other) {
        // Merging the default instance would change nothing, so it returns early and skips
        // onChanged as well.
        if (other == RetryParameters.getDefaultInstance()) return this;
        // Example: this builder has retry_limit 3 and other has only max_doublings 4; afterwards
        // retry_limit is still 3 and max_doublings is 4, because fields absent in other never
        // overwrite.
        if (other.hasRetryLimit()) {
          setRetryLimit(other.getRetryLimit());
        }
        if (other.hasAgeLimitSec()) {
          setAgeLimitSec(other.getAgeLimitSec());
        }
        if (other.hasMinBackoffSec()) {
          setMinBackoffSec(other.getMinBackoffSec());
        }
        if (other.hasMaxBackoffSec()) {
          setMaxBackoffSec(other.getMaxBackoffSec());
        }
        if (other.hasMaxDoublings()) {
          setMaxDoublings(other.getMaxDoublings());
        }
        // Unknown fields from other are added to this builder's unknown fields.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // No field is required, so a builder can be built in any state.
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        // A null registry is rejected up front, even though this type has no extensions.
        if (extensionRegistry == null) {
          throw new NullPointerException();
        }
        try {
          boolean done = false;
          // Each tag is (field number << 3) | wire type, so 8 is field 1 varint, 16 field 2
          // varint, 25 field 3 fixed 64-bit, 33 field 4 fixed 64-bit and 40 field 5 varint.
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 means no more input in the current limit, ending the loop normally.
              case 0:
                done = true;
                break;
              case 8: {
                // A field that appears twice keeps the last value read, as the protobuf rules
                // require for singular fields.
                retryLimit_ = input.readInt32();
                bitField0_ |= 0x00000001;
                break;
              } // case 8
              case 16: {
                ageLimitSec_ = input.readInt64();
                bitField0_ |= 0x00000002;
                break;
              } // case 16
              case 25: {
                minBackoffSec_ = input.readDouble();
                bitField0_ |= 0x00000004;
                break;
              } // case 25
              case 33: {
                maxBackoffSec_ = input.readDouble();
                bitField0_ |= 0x00000008;
                break;
              } // case 33
              case 40: {
                maxDoublings_ = input.readInt32();
                bitField0_ |= 0x00000010;
                break;
              } // case 40
              // Unrecognized tags, including a known field number with an unexpected wire type,
              // are kept as unknown fields; parseUnknownField returns false on an end-group tag,
              // which ends this message.
              default: {
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (InvalidProtocolBufferException e) {
          // Rethrows the IOException a parse error wraps, if it has one, and otherwise the parse
          // error itself.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing fails, so fields already read stay in the builder and change
          // notification still happens.
          onChanged();
        } // finally
        return this;
      }
      /**
       * Uses the same bit layout as the message's bitField0_, which buildPartial0 depends on when
       * copying.
       */
      private int bitField0_;

      private int retryLimit_ ;
      /**
       * <code>optional int32 retry_limit = 1;</code>
       * @return Whether the retryLimit field is set.
       */
      @Override
      public boolean hasRetryLimit() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      /**
       * <code>optional int32 retry_limit = 1;</code>
       * @return The retryLimit.
       */
      @Override
      public int getRetryLimit() {
        return retryLimit_;
      }
      /**
       * <code>optional int32 retry_limit = 1;</code>
       * @param value The retryLimit to set.
       * @return This builder for chaining.
       */
      public Builder setRetryLimit(int value) {

        // Setting any value, even 0, marks the field present, so it is then serialized and
        // hasRetryLimit returns true.
        retryLimit_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 retry_limit = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearRetryLimit() {
        // Clearing drops the bit and restores 0, so the field is no longer serialized and
        // hasRetryLimit returns false.
        bitField0_ = (bitField0_ & ~0x00000001);
        retryLimit_ = 0;
        onChanged();
        return this;
      }

      private long ageLimitSec_ ;
      /**
       * <code>optional int64 age_limit_sec = 2;</code>
       * @return Whether the ageLimitSec field is set.
       */
      @Override
      public boolean hasAgeLimitSec() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      /**
       * <code>optional int64 age_limit_sec = 2;</code>
       * @return The ageLimitSec.
       */
      @Override
      public long getAgeLimitSec() {
        return ageLimitSec_;
      }
      /**
       * <code>optional int64 age_limit_sec = 2;</code>
       * @param value The ageLimitSec to set.
       * @return This builder for chaining.
       */
      public Builder setAgeLimitSec(long value) {

        // Same as setRetryLimit: the value is stored and bit 0x02 is set, even for 0.
        ageLimitSec_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 age_limit_sec = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearAgeLimitSec() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Restores 0 alongside the cleared bit, so the builder matches an unset message for this
        // field.
        ageLimitSec_ = 0L;
        onChanged();
        return this;
      }

      private double minBackoffSec_ = 0.1D;
      /**
       * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
       * @return Whether the minBackoffSec field is set.
       */
      @Override
      public boolean hasMinBackoffSec() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      /**
       * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
       * @return The minBackoffSec.
       */
      @Override
      public double getMinBackoffSec() {
        return minBackoffSec_;
      }
      /**
       * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
       * @param value The minBackoffSec to set.
       * @return This builder for chaining.
       */
      public Builder setMinBackoffSec(double value) {

        // Bit 0x04 is set even when the value equals the default 0.1, so that value is then
        // written out.
        minBackoffSec_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      /**
       * <code>optional double min_backoff_sec = 3 [default = 0.1];</code>
       * @return This builder for chaining.
       */
      public Builder clearMinBackoffSec() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Restores the declared default 0.1 rather than zero, so getMinBackoffSec after clearing
        // matches an unset message.
        minBackoffSec_ = 0.1D;
        onChanged();
        return this;
      }

      private double maxBackoffSec_ = 3600D;
      /**
       * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
       * @return Whether the maxBackoffSec field is set.
       */
      @Override
      public boolean hasMaxBackoffSec() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      /**
       * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
       * @return The maxBackoffSec.
       */
      @Override
      public double getMaxBackoffSec() {
        return maxBackoffSec_;
      }
      /**
       * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
       * @param value The maxBackoffSec to set.
       * @return This builder for chaining.
       */
      public Builder setMaxBackoffSec(double value) {

        // Bit 0x08 marks the value present whatever it is, including 3600.
        maxBackoffSec_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      /**
       * <code>optional double max_backoff_sec = 4 [default = 3600];</code>
       * @return This builder for chaining.
       */
      public Builder clearMaxBackoffSec() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Restores the declared default 3600 rather than zero, matching the message's initializer.
        maxBackoffSec_ = 3600D;
        onChanged();
        return this;
      }

      private int maxDoublings_ = 16;
      /**
       * <code>optional int32 max_doublings = 5 [default = 16];</code>
       * @return Whether the maxDoublings field is set.
       */
      @Override
      public boolean hasMaxDoublings() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      /**
       * <code>optional int32 max_doublings = 5 [default = 16];</code>
       * @return The maxDoublings.
       */
      @Override
      public int getMaxDoublings() {
        return maxDoublings_;
      }
      /**
       * <code>optional int32 max_doublings = 5 [default = 16];</code>
       * @param value The maxDoublings to set.
       * @return This builder for chaining.
       */
      public Builder setMaxDoublings(int value) {

        // Bit 0x10 marks the value present whatever it is, including 16.
        maxDoublings_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      /**
       * <code>optional int32 max_doublings = 5 [default = 16];</code>
       * @return This builder for chaining.
       */
      public Builder clearMaxDoublings() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // Restores the declared default 16 rather than zero, matching the message's initializer.
        maxDoublings_ = 16;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:java.apphosting.RetryParameters)
    }

    // @@protoc_insertion_point(class_scope:java.apphosting.RetryParameters)
    private static final RetryParameters DEFAULT_INSTANCE;
    static {
      // Built with the no-arg constructor, so no presence bit is set; newBuilder, toBuilder and
      // mergeFrom compare against this exact instance by identity.
      DEFAULT_INSTANCE = new RetryParameters();
    }

    public static RetryParameters getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Reading this field directly is marked deprecated; parser() and getParserForType() return the
     * same object.
     */
    @Deprecated public static final Parser<RetryParameters>
        PARSER = new AbstractParser<RetryParameters>() {
      @Override
      public RetryParameters parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Parses into a fresh builder; on any failure, the fields read so far are attached to the
        // thrown exception as an unfinished message.
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          // Converted so that callers see only InvalidProtocolBufferException, matching this
          // method's throws clause.
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          // Plain I/O failures are wrapped the same way, with the partial message attached.
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial runs no initialization check; the AbstractParser parse methods that call
        // this perform it.
        return builder.buildPartial();
      }
    };

    public static Parser<RetryParameters> parser() {
      return PARSER;
    }

    @Override
    public Parser<RetryParameters> getParserForType() {
      return PARSER;
    }

    @Override
    public RetryParameters getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Descriptor for RetryParameters, assigned once in the static block below and returned by the
   * message's and builder's descriptor methods.
   */
  private static final Descriptors.Descriptor
    internal_static_java_apphosting_RetryParameters_descriptor;
  private static final
    GeneratedMessageV3.FieldAccessorTable
      internal_static_java_apphosting_RetryParameters_fieldAccessorTable;

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once by the static block below.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor data, split across string literals and parsed when the class loads;
    // the field numbers, types and defaults it holds must agree with the tags, bits and defaults
    // used throughout this class.
    String[] descriptorData = {
      "\n\013retry.proto\022\017java.apphosting\"\225\001\n\017Retry" +
      "Parameters\022\023\n\013retry_limit\030\001 \001(\005\022\025\n\rage_l" +
      "imit_sec\030\002 \001(\003\022\034\n\017min_backoff_sec\030\003 \001(\001:" +
      "\0030.1\022\035\n\017max_backoff_sec\030\004 \001(\001:\0043600\022\031\n\rm" +
      "ax_doublings\030\005 \001(\005:\00216B \n\036com.google.app" +
      "hosting.executor"
    };
    // The empty array means this descriptor depends on no other descriptor files.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // The first message type in the file is the one RetryParameters and its Builder use.
    internal_static_java_apphosting_RetryParameters_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are the camel-case stems of the accessor methods, such as getRetryLimit and
    // setRetryLimit, listed in field order; reflection looks the methods up by these names, so
    // they must match.
    internal_static_java_apphosting_RetryParameters_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_java_apphosting_RetryParameters_descriptor,
        new String[] { "RetryLimit", "AgeLimitSec", "MinBackoffSec", "MaxBackoffSec", "MaxDoublings", });
  }


}
