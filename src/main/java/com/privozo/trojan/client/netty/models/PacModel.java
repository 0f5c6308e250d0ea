package com.privozo.trojan.client.netty.models;

/**
 * One line of the PAC map: a domain and how it goes (1 through trojan, 0 direct).
 */
public class PacModel {
    private String domainName;
    private int proxyMode;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public int getProxyMode() {
        return proxyMode;
    }

    public void setProxyMode(int proxyMode) {
        this.proxyMode = proxyMode;
    }
}
