package launcher.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import local.stubs.update.UpdateServer;

import org.junit.jupiter.api.Test;

class VersionCheckTest
{
    @Test
    void startUpCheckPostsVersionAndAddressAndAnnouncesANewerRelease() throws Exception
    {
        UpdateServer server = new UpdateServer(0, "0.2");
        try
        {
            String base = "http://127.0.0.1:" + server.port();
            System.setProperty("launcher.whatIsMyIpUrl", base + "/ip");
            System.setProperty("launcher.formPostUrl", base + "/form");

            CountDownLatch announced = new CountDownLatch(1);
            NewVersionChecker.checkForNewVersionInBackground("0.1", announced::countDown);

            assertTrue(announced.await(10, TimeUnit.SECONDS));
            assertEquals(1, server.posts().size());
            assertTrue(server.posts().get(0).contains("entry.0.single=0.1"), server.posts().get(0));
            assertTrue(server.posts().get(0).contains("entry.1.single=127.0.0.1"), server.posts().get(0));
        }
        finally
        {
            server.stop();
        }
    }
}
