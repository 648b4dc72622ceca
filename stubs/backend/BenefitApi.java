// Part of the backend stand-in (see Backend): the paths of area G4: public benefit, moments, rankings, my service, my publish, votes.
package backend;

class BenefitApi {

    static void register(Backend b) {
    }
}
