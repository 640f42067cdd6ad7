package org.ow2.jasmine.deployme.osgi.api;

import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBException;

import org.ow2.jasmine.deployme.generated.Topology;
import org.xml.sax.SAXException;

/**
 * The DeployMe service: deploys the server instances that an XML topology describes.
 */
public interface IDeployMeService
{
    /**
     * Deploy a specific machine from a topology.
     *
     * @param topologyUrl    The topology file as url.
     * @param machine        The machine we want to deploy.
     * **/
    void deployMachine(URL topologyUrl, String machine) throws SAXException, JAXBException, IOException;

    /**
     * Deploy a specific machine from a topology.
     *
     * @param xmlPath        The topology file path: a file, a class-path resource or a URL.
     * @param machine        The machine we want to deploy.
     * **/
    void deployMachine(String xmlPath, String machine) throws SAXException, JAXBException, IOException;

    /**
     * Deploy a specific machine from a xml topology.
     *
     * @param xmlTopology    The topology as xml.
     * @param machine        The machine we want to deploy.
     * **/
    void deployMachineXml(String xmlTopology, String machine) throws SAXException, JAXBException, IOException;

    /**
     * Deploy a cluster from a topology.
     *
     * @param topologyUrl   The topology file as url.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     * **/
    void deployDomainCluster(URL topologyUrl, String domain, String cluster) throws SAXException, JAXBException,
                                                                                 IOException;

    /**
     * Deploy a cluster from a topology.
     *
     * @param xmlPath       The topology file path.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     * **/
    void deployDomainCluster(String xmlPath, String domain, String cluster) throws SAXException, JAXBException,
                                                                                IOException;

    /**
     * Deploy a cluster from a xml topology.
     *
     * @param xmlTopology   The topology as xml.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     * **/
    void deployDomainClusterXml(String xmlTopology, String domain, String cluster) throws SAXException, JAXBException,
                                                                                       IOException;

    /**
     * Deploy a single server.
     *
     * @param topologyUrl  The topology file as url.
     * @param domain       The domain name.
     * @param server       The server name.
     * **/
    void deployDomainServer(URL topologyUrl, String domain, String server) throws SAXException, JAXBException,
                                                                               IOException;

    /**
     * Deploy a single server.
     *
     * @param xmlPath  The topology file path.
     * @param domain   The domain name.
     * @param server   The server name.
     * **/
    void deployDomainServer(String xmlPath, String domain, String server) throws SAXException, JAXBException,
                                                                              IOException;

    /**
     * Deploy a single server.
     *
     * @param xmlTopology  The topology as xml.
     * @param domain       The domain name.
     * @param server       The server name.
     * **/
    void deployDomainServerXml(String xmlTopology, String domain, String server) throws SAXException, JAXBException,
                                                                                     IOException;

    /**
     * Hold a DeployMe without a topology, to be loaded with loadTopology.
     * **/
    void initForTest();

    /**
     * Load and unmarshal a topology file.
     *
     * @param urlTopology URL topology location.
     * **/
    void loadTopology(URL urlTopology) throws SAXException, JAXBException, IOException;

    /**
     * Load and unmarshal a topology.
     *
     * @param xmlTopology topology string.
     * **/
    void loadTopology(String xmlTopology) throws SAXException, JAXBException, IOException;

    /**
     * @return The topology configuration object.
     * **/
    Topology getTopology();
}
