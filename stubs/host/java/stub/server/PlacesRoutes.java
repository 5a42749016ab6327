/*
 * Part of the stand-in server (see StandInServer): the answers for categories, locations, contacts, information and business hours.
 */
package stub.server;

import java.io.IOException;

class PlacesRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
