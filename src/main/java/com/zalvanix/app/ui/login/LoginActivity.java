package com.zalvanix.app.ui.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvanix.app.R;
import com.zalvanix.app.api.ApiClient;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

/**
 * LoginActivity (launcher)
 *
 * Simpan kode toko + username + password, lalu buka dashboard.
 * Form login di web diisi dari nilai ini oleh DashboardActivity.autoLogin.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText storeSlugInput;
    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        prefs = ApiClient.getInstance(this).getPrefs();
        storeSlugInput = findViewById(R.id.edit_store_slug);
        usernameInput  = findViewById(R.id.edit_username);
        passwordInput  = findViewById(R.id.edit_password);

        storeSlugInput.setText(prefs.getString("store_slug", ""));
        usernameInput.setText(prefs.getString("saved_username", ""));
        passwordInput.setText(prefs.getString("saved_password", ""));

        findViewById(R.id.button_login).setOnClickListener(v -> login());
    }

    private void login() {
        String storeSlug = storeSlugInput.getText().toString().trim();
        String username  = usernameInput.getText().toString().trim();
        String password  = passwordInput.getText().toString().trim();
        if (storeSlug.isEmpty() || username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Kode toko, username dan password wajib diisi",
                Toast.LENGTH_SHORT).show();
            return;
        }
        prefs.edit()
            .putString("store_slug", storeSlug)
            .putString("saved_username", username)
            .putString("saved_password", password)
            .apply();
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
