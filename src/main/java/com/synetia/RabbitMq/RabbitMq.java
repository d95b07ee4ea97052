/*
 * Configures a RabbitMQ ConnectionFactory and holds the single connection and channel that send
 * tasks publish on. Opening or closing them is handed to a RabbitMqCreateChannel background task.
 * isBusy blocks a second synchronized open request while a task is in flight, and a failed network
 * check starts a 3-second window in which reconnect attempts return at once.
 */
package com.synetia.RabbitMq;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.synetia.Utility.onAsynkTaskResult;

/**
 * Holds one connection and channel and tracks whether a publish can be attempted. isReadyToSend
 * is only changed from the task callback, which runs on the main thread; createChannel is also
 * called from send tasks' background threads, so it is synchronized.
 */
public class RabbitMq {

    private ConnectionFactory factory;
    private Connection connection;
    private Channel channel;

    private ConnectivityManager cm;

    private String TAG = "RMQ";
    private boolean isReadyToSend = false;
    /**
     * volatile because it is read by send tasks' background threads and written by the main-thread
     * callback.
     */
    private volatile boolean isBusy = false;

    /**
     * Set only when the network check fails. It starts at 0, so before any such failure the
     * difference is huge and the first attempt is never throttled.
     */
    private long timestamp = 0;

    public RabbitMq(Context context, String username, String password, String host, String port, String virtualHost) {
        Log.i("ONOFF", this.getClass().getSimpleName() + " onCreate ");

        Log.i(TAG, "RabbitMq CREATED");
        factory = new ConnectionFactory();

        factory.setUsername(username);
        factory.setPassword(password);
        factory.setHost(host);
        factory.setVirtualHost(virtualHost);

        // An empty port leaves the client library's default port; a non-numeric value makes
        // parseInt throw NumberFormatException.
        if (!port.equals("")) {
            factory.setPort(Integer.parseInt(port));
        }

        // Heartbeat is in seconds, and the connection timeout is in milliseconds, so both are 30
        // seconds.
        factory.setRequestedHeartbeat(30);
        factory.setConnectionTimeout(30000);

        // With automatic recovery off, a dropped connection is rebuilt only through createChannel.
        factory.setAutomaticRecoveryEnabled(false);

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Returns without doing anything while an open or close task is still running.
     */
    public synchronized void createChannel() {
        if (isBusy)
            return;

        createChannel(false);
    }

    public void closeChannel() {
        // Skips both the isBusy check and the synchronization that the public open request uses.
        createChannel(true);
    }

    private void createChannel(final boolean isCloseOnly) {

        // A closed channel reference is dropped here so that it is not treated as usable.
        if (channel != null) {
            if (!channel.isOpen()) {
                channel = null;
                Log.i(TAG, "RabbitMq createChannel ALREADY CLOSED: channel.isOpen FALSE");
            }
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            long ts = System.currentTimeMillis();
            long df = ts - timestamp;
            // Example: a network failure at t=10000 ms means an attempt at 12000 (df 2000)
            // returns, while one at 13500 (df 3500) goes ahead.
            if (df < 3000) {
                Log.i(TAG, "RabbitMq createChannel 3sec timeout??????? For testing only...");
                Log.i("MONITORING", "rabbitMq Re-Create Channel - PLEASE WAIT...");

                return;
            }

            // Set before the task starts, so other synchronized callers see the flag and return.
            isBusy = true;
            new RabbitMqCreateChannel(this, isCloseOnly, new onAsynkTaskResult<Boolean>() {
                @Override
                public void onResult(Boolean result, Exception error) {
                    // A close always leaves the holder not ready; an open sets it to the task's
                    // success flag.
                    if (isCloseOnly)
                        isReadyToSend = false;
                    else
                        isReadyToSend = result;

                    isBusy = false;
                }
            }).execute();
        }
        else {
            Log.i("MONITORING", "rabbitMq Re-Create Channel - NO INTERNET");
            Log.i(TAG, "RabbitMq createChannel NO INTERNET");
            timestamp = System.currentTimeMillis();
        }
    }
}
