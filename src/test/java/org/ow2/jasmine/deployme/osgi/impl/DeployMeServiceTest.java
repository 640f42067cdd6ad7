/*
 * Exercises DeployMeService through its public calls and checks the result on disk: each test
 * builds a small topology whose domain instances point into a JUnit temporary folder, runs a
 * deploy or query, and then scans that folder for the server.properties files that were written. A
 * fresh test instance, and so a fresh service and folder, is made for every test, so no test sees
 * another's deployments. The last test builds the service with a mocked InstanceManager to check
 * the order of the entry, set and exit calls it reports.
 */
package org.ow2.jasmine.deployme.osgi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBException;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InOrder;
import org.ow2.jasmine.deployme.DeployMe;
import org.ow2.jasmine.deployme.generated.Topology;
import org.ow2.jasmine.deployme.utils.ServerDomain;

/**
 * The jobs of DeployMeService, each on a small topology whose instances go to a temporary folder.
 */
class DeployMeServiceTest
{
    /**
     * Method id that the mocked manager lists as registered for the two-String deployMachine, and
     * that the test expects in its onEntry, onExit and onError calls.
     */
    private static final String STRING_FORM = "deployMachine$java_lang_String$java_lang_String";

    /**
     * Method id for the URL form of deployMachine; the test expects the String form to enter and
     * leave it while running.
     */
    private static final String URL_FORM = "deployMachine$java_net_URL$java_lang_String";

    @TempDir
    Path tmp;

    private final DeployMeService service = new DeployMeService();

    /**
     * Two domains: d1 (servers s1 m1 c1, s2 m2 c1, s3 m1; daemons cd1 without configuration, cd2 with its own
     * instance) and d2 (servers s4 m1 c1, s5 m2), their instances in tmp/d1 and tmp/d2.
     */
    private String topology()
    {
        // The instance folders are absolute paths under tmp, so every deployed server folder lands
        // inside the temporary folder, as tmp/d1/s1 for server s1 of d1; cd2's "/own" only needs
        // to differ from d1's instance.
        return "<topology><domains>"
                + "<domain name='d1'><configuration><instance>" + tmp.resolve("d1") + "</instance></configuration>"
                + "<servers><server name='s1' machine='m1' cluster='c1'/><server name='s2' machine='m2' cluster='c1'/>"
                + "<server name='s3' machine='m1'/></servers>"
                + "<clusterDaemons><clusterDaemon name='cd1' machine='m1'/>"
                + "<clusterDaemon name='cd2' machine='m2'><configuration><instance>/own</instance></configuration>"
                + "</clusterDaemon></clusterDaemons></domain>"
                + "<domain name='d2'><configuration><instance>" + tmp.resolve("d2") + "</instance></configuration>"
                + "<servers><server name='s4' machine='m1' cluster='c1'/><server name='s5' machine='m2'/></servers>"
                + "</domain></domains></topology>";
    }

    private Path topologyFile() throws IOException
    {
        // Returns the written path, so callers can pass it as a file path, a URL or a URI string.
        return Files.writeString(tmp.resolve("topology.xml"), topology());
    }

