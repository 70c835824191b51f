package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, whose AAR needs resources and AARs this
 * build does not link. The app calls only Activity's own methods through it.
 */
public class AppCompatActivity extends Activity {
}
