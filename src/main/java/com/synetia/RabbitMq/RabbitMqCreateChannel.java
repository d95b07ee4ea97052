/*
 * Runs in the background to rebuild or shut down the RabbitMq holder's connection and channel. An
 * open channel is always closed first, and a connection that is no longer open is aborted and
 * discarded. In close-only mode a live connection is then closed. Otherwise the surviving
 * connection is reused, or a new one is made from the factory, and a channel is opened on it; both
 * are stored back on the holder, each with a shutdown listener that only logs. onPostExecute
 * passes the Boolean result to the callback with a null error.
 */
package com.synetia.RabbitMq;

import android.os.AsyncTask;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.synetia.Utility.onAsynkTaskResult;

public class RabbitMqCreateChannel extends AsyncTask<String, Void, Boolean> {

    private String TAG = "RMQ";

    private onAsynkTaskResult<Boolean> callback;
    private RabbitMq rabbitMq;
    private boolean isCloseOnly;

    public RabbitMqCreateChannel(RabbitMq rabbitMq, boolean isCloseOnly, onAsynkTaskResult<Boolean> callback) {
        this.callback = callback;
        this.rabbitMq = rabbitMq;
        this.isCloseOnly = isCloseOnly;
    }

    /**
     * Returns false only when creating the connection or the channel throws; the close-only path
     * always returns true.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Log.i("MONITORING", "rabbitMq Re-Create Channel");
        Channel chnl = rabbitMq.getChannel();
        if (chnl != null) {
            if (chnl.isOpen()) {
                // Errors on close are ignored. The holder still points at this channel until a new
                // one is set below.
                try {
                    Log.i(TAG, "RabbitMq RabbitMqCreateChannel. CHANNEL ALIVE!!! But we close it... ");
                    chnl.close();
                } catch (Exception eClose) {
                    //empty exception
                }
            }
        }

        Connection conn = rabbitMq.getConnection();
        if (conn != null) {
            if (!conn.isOpen()) {
                Log.i(TAG, "RabbitMq RabbitMqCreateChannel. Connection ALREADY CLOSED: connection.isOpen()");
                Log.i("MONITORING", "Rabbit connection ALREADY CLOSED");
                try {
                    // abort releases the dead connection's resources; any exception it throws is
                    // ignored.
                    conn.abort();
                    Log.i("MONITORING", "Rabbit connection ALREADY ABORTED");
                } catch (Exception e) {
                    //empty exception
                }

                // Clearing the local reference forces a new connection in the open branch below.
                conn = null;
            }
        }

        // The holder keeps its reference to the closed connection. The next open sees that it is
        // not open and aborts it before making a new one.
        if (isCloseOnly) {
            if (conn != null) {
                if (conn.isOpen()) {
                    try {
                        Log.i(TAG, "RabbitMq RabbitMqCreateChannel. Connection ALIVE. we want to CLOSE IT ONLY.");
                        Log.i("MONITORING", "Rabbit close connection");
                        conn.close();

                    } catch (Exception e) {
                        //empty exception
                    }
                }
            }
        }
        else {
            try {
                if (conn == null) {
                    Log.i(TAG, "RabbitMq RabbitMqCreateChannel. Connection CREATE");
                    Log.i("MONITORING", "Rabbit CREATE connection");

                    conn = rabbitMq.getFactory().newConnection();
                }
                else {
                    Log.i(TAG, "RabbitMq RabbitMqCreateChannel. Connection RE USE");
                    Log.i("MONITORING", "Rabbit RE-USE connection");
                }

                // The connection is stored before the channel is created, so if channel creation
                // throws, the next open can reuse this connection.
                rabbitMq.setConnection(conn);

                conn.addShutdownListener(new ShutdownListener() {
                            @Override
                            public void shutdownCompleted(ShutdownSignalException cause) {
                                String message =  "CONNECTION.ShutDown: " + cause.getMessage();
                                Log.i(TAG, message);
                            }
                        }
                );

                Log.i(TAG, "RabbitMq RabbitMqCreateChannel. Channel CREATE");
                chnl = conn.createChannel();
                rabbitMq.setChannel(chnl);

                chnl.addShutdownListener(new ShutdownListener()
                        {
                            @Override
                            public void shutdownCompleted(ShutdownSignalException cause)
                            {
                                String message =  "CHANNEL.ShutDown: " + cause.getMessage();
                                Log.i(TAG, message);

                            }
                        }
                );
            }
            catch (Exception ei) {
                // Any failure while connecting or opening the channel ends the task with false,
                // and the holder's callback then marks it not ready to send.
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onResult(result, null);
    }
}
