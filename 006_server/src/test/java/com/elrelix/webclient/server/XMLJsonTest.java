package com.elrelix.webclient.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class XMLJsonTest {

    @Test
    void repeatedElementsBecomeArraysAndTextStaysText() {
        JSONObject json = new JSONObject(XMLJson.xml2Json(
                "<?xml version=\"1.0\"?><Body><isError>0</isError><C><i>007</i></C><C><i>8</i></C><note/></Body>"));
        JSONObject body = json.getJSONObject("Body");
        assertEquals("0", body.get("isError"));
        assertEquals(2, body.getJSONArray("C").length());
        assertEquals("007", body.getJSONArray("C").getJSONObject(0).get("i"));
        assertNull(XMLJson.xml2Json(null));
    }

    @Test
    void jsonBecomesTheSameXmlRequest() throws Exception {
        String xml = XMLJson.json2Xml("{\"Body\":{\"Request\":\"GetContact\",\"sessionID\":\"S1\",\"day\":[\"2024-01-01\",\"2024-01-02\"],\"note\":\"a<b\"}}");
        assertTrue(xml.startsWith("<?xml"), xml);
        org.w3c.dom.Document doc = FWConnect.createDoc(new java.io.StringReader(xml));
        assertEquals("Body", doc.getDocumentElement().getNodeName());
        assertEquals("GetContact", doc.getElementsByTagName("Request").item(0).getTextContent());
        assertEquals(2, doc.getElementsByTagName("day").getLength());
        assertEquals("a<b", doc.getElementsByTagName("note").item(0).getTextContent());
    }
}
