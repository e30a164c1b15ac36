/*
 * Collects facts about the running JVM and host for the start record. The getters return standard
 * system properties unchanged. The two network lookups catch every exception, log a warning and
 * fall back to null or to the addresses gathered so far.
 */
package io.velradex.onpremise.agents.infra.env;

import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;

/**
 * Reads the JVM and machine facts that the start record reports.
 */
@UtilityClass
public class JvmEnvInfoCollector {

    private static final Logger LOG = LogFactory.getLogger(JvmEnvInfoCollector.class);

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static String getJvmName() {
        return System.getProperty("java.vm.name");
    }

    public static String getArch() {
        return System.getProperty("os.arch");
    }

    public static String getOs() {
        return System.getProperty("os.name");
    }

    /**
     * Null when the local host name cannot be resolved.
     */
    public static String getMachineName() {
        try {
            // getHostName may need a name lookup. Any failure, not only UnknownHostException, ends
            // in the catch below.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LOG.warn("Failed to resolve the machine name: {}", e.toString());
            return null;
        }
    }

    /**
     * The addresses of every network interface that is up, loopback left out.
     */
    public static List<String> getIpAddresses() {
        List<String> addresses = new ArrayList<>();
        try {
            // An exception part way through the scan ends it. The addresses already collected are
            // still returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, and the loopback one, are skipped before their
                // addresses are read.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Both IPv4 and IPv6 addresses are added, in the order the interface lists
                    // them. An IPv6 text can carry a scope suffix such as "%eth0".
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed to read the IP addresses: {}", e.toString());
        }
        // Returns an empty list, not null, when nothing is found or the scan fails at once.
        return addresses;
    }
}
