/*
 * A base activity that wires an in-layout toolbar in as the support action bar and adds a centred
 * title next to it. Subclasses call setContentView first, which finds the toolbar; the title and
 * up-arrow methods rely on that lookup having run. setTitle(int) and setCenterTitle(int) take
 * their text from LangManager instead of reading the resource directly. Pressing home goes back
 * only while home-as-up is on.
 */
package me.vallavel.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import me.vallavel.R;
import me.vallavel.utils.LangManager;

public abstract class ToolbarActivity extends ActionBarActivity {

    private Toolbar mToolbar;

    private TextView mCenterTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolBar();
    }
    
    protected Toolbar getToolbar() {
    	return mToolbar;
    }

    private void initToolBar() {
        // A layout without R.id.tool_bar leaves mToolbar and mCenterTitle null, so no support
        // action bar is set.
        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (mToolbar != null) {
            mCenterTitle = (TextView) findViewById(R.id.toolbar_title);
            setSupportActionBar(mToolbar);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(LangManager.getText(titleId));
    }

    public void setCenterTitle(int titleRes) {
        setCenterTitle(LangManager.getText(titleRes));
    }

    public void setCenterTitle(CharSequence title) {
        if (mCenterTitle != null) {
            // This clears the standard title so that only the centred text shows. Without a
            // toolbar_title view, the call does nothing at all.
            setTitle(null);
            mCenterTitle.setText(title);
        }
    }
    
    /**
     * This needs a support action bar and mToolbar, so it only works after setContentView has
     * found the toolbar.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        if (enabled) {
            // set the up arrow from the theme explicitly
            TypedValue upArrow = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.homeAsUpIndicator, upArrow, true);
            mToolbar.setNavigationIcon(upArrow.resourceId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // Home always returns true as handled, even when home-as-up is off and nothing
            // happens.
            case android.R.id.home:

                if (getSupportActionBar() != null) {
                    final int options = getSupportActionBar().getDisplayOptions();
                    if ((options & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                        onBackPressed();
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
