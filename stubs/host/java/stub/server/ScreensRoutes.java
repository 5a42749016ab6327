/*
 * Part of the stand-in server (see StandInServer): the answers for the screens (send message, feeds).
 */
package stub.server;

import java.io.IOException;

class ScreensRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
