package org.brivetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class IconDiscoveryTest {

    @Test
    void repeatedRelAndPurposeTokensStillGiveTheIcons() throws Exception {
        IconDiscovery.Page page = IconDiscovery.fromHtml(URI.create("http://127.0.0.1:8090/site/index.html"),
                "<head><link rel=\"icon ICON\" href=\"icons/a.png\"></head>");
        assertEquals(List.of(URI.create("http://127.0.0.1:8090/site/icons/a.png")),
                page.icons().stream().map(IconDiscovery.Candidate::uri).toList());

        List<IconDiscovery.Candidate> icons = IconDiscovery.fromManifest(URI.create("http://127.0.0.1:8090/m.json"),
                JsonFiles.JSON.readTree("{\"icons\":[{\"src\":\"b.png\",\"purpose\":\"any any\"}]}"));
        assertEquals(List.of(URI.create("http://127.0.0.1:8090/b.png")), icons.stream().map(IconDiscovery.Candidate::uri).toList());
    }
}
