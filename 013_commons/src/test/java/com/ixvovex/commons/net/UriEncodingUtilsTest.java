package com.ixvovex.commons.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UriEncodingUtilsTest {

    @Test
    void keepsTrailingSeparatorsEscapedSeparatorsAndOpaqueUris() throws Exception {
        assertEquals("http://host/app/view/", UriEncodingUtils.encodeURI("http://host/app/view/"));
        assertEquals("http://host/p?key=YQ==&empty=", UriEncodingUtils.encodeURI("http://host/p?key=YQ==&empty="));
        assertEquals("http://host/p?q=a%26b%3Dc&r=1", UriEncodingUtils.encodeURI("http://host/p?q=a%26b%3Dc&r=1"));
        assertEquals("mailto:someone@example.org", UriEncodingUtils.encodeURI("mailto:someone@example.org"));
    }
}
