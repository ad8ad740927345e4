package com.milerio.android.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.res.AppResources.IdRes;
import com.milerio.android.res.AppResources.LayoutIds;

/**
 * Abstract definition of a setup wizard that shows the application icon and name
 * and a pager of wizard pages with a row of bulbs indicating the selected page.
 * <p />
 * This class is using layout resource <b>commons_setup_wizard_html</b>.
 */
public abstract class AbstractSetupWizardHTML extends FragmentActivity implements
        ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private WizardPagerAdapter pagerAdapter;
    private ImageView[] indicators;
    /**
     * Subclasses may replace these drawables. onPageSelected uses them for all bulbs.
     */
    protected int unlitBulbRes = AppResources.DrawableIds.bulb_unlit;
    protected int litBulbRes = AppResources.DrawableIds.bulb_lit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.commons_setup_wizard_html);

        ImageView iconView = (ImageView) findViewById(IdRes.commons_setup_wizard_application_icon);
        // This is an overridable hook for how the icon is shown.
        setIconBackground(iconView);

        // place the application name
        ((TextView) super.findViewById(IdRes.commons_setup_wizard_application_name))
                .setText(((TApplication) super.getApplication()).getAppName());

        // All pages are created up front with indices 0 to pageCount - 1. A count of 0 gives no
        // pages and no bulbs.
        int pageCount = getPageCount();

        WizardPage pages[]= new WizardPage[pageCount];
        
        for (int i=0;i<pageCount;i++)
            pages[i]=createPage(i);
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager(), pages);
        pager = (ViewPager) findViewById(IdRes.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // one bulb per page as page indicator
        LinearLayout pageIndicatorLl = (LinearLayout) findViewById(IdRes.linear_layout_page_indicator);
        indicators = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            indicators[i] = new ImageView(this);
            // Every bulb starts unlit until onPageSelected lights the current one.
            indicators[i].setImageResource(AppResources.DrawableIds.bulb_unlit);
            pageIndicatorLl.addView(indicators[i]);
        }

        // The adapter is already set, so the restored position can be applied.
        if (savedInstanceState != null)
            pager.setCurrentItem(savedInstanceState.getInt("viewPagerPosition", 0));
        // This is called directly so the bulbs and the adapter match the initial page, whether or
        // not the pager reported a change.
        this.onPageSelected(pager.getCurrentItem());

    }

    protected void setIconBackground(ImageView iconView) {
        iconView.setBackground(
                ResourcesCompat.getDrawable(getResources(), getIconResId(), null));
    }

    /**
     * Is called when the selected page changes.
     */
    @Override
    public void onPageSelected(int position) {

        // light the bulb of the current page
        for (int i = 0; i < indicators.length; ++i) {
            // Exactly one bulb is lit for a valid position. An out-of-range position leaves all
            // bulbs unlit.
            if (i == position) {
                indicators[i].setImageResource(litBulbRes);
            } else {
                indicators[i].setImageResource(unlitBulbRes);
            }
        }

        // tell the adapter which page is selected
        pagerAdapter.setSelectedPage(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the same page after recreation.
        outState.putInt("viewPagerPosition", pager.getCurrentItem());
    }

    /**
     * Creates the page at the specified position
     * 
     * @param position
     *            0-indexed page attribute
     * @return the created page
     */
    abstract protected WizardPage createPage(final int position);

    /**
     * @return the number of pages for the HTML wizard
     */
    abstract protected int getPageCount();

    /**
     * Returns the drawable resource ID of the icon shown at the top of the wizard.
     * 
     * @return the drawable resource ID of the icon
     */
    abstract protected int getIconResId();

}
