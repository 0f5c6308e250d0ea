/* Stand-in backend: shop, pay and share requests. */
package com.seltelio.stub;

class ShopRequests {
    static void register(BackendServer backend) {
    }
}
