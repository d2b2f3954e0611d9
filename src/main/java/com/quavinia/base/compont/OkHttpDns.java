/*
 * Resolves host names through the system resolver and remembers the latest non-empty answer for
 * each host. A later lookup that throws UnknownHostException returns that remembered list instead
 * of failing. The shared instance is meant to be handed to HTTP clients as their Dns.
 */
package com.quavinia.base.compont;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * DNS for the request client: the system resolver, keeping the last good answer of each host so
 * that a failing lookup falls back to it.
 */
public class OkHttpDns implements Dns {

    private static volatile OkHttpDns instance;

    /**
     * Holds a copy of each answer, and entries never expire, so a fallback answer may be
     * arbitrarily old.
     */
    private final ConcurrentHashMap<String, List<InetAddress>> lastGood = new ConcurrentHashMap<>();

    private OkHttpDns() {
    }

    public static OkHttpDns getInstance() {
        if (instance == null) {
            synchronized (OkHttpDns.class) {
                if (instance == null) {
                    instance = new OkHttpDns();
                }
            }
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
            if (addresses != null && !addresses.isEmpty()) {
                lastGood.put(hostname, new ArrayList<>(addresses));
            }
            return addresses;
        } catch (UnknownHostException e) {
            List<InetAddress> cached = lastGood.get(hostname);
            if (cached != null) {
                return cached;
            }
            throw e;
        }
    }
}
