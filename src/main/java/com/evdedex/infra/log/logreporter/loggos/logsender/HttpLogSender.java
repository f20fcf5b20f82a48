/*
 * Posts a batch of log messages as one JSON array to a per-domain endpoint over HTTP, then reports
 * the outcome through the inherited callback field. Input is checked first, and each message is
 * turned into a JSON object in list order. The request is then handed to the HTTP handler to run,
 * and the result arrives later through the request callback.
 */
package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.body.LPJSONArrayBody;
import com.evdedex.infra.network.http.request.HttpPostRequest;

import java.util.List;

import org.json.JSONArray;

public class HttpLogSender extends LogSender {

    private static final String LOGGOS_URL = "https://%s/api/loggos/log/";
    public static final String TAG = HttpLogSender.class.getSimpleName();

    @Override
    public void sendBulk(String domain, final List<LoggosMessage> messages) {
        // A null domain, or a null or empty list, ends the call with only a debug log, so no
        // request is made and the callback is not invoked.
        if (domain == null || messages == null || messages.isEmpty()){
            LPMobileLog.d(TAG, "sendBulk: domain or message is empty. Did not send log");
            return;
        }
        JSONArray jsonArray= new JSONArray();
        for(LoggosMessage message: messages){
            jsonArray.put(message.toJsonObject());

        }
        HttpPostRequest request = new HttpPostRequest(String.format(LOGGOS_URL, domain));
        request.setBody(new LPJSONArrayBody(jsonArray));
        request.setCallback(new ICallback<String, Throwable>() {
            @Override
            public void onSuccess(String response) {
                LPMobileLog.i(TAG, "SendBulk onSuccess: Sent to loggos successfully " + response);
                if(mCallback != null) {
                    mCallback.onSuccess();
                }
            }

            @Override
            public void onError(Throwable exception) {
                LPMobileLog.d(TAG, "SendBulk onError: " + exception);
                if(mCallback != null) {
                    // The same list that was sent is handed back together with the error.
                    mCallback.onError(messages, exception);
                }

            }
        });

        HttpHandler.execute(request);
    }
}
