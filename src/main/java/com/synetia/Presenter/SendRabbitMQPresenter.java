/*
 * Publishes text messages to a RabbitMQ exchange off the UI thread. setChannel and setLandingView
 * must be called before callSendServer, because the task publishes on the stored channel and
 * reports failures through the stored view. When a publish fails, the fourth and fifth
 * comma-separated fields of the message are logged through the view and a throttled toast is
 * shown.
 */
package com.synetia.Presenter;

import android.os.AsyncTask;
import android.widget.Toast;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.MessageProperties;
import com.synetia.Enum.Constant;
import com.synetia.Ui.LandingView;

import java.util.Calendar;

public class SendRabbitMQPresenter {

    private LandingView landingView;

    private Channel channel;

    public void callSendServer(String message, String address) {

        new SendServerWeb().execute(message, address);
    }

    public void setLandingView(LandingView landingView) {
        this.landingView = landingView;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    private class SendServerWeb extends AsyncTask<String, Void, Boolean> {

        private String error_msg = "Connection Closed...!";

        private String message;

        SendServerWeb() {
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                message = params[0];

                // The routing key is empty and the properties are persistent text/plain, and
                // getBytes() encodes the message with the platform default charset.
                channel.basicPublish(Constant.EXCHANGE_NAME, "",
                        MessageProperties.PERSISTENT_TEXT_PLAIN,
                        message.getBytes());

                return true;
            } catch (AlreadyClosedException e) {

                e.printStackTrace();

                return false;
            } catch (Exception e) {

                e.printStackTrace();

                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (!result) {

                // The message must have at least five comma-separated fields, otherwise reading
                // strings[4] throws.
                String[] strings = message.split(",");

                landingView.androidLogWebApiCall("FAILED_TO_SEND_RABBIT", strings[3], strings[4]);

                long difference = Calendar.getInstance().getTimeInMillis();

                // Throttle the failure toast
                if ((difference - Constant.TIME_DIFFERENCE) > 30 * 1000) {
                    Toast.makeText(landingView, error_msg, Toast.LENGTH_SHORT).show();

                    Constant.TIME_DIFFERENCE = difference;
                }

                if ((difference - Constant.PUSH_AND_EMAIL_TIME_DIFF) > Constant.PUSH_AND_EMAIL_TIME_INTERVAL) {
                    Constant.PUSH_AND_EMAIL_TIME_DIFF = difference;
                }

            }

        }

    }
}
