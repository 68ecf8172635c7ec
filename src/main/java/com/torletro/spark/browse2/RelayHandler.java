package com.torletro.spark.browse2;

import android.util.Log;

import com.torletro.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DecimalFormat;

final class RelayHandler extends Thread
{
    /**
     * Server that supplies the error listener, the log writer and the handlers set used during
     * cleanup.
     */
    final RelayServer owner;
    private boolean running;
    private Socket socket;

    RelayHandler(RelayServer relayserver, Socket clientSocket)
    {
        super();
        owner = relayserver;
        running = true;
        setName(RelayServer.TAG + " Handler # " + clientSocket.getRemoteSocketAddress());
        socket = clientSocket;
    }

    public final void run() {
        InputStream inputstream = null;
        int i = 0;
        byte header[] = new byte[4];
        byte scratch[] = new byte[0x2000];
        // Caps each payload at 0x2000 = 8192 bytes; the length check below rejects anything
        // larger.
        byte payload[] = new byte[0x2000];
        byte typeByte[] = new byte[1];

        new DecimalFormat("0.000");
        new DecimalFormat("00000");
        DatagramSocket udpSocket = null;
        try {
            inputstream = socket.getInputStream();
            udpSocket = new DatagramSocket();
            // Datagrams are sent only to the loopback address, never to the TCP peer.
            InetAddress localhost = InetAddress.getByName("127.0.0.1");

            int j = 0;
            try {
                // Each frame: 4-byte UDP port, 4-byte payload length, then the payload.
                readFrames:
                {
                    // A null return from readExactly is treated as end of stream, which ends the
                    // loop normally.
                    while (ByteUtil.readExactly(inputstream, 4, scratch, header) != null) {

                        // Reads the port as an unsigned little-endian 32-bit value, then casts it
                        // to int.
                        int udpPort = (int) ByteUtil.readUInt32LE(header);
                        if (ByteUtil.readExactly(inputstream, 4, scratch, header) == null) {
                            Log.w(RelayServer.TAG, "End of stream in byte for payload length.");
                            break readFrames;
                        }

                        int length = (int) ByteUtil.readUInt32LE(header);
                        // Values above Integer.MAX_VALUE turn negative after the cast and are
                        // caught by length < 0. For example, bytes 00 20 00 00 give 8192, which is
                        // accepted, while 01 20 00 00 give 8193, which is rejected.
                        if (length < 0 || length > payload.length) {
                            Log.e(RelayServer.TAG, "Invalid payload length: " + length);
                            break readFrames;
                        }
                        if (ByteUtil.readExactly(inputstream, length, scratch, payload) == null) {
                            Log.e(RelayServer.TAG, "End of stream in byte for payload.");
                        } else {
                            // Only the first forwarded frame sets i, taking the low 7 bits of the
                            // payload's second byte.
                            if (i == 0) {
                                System.arraycopy(payload, 1, typeByte, 0, 1);
                                i = (int) ByteUtil.readUInt8(typeByte) & 127;
                            }
                            // After interrupt clears running, frames are still read from the
                            // stream but dropped instead of sent.
                            if (running)
                                udpSocket.send(new DatagramPacket(payload, length, localhost, udpPort));
                            else
                                Log.w(RelayServer.TAG, "Ignore packet cause of reset");

                            // Counts bytes of dropped frames as well as sent ones; the total is
                            // logged when reading stops.
                            j += length;
                        }
                    }

                    Log.w(RelayServer.TAG, "End of stream in byte for UDP port.");
                }
            } catch (Exception e) {
                Log.e(RelayServer.TAG, "Failed to read from input stream.", e);

                // Skips the listener once running is cleared, so a failure after interrupt is not
                // reported.
                if (running && owner.listener != null) {
                    owner.listener.onError2(e);
                }
            }
            Log.v(RelayServer.TAG, "Total size handled: " + j);
        } catch (Exception e) {
            Log.e(RelayServer.TAG, "RelayHandler failure.", e);
        } finally {
            // Runs on every path, including when opening the stream or the UDP socket fails.
            closeResources(inputstream, socket, udpSocket);
        }
    }

    private void closeResources(InputStream inputstream, Socket tcpSocket, DatagramSocket datagramsocket)
    {
        if(inputstream != null) {
            try {
                inputstream.close();
            } catch(IOException e) {
                Log.w(RelayServer.TAG, "Failed to close InputStream.");
            }
        }
        try {
            if(tcpSocket != null && !tcpSocket.isClosed()) {
                tcpSocket.close();
            }
        } catch(IOException ioexception) {
            Log.w(RelayServer.TAG, "Failed to close TCP Socket.");
        }

        if(datagramsocket != null && !datagramsocket.isClosed()) {
            datagramsocket.close();
        }

        if(owner.logWriter != null) {
            try {
                owner.logWriter.flush();
            } catch(Exception exception) { }
        }

        // The set is synchronized, so removal here is safe against the server adding other
        // handlers.
        owner.handlers.remove(this);
    }

    /**
     * Clears running before interrupting, which drops later frames and silences error reports.
     * Thread.interrupt does not unblock a read on a java.net socket, so a blocked read waits for
     * data or for the socket to close.
     */
    public final void interrupt() {
        running = false;
        super.interrupt();
    }
}
