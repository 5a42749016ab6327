/*
 * Part of the stand-in server (see StandInServer): the answers for messages, categories, contacts, business hours and debug.
 */
package stub.server;

import java.io.IOException;

class ContentRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
