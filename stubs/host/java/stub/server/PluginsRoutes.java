/*
 * Part of the stand-in server (see StandInServer): the answers for surveys, media and spot prices.
 */
package stub.server;

import java.io.IOException;

class PluginsRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
