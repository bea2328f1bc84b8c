/*
 * Runs the local proxy's accept loop on its own thread and serves each accepted client on a
 * separate daemon worker. Each worker builds one MaaHttpTransaction over the client's streams,
 * applies the current header compression type and hands it the service's listener. The server
 * socket and listener both come from FWMobService, so the service must open its socket before this
 * thread starts.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on the service's local proxy port until the socket closes; each client is
 * served by one MaaHttpTransaction on its own thread.
 */
public class AcceptThread extends Thread {
    private static final String TAG = AcceptThread.class.getSimpleName();

    /**
     * Checked before each accept; clearing it ends the loop only once the blocking accept returns,
     * which closing the server socket forces.
     */
    public volatile boolean running = true;

    private final FWMobService service;

    public AcceptThread(FWMobService service, Object unused) {
        this.service = service;
    }

    @Override
    public void run() {
        // Read once; if the service has no socket yet, the loop never runs and the thread ends at
        // once.
        ServerSocket serverSocket = FWMobService.getServerSocket(service);
        while (running && serverSocket != null && !serverSocket.isClosed()) {
            try {
                // When the socket closes, accept throws; the exception is logged and the loop's
                // isClosed check then stops the thread.
                final Socket client = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "MaaSDKProxyConnection");
                // Daemon workers do not keep the process alive after the rest of it has ended.
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                Logger.debug(TAG, "accept stopped", e);
            }
        }
    }

    private void serve(Socket client) {
        try {
            MaaHttpTransaction transaction = new MaaHttpTransaction(client.getInputStream(), client.getOutputStream());
            // Read from AccessConfig per connection, so a change reaches connections accepted
            // afterwards.
            transaction.setHeaderCompressionType(AccessConfig.headerCompressionType);
            transaction.execute(FWMobService.getListener(service));
        } catch (Exception e) {
            Logger.warn(TAG, "transaction error", e);
        } finally {
            // The client socket is closed after every transaction, whether it finished or threw.
            try {
                client.close();
            } catch (IOException e) {
                Logger.verbose(TAG, "close client error", e);
            }
        }
    }
}
