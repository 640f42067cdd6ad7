package org.ow2.jasmine.deployme.osgi.impl;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.ow2.jasmine.deployme.DeployMe;
import org.ow2.jasmine.deployme.generated.Topology;
import org.ow2.jasmine.deployme.osgi.api.IDeployMeService;
import org.ow2.jasmine.deployme.utils.ServerDomain;
import org.xml.sax.SAXException;

/**
 * Service component whose public methods each run in one of two ways, chosen per method by a flag
 * set in _setInstanceManager. When the flag is false the body runs directly. When it is true, the
 * instance manager is notified on entry, on exit with the result, and on error. All deployment
 * work is handed to a single DeployMe held in the instance field.
 */
@Component
@Provides
public class DeployMeService implements IDeployMeService, Pojo
{
    /**
     * The DeployMe instance.
     * **/
    private DeployMe instance;

    /**
     * The error message set when the machine name is null.
     * **/
    private static final String ERROR_NO_MACHINE_NAME_SET = "The machine name cannot be null.";

    /**
     * The error message set when the domain name is null.
     * **/
    private static final String ERROR_NO_DOMAIN_NAME_SET = "The domain name cannot be null.";

    /**
     * The error message set when the cluster name is null.
     * **/
    private static final String ERROR_NO_CLUSTER_NAME_SET = "The cluster name cannot be null.";

    /**
     * The error message set when the server name is null.
     * **/
    private static final String ERROR_NO_SERVER_NAME_SET = "The server name cannot be null.";

    /**
     * The error message set when when the topology url is null.
     * **/
    private static final String ERROR_TOPOLOGY_URL_NOT_SET = "The topology url cannot be null.";


    /**
     * The error message set when the topology xml is empty.
     * **/
    private static final String ERROR_TOPOLOGY_XML_NOT_SET = "The topology XML cannot be empty.";

    /**
     * The error message set when the xml file path is null.
     * **/
    private static final String ERROR_XML_PATH_NOT_SET = "The xml file path cannot be null.";

    /**
     * Convert a file into an {@link URL}.
     * The call goes through the instance manager when the method is intercepted.
     *
     * @param path      The path of the file as string.
     *
     * @return The URL of the file.
     * **/
    private URL stringToUrl(String path)
    {
        // A false flag calls the body directly without touching instanceManager, which may be
        // null.
        if (!stringToUrlIntercepted)
        {
            return __stringToUrl(path);
        }
        try
        {
            // The notification name must equal the key tested in _setInstanceManager.
            instanceManager.onEntry(this, "stringToUrl$java_lang_String", new Object[]{path});
            URL url = __stringToUrl(path);
            // onExit receives the computed URL, which can be null when resolution fails.
            instanceManager.onExit(this, "stringToUrl$java_lang_String", url);
            return url;
        }
        catch (Throwable e)
        {
            // Every failure is reported to the manager before it propagates, including
            // IllegalArgumentException and checked exceptions.
            instanceManager.onError(this, "stringToUrl$java_lang_String", e);
            // Rethrowing the caught variable unchanged lets Java narrow it to the exceptions the
            // try block can raise. Reassigning e would break the method's throws clause.
            throw e;
        }
    }

