package org.ow2.jasmine.deployme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.ow2.jasmine.deployme.generated.Configuration;
import org.ow2.jasmine.deployme.generated.Topology;
import org.ow2.jasmine.deployme.utils.ServerDomain;
import org.xml.sax.SAXException;

/**
 * Loads a topology and deploys the servers that it describes.
 */
public class DeployMe
{
    /**
     * The schema against which a topology is validated.
     * **/
    private static final String TOPOLOGY_SCHEMA = "/topology.xsd";

    /**
     * The topology held, null until one is loaded.
     * **/
    private Topology topology;

    /**
     * Hold no topology until loadTopology is called.
     * **/
    public DeployMe()
    {
    }

    /**
     * Load a topology and deploy the servers that match the filter; a null filter matches any value.
     *
     * @param topologyUrl    The topology file as url.
     * @param machine        The machine to deploy.
     * @param domain         The domain to deploy.
     * @param server         The server to deploy.
     * @param cluster        The cluster to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be read, or a server cannot be written.
     * **/
    public DeployMe(URL topologyUrl, String machine, String domain, String server, String cluster) throws SAXException,
                                                                                                       JAXBException,
                                                                                                       IOException
    {
        // The topology is loaded in full before anything is written, so a topology that fails to
        // load or validate deploys no server.
        loadTopology(topologyUrl);
        deploy(machine, domain, server, cluster);
    }

    /**
     * Load a topology and deploy the servers that match the filter; a null filter matches any value.
     *
     * @param xmlTopology    The topology as xml.
     * @param machine        The machine to deploy.
     * @param domain         The domain to deploy.
     * @param server         The server to deploy.
     * @param cluster        The cluster to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  A server cannot be written.
     * **/
    public DeployMe(String xmlTopology, String machine, String domain, String server, String cluster) throws SAXException,
                                                                                                          JAXBException,
                                                                                                          IOException
    {
        loadTopology(xmlTopology);
        deploy(machine, domain, server, cluster);
    }

    /**
     * Load and unmarshal a topology file, validated against the schema.
     *
     * @param urlTopology URL topology location.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be read.
     * **/
    public void loadTopology(URL urlTopology) throws SAXException, JAXBException, IOException
    {
        // The stream is closed whether or not unmarshalling succeeds.
        try (InputStream in = urlTopology.openStream())
        {
            // The URL is given as system id so that parse and validation errors name the file and
            // relative references resolve against it.
            topology = unmarshal(new StreamSource(in, urlTopology.toString()));
        }
    }

    /**
     * Load and unmarshal a topology, validated against the schema.
     *
     * @param xmlTopology topology string.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * **/
    public void loadTopology(String xmlTopology) throws SAXException, JAXBException
    {
        topology = unmarshal(new StreamSource(new StringReader(xmlTopology)));
    }

    /**
     * @return The topology held.
     * **/
    public Topology getTopology()
    {
        return topology;
    }

    /**
     * Build the list of servers, in document order, that match the filter.
     *
     * @param machineName  The machine, or null for any.
     * @param domainName   The domain, or null for any.
     * @param serverName   The server, or null for any.
     * @param clusterName  The cluster, or null for any.
     *
     * @return The list of domains and server pairs that matches the filter conditions.
     * **/
    public List<ServerDomain> buildServerDomainList(String machineName, String domainName, String serverName,
                                                    String clusterName)
    {
        List<ServerDomain> list = new ArrayList<ServerDomain>();
        // A topology must be loaded first; before that the field is null and this throws
        // NullPointerException.
        for (Topology.Domains.Domain domain : topology.getDomains().getDomain())
        {
            // A domain with no servers element gives null here, not an empty list, so it is
            // skipped.
            if (domain.getServers() == null || !matches(domainName, domain.getName()))
            {
                continue;
            }
            for (Topology.Domains.Domain.Servers.Server server : domain.getServers().getServer())
            {
                // A filter set to a value drops servers that lack that attribute: cluster c1 keeps
                // s1, s2 and s4 but not s3.
                if (matches(machineName, server.getMachine()) && matches(serverName, server.getName())
                        && matches(clusterName, server.getCluster()))
                {
                    list.add(new ServerDomain(server, domain));
                }
            }
        }
        return list;
    }

