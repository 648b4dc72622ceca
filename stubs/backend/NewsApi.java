// Part of the backend stand-in (see Backend): the paths of area G2: home, news channels, articles, topics, search.
package backend;

class NewsApi {

    static void register(Backend b) {
    }
}
