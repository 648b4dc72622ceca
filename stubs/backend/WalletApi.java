// Part of the backend stand-in (see Backend): the paths of area G6: account tab, sign-in, points, vouchers, balance, collection.
package backend;

class WalletApi {

    static void register(Backend b) {
    }
}
