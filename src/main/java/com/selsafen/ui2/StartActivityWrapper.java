/*
 * Login screen for builds whose opcode is fixed in the manifest. After the parent onCreate runs,
 * it hides the opcode field, saves the meta-data op value under OPCODE and puts it into the field,
 * so submit sends it without user input.
 */
package com.selsafen.ui2;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

public class StartActivityWrapper extends StartActivity {

    public static String PREF_SEMIPLATINUM = "semiplatinum";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: the parent assigns opCode in its onCreate, so the field is null before
        // this call.
        super.onCreate(savedInstanceState);
        opCode.setVisibility(View.GONE);

        // retrieving opcode from the manifest meta-data
        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Object opObj = ai.metaData.get("op");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(OPCODE,opObj.toString());
            editor.commit();
            editor.apply();
            opCode.setText(opObj.toString());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("Error in wrapper",e.toString());
        }
    }
}
