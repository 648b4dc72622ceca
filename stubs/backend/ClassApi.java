// Part of the backend stand-in (see Backend): the paths of area G5: classroom, exams, grades, videos, services, discover, recommend.
package backend;

class ClassApi {

    static void register(Backend b) {
    }
}
