/*
 * Publishes one message per execute call on a background AsyncTask, using whatever channel the
 * RabbitMq holder has at that moment. The text is gzipped, and the plain form is sent instead only
 * when the character count is smaller than the compressed size. A missing channel, a closed
 * channel or a publish error produces "". A closed channel also asks the holder to reconnect, and
 * a publish error is passed to the callback. On success the original message text is returned to
 * the callback on the main thread.
 */
package com.synetia.RabbitMq;

import android.os.AsyncTask;
import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import com.synetia.Utility.onAsynkTaskResult;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class RabbitMqSendMessage {

    private onAsynkTaskResult<String> callback;

    private RabbitMq rabbitMq;

    private String TAG = "RMQ";

    private String slave_company_id;
    private String location;
    private Long timeLastSent = 0L;

    private AMQP.BasicProperties rabbitTextProps = new AMQP.BasicProperties(
            "text/plain",
            null,
            null,
            2, //delivery mode (2 - persistent)
            0, //priority
            null, null, null, null, null, null, null, null, null
    );

    /**
     * The content encoding "gzip" tells consumers to decompress the body; delivery mode 2 makes
     * the message persistent.
     */
    private AMQP.BasicProperties rabbitGzipProps = new AMQP.BasicProperties(
            "text/plain",
            "gzip",
            null,
            2, //delivery mode (2 - persistent)
            0, //priority
            null, null, null, null, null, null, null, null, null
    );

    public RabbitMqSendMessage(RabbitMq rabbitMq, onAsynkTaskResult<String> callback) {

        this.rabbitMq = rabbitMq;
        this.callback = callback;
    }


    // only the exchange and the message are used; the routing key is always empty
    public void execute(String exchange, String message, String routingKey, String queue) {
        new RabbitMqSendMessageTask(exchange, "", message).execute();
    }

    private class RabbitMqSendMessageTask extends AsyncTask<String, Void, String> {

        private String exchange;
        private String routingKey;
        private String message;
        /**
         * Each task keeps its own error, so overlapping sends cannot overwrite each other's.
         */
        private Exception error;

        public RabbitMqSendMessageTask(String exchange, String routingKey, String message) {
            this.exchange = exchange;
            this.routingKey = routingKey;
            this.message = message;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("ONOFF", this.getClass().getSimpleName() + " RabbitMqSendMessageTask " + "Send ");

            // Cleared at the start of each run, so a successful send reports a null error.
            error = null;

            try {
                Channel channel = rabbitMq.getChannel();
                // A channel that was never created gives "" with no error and no reconnect
                // request.
                if (channel == null)
                    return "";

                if (channel.isOpen()) {
                    Log.i(TAG, "RabbitMqSendMessage PACKED Send channel.isOpen TRUE");

                    ByteArrayOutputStream os = null;
                    try {
                        os = new ByteArrayOutputStream();
                        // gos.close() writes the gzip trailer, which must happen before os.size()
                        // and toByteArray() are read.
                        GZIPOutputStream gos = new GZIPOutputStream(os);
                        gos.write(message.getBytes("UTF-8"));
                        gos.close();
                    }
                    catch (Exception e) {
                        // The wrapped exception is caught by the outer catch below, so it reaches
                        // the callback as the error.
                        throw new RuntimeException(e);
                    }

                    // This compares characters with compressed bytes. gzip adds a fixed 18-byte
                    // header and trailer, so a 10-character message always comes out larger and is
                    // sent as text, while long repetitive text usually shrinks.
                    int msgTextLen = message.length();
                    int msgGzipLen = os.size();

                    Log.i(TAG, String.format("RabbitMqSendMessage PACKED NEW: %d GZIP: %d bytes", msgTextLen, msgGzipLen));
                    Log.i(TAG, String.format("RabbitMqSendMessage NEW: %s", message));

                    // When the two sizes are equal, the message is sent gzipped.
                    if (msgTextLen < msgGzipLen) {
                        // The plain path uses the default-charset getBytes() and the library's
                        // persistent text/plain properties.
                        Log.i(TAG, "RabbitMqSendMessage Sent as TEXT");
                        // text without GZIP
                        channel.basicPublish(exchange, routingKey, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes());
                    }
                    else {
                        Log.i(TAG, "RabbitMqSendMessage Sent as GZIP");
                        // with compression
                        channel.basicPublish(exchange, routingKey, rabbitGzipProps, os.toByteArray());
                    }
                }
                else{
                    Log.i(TAG, "RabbitMqSendMessage PACKED Send channel.isOpen FALSE");
                    // Only starts a reconnect. This message is not retried here, and the caller
                    // receives "" with a null error.
                    rabbitMq.createChannel();
                    return "";
                }
            } catch (Exception ei) {
                error = ei;
                return "";
            }

            // The message text itself is the success value seen by the callback.
            return message;
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread with this task's own result and error.
            if (callback != null)
                callback.onResult(result, error);
        }
    }

}