    /**
     * Get a cluster daemon's configuration, completed from its domain.
     *
     * @param domainName         The domain name.
     * @param clusterDaemonName  The cluster daemon name.
     *
     * @return The merged cluster daemon, or null when the topology has no such domain or daemon.
     * **/
    public Topology.Domains.Domain.ClusterDaemons.ClusterDaemon getClusterDaemonConf(String domainName,
            String clusterDaemonName) throws SAXException, JAXBException, IOException
    {
        for (Topology.Domains.Domain domain : topology.getDomains().getDomain())
        {
            // Unlike the deploy filters, both names must match exactly; a null name matches
            // nothing.
            if (domain.getName().equals(domainName) && domain.getClusterDaemons() != null)
            {
                for (Topology.Domains.Domain.ClusterDaemons.ClusterDaemon cd : domain.getClusterDaemons().getClusterDaemon())
                {
                    if (cd.getName().equals(clusterDaemonName))
                    {
                        // The first daemon with that name wins; later ones with the same name are
                        // never reached.
                        return mergeClusterDaemonAndDomainConf(cd, domain);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Merge the cluster daemon's configuration with its domain's: what the daemon does not set, the domain gives.
     *
     * @param cd          The cluster daemon.
     * @param domainConf  The domain of the cluster daemon.
     *
     * @return cd, with the merged information.
     * **/
    public Topology.Domains.Domain.ClusterDaemons.ClusterDaemon mergeClusterDaemonAndDomainConf(
            Topology.Domains.Domain.ClusterDaemons.ClusterDaemon cd, Topology.Domains.Domain domainConf)
            throws SAXException, JAXBException, IOException
    {
        Configuration domainConfiguration = domainConf.getConfiguration();
        // Changes cd itself, so the daemon held in the topology keeps the merged values.
        if (cd.getConfiguration() == null)
        {
            cd.setConfiguration(domainConfiguration);
        }
        else if (cd.getConfiguration().getInstance() == null && domainConfiguration != null)
        {
            cd.getConfiguration().setInstance(domainConfiguration.getInstance());
        }
        return cd;
    }

    /**
     * Deploy every server that matches the filter.
     * **/
    private void deploy(String machine, String domain, String server, String cluster) throws IOException
    {
        for (ServerDomain serverDomain : buildServerDomainList(machine, domain, server, cluster))
        {
            deploy(serverDomain.getServer(), serverDomain.getDomain());
        }
    }

    /**
     * Create the server's folder in its domain's instance folder, with its server.properties.
     * **/
    private void deploy(Topology.Domains.Domain.Servers.Server server, Topology.Domains.Domain domain) throws IOException
    {
        Configuration configuration = domain.getConfiguration();
        // With no domain configuration the parent is null, and File then uses the server name
        // alone, relative to the working directory.
        File folder = new File(configuration == null ? null : configuration.getInstance(), server.getName());
        // Existing folders are accepted, so deploying again rewrites server.properties in place.
        Files.createDirectories(folder.toPath());

        Properties properties = new Properties();
        properties.setProperty("name", server.getName());
        properties.setProperty("domain", domain.getName());
        // setProperty refuses null values, so name, domain and machine must be set; cluster is
        // optional and is left out when absent.
        properties.setProperty("machine", server.getMachine());
        if (server.getCluster() != null)
        {
            properties.setProperty("cluster", server.getCluster());
        }
        try (OutputStream out = Files.newOutputStream(new File(folder, "server.properties").toPath()))
        {
            properties.store(out, null);
        }
        System.out.println("Server " + server.getName() + " of domain " + domain.getName() + " deployed in " + folder);
    }

    /**
     * @return Whether the value passes the filter; a null filter passes any value.
     * **/
    private static boolean matches(String filter, String value)
    {
        // A null value fails any non-null filter, since equals(null) is false.
        return filter == null || filter.equals(value);
    }

    /**
     * Unmarshal a topology, validated against the schema.
     * **/
    private static Topology unmarshal(Source source) throws SAXException, JAXBException
    {
        // With the schema set, a topology the schema rejects fails here with a JAXBException, as
        // an empty string does.
        Unmarshaller unmarshaller = JAXBContext.newInstance(Topology.class).createUnmarshaller();
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(DeployMe.class.getResource(TOPOLOGY_SCHEMA)));
        return (Topology) unmarshaller.unmarshal(source);
    }
}
