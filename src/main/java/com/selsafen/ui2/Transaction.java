/*
 * Lets a logged-in user transfer an amount to another account. transactAcc checks that both fields
 * are filled, then starts TransferTask. Its background step builds a JSON payload from the saved
 * login credentials and the two fields. It Base64-encodes the payload into a single form field and
 * posts it through HTTP_Post. The reply becomes a short message that onPostExecute shows as a
 * toast.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quatafen.voize.app.R;
import com.selsafen.utils.HTTP_Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Activity {
    EditText toAccNo, Amt_account;
    Button transact;
    SharedPreferences sharedPreferences;
    /**
     * Same key strings StartActivity uses for the saved username and password, so the payload
     * carries the credentials stored at login.
     */
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String TRANSFER_URL = "https://transfer-service.example/transferamount";
    final Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        toAccNo = (EditText) this.findViewById(R.id.to_acc_no);
        transact = (Button) this.findViewById(R.id.transactButton);
        Amt_account = (EditText) this.findViewById(R.id.amt_transact);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    }

    public void transactAcc(View v) {

        // The account number is checked before the amount. Only the first empty field gets a
        // dialog, and no request is sent until both are filled.
        if (toAccNo.getText().toString().equals("")) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Transaction.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter Account Number !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else if (Amt_account.getText().toString().equals("")) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Transaction.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter Amount !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            // The account number is passed as the task parameter; postData reads the amount from
            // its field.
            new TransferTask().execute(toAccNo.getText().toString());
        }
    }

    private class TransferTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Any exception that escapes postData becomes an empty string, so the toast then shows
            // no text.
            String postData = null;

            try {
                postData = postData(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                postData = "";
            }
            return postData;
        }

        @Override
        protected void onPostExecute(String result) {
            // show the result of the transfer
            Toast.makeText(getApplicationContext(), result,
                    Toast.LENGTH_LONG).show();
            Log.e(" message", "");

        }

        /**
         * Both EditTexts are read when the task runs on its worker thread, so the values sent are
         * those at that moment, not when the button was pressed.
         */
        public String postData(String valueIWantToSend)
                throws Exception {
            // Created a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(TRANSFER_URL);
            try {

                String response, Amt_acc, to_acc_no, payloadJson;
                Amt_acc = Amt_account.getText().toString();
                to_acc_no = toAccNo.getText().toString();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                Log.e(" AMOUNT =", Amt_acc);
                JSONObject payload = new JSONObject();
                // subscriberId and subscriberPwd come from preferences, and are empty when
                // missing. to and amount are sent as typed strings, so an amount of "50" stays the
                // string "50".
                payload.put("subscriberId", sharedPreferences.getString(PREF_USERNAME, ""));
                payload.put("subscriberPwd", sharedPreferences.getString(PREF_PASSWORD, ""));
                payload.put("to", to_acc_no);
                payload.put("amount", Amt_acc);
                payloadJson = payload.toString();

                // Base64.DEFAULT wraps long output and ends it with a newline. The encoded text is
                // sent as the single form field named key.
                nameValuePairs.add(new BasicNameValuePair("key", Base64.encodeToString(payloadJson.getBytes(), Base64.DEFAULT)));


                response = HTTP_Post.postData(TRANSFER_URL, nameValuePairs);

                Log.e(" message", response.toString());

                JSONObject jsonResponse;

                try {

                    jsonResponse = new JSONObject(response);

                    Log.e(" message", jsonResponse.getString("message"));

                    // A code of 200 returns the server message. Otherwise, the
                    // insufficient-balance and negative-value messages pass through unchanged. The
                    // missing-master-pin message becomes "Invalid Account", and the self-transfer
                    // message is returned with its double space reduced to one.
                    if (jsonResponse.getInt("code") == 200) {

                        return jsonResponse.getString("message");

                    } else if (jsonResponse.getString("message").equals("Insufficient Balance In Master Pin")) {

                        return jsonResponse.getString("message");

                    } else if (jsonResponse.getString("message").equals("Account Doesn't has MasterPin")) {

                        return "Invalid Account";

                    } else if (jsonResponse.getString("message").equals("You are trying to transfer the amount  yourself")) {

                        return "You are trying to transfer the amount yourself";
                    } else if (jsonResponse.getString("message").equals("Negative / 0 Value is  not allowed"))

                    {
                        return jsonResponse.getString("message");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }

            // Reached for any other code or message, a reply that is not JSON, or a
            // ClientProtocolException or IOException, all of which end as "Transaction Failed!".
            return "Transaction Failed!";
        }
    }

}
