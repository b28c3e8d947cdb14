package com.calralix.ins;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity  {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from Lollipop. The window also needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, or the colour is not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
        }
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar no support action bar is set, so getSupportActionBar below can return
        // null; the null check there covers that case.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The app name is formatted into the title string.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Update About screen with the proper version info.
        TextView tvVersion = (TextView) findViewById(R.id.app_version);
        if (tvVersion != null) {
            // Html.fromHtml renders any markup in the format string or version name as styling
            // rather than as literal tags.
            tvVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        TextView tvDeveloper = (TextView) findViewById(R.id.app_developer);
        if (tvDeveloper != null) {
            // The developer name is wrapped in bold tags, which become styling through fromHtml.
            // The view is then explicitly made visible.
            tvDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Acme Apps</b>")));
            tvDeveloper.setVisibility(View.VISIBLE);
        }

        TextView tvBuild = (TextView) findViewById(R.id.build_version);
        if (tvBuild != null) {
            tvBuild.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView tvCopyright = (TextView) findViewById(R.id.copyright);
        if (tvCopyright != null) {
            tvCopyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Show/hide notice that analytics are enabled.
        View textAnalyticsNotice = findViewById(R.id.analytics_notice);
        if (textAnalyticsNotice != null) {
            // GONE rather than INVISIBLE, so the notice takes no space when analytics is off.
            textAnalyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View sep1 = findViewById(R.id.about_separator);
        if (sep1 != null) {
            sep1.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView tvCustomText = (TextView) findViewById(R.id.custom_text);
        if (tvCustomText != null) {
            tvCustomText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            // The action-bar up arrow closes this screen. The call still falls through to super,
            // whose return value is passed back.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    
}