    /**
     * Deploy a specific machine from a topology.
     *
     * @param topologyUrl    The topology file as url.
     * @param machine        The machine we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployMachine(URL topologyUrl, String machine) throws SAXException, JAXBException, IOException
    {
        // Unintercepted calls skip onEntry/onExit entirely.
        if (!deployMachineUrlIntercepted)
        {
            __deployMachine(topologyUrl, machine);
            return;
        }
        try
        {
            // The argument array keeps parameter order, so listeners see {topologyUrl, machine}.
            instanceManager.onEntry(this, "deployMachine$java_net_URL$java_lang_String", new Object[]{topologyUrl, machine});
            __deployMachine(topologyUrl, machine);
            // Void methods report null to onExit. This line is skipped when the body throws.
            instanceManager.onExit(this, "deployMachine$java_net_URL$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployMachine$java_net_URL$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a specific machine from a topology.
     *
     * @param xmlPath        The topology file path.
     * @param machine        The machine we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployMachine(String xmlPath, String machine) throws SAXException, JAXBException, IOException
    {
        // The body routes back through the public URL overload, so with both flags set the manager
        // sees two nested entries.
        if (!deployMachineStringIntercepted)
        {
            __deployMachine(xmlPath, machine);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployMachine$java_lang_String$java_lang_String", new Object[]{xmlPath, machine});
            __deployMachine(xmlPath, machine);
            instanceManager.onExit(this, "deployMachine$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployMachine$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a specific machine from a xml topology.
     *
     * @param xmlTopology    The topology as xml.
     * @param machine        The machine we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployMachineXml(String xmlTopology, String machine) throws SAXException, JAXBException, IOException
    {
        // The XML text itself is passed to the manager on entry.
        if (!deployMachineXmlIntercepted)
        {
            __deployMachineXml(xmlTopology, machine);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployMachineXml$java_lang_String$java_lang_String", new Object[]{xmlTopology, machine});
            __deployMachineXml(xmlTopology, machine);
            instanceManager.onExit(this, "deployMachineXml$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployMachineXml$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a cluster from a topology.
     *
     * @param topologyUrl   The location of the xml topology url.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainCluster(URL topologyUrl, String domain, String cluster) throws SAXException, JAXBException,
                                                                                          IOException
    {
        // Nulls are checked inside the body, so an intercepted call still announces its entry
        // before failing.
        if (!deployDomainClusterUrlIntercepted)
        {
            __deployDomainCluster(topologyUrl, domain, cluster);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainCluster$java_net_URL$java_lang_String$java_lang_String",
                    new Object[]{topologyUrl, domain, cluster});
            __deployDomainCluster(topologyUrl, domain, cluster);
            instanceManager.onExit(this, "deployDomainCluster$java_net_URL$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainCluster$java_net_URL$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a cluster from a topology.
     *
     * @param xmlPath       The xml file path.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainCluster(String xmlPath, String domain, String cluster) throws SAXException, JAXBException,
                                                                                          IOException
    {
        // Causes a nested call through deployDomainCluster(URL, String, String), as in the machine
        // overloads.
        if (!deployDomainClusterStringIntercepted)
        {
            __deployDomainCluster(xmlPath, domain, cluster);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainCluster$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{xmlPath, domain, cluster});
            __deployDomainCluster(xmlPath, domain, cluster);
            instanceManager.onExit(this, "deployDomainCluster$java_lang_String$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainCluster$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a cluster from a string XML topology.
     *
     * @param xmlTopology   The xml topology as a {@link String}.
     * @param domain        The domain we want to deploy.
     * @param cluster       The cluster we want to deploy.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws  IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainClusterXml(String xmlTopology, String domain, String cluster) throws SAXException,
                                                                                                 JAXBException,
                                                                                                 IOException
    {
        if (!deployDomainClusterXmlIntercepted)
        {
            __deployDomainClusterXml(xmlTopology, domain, cluster);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainClusterXml$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{xmlTopology, domain, cluster});
            __deployDomainClusterXml(xmlTopology, domain, cluster);
            instanceManager.onExit(this, "deployDomainClusterXml$java_lang_String$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainClusterXml$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a a single server.
     *
     * @param topologyUrl  The topology file as url.
     * @param domain       The domain name.
     * @param server       The server name.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainServer(URL topologyUrl, String domain, String server) throws SAXException, JAXBException,
                                                                                         IOException
    {
        // Follows the same direct-or-notified pattern as the cluster methods.
        if (!deployDomainServerUrlIntercepted)
        {
            __deployDomainServer(topologyUrl, domain, server);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainServer$java_net_URL$java_lang_String$java_lang_String",
                    new Object[]{topologyUrl, domain, server});
            __deployDomainServer(topologyUrl, domain, server);
            instanceManager.onExit(this, "deployDomainServer$java_net_URL$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainServer$java_net_URL$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a a single server.
     *
     * @param xmlPath  The xml file path.
     * @param domain   The domain name.
     * @param server   The server name.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainServer(String xmlPath, String domain, String server) throws SAXException,
                                                                                         JAXBException,
                                                                                         IOException
    {
        // Causes a nested call through deployDomainServer(URL, String, String).
        if (!deployDomainServerStringIntercepted)
        {
            __deployDomainServer(xmlPath, domain, server);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainServer$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{xmlPath, domain, server});
            __deployDomainServer(xmlPath, domain, server);
            instanceManager.onExit(this, "deployDomainServer$java_lang_String$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainServer$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Deploy a a single server.
     *
     * @param xmlTopology  The xml topology as string.
     * @param domain       The domain name.
     * @param server       The server name.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void deployDomainServerXml(String xmlTopology, String domain, String server) throws SAXException,
                                                                                               JAXBException,
                                                                                               IOException
    {
        if (!deployDomainServerXmlIntercepted)
        {
            __deployDomainServerXml(xmlTopology, domain, server);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "deployDomainServerXml$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{xmlTopology, domain, server});
            __deployDomainServerXml(xmlTopology, domain, server);
            instanceManager.onExit(this, "deployDomainServerXml$java_lang_String$java_lang_String$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "deployDomainServerXml$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * This method has to be used only by developers for the JUnit tests.
     * **/
    @Override
    public final void initForTest()
    {
        // Replaces any DeployMe already held.
        if (!initForTestIntercepted)
        {
            __initForTest();
            return;
        }
        try
        {
            instanceManager.onEntry(this, "initForTest", new Object[0]);
            __initForTest();
            instanceManager.onExit(this, "initForTest", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "initForTest", e);
            throw e;
        }
    }

