/*
 * Base type for the app's activities, adding nothing to AppCompatActivity.
 */
package jp.pelleria.activities;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
