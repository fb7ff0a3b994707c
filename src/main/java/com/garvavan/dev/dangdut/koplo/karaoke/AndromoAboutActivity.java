package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * An {@link android.app.Activity} for displaying an about page for the app.
 */
public class AndromoAboutActivity extends AppCompatActivity
{
    /**
     * Holds the layout's toolbar; it stays null when the layout has no view with id toolbar.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Set up toolbar
        this.toolbar = findViewById(R.id.toolbar);
        if (this.toolbar != null)
        {
            setSupportActionBar(this.toolbar);
        }
        else
        {
            // Setup carries on without a toolbar, so the action bar below may come from the theme
            // or be absent.
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Null when neither the toolbar nor the theme supplied an action bar; the title setup is
        // then skipped.
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.show();
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.invalidateOptionsMenu();

            // Clicks on this up arrow reach onOptionsItemSelected as android.R.id.home.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            // about_dialog_title is a format string, and the app name is passed as its argument.
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Format application version label.
        final TextView appVersionLabel = findViewById(R.id.app_version);
        if (appVersionLabel != null)
        {
            final String appVersion = AppVersion.getVersionName(this);
            // The version name is substituted into the resource string, and the result is parsed
            // as HTML so any markup in it is rendered.
            appVersionLabel.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, appVersion)));
        }

        // Format developer label.
        final TextView appBuildLabel = findViewById(R.id.app_developer);
        if (appBuildLabel != null)
        {
            // The developer name is wrapped in bold tags so that Html.fromHtml renders it bold,
            // and the label is made visible whatever its visibility in the layout.
            appBuildLabel.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appBuildLabel.setVisibility(View.VISIBLE);
        }

        // Format application build version label.
        final TextView appBuildVersionLabel = findViewById(R.id.build_version);
        if (appBuildVersionLabel != null)
        {
            // Unlike the labels above, this text is set as plain text and not parsed as HTML.
            appBuildVersionLabel.setText(getString(R.string.about_dialog_build_version, "5.1.0/456"));
        }

        // Format application copyright label.
        final TextView copyrightLabel = findViewById(R.id.copyright);
        if (copyrightLabel != null)
        {
            copyrightLabel.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // Show analytics notice or not
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
        {
            // Read once per creation, so a later change to the analytics setting is not reflected
            // until the activity is recreated.
            if (Analytics.isEnabled())
            {
                analyticsNotice.setVisibility(View.VISIBLE);
            }
            else
            {
                analyticsNotice.setVisibility(View.GONE);
            }
        }

        // Unhide separator
        final View separator = findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        // Hide "About Andromo" text
        final View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null)
            aboutAndromo.setVisibility(View.GONE);

        // Hide Andromo logo
        final View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);

        // Hide Andromo banner
        final View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        // Hide optional custom text label
        final TextView customTextLabel = findViewById(R.id.custom_text);
        if (customTextLabel != null)
        {
            customTextLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // finish() does not consume the event: the item is still passed to the superclass, and
            // its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        final String cd = "About " + getString(R.string.app_name);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
