/*
 * Part of the stand-in server (see StandInServer): the answers for login, BankID and PFU.
 */
package stub.server;

import java.io.IOException;

class AuthRoutes implements StandInServer.Route {

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        return null;
    }
}
