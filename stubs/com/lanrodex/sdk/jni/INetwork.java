// Stand-in for the voice chat SDK's INetwork (not available here): the network calls the native
// side makes into Java. onPacketReceived, native in the SDK, here keeps what each socket received
// until received(socketId) takes it.
package com.lanrodex.sdk.jni;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class INetwork {
    // Own lock, not this: the subclass holds its lock while joining the reader threads that call in.
    private final Map<Integer, ByteArrayOutputStream> receivedData = new HashMap<>();

    public abstract int createTlsSocket(int socketId, String host, long port, boolean keepAlive);

    public abstract void destroyTlsSocket(int socketId);

    public abstract int upgradeToSsl(int socketId, String host);

    public abstract int writeData(int socketId, byte[] data);

    public abstract void flush(int socketId);

    public abstract byte[] getNetworkType();

    public abstract byte[] getCarrier();

    public abstract byte[] getCountry();

    public abstract byte[] getApplicationUUID();

    public abstract byte[] getCacheFolder();

    /** Appends the first bytesRead bytes of buffer (copied, the caller reuses it); nothing for bytesRead <= 0. */
    public void onPacketReceived(int socketId, byte[] buffer, int bytesRead) {
        if (bytesRead <= 0)
            return;
        synchronized (receivedData) {
            receivedData.computeIfAbsent(socketId, k -> new ByteArrayOutputStream()).write(buffer, 0, bytesRead);
        }
    }

    /** Takes what the socket received since the last call (empty when nothing). */
    public byte[] received(int socketId) {
        synchronized (receivedData) {
            ByteArrayOutputStream data = receivedData.remove(socketId);
            return data == null ? new byte[0] : data.toByteArray();
        }
    }
}
