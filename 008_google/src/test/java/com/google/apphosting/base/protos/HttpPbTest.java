package com.google.apphosting.base.protos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import org.junit.jupiter.api.Test;

class HttpPbTest {

  @Test
  void requestWrittenToBytesParsesBack() throws Exception {
    HttpPb.HttpRequest request = HttpPb.HttpRequest.newBuilder()
        .setUrl("/index.html?q=1")
        .setUserIp("127.0.0.1")
        .setProtocol("HTTP/1.1")
        .setPostdata(ByteString.copyFromUtf8("a=b"))
        .addHeaders(HttpPb.ParsedHttpHeader.newBuilder().setKey("Host").setValue("localhost"))
        .build();

    HttpPb.HttpRequest parsed = HttpPb.HttpRequest.parseFrom(request.toByteArray());

    assertEquals(request, parsed);
    assertEquals("localhost", parsed.getHeaders(0).getValue());
    assertEquals("a=b", parsed.getPostdata().toStringUtf8());
  }

  @Test
  void requestWithoutRequiredFieldsIsRefused() {
    byte[] onlyUrl = HttpPb.HttpRequest.newBuilder().setUrl("/").buildPartial().toByteArray();

    assertThrows(InvalidProtocolBufferException.class, () -> HttpPb.HttpRequest.parseFrom(onlyUrl));
  }
}
