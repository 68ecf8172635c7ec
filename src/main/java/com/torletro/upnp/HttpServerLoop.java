/*
 * Accepts connections on the owner's server socket in a loop and hands each one to a new
 * SocketHandler thread until isStop is set.
 */
package com.torletro.upnp;

import java.io.IOException;

import com.torletro.util2.Log2;

final class HttpServerLoop implements Runnable
{

    final UPnPHttpServer owner;

    public boolean isStop;

    public HttpServerLoop(UPnPHttpServer server)
    {
        owner = server;
        // Starts stopped; UPnPHttpServer.startHttpServer clears the flag before starting the
        // thread, otherwise run returns at once.
        isStop = true;
    }

    public void run()
    {
        // Listen for connections from UPnP devices
        while (isStop != true)
        {
            try
            {
                owner.clientSocket = owner.serverSocket.accept();
            }
            catch (IOException e)
            {
                // stopHttpServer sets isStop before closing the socket, so the resulting accept
                // failure ends the loop instead of being logged.
                if (isStop == true)
                {
                    Log2.debug("UPnPHttpServer", "[HufHttpServer] Http Server Stopped.");
                    break;
                }
                else
                {
                    e.printStackTrace();
                }
                continue;
            }

            Thread m_socketThread = new Thread(new SocketHandler(owner, owner.clientSocket, owner.xmlParser));
            m_socketThread.setName("socketThread");
            m_socketThread.start();
        }
    }
}