    /**
     * Load and Unmarshal a topology file.
     *
     * @param urlTopology URL topology location.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void loadTopology(URL urlTopology) throws SAXException, JAXBException, IOException
    {
        // Throws NullPointerException through __getinstance when nothing has been deployed or
        // initialised.
        if (!loadTopologyUrlIntercepted)
        {
            __loadTopology(urlTopology);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "loadTopology$java_net_URL", new Object[]{urlTopology});
            __loadTopology(urlTopology);
            instanceManager.onExit(this, "loadTopology$java_net_URL", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "loadTopology$java_net_URL", e);
            throw e;
        }
    }


    /**
     * Load and Unmarshal a topology file.
     *
     * @param xmlTopology topology string.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    @Override
    public final void loadTopology(String xmlTopology) throws SAXException, JAXBException, IOException
    {
        if (!loadTopologyStringIntercepted)
        {
            __loadTopology(xmlTopology);
            return;
        }
        try
        {
            instanceManager.onEntry(this, "loadTopology$java_lang_String", new Object[]{xmlTopology});
            __loadTopology(xmlTopology);
            instanceManager.onExit(this, "loadTopology$java_lang_String", null);
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "loadTopology$java_lang_String", e);
            throw e;
        }
    }



    /**
     * Get the topology configuration object.
     * *
     * @return The topology configuration object.
     * **/
    @Override
    public final Topology getTopology()
    {
        // onExit receives the returned topology, which may be null.
        if (!getTopologyIntercepted)
        {
            return __getTopology();
        }
        try
        {
            instanceManager.onEntry(this, "getTopology", new Object[0]);
            Topology topology = __getTopology();
            instanceManager.onExit(this, "getTopology", topology);
            return topology;
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "getTopology", e);
            throw e;
        }
    }

    /**
     * Handler used to get the cluster daemon configuration.
     *
     * @param domainName         The domain name.
     * @param clusterDaemonName  The cluster daemon name.
     *
     * @return The cluster daemon configuration object.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * **/
    public final Topology.Domains.Domain.ClusterDaemons.ClusterDaemon getClusterDaemonConf(String domainName, String
            clusterDaemonName) throws SAXException, JAXBException, IOException
    {
        // Declares the checked exceptions of DeployMe.getClusterDaemonConf and rethrows them
        // unchanged.
        if (!getClusterDaemonConfIntercepted)
        {
            return __getClusterDaemonConf(domainName, clusterDaemonName);
        }
        try
        {
            instanceManager.onEntry(this, "getClusterDaemonConf$java_lang_String$java_lang_String",
                    new Object[]{domainName, clusterDaemonName});
            Topology.Domains.Domain.ClusterDaemons.ClusterDaemon daemon = __getClusterDaemonConf(domainName, clusterDaemonName);
            instanceManager.onExit(this, "getClusterDaemonConf$java_lang_String$java_lang_String", daemon);
            return daemon;
        }
        catch (Throwable e)
        {
            instanceManager.onError(this, "getClusterDaemonConf$java_lang_String$java_lang_String", e);
            throw e;
        }
    }

    /**
     * Merge the cluster conf and domain configuration.
     * If there is no Chef instance in the cluster instance configuration,
     * we will use the Chef instance defined at the domain level.
     *
     * @param cd The cluster daemon configuration object from the cluster section in the XML document.
     * @param domainConf The domain part of the XML document.
     *
     * @throws  JAXBException There is a problem related to XML conversion.
     * @throws  SAXException There is a problem related to XML parsing.
     * @throws IOException  The url file cannot be found.
     *
     * @return The {@link Topology.Domains.Domain.ClusterDaemons.ClusterDaemon} object, with the merged information.
     * **/
    public final Topology.Domains.Domain.ClusterDaemons.ClusterDaemon mergeClusterDaemonAndDomainConf(Topology.Domains.Domain.ClusterDaemons.ClusterDaemon cd,
                                                                                                Topology.Domains.Domain domainConf) throws SAXException, JAXBException, IOException {
        // Interception here applies only to calls through this service; DeployMe's own internal
        // merges are unaffected.
        if (!mergeClusterDaemonAndDomainConfIntercepted) {
            return __mergeClusterDaemonAndDomainConf(cd, domainConf);
        }
        try {
            // Nested class names keep "$" inside the key, matching _setInstanceManager.
            instanceManager.onEntry(this,
                    "mergeClusterDaemonAndDomainConf$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain$ClusterDaemons$ClusterDaemon$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain",
                    new Object[]{cd, domainConf});
            Topology.Domains.Domain.ClusterDaemons.ClusterDaemon merged = __mergeClusterDaemonAndDomainConf(cd, domainConf);
            instanceManager.onExit(this,
                    "mergeClusterDaemonAndDomainConf$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain$ClusterDaemons$ClusterDaemon$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain",
                    merged);
            return merged;
        } catch (Throwable e) {
            instanceManager.onError(this,
                    "mergeClusterDaemonAndDomainConf$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain$ClusterDaemons$ClusterDaemon$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain",
                    e);
            throw e;
        }
    }

    /**
     * Build a list of {@link ServerDomain} objects.
     *
     * @param machineName  		  The machine we will deploy. If the machine is null, the entire topology will be parsed,
     * 						  	  and the method will return the list of servers to deploy.
     * @param domainName          The domain that will be deployed. If null, the method uses a wildcard for the domain.
     * @param serverName          The server that will be deployed. If null, the method uses a wildcard for the server.
     * @param clusterName         The cluster that will be deployed. If null, the method uses a wildcard for the cluster.
     *
     * @return The list of domains and server pairs that matches the filter conditions.
     * **/
    public final List<ServerDomain> buildServerDomainList(String machineName, String domainName,
                                                    String serverName, String clusterName)
    {
        // Unlike the other delegates, this declares no checked exceptions, so the catch only
        // rethrows unchecked ones.
        if (!buildServerDomainListIntercepted)
        {
            return __buildServerDomainList(machineName, domainName, serverName, clusterName);
        }
        try
        {
            instanceManager.onEntry(this,
                    "buildServerDomainList$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                    new Object[]{machineName, domainName, serverName, clusterName});
            List<ServerDomain> list = __buildServerDomainList(machineName, domainName, serverName, clusterName);
            instanceManager.onExit(this,
                    "buildServerDomainList$java_lang_String$java_lang_String$java_lang_String$java_lang_String", list);
            return list;
        }
        catch (Throwable e)
        {
            instanceManager.onError(this,
                    "buildServerDomainList$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
            throw e;
        }
    }



    /**
     * Returns null for a service built with the public no-argument constructor.
     */
    public ComponentInstance getComponentInstance() {
        return this.instanceManager;
    }

	/**
	 * The Component Instance.
	 */
	private InstanceManager instanceManager;


    /**
     * Passes null, which leaves all interception and field management off.
     */
    public DeployMeService() {
        this(null);
    }

	/**
	 * Constructor.
	 *
	 * @param im The instance manager.
	 */
	private DeployMeService(InstanceManager im) {
		// A non-null manager must be in place before any public method runs, because the flags are
		// read on every call.
		_setInstanceManager(im);
	}

	/**
	 * Called only from the constructor. A null manager returns at once, so every interception flag
	 * and instanceFieldManaged stay false, and every method and field access then skips the
	 * manager.
	 */
	private void _setInstanceManager(InstanceManager im) {
		// Without this early return, the getRegistredFields call below would fail on a null
		// manager.
		if (im == null) {
			return;
		}
		instanceManager = im;

		/******************************* FIELDS ****************************************/

		boolean fieldManaged = false;

		// A null set of registered fields leaves fieldManaged false, so the instance field is read
		// and written directly.
		Set registredFields = instanceManager.getRegistredFields();
		if (registredFields != null) {
			// "instance" is the field's own name. Renaming the field without changing this key
			// silently turns field management off.
			fieldManaged = registredFields.contains("instance");
		}

        /****************************** METHOD PRE/POST ************************************/
        Set methods = instanceManager.getRegistredMethods();
        // Each key is the method name followed by "$" and each parameter type, with dots replaced
        // by underscores. For example, deployMachine(URL, String) becomes
        // "deployMachine$java_net_URL$java_lang_String". A key must match the string passed to
        // onEntry/onExit/onError in that method exactly. Changing a signature means updating both
        // places.
        if (methods != null) {
            stringToUrlIntercepted = methods.contains("stringToUrl$java_lang_String"); //$NON-NLS-1$
            deployMachineUrlIntercepted = methods.contains("deployMachine$java_net_URL$java_lang_String"); //$NON-NLS-1$
            deployMachineStringIntercepted = methods.contains("deployMachine$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployMachineXmlIntercepted = methods.contains("deployMachineXml$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainClusterUrlIntercepted = methods.contains("deployDomainCluster$java_net_URL$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainClusterStringIntercepted = methods.contains("deployDomainCluster$java_lang_String$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainClusterXmlIntercepted = methods.contains("deployDomainClusterXml$java_lang_String$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainServerUrlIntercepted = methods.contains("deployDomainServer$java_net_URL$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainServerStringIntercepted = methods.contains("deployDomainServer$java_lang_String$java_lang_String$java_lang_String"); //$NON-NLS-1$
            deployDomainServerXmlIntercepted = methods.contains("deployDomainServerXml$java_lang_String$java_lang_String$java_lang_String"); //$NON-NLS-1$
            initForTestIntercepted = methods.contains("initForTest"); //$NON-NLS-1$
            loadTopologyUrlIntercepted = methods.contains("loadTopology$java_net_URL"); //$NON-NLS-1$
            loadTopologyStringIntercepted = methods.contains("loadTopology$java_lang_String"); //$NON-NLS-1$
            getTopologyIntercepted = methods.contains("getTopology"); //$NON-NLS-1$
            getClusterDaemonConfIntercepted = methods.contains("getClusterDaemonConf$java_lang_String$java_lang_String"); //$NON-NLS-1$
            // Nested types keep their "$" separators, so this key contains both "$" as a parameter
            // separator and "$" inside the type names.
            mergeClusterDaemonAndDomainConfIntercepted = methods.contains("mergeClusterDaemonAndDomainConf$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain$ClusterDaemons$ClusterDaemon$org_ow2_jasmine_deployme_generated_Topology$Domains$Domain"); //$NON-NLS-1$
            buildServerDomainListIntercepted = methods.contains("buildServerDomainList$java_lang_String$java_lang_String$java_lang_String$java_lang_String"); //$NON-NLS-1$
        }
        // Assigned after the method flags. Nothing in the constructor reads the instance field
        // before this point.
        instanceFieldManaged = fieldManaged;
	}

	private boolean stringToUrlIntercepted;

	private boolean deployMachineUrlIntercepted;

	private boolean deployMachineStringIntercepted;

	private boolean deployMachineXmlIntercepted;

	private boolean deployDomainClusterUrlIntercepted;

	private boolean deployDomainClusterStringIntercepted;

	private boolean deployDomainClusterXmlIntercepted;

	private boolean deployDomainServerUrlIntercepted;

	private boolean deployDomainServerStringIntercepted;

	private boolean deployDomainServerXmlIntercepted;

	private boolean initForTestIntercepted;

	private boolean loadTopologyUrlIntercepted;

	private boolean loadTopologyStringIntercepted;

	private boolean getTopologyIntercepted;

	private boolean getClusterDaemonConfIntercepted;

	private boolean mergeClusterDaemonAndDomainConfIntercepted;

	private boolean buildServerDomainListIntercepted;

	/**
	 * When true, the instance field is only a fallback and the live value comes from
	 * instanceManager.onGet/onSet. Always use __getinstance/__setinstance rather than the field.
	 */
	private boolean instanceFieldManaged;


	/**
	 * Before any deploy method or initForTest has stored a DeployMe, the unmanaged path returns
	 * null. The delegating methods below then throw NullPointerException.
	 */
	DeployMe __getinstance() {
	    return (!instanceFieldManaged) ? instance : (DeployMe) instanceManager.onGet(this, "instance");
	}

	/**
	 * Every deploy method and initForTest call this, replacing any earlier DeployMe, so only the
	 * most recent deployment is held.
	 */
	void __setinstance(DeployMe instance) {
	    if (!instanceFieldManaged) {
	        this.instance = instance;
	    } else {
	        instanceManager.onSet(this, "instance", instance);
	    }
	}

	private URL __stringToUrl(String path) {
	    URL urlXML = null;

	    // The path must not be null here, because new File rejects null. The String overloads
	    // check xmlPath before calling.
	    File topologyFile = new File(path);

	    // A directory or a missing path fails isFile and falls through to the resource lookup.
	    if (topologyFile.isFile())
	    {
	        try
	        {
	            urlXML = topologyFile.toURI().toURL();
	        }
	        catch (MalformedURLException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    else
	    {
	        urlXML = this.getClass().getClassLoader().getResource( path );
	    }

	    // Reached both when no resource was found and when a regular file failed to convert.
	    if (urlXML == null)
	    {
	        //A remote xml
	        System.out.println("The " + path +" is not a local file or resource.");
	        System.out.println("JASMINe Deploy ME will download it using Java URLConnections.");
	        try
	        {
	            // A path with no known protocol throws MalformedURLException. The error is only
	            // printed, and null is returned.
	            urlXML = new URL( path );
	        }
	        catch (MalformedURLException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    return urlXML;
	}

	private void __deployMachine(URL topologyUrl, String machine) throws SAXException, JAXBException, IOException {
	    if (topologyUrl == null)
	    {
	        throw new IllegalArgumentException(ERROR_TOPOLOGY_URL_NOT_SET);
	    }

	    if (machine == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_MACHINE_NAME_SET);
	    }

	    // DeployMe arguments are positional: topology, machine, domain, server, cluster. A machine
	    // deployment fills only the machine slot.
	    __setinstance(new DeployMe(topologyUrl, machine, null, null, null));
	}

	private void __deployMachine(String xmlPath, String machine) throws SAXException, JAXBException, IOException {
	    if (xmlPath == null)
	    {
	        throw new IllegalArgumentException(ERROR_XML_PATH_NOT_SET);
	    }

	    // Goes through the public URL overload so its interception and its null checks both apply.
	    // A null from stringToUrl is therefore reported as the topology URL message, and the
	    // machine name is checked there too.
	    this.deployMachine(this.stringToUrl(xmlPath), machine);
	}

	private void __deployMachineXml(String xmlTopology, String machine) throws SAXException, JAXBException, IOException {
	    if (xmlTopology == null )
	    {
	        throw new IllegalArgumentException();
	    }

	    if (machine == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_MACHINE_NAME_SET);
	    }

	    // Same slot layout as the URL machine deployment, with the topology passed as XML text.
	    __setinstance(new DeployMe(xmlTopology, machine, null, null, null));
	}

	private void __deployDomainCluster(URL topologyUrl, String domain, String cluster) throws SAXException, JAXBException, IOException {
	    if (topologyUrl == null)
	    {
	        throw new IllegalArgumentException(ERROR_TOPOLOGY_URL_NOT_SET);
	    }

	    if (domain == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_DOMAIN_NAME_SET);
	    }

	    if (cluster == null )
	    {
	        throw new IllegalArgumentException(ERROR_NO_CLUSTER_NAME_SET);
	    }

	    // Cluster deployment fills domain and the fifth (cluster) slot, leaving machine and server
	    // null.
	    __setinstance(new DeployMe(topologyUrl, null, domain, null, cluster));
	}

	private void __deployDomainCluster(String xmlPath, String domain, String cluster) throws SAXException, JAXBException, IOException {
	    if (xmlPath == null)
	    {
	        throw new IllegalArgumentException(ERROR_XML_PATH_NOT_SET);
	    }

	    // Same route as deployMachine(String, String): domain and cluster are validated by the URL
	    // overload.
	    this.deployDomainCluster(this.stringToUrl(xmlPath), domain, cluster);
	}

	private void __deployDomainClusterXml(String xmlTopology, String domain, String cluster) throws SAXException, JAXBException, IOException {
	    if (xmlTopology == null)
	    {
	        throw new IllegalArgumentException();
	    }

	    if (domain == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_DOMAIN_NAME_SET);
	    }

	    if (cluster == null )
	    {
	        throw new IllegalArgumentException(ERROR_NO_CLUSTER_NAME_SET);
	    }

	    // Same slot layout as the URL cluster deployment, with the topology passed as XML text.
	    __setinstance(new DeployMe(xmlTopology, null, domain, null, cluster));
	}

	private void __deployDomainServer(URL topologyUrl, String domain, String server) throws SAXException, JAXBException, IOException {
	    if (topologyUrl == null)
	    {
	        throw new IllegalArgumentException(ERROR_TOPOLOGY_URL_NOT_SET);
	    }

	    if (domain == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_DOMAIN_NAME_SET);
	    }

	    if (server == null )
	    {
	        throw new IllegalArgumentException(ERROR_NO_SERVER_NAME_SET);
	    }

	    // Server deployment fills domain and the fourth (server) slot, leaving machine and cluster
	    // null.
	    __setinstance(new DeployMe(topologyUrl, null, domain, server, null));
	}

	private void __deployDomainServer(String xmlPath, String domain, String server) throws SAXException, JAXBException, IOException {
	    if (xmlPath == null)
	    {
	        throw new IllegalArgumentException(ERROR_XML_PATH_NOT_SET);
	    }

	   // Same route as the other String overloads: domain and server are validated by the URL
	   // overload.
	   this.deployDomainServer(this.stringToUrl(xmlPath), domain, server);
	}

	private void __deployDomainServerXml(String xmlTopology, String domain, String server) throws SAXException, JAXBException, IOException {
	    if (xmlTopology == null)
	    {
	        throw new IllegalArgumentException();
	    }

	    if (domain == null)
	    {
	        throw new IllegalArgumentException(ERROR_NO_DOMAIN_NAME_SET);
	    }

	    if (server == null )
	    {
	        throw new IllegalArgumentException(ERROR_NO_SERVER_NAME_SET);
	    }

	    // Same slot layout as the URL server deployment, with the topology passed as XML text.
	    __setinstance(new DeployMe(xmlTopology, null, domain, server, null));
	}

	/**
	 * Uses the no-argument DeployMe, so no topology is loaded until loadTopology is called.
	 */
	private void __initForTest() {
	    __setinstance(new DeployMe());
	}

	/**
	 * Loads into the current DeployMe, so a deploy method or initForTest must have run first.
	 */
	private void __loadTopology(URL urlTopology) throws SAXException, JAXBException, IOException {
	    __getinstance().loadTopology(urlTopology);
	}

	private void __loadTopology(String xmlTopology) throws SAXException, JAXBException, IOException {
	    __getinstance().loadTopology(xmlTopology);
	}

	/**
	 * Returns whatever the current DeployMe holds, with no null check of its own.
	 */
	private Topology __getTopology() {
	    return __getinstance().getTopology() ;
	}

	private Topology.Domains.Domain.ClusterDaemons.ClusterDaemon __getClusterDaemonConf(String domainName, String clusterDaemonName) throws SAXException, JAXBException, IOException {
	    return __getinstance().getClusterDaemonConf(domainName, clusterDaemonName);
	}

	private Topology.Domains.Domain.ClusterDaemons.ClusterDaemon __mergeClusterDaemonAndDomainConf(Topology.Domains.Domain.ClusterDaemons.ClusterDaemon cd, Topology.Domains.Domain domainConf) throws SAXException, JAXBException, IOException {
	    return __getinstance().mergeClusterDaemonAndDomainConf(cd, domainConf);
	}

	/**
	 * Nulls are passed straight through; what they match is decided by DeployMe.
	 */
	private List<ServerDomain> __buildServerDomainList(String machineName, String domainName, String serverName, String clusterName) {
	    return __getinstance().buildServerDomainList(machineName, domainName, serverName, clusterName);
	}
}
