/* Stand-in backend: the VPN report upData. */
package com.seltelio.stub;

class VpnRequests {
    static void register(BackendServer backend) {
    }
}
