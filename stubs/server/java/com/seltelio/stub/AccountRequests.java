/* Stand-in backend: the account requests (register, login, repass, outlogin, device, delect_login). */
package com.seltelio.stub;

class AccountRequests {
    static void register(BackendServer backend) {
    }
}