    /**
     * @return The deployed servers, as "domain/server".
     */
    private Set<String> deployed() throws IOException
    {
        try (Stream<Path> files = Files.walk(tmp))
        {
            // Maps each found file to its folder relative to tmp, so tmp/d1/s1/server.properties
            // gives "d1/s1"; the topology.xml that some tests write is ignored because its name
            // does not match.
            return files.filter(p -> p.endsWith("server.properties"))
                    .map(p -> tmp.relativize(p.getParent()).toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    private Properties serverProperties(String server) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(tmp.resolve(server).resolve("server.properties")))
        {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void deployMachineFromFileDeploysThatMachineInEveryDomain() throws Exception
    {
        service.deployMachine(topologyFile().toString(), "m1");

        // Machine m1 has s1 and s3 in d1 and s4 in d2, so one call deploys across both domains.
        assertEquals(Set.of("d1/s1", "d1/s3", "d2/s4"), deployed());
        Properties s1 = serverProperties("d1/s1");
        assertEquals("s1", s1.getProperty("name"));
        assertEquals("d1", s1.getProperty("domain"));
        assertEquals("m1", s1.getProperty("machine"));
        assertEquals("c1", s1.getProperty("cluster"));
        // s3 has no cluster, so only name, domain and machine are stored.
        assertEquals(3, serverProperties("d1/s3").size());
    }

    @Test
    void deployDomainClusterXmlDeploysThatClusterOfThatDomain() throws Exception
    {
        service.deployDomainClusterXml(topology(), "d1", "c1");

        // s4 is also in c1 but is left out because it belongs to d2.
        assertEquals(Set.of("d1/s1", "d1/s2"), deployed());
    }

    @Test
    void deployDomainServerFromClassPathResourceDeploysThatServer() throws Exception
    {
        // Writes the topology at the root of the test class path, so the bare name below can only
        // be found as a class-path resource; the finally block removes it so later tests and runs
        // do not pick it up.
        Path resource = Paths.get(getClass().getResource("/").toURI()).resolve("server-topology.xml");
        Files.writeString(resource, topology());
        try
        {
            service.deployDomainServer("server-topology.xml", "d1", "s2");
        }
        finally
        {
            Files.delete(resource);
        }

        assertEquals(Set.of("d1/s2"), deployed());
    }

    @Test
    void loadedTopologyIsReadBack() throws Exception
    {
        service.initForTest();
        service.loadTopology(topology());

        Topology topology = service.getTopology();
        assertEquals(List.of("d1", "d2"), topology.getDomains().getDomain().stream()
                .map(Topology.Domains.Domain::getName).collect(Collectors.toList()));
        assertEquals("s5", topology.getDomains().getDomain().get(1).getServers().getServer().get(1).getName());
    }

    @Test
    void clusterDaemonConfIsCompletedFromItsDomain() throws Exception
    {
        service.initForTest();
        service.loadTopology(topology());

        // cd1 has no configuration, so it takes d1's whole configuration and with it d1's
        // instance.
        assertEquals(tmp.resolve("d1").toString(), service.getClusterDaemonConf("d1", "cd1").getConfiguration().getInstance());
        assertEquals("/own", service.getClusterDaemonConf("d1", "cd2").getConfiguration().getInstance());
        // cd3 does not exist in d1, and d2 has no cluster daemons at all; both give null.
        assertNull(service.getClusterDaemonConf("d1", "cd3"));
        assertNull(service.getClusterDaemonConf("d2", "cd1"));

        Topology.Domains.Domain d1 = service.getTopology().getDomains().getDomain().get(0);
        // A daemon whose configuration exists but has no instance takes only the domain's
        // instance, and the same object is returned.
        Topology.Domains.Domain.ClusterDaemons.ClusterDaemon cd = new Topology.Domains.Domain.ClusterDaemons.ClusterDaemon();
        cd.setConfiguration(new org.ow2.jasmine.deployme.generated.Configuration());
        assertSame(cd, service.mergeClusterDaemonAndDomainConf(cd, d1));
        assertEquals(tmp.resolve("d1").toString(), cd.getConfiguration().getInstance());
    }

    @Test
    void serverDomainListFollowsEachFilter() throws Exception
    {
        service.initForTest();
        service.loadTopology(topology());

        // With every filter null, all five servers come back in document order.
        assertEquals(List.of("d1/s1", "d1/s2", "d1/s3", "d2/s4", "d2/s5"), names(null, null, null, null));
        assertEquals(List.of("d1/s2", "d2/s5"), names("m2", null, null, null));
        assertEquals(List.of("d2/s4", "d2/s5"), names(null, "d2", null, null));
        assertEquals(List.of("d1/s3"), names(null, null, "s3", null));
        assertEquals(List.of("d1/s1", "d1/s2", "d2/s4"), names(null, null, null, "c1"));
        // A machine no server uses gives an empty list, not null.
        assertEquals(List.of(), names("m3", null, null, null));
    }

    private List<String> names(String machine, String domain, String server, String cluster)
    {
        List<ServerDomain> list = service.buildServerDomainList(machine, domain, server, cluster);
        return list.stream().map(sd -> sd.getDomain().getName() + "/" + sd.getServer().getName()).collect(Collectors.toList());
    }

    @Test
    void nullArgumentsFailWithTheirMessage() throws Exception
    {
        URL url = topologyFile().toUri().toURL();

        // Each null argument must fail with IllegalArgumentException carrying this exact message.
        assertFails("The topology url cannot be null.", () -> service.deployMachine((URL) null, "m1"));
        assertFails("The machine name cannot be null.", () -> service.deployMachine(url, null));
        assertFails("The xml file path cannot be null.", () -> service.deployMachine((String) null, "m1"));
        // The xml form is only required to fail with a null message.
        assertFails(null, () -> service.deployMachineXml(null, "m1"));
        assertFails("The domain name cannot be null.", () -> service.deployDomainCluster(url, null, "c1"));
        assertFails("The cluster name cannot be null.", () -> service.deployDomainCluster(url, "d1", null));
        assertFails("The server name cannot be null.", () -> service.deployDomainServer(url, "d1", null));
        // None of the failed calls may have written a server folder.
        assertEquals(Set.of(), deployed());
    }

    private static void assertFails(String message, Executable call)
    {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    void pathIsResolvedAsFileResourceOrUrl() throws Exception
    {
        // A name that is neither a file nor a class-path resource ends in the null-url failure.
        assertFails("The topology url cannot be null.", () -> service.deployMachine("no-such-topology.xml", "m1"));

        // A file URI string is read as a URL, so machine m2 deploys s2 and s5.
        service.deployMachine(topologyFile().toUri().toString(), "m2");
        assertEquals(Set.of("d1/s2", "d2/s5"), deployed());
    }

    @Test
    void emptyOrInvalidTopologyFails()
    {
        // An empty string and a topology without any domain must both be refused, as a
        // JAXBException.
        assertThrows(JAXBException.class, () -> service.deployMachineXml("", "m1"));
        assertThrows(JAXBException.class, () -> service.deployMachineXml("<topology><domains/></topology>", "m1"));
    }

    @Test
    void managedFormReportsCallsAndFieldToItsInstanceManager() throws Exception
    {
        InstanceManager manager = mock(InstanceManager.class);
        when(manager.getRegistredFields()).thenReturn(Set.of("instance"));
        when(manager.getRegistredMethods()).thenReturn(Set.of(STRING_FORM, URL_FORM));
        // Builds the service through its InstanceManager constructor, made accessible here, so its
        // calls and field access are reported to the mock.
        Constructor<DeployMeService> constructor = DeployMeService.class.getDeclaredConstructor(InstanceManager.class);
        constructor.setAccessible(true);
        DeployMeService managed = constructor.newInstance(manager);
        String path = topologyFile().toString();

        managed.deployMachine(path, "m2");
        InOrder order = inOrder(manager);
        // The String form enters first with its exact arguments, then the URL form it goes
        // through; the DeployMe is stored in the instance field, and the two forms exit in reverse
        // order.
        order.verify(manager).onEntry(managed, STRING_FORM, new Object[]{path, "m2"});
        order.verify(manager).onEntry(eq(managed), eq(URL_FORM), any());
        order.verify(manager).onSet(eq(managed), eq("instance"), any(DeployMe.class));
        order.verify(manager).onExit(managed, URL_FORM, null);
        order.verify(manager).onExit(managed, STRING_FORM, null);
        assertEquals(Set.of("d1/s2", "d2/s5"), deployed());

        // A failing call is reported through onError with the very exception thrown.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> managed.deployMachine(path, null));
        verify(manager).onError(managed, STRING_FORM, error);

        DeployMe deployMe = new DeployMe();
        deployMe.loadTopology(topology());
        // Reading the instance field goes through the manager, so getTopology returns the topology
        // of the DeployMe that onGet hands back.
        when(manager.onGet(managed, "instance")).thenReturn(deployMe);
        assertSame(deployMe.getTopology(), managed.getTopology());
        assertSame(manager, managed.getComponentInstance());
    }
}
