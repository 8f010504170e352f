package app.portkey

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds xray configs from a channel's profile json: the tunnel config with a
 * TUN inbound, optional fragmentation and mux, direct routes for the server
 * addresses, DNS routing and QUIC/IPv6 blocks, plus the sing-box bridge,
 * blackhole and probe configs.
 */
object ConfigBuilder {
    const val MTU = 1400
    const val TUN6_ADDRESS = "fd66:66:66::1"
    const val TUN6_PREFIX = 128

    /**
     * Comma separated and split in resolverServers, so an entry must not contain a comma.
     */
    private const val DOH_SERVERS = "https://1.1.1.1/dns-query,https://8.8.8.8/dns-query"
    /** Domain the sniff self-test requests; it is routed direct. */
    const val SNIFF_TEST_DOMAIN = "api.ipify.org"

    private const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val BLOCK_TAG = "block"

    /** Protocols that get mux, unless their transport muxes on its own. */
    private val MUXABLE = setOf("vless", "vmess", "trojan", "shadowsocks")
    private val OWN_MUX = setOf("xhttp", "splithttp", "kcp")

    /**
     * The channel's own setting wins; null falls back to the tuning default.
     */
    fun fragmentWanted(channel: Channel, tuning: Tuning) = channel.fragment ?: tuning.fragment

    /**
     * DNS is routed when the channel carries no UDP, or when tuning asks for it everywhere.
     */
    fun dnsWanted(channel: Channel, tuning: Tuning) = !channel.carriesUdp || tuning.dnsEverywhere

    /**
     * A null channel setting means TCP streams are not muxed.
     */
    fun muxWanted(channel: Channel) = channel.mux ?: false

    /** TLS hello fragmentation on the first functional outbound. Outbounds
     *  that already have a tcp finalmask are left untouched. */
    fun applyFragment(profile: JSONObject): JSONObject {
        val outbounds = profile.optJSONArray("outbounds") ?: return profile
        // Non-object entries in outbounds are ignored.
        val list = (0 until outbounds.length()).mapNotNull { outbounds.optJSONObject(it) }
        // A missing protocol reads as "" and is skipped like freedom and blackhole.
        val target =
            list.firstOrNull { it.optString("protocol") !in setOf("freedom", "blackhole", "") }
                ?: return profile

        // When streamSettings is absent, a fresh object is built and attached at the end.
        val streamSettings = target.optJSONObject("streamSettings") ?: JSONObject()
        val finalmask = streamSettings.optJSONObject("finalmask")
        // An existing tcp finalmask wins. A finalmask without tcp keeps its other keys and gains
        // tcp.
        if (finalmask != null && finalmask.has("tcp")) return profile

        val mask = finalmask ?: JSONObject()
        mask.put(
            "tcp",
            JSONArray().put(
                JSONObject()
                    .put("type", "fragment")
                    .put(
                        "settings",
                        JSONObject()
                            .put("packets", "tlshello")
                            .put("lengths", JSONArray().put("100-200"))
                            .put("delays", JSONArray().put("10-20"))
                            .put("maxSplit", "3-6"),
                    ),
            ),
        )
        streamSettings.put("finalmask", mask)
        target.put("streamSettings", streamSettings)
        // The profile is changed in place; the same object is returned.
        return profile
    }

