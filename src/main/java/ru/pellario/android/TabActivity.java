package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;

/**
 * Base of the main screen: an AppCompat activity with a toolbar whose screens are android.app
 * fragments in R.id.container. Whenever the fragment there changes (the back stack listener, or a
 * subclass calling onFragmentChanged), the action bar shows the fragment's IFragmentMenu title and
 * R.id.btnMain is left to an IFragmentAction fragment or hidden.
 */
public abstract class TabActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    protected Toolbar toolbar;
    protected ImageView btnMain;

    /**
     * Called by subclasses after setContentView: the layout holds R.id.toolbar, R.id.container and
     * R.id.btnMain.
     */
    protected void setupContainer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        btnMain = (ImageView) findViewById(R.id.btnMain);
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The title of the current fragment, or the application name when it has none. Up is shown
     * while there is something to go back to.
     */
    public void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof IFragmentMenu)
            actionBar.setTitle(((IFragmentMenu) fragment).getTitle());
        else
            actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * btnMain is left to an IFragmentAction fragment, which sets it up itself (through
     * VUtils.findInCoordinatorLayout) once its data allows; for any other fragment it is hidden.
     */
    protected void updateAction() {
        if (btnMain == null)
            return;
        if (!(getCurrentFragment() instanceof IFragmentAction))
            btnMain.setVisibility(View.GONE);
    }

    protected void onFragmentChanged() {
        updateActionBarTitle();
        updateAction();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackStackChanged() {
        onFragmentChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }
}
