/*
 * Edits a phone number kept in the private "data" preferences under "phoneNumber", filling the
 * field with the saved value or an empty string.
 */
package com.welmeria.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmeria.app.R;

public class setNumberPhone extends AppCompatActivity {

    private EditText txtPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_number_phone);

        txtPhoneNumber = (EditText) findViewById(R.id.txt_phone_number);

        SharedPreferences objPreferences = getSharedPreferences("data", MODE_PRIVATE);
        txtPhoneNumber.setText(objPreferences.getString("phoneNumber", ""));
    }

    /**
     * Its View parameter lets a layout click attribute call it. commit() writes synchronously and
     * its result is not checked; a confirmation toast follows, then the screen closes.
     */
    public void SaveNumber(View view) {

        SharedPreferences objPreferences = getSharedPreferences("data", MODE_PRIVATE);
        SharedPreferences.Editor objEditor = objPreferences.edit();

        objEditor.putString("phoneNumber", txtPhoneNumber.getText().toString());

        objEditor.commit();

        Toast.makeText(this, "Numero configurado correctamente", Toast.LENGTH_LONG).show();

        finish();

    }
}
