package org.eclipse.jetty.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Installs a small bundle into an embedded Equinox framework and reads its entries through the
 * bundle-aware class loader and BundleResource.
 */
class BundleAwareWebAppClassLoaderTest
{
    @TempDir
    Path tmp;

    private Path bundleJar() throws Exception
    {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        a.putValue(Constants.BUNDLE_SYMBOLICNAME, "test.site");
        a.putValue(Constants.BUNDLE_VERSION, "1.0.0");
        Path jar = tmp.resolve("site.jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(out, mf))
        {
            for (String dir : new String[] { "site/", "site/css/" })
                j.putNextEntry(new JarEntry(dir));
            j.putNextEntry(new JarEntry("site/page.html"));
            j.write("<p>from the bundle</p>".getBytes(StandardCharsets.UTF_8));
            j.putNextEntry(new JarEntry("site/css/site.css"));
            j.write("p{}".getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    private static String read(InputStream in) throws Exception
    {
        try (in)
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void findsBundleEntriesThroughTheClassLoaderAndBundleResource() throws Exception
    {
        Path jar = bundleJar();
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Framework fw = factory.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, tmp.resolve("osgi").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        fw.start();
        try
        {
            Bundle bundle = fw.getBundleContext().installBundle(jar.toUri().toString());

            BundleAwareWebAppClassLoader loader = new BundleAwareWebAppClassLoader(bundle, getClass().getClassLoader(), new WebAppContext());
            URL page = loader.getResource("site/page.html");
            assertNotNull(page);
            assertEquals("<p>from the bundle</p>", read(page.openStream()));
            assertNull(loader.getResource("site/none.html"));
            // the web app's own class path still wins over the bundle
            assertTrue(loader.getResource("web/hello.txt").toString().startsWith("file:"));

            Resource site = new BundleResource(bundle).addPath("/site/");
            assertTrue(site.exists() && site.isDirectory());
            String[] names = site.list();
            Arrays.sort(names);
            assertArrayEquals(new String[] { "css/", "page.html" }, names);
            Resource css = site.addPath("css/").addPath("site.css");
            assertEquals("site.css", css.getName());
            assertEquals("p{}", read(css.getInputStream()));
            assertFalse(site.addPath("none.html").exists());
            // the bundle root lists its top-level entries as well
            assertTrue(Arrays.asList(new BundleResource(bundle).list()).contains("site/"));
        }
        finally
        {
            fw.stop();
            fw.waitForStop(5000);
        }
    }
}
