package org.ow2.jasmine.deployme.utils;

import org.ow2.jasmine.deployme.generated.Topology;

/**
 * One server of the topology, with the domain that holds it.
 */
public class ServerDomain
{
    /**
     * The server.
     * **/
    private final Topology.Domains.Domain.Servers.Server server;

    /**
     * The domain of the server.
     * **/
    private final Topology.Domains.Domain domain;

    /**
     * Constructor.
     *
     * @param server    The server.
     * @param domain    The domain of the server.
     * **/
    public ServerDomain(Topology.Domains.Domain.Servers.Server server, Topology.Domains.Domain domain)
    {
        // Stores the references as given, without copying; buildServerDomainList passes the domain
        // in which the server was found.
        this.server = server;
        this.domain = domain;
    }

    /**
     * @return The server.
     * **/
    public Topology.Domains.Domain.Servers.Server getServer()
    {
        return server;
    }

    /**
     * @return The domain of the server.
     * **/
    public Topology.Domains.Domain getDomain()
    {
        return domain;
    }
}
