/*
 * Starts the RSS-to-webhook service: command-line options become an Arguments record, a
 * configuration directory is chosen, legacy single-file settings are copied into it, and a Jetty
 * server with one admin servlet is started over a shared ConfigStore and FeedPoller. Binding to a
 * non-loopback address needs a password. The server starts before the poller, and a shutdown hook
 * stops both. Bad arguments exit with code 2 and startup failures with code 1.
 */
package org.brivetia;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class RSStoWebhookMain
{
    static final int DEFAULT_PORT = 28215;
    static final String DEFAULT_CONFIG_DIRECTORY = ".rss-to-webhook";
    static final String LEGACY_CONFIG_NAME = ".rss-to-webhook.json";

    /**
     * defaultDirectory is true only when --config-dir was absent, which is what enables migration;
     * when help is true, configDirectory is null and the other fields are placeholders.
     */
    record Arguments(int port, Path configDirectory, String password, String bindAddress, boolean help,
                boolean defaultDirectory) {}

    /**
     * Example: launched in /srv/app with a writable /srv/app/.rss-to-webhook gives that directory;
     * if the probe fails, the result is homeDirectory/.rss-to-webhook.
     */
    static Path defaultConfigDirectory(Path launchDirectory, Path homeDirectory)
    {
        // Probe the existing config directory in the launch directory if there is one,
        // otherwise the launch directory itself.
        Path launchConfig = launchDirectory.resolve(DEFAULT_CONFIG_DIRECTORY);
        Path probe = Files.exists(launchConfig) ? launchConfig : launchDirectory;
        return (writable(probe) ? launchDirectory : homeDirectory)
                .resolve(DEFAULT_CONFIG_DIRECTORY);
    }

    /**
     * Probes by creating and deleting a temporary file, so a missing directory, a permission error
     * or a SecurityException all count as not writable.
     */
    private static boolean writable(Path directory)
    {
        try
        {
            Path probe = Files.createTempFile(directory, ".rss-to-webhook", ".probe");
            Files.deleteIfExists(probe);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
    }

    /**
     * The empty path made absolute is the process working directory.
     */
    private static Path defaultConfigDirectory()
    {
        return defaultConfigDirectory(Path.of("").toAbsolutePath(),
                Path.of(System.getProperty("user.home")));
    }

    /**
     * Only help has a single-character alias among the long-only options password and
     * bind-address.
     */
    static Options options()
    {
        Options options = new Options();
        options.addOption(new Option("?", "help", false, "Shows help"));
        options.addOption(new Option("p", "port", true, "HTTP server port (default: 28215)"));
        options.addOption(new Option("d", "config-dir", true,
                "Configuration directory (default: ./.rss-to-webhook, or ~/.rss-to-webhook if the current directory is not writable)"));
        options.addOption(new Option(null, "password", true, "Password for the admin sign-in page"));
        options.addOption(new Option(null, "bind-address", true,
                "Listen address (default: 127.0.0.1; remote access requires a password)"));
        return options;
    }

    /**
     * Help short-circuits before any validation, so "--help --port abc" still prints help instead
     * of failing.
     */
    static Arguments parseArguments(String[] args) throws ParseException
    {
        CommandLine cmd = new DefaultParser().parse(options(), args);
        if (!cmd.getArgList().isEmpty())
            throw new ParseException("Unexpected positional arguments: " + cmd.getArgList());
        if (cmd.hasOption("help"))
            return new Arguments(DEFAULT_PORT, null, null, "127.0.0.1", true, true);

        int port;
        try
        {
            // "--port abc" fails here, while "--port 0" parses and is rejected by the range check
            // below.
            port = Integer.parseInt(cmd.getOptionValue("port", Integer.toString(DEFAULT_PORT)));
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("Port must be an integer between 1 and 65535");
        }
        if (port < 1 || port > 65535)
            throw new ParseException("Port must be between 1 and 65535");

        String password = cmd.getOptionValue("password");
        // An absent password (null) means no protection, but an explicit empty one is refused;
        // only the directory is checked with isBlank, so a password of spaces is accepted.
        if (password != null && password.isEmpty())
            throw new ParseException("Password cannot be empty");
        String configDirectory = cmd.getOptionValue("config-dir");
        if (configDirectory != null && configDirectory.isBlank())
            throw new ParseException("Configuration directory cannot be empty");
        // Directory probing runs only when no directory was given.
        return new Arguments(port, configDirectory == null ? defaultConfigDirectory()
                : Path.of(configDirectory), password, cmd.getOptionValue("bind-address", "127.0.0.1"), false,
                configDirectory == null);
    }

    /**
     * The legacy file sits beside the config directory, for example /home/u/.rss-to-webhook.json
     * becomes /home/u/.rss-to-webhook/rss-to-webhook.json; nothing happens once the target exists.
     */
    static void migrateDefaultConfig(Path configDirectory) throws IOException
    {
        Path directory = configDirectory.toAbsolutePath();
        Path legacy = directory.getParent().resolve(LEGACY_CONFIG_NAME);
        Path target = directory.resolve("rss-to-webhook.json");
        if (!Files.exists(legacy) || Files.exists(target))
            return;
        Files.createDirectories(directory);
        // The state and log files are copied before the main file, so the target checked above
        // appears last; an interrupted run is retried next time, and copyLegacy accepts siblings
        // that were already copied identically.
        copyLegacy(legacy.resolveSibling(LEGACY_CONFIG_NAME + ".state.json"), target.resolveSibling("state.json"));
        copyLegacy(legacy.resolveSibling(LEGACY_CONFIG_NAME + ".log.json"), target.resolveSibling("log.json"));
        copyLegacy(legacy, target);
        System.out.println("Copied existing configuration data to " + directory);
    }

    /**
     * Missing source with an existing target, or two differing files, is an error; identical files
     * are a no-op.
     */
    private static void copyLegacy(Path source, Path target) throws IOException
    {
        if (!Files.exists(source))
        {
            if (Files.exists(target))
                throw new IOException("Cannot migrate: destination exists without a matching legacy file: " + target);
            return;
        }
        if (Files.exists(target))
        {
            // Files.mismatch returns -1 only when the contents are byte-for-byte equal.
            if (Files.mismatch(source, target) != -1L)
                throw new IOException("Cannot migrate " + source + ": destination already exists and differs: "
                        + target);
            return;
        }
        // Copying into a temporary file in the same directory and then moving it means the target
        // never appears half-written; move without REPLACE_EXISTING fails if the target shows up
        // meanwhile.
        Path temporary = Files.createTempFile(target.getParent(), ".rss-to-webhook-migrate-", ".tmp");
        try
        {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, target);
        }
        finally
        {
            // After a successful move this finds nothing; after a failure it removes the partial
            // copy.
            Files.deleteIfExists(temporary);
        }
    }

    public static void main(String[] args)
    {
        Arguments arguments;
        try
        {
            arguments = parseArguments(args);
        }
        catch (ParseException | IllegalArgumentException e)
        {
            System.err.println(e.getMessage());
            showHelp(options());
            // The return after exit lets the compiler see that arguments is assigned below.
            System.exit(2);
            return;
        }
        if (arguments.help())
        {
            showHelp(options());
            return;
        }
        try
        {
            // A host name may trigger a DNS lookup; an unknown host throws and ends with exit code
            // 1.
            InetAddress address = InetAddress.getByName(arguments.bindAddress());
            // The loopback test uses the resolved address, so "localhost" counts as local.
            if (!address.isLoopbackAddress() && arguments.password() == null)
                throw new IllegalArgumentException("A password is required when listening outside localhost");
            if (arguments.defaultDirectory())
                migrateDefaultConfig(arguments.configDirectory());
            ConfigStore configs = new ConfigStore(arguments.configDirectory().resolve("rss-to-webhook.json"));
            try (FeedPoller poller = new FeedPoller(configs))
            {
                // Passing the numeric address makes the connector bind exactly what was checked
                // above.
                Server server = createServer(address.getHostAddress(), arguments.port(), configs, poller,
                        arguments.password());
                // The hook stops the server and closes the poller when the JVM is terminated,
                // which also lets join below return.
                Thread shutdown = new Thread(() -> stop(server, poller), "rss-to-webhook-shutdown");
                Runtime.getRuntime().addShutdownHook(shutdown);
                try
                {
                    // If server.start throws, the poller is never started but is still closed by
                    // the try-with-resources.
                    server.start();
                    poller.start();
                    System.out.println("RSS to Webhook admin: http://" + arguments.bindAddress() + ":"
                            + arguments.port() + "/");
                    System.out.println("Configuration directory: " + arguments.configDirectory().toAbsolutePath());
                    if (arguments.password() == null)
                        System.out.println(
                                "Local admin access is not password protected; use --password to protect it.");
                    server.join();
                }
                finally
                {
                    server.stop();
                    // removeShutdownHook throws IllegalStateException once the JVM is already
                    // shutting down, which is expected here.
                    try { Runtime.getRuntime().removeShutdownHook(shutdown); }
                    catch (IllegalStateException ignored) {}
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Unable to run RSS to Webhook: " + e.getMessage());
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    static Server createServer(String host, int port, ConfigStore configs, FeedPoller poller, String password)
    {
        Server server = new Server();
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new ForwardedRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new AdminServlet(configs, poller, password)), "/*");
        server.setHandler(context);
        return server;
    }

    /**
     * Each step has its own catch so a failed server stop still closes the poller; synchronized
     * keeps overlapping calls from interleaving.
     */
    private static synchronized void stop(Server server, FeedPoller poller)
    {
        try { server.stop(); } catch (Exception e) { System.err.println("HTTP server shutdown failed: " + e.getMessage()); }
        try { poller.close(); } catch (Exception e) { System.err.println("Poller shutdown failed: " + e.getMessage()); }
    }

    /**
     * Prints usage with the given options and an empty footer to standard output.
     */
    public static void showHelp( Options options )
    {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "rss-to-webhook", "RSS feeds to JSON webhooks with a Jetty admin interface", options, "");
    }
}
