/*
 * Part of the stand-in server (see StandInServer): the answers for device registration, plugins, push and statistics.
 */
package stub.server;

import java.io.IOException;

class CoreRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
