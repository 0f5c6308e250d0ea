/* Stand-in backend: notices, messages and the update check. */
package com.seltelio.stub;

class NoticeRequests {
    static void register(BackendServer backend) {
    }
}
