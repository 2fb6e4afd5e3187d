/*
 * Login screen for the SIP client. It starts SipEngine and copies manifest branding flags into
 * shared preferences. It then either goes straight to MainActivity or lets the user submit an
 * opcode, username, password and display name. Submitting stores the entries, shows a progress
 * dialog and asks SipEngine to fetch the opcode. The SipTransReceiver callbacks then save the
 * returned server details and open MainActivity, or show an error. The callbacks reach the screen
 * through the static thisStartActivity and save the static opcodeVal, user and pass, so submit
 * must set those before getOpCode runs.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;

import java.util.Random;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class StartActivity extends Activity implements SipTransReceiver {
    /**
     * Pool of 36 characters (digits and lowercase letters) that getRandomString draws from, so
     * each random index falls in 0..35.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    ApplicationInfo ai;
    PackageInfo pinfo;
    private static final String TAG = "StartActivity";
    public static String GCM_AND_URl = "gcm_and_url";
    public static String PREF_HOST = "user_host";
    SharedPreferences sharedPreferences = null;
    String host = null;
    public static String PREF_PORT = "userName_port";
    public static String OUTBOUND_HOST = "outbound_host";
    public static String OUTBOUND_PORT = "outbound_port";
    public static String FOOTER_TEXT = "footer_text";
    public static String HEADER_TEXT = "header_text";
    public static String AUTO_LOGIN = "user_autologin";
    public static String REGISTRATION_ID = "regid";
    public static String GCM_Version_Update = "gcmversionupdate";
    public static String SWITCH_TYPE = "switch_type";
    public static String BALANCEURL = "balance_url";
    public static String OPCODE = "opcode";
    public static String SERVICE_ID = "service_id";
    boolean autologin = false;
    String app_url;
    private CheckBox auto_login = null;
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String PREF_SEMIPLATINUM = "semiplatinum";
    public static String PREF_BGCOLOR = "bgColor";
    public static String PREF_SETTINGS = "settings";
    public static String PREF_VERSIONCODE = "version_code";
    public static String ALERT = "aleart";
    public static String PREF_DISP_NAME = "display_name";
    String value = null;
    String brand = null;
    String regid = null;
    private CheckBox showpassword = null;
    public static String storeupdate = "storeupdate";
    /**
     * Application context used by the failure and timeout callbacks to show their toasts.
     */
    public static Context startActivity;
    /**
     * Most recently created instance of this screen. The SIP callbacks finish it, start
     * MainActivity from it and dismiss its pd, so they act on whichever screen was created last.
     */
    public static StartActivity thisStartActivity;

    CallLogHelper callLogHelper;
    EditText username, password, opCode, displayName;
    Button submit;
    /**
     * Filled from preferences in onCreate and overwritten by submit just before getOpCode.
     * onTransSuccessResponse saves these values, not the current screen fields.
     */
    public static String opcodeVal = null;
    public static String user = null;
    public static String pass = null;
    public static String dispName = null;
    Handler handler;
    Runnable runnable;
    String op;

    ProgressDialog pd;

    /**
     * Method call by Oncreate of activity
     */
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.startactivity);
        // permitAll turns off StrictMode thread checks for the main thread from this point on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // SipEngine is started before anything else; getOpCode later calls
        // SipEngine.getInstance(), and the intent is kept in SettingsActivity.service.
        SettingsActivity.service = new Intent(StartActivity.this, SipEngine.class);
        startService(SettingsActivity.service);

        startActivity = this.getApplicationContext();
        thisStartActivity = this;


        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        host = sharedPreferences.getString(PREF_HOST, null);
        opcodeVal = sharedPreferences.getString(OPCODE, null);
        regid = sharedPreferences.getString(REGISTRATION_ID, null);
        showpassword = (CheckBox) this.findViewById(R.id.showpassword);

        String store_update=sharedPreferences.getString(storeupdate,"1");


        // Either extra asks for an automatic resubmit; when one is true, the end of onCreate
        // clicks submit after a delay.
        boolean change_In_Server = getIntent().getBooleanExtra("change_In_Server",false);
        boolean Request_Timeout = getIntent().getBooleanExtra("Request_Timeout",false);


        username = (EditText) this.findViewById(R.id.username);

        password = (EditText) this.findViewById(R.id.password);
        auto_login = (CheckBox) this.findViewById(R.id.autologin);
        submit = (Button) this.findViewById(R.id.opButton);
        opCode = (EditText) this.findViewById(R.id.opTxt);
        displayName = (EditText) this.findViewById(R.id.dispName);

        SettingsActivity.enable_mic_vol_boost = sharedPreferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
        SettingsActivity.enable_spk_vol_boost = sharedPreferences.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
        // The boost factor is the stored value divided by 1000, plus 1. The default "100" gives
        // 1.1 and "0" gives 1.0. A non-numeric stored string makes parseDouble throw
        // NumberFormatException.
        SettingsActivity.volume_boost = (Double.parseDouble(sharedPreferences.getString(SettingsActivity.MIC_VOLUME, "100"))) / 1000 + 1;
        SettingsActivity.spk_volume_boost = (Double.parseDouble(sharedPreferences.getString(SettingsActivity.SPK_VOLUME, "100"))) / 1000 + 1;



        TextView vTextView = (TextView) findViewById(R.id.version);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        autologin = prefs.getBoolean(AUTO_LOGIN, false);
        user = prefs.getString(PREF_USERNAME, "");
        pass = prefs.getString(PREF_PASSWORD, "");
        dispName = prefs.getString(PREF_DISP_NAME, "");

        callLogHelper = new CallLogHelper(StartActivity.this);


        // Saves the checkbox state as soon as it changes. submit writes AUTO_LOGIN again from the
        // same checkbox.
        auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(StartActivity.this);
                final SharedPreferences.Editor editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean(AUTO_LOGIN, true);
                    editor.commit();
                    editor.apply();
                } else {
                    editor.putBoolean(AUTO_LOGIN, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });

        showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // Without the text class the password masking is not applied, so the text shows
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Mirrors manifest meta-data into preferences. bgColor, platinum, brand and settings must
        // each be present, because toString is called directly on what the Bundle returns.
        try {
            ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String bgcolorvalue = ai.metaData.get("bgColor").toString();
            String semi_platinum = ai.metaData.get("platinum").toString().trim();
            brand = ai.metaData.getString("brand").toString();
            String settings = ai.metaData.get("settings").toString().trim();

            final SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(StartActivity.this).edit();


            // Only the exact text "true" turns platinum mode on. In that mode the opcode comes
            // from the manifest entry op and is held in value, and the opcode field is hidden
            // further down.
            if (semi_platinum.equals("true")) {
                value = ai.metaData.get("op").toString();
                editor.putBoolean(PREF_SEMIPLATINUM, true);
                editor.commit();
                editor.apply();
            } else {
                editor.putBoolean(PREF_SEMIPLATINUM, false);
                editor.commit();
                editor.apply();
            }

            // A meta-data value whose text is "null" is saved as a null colour.
            if (bgcolorvalue != null && !bgcolorvalue.equals("null")) {
                editor.putString(PREF_BGCOLOR, bgcolorvalue);
                editor.commit();
                editor.apply();
            } else {
                editor.putString(PREF_BGCOLOR, null);
                editor.commit();
                editor.apply();
            }

            if (value != null) {
                opCode.setVisibility(View.GONE);
            }
            if (settings.equals("true")) {
                editor.putBoolean(PREF_SETTINGS, true);
                editor.commit();
                editor.apply();
            } else {
                editor.putBoolean(PREF_SETTINGS, false);
                editor.commit();
                editor.apply();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        if (sharedPreferences.getString(storeupdate,"1")=="1")
        {

            autologin=false;
        }
        // If the installed package name differs from the package_name string resource, auto-login
        // is turned off. getOpCode applies the same check before any request.
        if (!ai.packageName.equals(getResources().getString(R.string.package_name))) {
            autologin = false;
        }

        // Auto-login needs both the saved flag and a stored opcode. finish does not return from
        // onCreate, so the rest of this method still runs on the finishing activity.
        if (autologin == true && opcodeVal!=null) {
            finish();
            startActivity(new Intent(StartActivity.this, MainActivity.class));
        }

        // opcodeVal is non-null once submit or a successful fetch has saved OPCODE; only then are
        // the four fields refilled.
        if (opcodeVal != null) {
            opCode.setText(opcodeVal);
            displayName.setText(dispName);
            username.setText(user);
            password.setText(pass);
        }

        if (change_In_Server == true || Request_Timeout ==true){
            // The click fires 700 ms later, after the fields above have been filled. onPause
            // removes the callback, so pausing first cancels the automatic submit.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    submit.performClick();
                }
            };
            handler.postDelayed(runnable,700);
        }
    }


    /**
     * Method to handle the operation performed by user
     */
    public void submit(View v) {
        // op comes from the manifest opcode in platinum mode, otherwise from the opcode field.
        // Checks run in the order credentials, opcode, display name, and only the first failing
        // one shows a dialog.
        op = "";
        if (value != null) {
            op = value;
        } else {
            op = opCode.getText().toString();
        }

        if (username.getText().toString().equals("") || password.getText().toString().equals("")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter credentials !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (op.equals("")) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter opcode !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }else if(displayName.getText().toString().equals("")){

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);
            alertDialogBuilder.setTitle("Info");
            alertDialogBuilder.setMessage("Please enter display Name !").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        else {
            // All entries are saved before the network fetch, so they persist even if the fetch
            // fails. A successful fetch later writes OPCODE, username and password again from the
            // statics set below.
            regid = sharedPreferences.getString(REGISTRATION_ID, null);

            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            if(SettingsActivity.LOG) {
                Log.e("OPCODE","+++++++++++++++++++++++>>  " +op);
            }
            editor.putString(OPCODE,op);
            editor.putString(PREF_DISP_NAME, displayName.getText().toString());
            editor.putString(PREF_USERNAME, username.getText().toString());
            editor.putString(PREF_PASSWORD, password.getText().toString());

            if (auto_login.isChecked()) {
                editor.putBoolean(AUTO_LOGIN, true);
            } else {
                editor.putBoolean(AUTO_LOGIN, false);
            }
            editor.commit();
            editor.apply();

            // The dialog stays up until getOpCode finds no connection or a package mismatch, or
            // until one of the transaction callbacks dismisses it.
            pd = new ProgressDialog(StartActivity.this);
            pd.setMessage("Please wait loading...");
            pd.show();
            // These statics must be set before getOpCode, because onTransSuccessResponse saves
            // them rather than the screen fields.
            opcodeVal = op;
            user = username.getText().toString();
            pass = password.getText().toString();

            getOpCode(opcodeVal);
        }
    }


    /**
     * Builds a string of the requested length, drawing each character at random from
     * ALLOWED_CHARACTERS. A length of 8 gives eight such characters and 0 gives an empty string. A
     * negative length makes the StringBuilder constructor throw.
     */
    private static String getRandomString(final int sizeOfRandomString) {
        final Random random=new Random();
        final StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();

    }

    /**
     * Method to Fetch opcode details
     */
    protected void getOpCode(String opcodeval) {
        // The fetch is sent only when the package name matches and an active network is connected
        // and available. Each other path dismisses pd itself, since no request was made.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();
        if (ai.packageName.equals(getResources().getString(R.string.package_name))) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns the active network of any type, or null when there is
            // none.
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            if (mWifi != null && mWifi.isConnected() && mWifi.isAvailable()) {
                // The opcode is also published in SettingsActivity.fetch_opcode before SipEngine
                // is asked to fetch it.
                SettingsActivity.fetch_opcode=opcodeval;
                SipEngine.getInstance().fetchOpcode(opcodeval);
            } else {
                pd.dismiss();
                Toast.makeText(getApplicationContext(),"Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            pd.dismiss();
            Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();
            // On a package mismatch, auto-login is also cleared, so the next start shows this
            // screen instead of jumping ahead.
            editor.putBoolean(StartActivity.AUTO_LOGIN, false);
            editor.commit();
            editor.apply();
        }
    }


    /**
     * Method Called when Activity is Resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    private void finishscreen() {
        finish();
    }

    /**
     * Method Called when Activity is Destroyed
     */
    @Override
    public void onDestroy() {
        // Closes the helper created in onCreate. A pd that is still showing is dismissed so its
        // window does not outlive the activity.
        callLogHelper.close();

        if (pd != null)
            pd.dismiss();

        super.onDestroy();
    }





    /**
     * Response Handler To Get Event based on response Received
     */
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {

    }

    /**
     * Response Handler To Get Success Response Event
     */
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        // Runs on the caller's thread. It records the opcode and user in a new CallLogHelper and
        // reads the five response headers before handing the rest to the UI thread. getValue is
        // called on each header directly, so all five must be present.
        final CallLogHelper callLogHelper1 = new CallLogHelper(thisStartActivity);
        callLogHelper1.insertOpcode(opcodeVal, user);
        final String prefered_host_name = resp.getHeader("out").getValue();
        final String bal_url = resp.getHeader("bal").getValue();
        final String sipIP = resp.getHeader("si").getValue();
        final String header = resp.getHeader("hd").getValue();
        final String footer = resp.getHeader("ft").getValue();
        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(thisStartActivity).edit();

                    if (sipIP.indexOf(":") != -1) {
                        try {
                            editor.putString(PREF_PORT, sipIP.split(":")[1]);
                            editor.putString(PREF_HOST, sipIP.split(":")[0]);
                        } catch (Exception e) {
                        }
                    } else {
                        editor.putString(PREF_HOST, sipIP);
                    }

                    // Same host:port format as the SIP address, but the host is put before the
                    // port. A trailing colon therefore still stores the outbound host and keeps
                    // the old port.
                    if (prefered_host_name.indexOf(":") != -1) {
                        try {
                            editor.putString(OUTBOUND_HOST, prefered_host_name.split(":")[0]);
                            editor.putString(OUTBOUND_PORT, prefered_host_name.split(":")[1]);
                        } catch (Exception e) {
                        }
                    } else {
                        editor.putString(OUTBOUND_HOST, prefered_host_name);
                    }

                    // storeupdate moves from its default "1" to "2" here; onCreate compares it
                    // with "1" when deciding on auto-login.
                    editor.putString(storeupdate,"2");
                    editor.putString(FOOTER_TEXT, footer);
                    editor.putString(HEADER_TEXT, header);
                    editor.putString(BALANCEURL, bal_url);
                    editor.putString(OPCODE, opcodeVal);
                    editor.putString(PREF_USERNAME, user);
                    editor.putString(PREF_PASSWORD, pass);
                    editor.commit();
                    editor.apply();

                    // Once the settings are committed, opens MainActivity and finishes the login
                    // screen.
                    if (sipIP != null) {
                        thisStartActivity.finish();
                        thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
                    }
                    // This already runs on the UI thread, so runOnUiThread performs the dismiss
                    // immediately.
                    if (thisStartActivity.pd != null) {
                        thisStartActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                thisStartActivity.pd.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while saving still dismisses the dialog and leaves the user on
                    // the login screen.
                    if (thisStartActivity.pd != null) {
                        thisStartActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                thisStartActivity.pd.dismiss();
                            }
                        });
                    }
                    Log.e("ERROR", e.toString());
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Response Handler To Get Failure Response Event
     */
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        // Work is posted to the UI thread of the latest instance; the toast uses the stored
        // application context rather than the activity.
        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (thisStartActivity.pd != null) {
                    thisStartActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            thisStartActivity.pd.dismiss();
                        }
                    });
                }
                Toast.makeText(StartActivity.startActivity, "Invalid opcode!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Response Handler To Get Timeout Error
     */
    public void onTransTimeout(TransactionClient tc) {
        // Same pattern as the failure callback, with a timeout message instead.
        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (thisStartActivity.pd != null) {
                    thisStartActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            thisStartActivity.pd.dismiss();
                        }
                    });
                }

                Toast.makeText(StartActivity.startActivity, "Connection Timeout!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Method called when application is paused
     */
    @Override
    protected void onPause() {
        // Cancels an automatic submit still pending from onCreate. handler is null when neither
        // extra was set.
        if (handler != null)
            handler.removeCallbacks(runnable);
        super.onPause();
    }

}