    /** Enables mux on muxable outbounds whose transport has no mux of its own.
     *  UDP/443 over XUDP is rejected. An outbound with its own mux block is
     *  left as it is. */
    fun applyMux(profile: JSONObject, streams: Boolean = false): JSONObject {
        val outbounds = profile.optJSONArray("outbounds") ?: return profile
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            // An existing mux block is kept as is, even a disabled one.
            if (ob.optString("protocol") !in MUXABLE || ob.has("mux")) continue
            // A missing network reads as "", which is not in OWN_MUX, so such outbounds get mux.
            val network = ob.optJSONObject("streamSettings")?.optString("network") ?: ""
            if (network in OWN_MUX) continue
            // concurrency -1 = XUDP only; 8 also muxes TCP streams.
            ob.put(
                "mux",
                JSONObject()
                    .put("enabled", true)
                    .put("concurrency", if (streams) 8 else -1)
                    .put("xudpConcurrency", 16)
                    .put("xudpProxyUDP443", "reject"),
            )
        }
        return profile
    }

    /**
     * The JSON config for the tunnel. [tunFd] (when not negative) is the open
     * TUN descriptor, passed to the core through the config's env.
     */
    fun forTunnel(
        channel: Channel,
        extraDirectIps: List<String> = emptyList(),
        tuning: Tuning = Tuning(),
        logLevel: String = "warning",
        tunFd: Int = -1,
    ): String {
        // The copy is a separate tree, so the changes from applyFragment, applyMux and proxyTag
        // (which may add a tag) never reach channel.config.
        val full = copyOf(channel.config)
        if (fragmentWanted(channel, tuning)) applyFragment(full)
        // applyMux runs even when muxWanted is false. Eligible outbounds then still get mux with
        // concurrency -1 (XUDP only); the flag only decides whether TCP streams are muxed too.
        applyMux(full, muxWanted(channel))
        applyTunFd(full, tunFd)

        // Access logging is turned off; only the core log at logLevel remains.
        full.put("log", JSONObject().put("loglevel", logLevel).put("access", "none"))

        // The profile's own inbounds are replaced by the TUN inbound.
        full.put("inbounds", JSONArray().put(tunInbound(tuning.sniff)))

        // A null tag (no functional outbound) skips the DNS rules below.
        val proxyTag = proxyTag(full)
        ensureOutbound(full, DIRECT_TAG) {
            JSONObject().put("tag", DIRECT_TAG).put("protocol", "freedom")
        }
        ensureOutbound(full, BLOCK_TAG) {
            JSONObject().put("tag", BLOCK_TAG).put("protocol", "blackhole")
        }
        // Server addresses and the extra IPs go direct so the proxy does not
        // route its own connections through the tunnel.
        val directRules = directRules((channel.serverAddresses() + extraDirectIps).distinct())

        // The sniff self-test domain goes direct.
        if (tuning.sniff) directRules.put(sniffTestRule())

        // DNS from the built-in resolver goes through the proxy; port 53 goes
        // to the dns outbound.
        if (dnsWanted(channel, tuning) && proxyTag != null) {
            addAll(directRules, dnsRules(full, proxyTag, channel))
        }

        // UDP 443 (QUIC) is blocked, so browsers fall back to TCP.
        directRules.put(quicRule())

        // IPv6 destinations are blocked.
        directRules.put(blockIp6Rule())

        // Rule order is direct, sniff test, DNS, QUIC, IPv6 block, then the profile's rules. The
        // direct rules sit above the ::/0 block, so an IPv6 server literal still goes direct.
        prependRules(full, directRules)
        return full.toString()
    }

    /** DNS routing for a channel with DNS inside the tunnel.
     *
     *  Without a "dns" block of its own, the profile gets one: a channel that
     *  carries no UDP reaches the configured resolver over tcp://, and the DoH
     *  servers follow it. */
    private fun dnsRules(full: JSONObject, proxyTag: String, channel: Channel): JSONArray {
        ensureOutbound(full, "dns-out") {
            JSONObject().put("tag", "dns-out").put("protocol", "dns")
                .put("settings", JSONObject().put("nonIPQuery", "drop"))
        }

        // USE_IP4: only A records are queried.
        val dnsObj = full.optJSONObject("dns")
        // A profile's own dns block is kept. Only a missing tag is set, so the inboundTag rule
        // below can match its queries.
        if (dnsObj == null) {
            full.put(
                "dns",
                JSONObject()
                    .put("tag", "dns-query")
                    .put("queryStrategy", "USE_IP4")
                    .put("servers", resolverServers(channel)),
            )
        } else if (dnsObj.optString("tag").isEmpty()) {
            dnsObj.put("tag", "dns-query")
        }

        return JSONArray()
            .put(rule().put("inboundTag", JSONArray().put("dns-query")).put("outboundTag", proxyTag))
            .put(rule().put("port", 53).put("outboundTag", "dns-out"))
    }

    private fun resolverServers(channel: Channel): JSONArray {
        val servers = JSONArray()
        channel.resolver?.let {
            servers.put(if (!channel.carriesUdp) "tcp://$it:53" else it)
        }
        DOH_SERVERS.split(",").forEach { servers.put(it) }
        return servers
    }

    private fun quicRule() =
        rule().put("network", "udp").put("port", 443).put("outboundTag", BLOCK_TAG)

    /** Sends the sniff self-test domain out directly. */
    private fun sniffTestRule() =
        rule().put("domain", JSONArray().put("full:$SNIFF_TEST_DOMAIN"))
            .put("outboundTag", DIRECT_TAG)

    private fun blockIp6Rule() =
        rule().put("ip", JSONArray().put("::/0")).put("outboundTag", BLOCK_TAG)

    private fun tunInbound(sniff: Boolean): JSONObject {
        val inbound = JSONObject()
            .put("tag", "tun-in")
            .put("port", 0)
            .put("protocol", "tun")
            .put("settings", JSONObject().put("name", "tun0").put("mtu", MTU))
        if (sniff) {
            inbound.put(
                "sniffing",
                JSONObject()
                    .put("enabled", true)
                    .put("destOverride", JSONArray().put("http").put("tls"))
                    .put("routeOnly", true),
            )
        }
        // routeOnly: routing sees the sniffed domain but the dial still uses the
        // IP the client asked for.
        return inbound
    }

    /** Direct rules for the given servers: address literals and domains get
     *  separate rules. */
    private fun directRules(servers: List<String>): JSONArray {
        val rules = JSONArray()
        // An empty list yields an empty array; callers still append their own rules to it.
        if (servers.isEmpty()) return rules
        val (ips, domains) = servers.partition { isAddressLiteral(it) }
        if (ips.isNotEmpty()) {
            rules.put(
                rule()
                    .put("outboundTag", DIRECT_TAG)
                    .put("ip", JSONArray().also { arr -> ips.forEach { arr.put(it) } }),
            )
        }
        if (domains.isNotEmpty()) {
            // full: matches that exact host, not every domain that merely ends
            // with it.
            rules.put(
                rule()
                    .put("outboundTag", DIRECT_TAG)
                    .put("domain", JSONArray().also { arr -> domains.forEach { arr.put("full:$it") } }),
            )
        }
        return rules
    }

    /**
     * Passes the open TUN descriptor to the core as `env["xray.tun.fd"]`.
     * A negative [fd] leaves the profile untouched.
     */
    internal fun applyTunFd(profile: JSONObject, fd: Int) {
        // Zero is a valid descriptor, so only negative values mean no fd.
        if (fd < 0) return
        // Other env entries of the profile are kept.
        val env = profile.optJSONObject("env") ?: JSONObject()
        // The descriptor is stored as a string value.
        env.put("xray.tun.fd", fd.toString())
        profile.put("env", env)
    }

    /** Whether a target is an address literal rather than a domain: anything
     *  with a ':' counts as IPv6, and dotted IPv4 may carry a prefix length. */
    internal fun isAddressLiteral(value: String): Boolean =
        value.contains(':') || value.matches(Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){3}(/[0-9]{1,2})?$"))

    /**
     * Config that sends the TUN traffic to the sing-box fallback through a
     * local SOCKS5 outbound at 127.0.0.1:[socksPort] with [credentials].
     *
     * The routing mirrors [forTunnel]: direct rules, the sniff self-test rule,
     * DNS rules and the IPv6 block. Without UDP support all UDP is blocked;
     * otherwise QUIC is blocked only when every direct target is an address
     * literal.
     */
    fun forSingboxBridge(
        channel: Channel,
        socksPort: Int,
        credentials: Pair<String, String>,
        extraDirectIps: List<String> = emptyList(),
        tuning: Tuning = Tuning(),
        logLevel: String = "warning",
        tunFd: Int = -1,
    ): String {
        val outbounds = JSONArray()
            .put(
                JSONObject().put("tag", PROXY_TAG).put("protocol", "socks").put(
                    "settings",
                    JSONObject().put(
                        "servers",
                        JSONArray().put(
                            JSONObject()
                                .put("address", "127.0.0.1")
                                .put("port", socksPort)
                                .put(
                                    "users",
                                    JSONArray().put(
                                        JSONObject()
                                            .put("user", credentials.first)
                                            .put("pass", credentials.second)
                                            .put("level", 0),
                                    ),
                                ),
                        ),
                    ),
                ),
            )
            .put(JSONObject().put("tag", DIRECT_TAG).put("protocol", "freedom"))
            .put(JSONObject().put("tag", BLOCK_TAG).put("protocol", "blackhole"))

        val full = JSONObject()
            .put("log", JSONObject().put("loglevel", logLevel).put("access", "none"))
            .put("inbounds", JSONArray().put(tunInbound(tuning.sniff)))
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs"))

        applyTunFd(full, tunFd)

        // Duplicates are removed so each address appears once in the direct rule.
        val directIps = (channel.serverAddresses() + extraDirectIps).distinct()
        val rules = directRules(directIps)
        if (tuning.sniff) rules.put(sniffTestRule())

        // The outbounds here are fixed, so DNS always goes to the local SOCKS outbound.
        if (dnsWanted(channel, tuning)) {
            addAll(rules, dnsRules(full, PROXY_TAG, channel))
        }

        rules.put(blockIp6Rule())
        // With no UDP, blocking all UDP also covers QUIC. An empty direct list passes all(), so
        // QUIC is then blocked too.
        when {
            !channel.carriesUdp ->
                rules.put(rule().put("network", "udp").put("outboundTag", BLOCK_TAG))
            directIps.all { isAddressLiteral(it) } -> rules.put(quicRule())
            // Otherwise QUIC stays open.
        }
        // routing was created above, so this always sets rules and replaces none.
        full.optJSONObject("routing")?.put("rules", rules)

        return full.toString()
    }

    /**
     * Config with a TUN inbound whose only outbound is a blackhole, so every
     * connection through the tunnel is dropped.
     */
    fun forBlackhole(tunFd: Int = -1): String =
        JSONObject()
            .put("log", JSONObject().put("loglevel", "warning").put("access", "none"))
            .put("inbounds", JSONArray().put(tunInbound(false)))
            .put("outbounds", JSONArray().put(JSONObject().put("tag", BLOCK_TAG).put("protocol", "blackhole")))
            .also { applyTunFd(it, tunFd) }
            .toString()

    /** Config for probing the channel: the profile with fragmentation and mux
     *  as the tunnel would apply them, logging off and no inbounds. */
    fun forProbe(channel: Channel, tuning: Tuning = Tuning()): String {
        val full = copyOf(channel.config)
        // Mirror what the tunnel is going to run: fragmentation and mux shape
        // the connections.
        if (fragmentWanted(channel, tuning)) applyFragment(full)
        applyMux(full, muxWanted(channel))
        full.put("log", JSONObject().put("loglevel", "none"))
        // No inbounds, so the probe config opens no listeners.
        full.put("inbounds", JSONArray())
        return full.toString()
    }

    private fun rule() = JSONObject().put("type", "field")

    /**
     * Prepends the rules to routing.rules so they win over the profile's own
     * rules further down.
     */
    private fun prependRules(profile: JSONObject, head: JSONArray) {
        // An empty head leaves routing untouched, even when the profile has none.
        if (head.length() == 0) return
        // A profile without routing gets one with domainStrategy AsIs.
        val routing = profile.optJSONObject("routing") ?: JSONObject().put("domainStrategy", "AsIs")
        val existing = routing.optJSONArray("rules") ?: JSONArray()
        val merged = JSONArray()
        for (i in 0 until head.length()) merged.put(head.get(i))
        for (i in 0 until existing.length()) merged.put(existing.get(i))
        profile.put("routing", routing.put("rules", merged))
    }

    /** Tag of the first outbound that is not freedom, blackhole or dns; an
     *  untagged one is tagged "proxy". */
    private fun proxyTag(profile: JSONObject): String? {
        val outbounds = profile.optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.optJSONObject(i) ?: continue
            // dns is skipped as well, so the dns-out outbound is never taken as the proxy. An
            // untagged match is tagged in place on the profile passed in.
            if (ob.optString("protocol") in setOf("freedom", "blackhole", "dns", "")) continue
            val tag = ob.optString("tag")
            if (tag.isNotEmpty()) return tag
            ob.put("tag", PROXY_TAG)
            return PROXY_TAG
        }
        return null
    }

    /** Adds the outbound made by [build] only when no outbound already carries
     *  [tag]. */
    private fun ensureOutbound(profile: JSONObject, tag: String, build: () -> JSONObject) {
        // The outbounds array is created and attached when the profile has none.
        val arr = profile.optJSONArray("outbounds")
            ?: JSONArray().also { profile.put("outbounds", it) }
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped; only an exact tag match counts.
            if (arr.optJSONObject(i)?.optString("tag") == tag) return
        }
        arr.put(build())
    }

    private fun addAll(target: JSONArray, other: JSONArray) {
        for (i in 0 until other.length()) target.put(other.get(i))
    }

    /**
     * Serialising and parsing again gives a copy that shares no nested objects with the source.
     */
    private fun copyOf(source: JSONObject) = JSONObject(source.toString())
}
