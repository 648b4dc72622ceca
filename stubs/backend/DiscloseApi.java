// Part of the backend stand-in (see Backend): the paths of area G3: disclosures, my disclosures, my comments.
package backend;

class DiscloseApi {

    static void register(Backend b) {
    }
}
