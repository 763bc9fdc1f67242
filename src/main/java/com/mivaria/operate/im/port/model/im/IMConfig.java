/*
 * An immutable snapshot of the connector config: nodes become "host:port" strings with weights,
 * and the heartbeat, reconnect, sync and report settings are copied over. Nodes.select picks a
 * node at random by weight, leaving out the address ImProvider reports as current unless it is the
 * only node.
 */
package com.mivaria.operate.im.port.model.im;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The connector config the server hands out: nodes, heartbeat, reconnect backoff, offline sync
 * and report settings, valid until its expiry time.
 */
public class IMConfig {

    private final Nodes nodes;
    private final double heartbeatDelay;
    private final PBThee.Config.ReportEvent report;
    private final boolean syncMessage;
    private final double initialReconnectDelay;
    private final double reconnectMultiplier;
    private final double maxReconnectDelay;
    private final double reconnectJitter;
    private final long lastUpdateTime;
    private final long expireTime;

    public IMConfig(PBThee.ConnectorNodeResp resp) {
        PBThee.Config config = resp.getConfig();
        List<String> addresses = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (PBThee.Node node : resp.getNodesList()) {
            addresses.add(node.getHost() + ":" + node.getPort());
            // Weights below 1 are raised to 1, so a node sent with weight 0 can still be chosen.
            weights.add(Math.max(1, node.getWeight()));
        }
        this.nodes = new Nodes(addresses, weights);
        // a config without a heartbeat gets the usual 30 s
        this.heartbeatDelay = config.getHeartbeatDelay() > 0 ? config.getHeartbeatDelay() : 30;
        this.report = config.getReportEvent();
        this.syncMessage = config.getSyncMessage();
        // The reconnect values are copied unchanged with no defaults, so a 0 from the server stays
        // 0.
        this.initialReconnectDelay = config.getInitialReconnectDelay();
        this.reconnectMultiplier = config.getReconnectMultiplier();
        this.maxReconnectDelay = config.getMaxReconnectDelay();
        this.reconnectJitter = config.getReconnectJitter();
        this.lastUpdateTime = config.getLastUpdateTime();
        this.expireTime = config.getExpireTime();
    }

    public Nodes getNodes() {
        return nodes;
    }

    /** In seconds. */
    public double getHeartbeatDelay() {
        return heartbeatDelay;
    }

    public PBThee.Config.ReportEvent getReport() {
        return report;
    }

    public boolean isSyncMessage() {
        return syncMessage;
    }

    public double getInitialReconnectDelay() {
        return initialReconnectDelay;
    }

    public double getReconnectMultiplier() {
        return reconnectMultiplier;
    }

    public double getMaxReconnectDelay() {
        return maxReconnectDelay;
    }

    public double getReconnectJitter() {
        return reconnectJitter;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /** Epoch milliseconds after which the config must be fetched again; 0 means it never expires. */
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public String toString() {
        return "IMConfig{nodes=" + nodes.addresses + ", heartbeatDelay=" + heartbeatDelay + ", syncMessage=" + syncMessage
                + ", reconnect=" + initialReconnectDelay + "*" + reconnectMultiplier + "<=" + maxReconnectDelay
                + "±" + reconnectJitter + ", lastUpdateTime=" + lastUpdateTime + ", expireTime=" + expireTime + '}';
    }

    /**
     * The nodes as "host:port", chosen by weight; another node than the current one is preferred.
     */
    public static class Nodes {
        private final List<String> addresses;
        private final List<Integer> weights;
        /**
         * One generator per Nodes instance, reused by each select.
         */
        private final Random random = new Random();

        public Nodes(List<String> addresses, List<Integer> weights) {
            this.addresses = addresses;
            this.weights = weights;
        }

        /**
         * Returns null only when the server sent no nodes.
         */
        public String select() {
            if (addresses.isEmpty()) {
                return null;
            }
            String current = ImProvider.getAddress();
            int total = 0;
            for (int i = 0; i < addresses.size(); i++) {
                // With a single node it counts even when it is the current one, so a lone node is
                // still returned.
                if (addresses.size() == 1 || !addresses.get(i).equals(current)) {
                    total += weights.get(i);
                }
            }
            // Weights are at least 1, so the total is 0 only when every one of several nodes
            // equals the current address; the current one is then kept.
            if (total == 0) {
                return current;
            }
            // Example: A(3), B(1), C(2) with A current gives total 3; pick 0 returns B (0-1<0),
            // and pick 1 or 2 returns C.
            int pick = random.nextInt(total);
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.size() == 1 || !addresses.get(i).equals(current)) {
                    pick -= weights.get(i);
                    if (pick < 0) {
                        return addresses.get(i);
                    }
                }
            }
            // Not reached in practice, since pick is below the total that the loop subtracts.
            return addresses.get(addresses.size() - 1);
        }
    }
}
