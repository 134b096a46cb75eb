/*
 * Implements the INetwork callbacks using Java sockets and Android system services. Each socket id
 * maps to a TlsSocket in a shared static table. A socket connects over plain TCP, starts a reader
 * thread and a writer thread on its first write, and can later be upgraded in place to TLS, which
 * stops those threads and starts new ones on the encrypted streams. Writes go through a queue that
 * the writer thread drains, and the reader thread hands received bytes to onPacketReceived on the
 * singleton. The remaining methods report the network type, carrier, country, a UUID kept in an
 * app file and the cache folder, each as bytes.
 */
package net.ralmero;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.lanrodex.sdk.jni.INetwork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class NativeNetwork extends INetwork {

    /**
     * Owns one TCP connection and, after startTls, the TLS layer over it, along with the reader
     * and writer threads that move data for the current layer.
     */
    public static final class TlsSocket {
        public final int socketId;
        public Socket socket;
        public SSLSocket sslSocket;
        public OutputStream plainOut;
        public InputStream plainIn;
        public OutputStream sslOut;
        public InputStream sslIn;
        public Thread writeThread;
        public Thread readThread;
        /**
         * Both worker threads read this flag to know when to stop. It is set before they are
         * joined and cleared again before new threads start.
         */
        public volatile boolean closing;
        /**
         * Holds pending outgoing arrays and is also the monitor the writer waits on. Every access
         * is synchronized on it.
         */
        public final Queue<byte[]> writeQueue = new ArrayDeque<>();

        public TlsSocket(int socketId, String host, int port, boolean keepAlive) throws IOException {
            this.socketId = socketId;
            // Connects right away, so a failed connect throws out of the constructor.
            socket = new Socket(host, port);
            socket.setKeepAlive(keepAlive);
            // The 2000 ms read timeout wakes a blocked reader regularly so it can check closing,
            // which bounds how long joining it can take.
            socket.setSoTimeout(2000);
            closing = false;
        }

        /**
         * The thread is returned unstarted. The same buffer is reused for every read, so the
         * receiver sees its contents overwritten by the next read. The end of the stream (-1) is
         * delivered once and ends the thread.
         */
        public final Thread startReader(final InputStream in) {
            return new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;

                        while (!closing && bytesRead >= 0) {
                            try {
                                bytesRead = in.read(buffer);
                            } catch (SocketTimeoutException e) {
                                if (closing)
                                    return;

                                continue;
                            }

                            // Bytes read after closing was set are dropped instead of being
                            // delivered.
                            if (closing)
                                return;

                            getInstance().onPacketReceived(socketId, buffer, bytesRead);
                        }

                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }

        /**
         * Returns an unstarted thread that takes queued arrays one at a time and writes each with
         * a flush. A null or empty entry flushes and ends the thread. When closing is set, the
         * thread returns without removing the remaining entries, so they stay queued for the next
         * writer on this socket.
         */
        public final Thread startWriter(final OutputStream out) {
            return new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        while (!closing) {
                            byte[] next;

                            synchronized (writeQueue) {
                                // The loop handles waking with the queue still empty and rechecks
                                // closing after every notify.
                                while (!closing && writeQueue.isEmpty()) {
                                    try {
                                        writeQueue.wait();
                                    } catch (InterruptedException ex) {
                                        // keep waiting until data arrives or the socket is closing
                                    }
                                }

                                if (closing)
                                    return;

                                // The array is removed under the lock so the enqueueing thread and
                                // this one never touch the deque at once. The write itself happens
                                // outside the lock.
                                next = writeQueue.remove();
                            }

                            if (next == null || next.length == 0) {
                                out.flush();
                                return;
                            }

                            // retry the write on timeouts unless the socket is closing
                            while (true) {
                                try {
                                    out.write(next, 0, next.length);
                                    out.flush();
                                } catch (SocketTimeoutException e) {
                                    // A timeout while closing abandons the array being written.
                                    if (closing)
                                        break;
                                    continue;
                                }
                                break;
                            }
                        }

                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }

        /**
         * Stops the plain reader and writer, then wraps the connected socket in TLS for peerName
         * and starts fresh threads on the encrypted streams. Returns false if waiting for a thread
         * is interrupted or if the handshake or setup fails. Arrays still queued when the old
         * writer stopped are sent by the new writer, now over TLS.
         */
        public boolean startTls(String peerName) {
            closing = true;

            synchronized (writeQueue) {
                // Wakes a writer blocked in wait so it sees closing and returns.
                writeQueue.notify();
            }

            try {
                if (readThread != null) {
                    // The reader can take up to the 2000 ms read timeout to notice closing.
                    readThread.join();
                    readThread = null;
                }

                if (writeThread != null) {
                    writeThread.join();
                    writeThread = null;
                }

            } catch (InterruptedException ex) {
                ErrorLogger.log(ex);
                return false;
            }

            // Cleared before the new threads exist, since they would exit at once while it is set.
            closing = false;

            try {
                // The false autoClose argument keeps the underlying socket open when the TLS
                // socket closes, which is why close shuts both separately. The port is the one the
                // socket is already connected to.
                sslSocket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, peerName, socket.getPort(), false);
                // The handshake checks that the certificate was issued for peerName.
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                sslSocket.startHandshake();
                sslOut = sslSocket.getOutputStream();
                sslIn = sslSocket.getInputStream();

                readThread = startReader(sslIn);
                writeThread = startWriter(sslOut);

                readThread.start();
                writeThread.start();

            } catch (IOException ex) {
                ErrorLogger.log(ex);
                return false;

            } catch (NoSuchAlgorithmException ex) {
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        /**
         * Flushes the TLS stream once an upgrade has set it, otherwise the plain stream. With
         * neither set, it does nothing.
         */
        public void flush2() {
            try {
                if (sslOut != null)
                    sslOut.flush();
                else if (plainOut != null)
                    plainOut.flush();
            } catch (IOException ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * On the first write, when there is no writer yet, opens the plain streams and starts both
         * threads; later writes only queue. The array is queued as given, so a null or empty array
         * makes the writer flush and stop. Returns false only if the plain streams cannot be
         * opened.
         */
        public boolean enqueueWrite(byte[] data) {
            try {
                if (writeThread == null) {
                    plainOut = socket.getOutputStream();
                    plainIn = socket.getInputStream();

                    readThread = startReader(plainIn);
                    writeThread = startWriter(plainOut);

                    readThread.start();
                    writeThread.start();
                }

            } catch (IOException ex) {
                ErrorLogger.log(ex);
                return false;
            }

            synchronized (writeQueue) {
                writeQueue.add(data);
                // Wakes the writer if it is waiting on an empty queue.
                writeQueue.notify();
            }

            return true;
        }

        /**
         * Stops both threads before closing any stream, so neither uses a closed stream, then
         * closes the TLS layer before the plain socket beneath it. Errors are logged, not thrown.
         */
        public void close() {
            try {
                closing = true;

                synchronized (writeQueue) {
                    writeQueue.notify();
                }

                if (readThread != null) {
                    readThread.join();
                    readThread = null;
                }

                if (writeThread != null) {
                    writeThread.join();
                    writeThread = null;
                }

                if (sslOut != null) {
                    sslOut.close();
                    sslOut = null;
                }

                if (sslIn != null) {
                    sslIn.close();
                    sslIn = null;
                }

                if (sslSocket != null) {
                    sslSocket.close();
                    sslSocket = null;
                }

                if (plainOut != null) {
                    plainOut.close();
                    plainOut = null;
                }

                if (plainIn != null) {
                    plainIn.close();
                    plainIn = null;
                }

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

            } catch (IOException ex) {
                ErrorLogger.log(ex);

            } catch (InterruptedException ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Set through setContext. While it is null, the system queries return empty bytes and the
     * cache folder is ".".
     */
    public Context context;

    /**
     * Shared by socket id. Every access here is synchronized on the NativeNetwork instance.
     */
    public static SparseArray<TlsSocket> tlsSockets = new SparseArray<>();

    /**
     * Returns the one instance that InstanceHolder creates when first used.
     */
    public static NativeNetwork getInstance() {
        return InstanceHolder.get();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Connects before taking the lock, so a slow connect does not block other socket calls.
     * Returns 0 on success and -1 if the connection fails. The long port is narrowed to int, and
     * an existing entry with the same id is replaced in the table.
     */
    @Override public int createTlsSocket(int socketId, String host, long port, boolean keepAlive) {
        try {
            TlsSocket tlsSocket = new TlsSocket(socketId, host, (int) port, keepAlive);

            synchronized (NativeNetwork.this) {
                tlsSockets.put(socketId, tlsSocket);
            }

            return 0;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return -1;
        }
    }

    /**
     * Holds the lock while close joins the threads, so other socket calls wait until it finishes.
     * An unknown id is ignored.
     */
    @Override public synchronized void destroyTlsSocket(int socketId) {
        TlsSocket socket = tlsSockets.get(socketId);

        if (socket != null) {
            socket.close();
            tlsSockets.remove(socketId);
        }
    }

    /**
     * Returns 1 when the upgrade succeeds and 0 for an unknown id or a failed upgrade, unlike
     * createTlsSocket, where 0 means success.
     */
    @Override public synchronized int upgradeToSsl(int socketId, String host) {
        int ret = 0;
        TlsSocket tlsSocket = tlsSockets.get(socketId);

        if (tlsSocket != null && tlsSocket.startTls(host))
          ret = 1;

        return ret;
    }

    /**
     * Reports data.length as written once the array is queued, before any byte reaches the
     * network. A result of -1 means an unknown id or a failure to start the plain streams.
     */
    @Override public synchronized int writeData(int socketId, byte[] data) {
        TlsSocket socket = tlsSockets.get(socketId);
        int result = -1;

        if (socket != null) {
           if (socket.enqueueWrite(data))
               result = data.length;
        }

        return result;
    }

    @Override public synchronized void flush(int socketId) {
        TlsSocket socket = tlsSockets.get(socketId);

        if (socket != null)
            socket.flush2();
    }

    /**
     * Returns the lowercased type name of the active network, for example WIFI becomes wifi.
     * Returns empty bytes when there is no context, service or active network.
     */
    @Override public byte[] getNetworkType() {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo activeNetwork =connectivityManager.getActiveNetworkInfo();

                if (activeNetwork != null)
                    return activeNetwork.getTypeName().toLowerCase().getBytes();
            }
        }

        return "".getBytes();
    }

    /**
     * Operator name from the telephony service, or empty bytes without a context or service.
     */
    @Override public byte[] getCarrier() {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null)
                return telephonyManager.getNetworkOperatorName().getBytes();
        }

        return "".getBytes();
    }

    /**
     * Network country code from the telephony service, or empty bytes without a context or
     * service.
     */
    @Override public byte[] getCountry() {
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null)
                return telephonyManager.getNetworkCountryIso().getBytes();
        }

        return "".getBytes();
    }

    // Returns the stored UUID, creating the file when it does not exist yet.
    // Any failure or an invalid stored value ends in an empty result.
    @Override public byte[] getApplicationUUID() {
        if (context != null) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedIn = null;
            FileOutputStream fileOutputStream = null;

            try {
                final String vxFileName = "lanrodex_uuid.txt";
                fileInputStream = context.openFileInput(vxFileName);
                bufferedIn = new BufferedInputStream(fileInputStream);
                // A UUID string without its four hyphens is 32 hex characters, so a valid file
                // fills this buffer exactly. A shorter read or a non-hex byte falls through to the
                // delete below.
                byte[] data = new byte[32];

                if (data.length == bufferedIn.read(data) && IoUtils.isHex(data))
                    return data;

            } catch (FileNotFoundException e) {
                // Only a missing file leads to a new UUID; other read failures go to the generic
                // handler below.
                byte[] uuidAsBytes = UUID.randomUUID().toString().replaceAll("-", "").getBytes();

                try {
                    fileOutputStream = context.openFileOutput("lanrodex_uuid.txt", Context.MODE_PRIVATE);
                    fileOutputStream.write(uuidAsBytes);
                    // Returning here still runs both finally blocks, which close the output stream
                    // and skip the unopened input streams because they are null.
                    return uuidAsBytes;
                } catch (Exception ex) {
                    // A failed write continues to the delete below, which removes the file that
                    // was opened for writing.
                    ErrorLogger.log(ex);
                } finally {
                    IoUtils.closeQuietly(fileOutputStream);
                }

            } catch (Exception e) {
                ErrorLogger.log(e);

            } finally {
                // Closing bufferedIn also closes fileInputStream, which then closes again harmlessly.
                IoUtils.closeQuietly(bufferedIn, fileInputStream);
            }
        }

        // The file that was read, in the app's files directory, so the next call makes a new UUID.
        File file = context != null ? context.getFileStreamPath("lanrodex_uuid.txt") : new File("lanrodex_uuid.txt");

        // A failed delete is only logged, and the empty result is returned either way.
        if (file.exists() && !file.delete())
            ErrorLogger.log("failed to delete UUID file");

        return new byte[0];
    }

    /**
     * Absolute path of the cache directory as bytes, or "." without a context.
     */
    @Override public byte[] getCacheFolder() {
        if (context != null)
            return context.getCacheDir().getAbsolutePath().getBytes();
        return ".".getBytes();
    }

    /**
     * Creates the singleton when this holder class is first used, which happens through
     * getInstance.
     */
    public static final class InstanceHolder {
        public static NativeNetwork instance = new NativeNetwork();

        public static NativeNetwork get() {
            return instance;
        }
    }
}
