// Stand-in for the host application that loads this plug-in: an example host that does the host's
// part and no more. It starts an OSGi framework and registers the AppLinks stand-in in it, creates
// the project's classes with the stand-ins for the host's services, serves the subscription servlet
// with Jetty, and reports the commits and builds typed into it, one command a line.
package com.atlassian.notifier.host;

import com.atlassian.applinks.api.ApplicationLinkClient;
import com.atlassian.bamboo.build.Build;
import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.results.BuildResults;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.notifier.bamboo.NotifierBuildCompleteAction;
import com.atlassian.notifier.core.NotificationManagerImpl;
import com.atlassian.notifier.core.servlet.NotificationSubscriptionServlet;
import com.atlassian.notifier.fisheye.commit.CommitListener;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;

import org.apache.felix.framework.Felix;
import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Constants;

public class ExampleHost {
    static final String USAGE = "Commands: link APPLICATION RESOURCE|* URL [REMOTE-KEY]"
            + " | commit REPOSITORY CHANGESET-ID AUTHOR FILE[,FILE...] COMMENT"
            + " | build PLAN-KEY NUMBER SUCCESS|FAILED AUTHOR:COMMENT[;AUTHOR:COMMENT...]";

    public final MemoryPluginSettingsFactory pluginSettingsFactory = new MemoryPluginSettingsFactory();
    public final SimpleApplicationLinkClient applicationLinkClient = new SimpleApplicationLinkClient();
    public final MemoryCommitAccessor commitAccessor = new MemoryCommitAccessor();
    public final NotificationManagerImpl notificationManager;
    public final CommitListener commitListener;
    public final NotifierBuildCompleteAction buildCompleteAction;
    private final Path frameworkStorage = Files.createTempDirectory("felix");
    private final Felix framework;
    private final Server server;

    public ExampleHost(String host, int port, String systemAdmins) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(Constants.FRAMEWORK_STORAGE, frameworkStorage.toString());
        framework = new Felix(config);
        framework.start();
        framework.getBundleContext().registerService(ApplicationLinkClient.class.getName(), applicationLinkClient, null);

        notificationManager = new NotificationManagerImpl(pluginSettingsFactory, new HttpRequestFactory(), framework.getBundleContext());
        notificationManager.afterPropertiesSet();
        DirectTransactions transactions = new DirectTransactions();
        commitListener = new CommitListener(notificationManager, commitAccessor);
        buildCompleteAction = new NotifierBuildCompleteAction(notificationManager, transactions);

        BasicAuthUserManager userManager = new BasicAuthUserManager(Arrays.asList(systemAdmins.split(",")));
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(userManager), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new NotificationSubscriptionServlet(transactions, userManager, notificationManager)), "/plugins/servlet/*");
        server = new Server(new InetSocketAddress(host, port));
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        notificationManager.destroy();
        framework.stop();
        framework.waitForStop(0);
        try (Stream<Path> files = Files.walk(frameworkStorage)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Carries out one command line; throws IllegalArgumentException for a line it can't read.
     */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        if ( words[0].equals("link") && (words.length == 4 || words.length == 5) ) {
            applicationLinkClient.addLink(words[1], "*".equals(words[2]) ? null : words[2], words[3], words.length == 5 ? words[4] : null);
        } else if ( words[0].equals("commit") && words.length >= 6 ) {
            words = line.trim().split("\\s+", 6);
            List<FileRevision> revisions = new ArrayList<FileRevision>();
            for ( String path : words[4].split(",") ) {
                revisions.add(new FileRevision(path));
            }
            commitAccessor.addChangeSet(words[1], new ChangeSet(words[2], words[3], words[5], new Date(), revisions));
            // The listener is called directly here, whereas the host's atlassian-event manager
            // delivers an event only to listeners whose getHandledEventClasses name its class, so
            // that list goes untested by this command.
            commitListener.handleEvent(new CommitEvent(words[1], words[2]));
        } else if ( words[0].equals("build") && words.length >= 5 ) {
            words = line.trim().split("\\s+", 5);
            Set<Commit> commits = new LinkedHashSet<Commit>();
            for ( String commit : words[4].split(";") ) {
                String[] authorAndComment = commit.split(":", 2);
                if ( authorAndComment.length < 2 ) {
                    throw new IllegalArgumentException("A commit is AUTHOR:COMMENT");
                }
                commits.add(new Commit(authorAndComment[0].trim(), authorAndComment[1].trim()));
            }
            BuildResults results = new BuildResults(words[1], Integer.parseInt(words[2]), BuildState.valueOf(words[3]), commits);
            buildCompleteAction.run(new Build(words[1]), results);
        } else {
            throw new IllegalArgumentException("Unknown command: " + line);
        }
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String host = System.getProperty("notifier.host", "127.0.0.1");
        ExampleHost exampleHost = new ExampleHost(host, Integer.getInteger("notifier.port", 8090), System.getProperty("notifier.admins", "admin"));
        System.out.println("Subscriptions at http://" + host + ":" + exampleHost.getPort() + "/plugins/servlet/notifier/{resource}/{event}");
        System.out.println(USAGE);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for ( String line = in.readLine(); line != null; line = in.readLine() ) {
                if ( line.isBlank() ) {
                    continue;
                }
                try {
                    exampleHost.command(line);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage() + ". " + USAGE);
                }
            }
        } finally {
            exampleHost.stop();
        }
    }
}
