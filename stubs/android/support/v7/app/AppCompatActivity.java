/*
 * Stand-in for AppCompat's AppCompatActivity, which the registries here don't serve: a plain
 * android.app.Activity and nothing more.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike AppCompat's class, this extends Activity directly, with no support fragments or action
 * bar.
 */
public class AppCompatActivity extends Activity {
}
