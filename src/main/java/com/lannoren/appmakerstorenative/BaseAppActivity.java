package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;

import io.realm.Realm;

/**
 * Base of the app's activities: a Realm and a SpiceManager for their lifetime, the app's theme and
 * toolbar, and the fragment named in the start intent.
 */
public abstract class BaseAppActivity extends AppCompatActivity {

    /** The start intent's extras: the class name of the fragment to show, and its arguments. */
    public static final String FRAGMENT_NAME = "fragment_name";
    public static final String BUNDLE = "bundle";

    private Realm realm;
    /**
     * One manager per activity. Requests go through it only between onStart and onStop.
     */
    private final AppSpiceManager spiceManager = new AppSpiceManager();
    private boolean poppingBackStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm instances are bound to the thread that opened them; this one is usable on the main
        // thread from onCreate until onDestroy.
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onStart() {
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, because the fragments destroyed during super.onDestroy may
        // still use the activity's Realm.
        realm.close();
    }

    public Realm getRealm() {
        return realm;
    }

    public AppSpiceManager getSpiceManager() {
        return spiceManager;
    }

    public boolean isPoppingBackStack() {
        return poppingBackStack;
    }

    public void setPoppingBackStack(boolean poppingBackStack) {
        this.poppingBackStack = poppingBackStack;
    }

    /**
     * Light or dark after the app content; call before super.onCreate.
     */
    protected void applyTheme() {
        // A theme set after the views are made does not restyle them, hence the rule to call this
        // before super.onCreate.
        setTheme(AppContentSettings.getInstance().isLight() ? R.style.AppTheme : R.style.AppTheme_Dark);
    }

    /**
     * Makes the layout's toolbar the action bar, in the app's colour.
     */
    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setBackgroundColor(AppContentSettings.getInstance().getBackgroundColor());
            setSupportActionBar(toolbar);
            // The up arrow is shown only when this activity is not the task root, so there is a
            // screen to return to.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
    }

    /**
     * Shows in R.id.container the fragment named by the intent's FRAGMENT_NAME, with its BUNDLE.
     */
    protected void loadBundleFragment() {
        String fragmentName = getIntent().getStringExtra(FRAGMENT_NAME);
        // Without a fragment name the container is left as it is, for the subclass to fill.
        if (!TextUtils.isEmpty(fragmentName)) {
            Bundle bundle = getIntent().getBundleExtra(BUNDLE);
            // The named class must be a Fragment with a public no-argument constructor, or
            // instantiate throws.
            Fragment fragment = Fragment.instantiate(this, fragmentName, bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back, returning to the previous screen or fragment rather than to a declared
        // parent.
        onBackPressed();
        return true;
    }
}
