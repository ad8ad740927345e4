/*
 * Shows a paged welcome screen whenever the application's version code differs from the stored
 * one, and alongside it runs an optional backup task supplied by the application. The pager holds
 * one web page per configured help page plus a final wait page. finishIfReady needs both that wait
 * page to be selected and the backup to be done; it then stores the new version code, relaunches
 * the calling activity by class name and finishes. The backupFinished flag is the shared state: it
 * comes from the intent, the saved state, a missing backup task or the listener's onError, and
 * WaitFragment reads it to hide its content.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;

/**
 * Activity showing the welcome screen.
 */
public class WelcomeActivity extends FragmentActivity implements TaskExecutor.TaskListener
{
    /**
     * Base for the task the application returns from getWelcomeConfig; the activity attaches
     * itself as context before enqueueing it, and onError casts the task back to this type to read
     * its message.
     */
    public abstract static class BackupTask implements TaskExecutor.Task
    {
        private Context context;

        public BackupTask withContext(Context context)
        {
            // Returns this so the context can be set inline; in this file it is the activity whose
            // onResume enqueued the task.
            this.context = context;
            return this;
        }

        public Context getContext()
        {
            return this.context;
        }

        /**
         * A null result makes onError log a finish message instead of showing a toast.
         */
        public abstract String getErrorMessage();
    }

    /**
     * Keys for the saved state; the backup key also names the intent extra read in onCreate.
     */
    private static final String KEY_PAGE_INDEX = "page-index";
    private static final String KEY_BACKUP_FINISHED = "backup-finished";

    /**
     *  Helper method to show welcome activity if the app has just been upgraded.
     *
     *  <pre>
     *      WelcomeActivity.showIfFirstRun(this);
     *  </pre>
     *  in {@link Activity#onCreate(Bundle)}.
     *
     * @param activity The activity (e.g. main application activity)
     *
     * @return {@code true} when the welcome activity has been launched, {@code false} otherwise.
     */
    public static boolean showIfFirstRun(Activity activity)
    {
        // Show welcome screen, if this a new version
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of 0 means a first install differs from any non-zero version code and
        // launches the welcome screen; after finishIfReady stores the code, calls return false
        // until the code changes again.
        final int versionCode = ((TApplication)activity.getApplication()).getVersionCode();
        if (versionCode == prefs.getInt("LAST_VERSION_CODE", 0))
        {
            return false;
        }
        else
        {
            Intent intent = new Intent(activity, WelcomeActivity.class);
            // The caller's class name travels with the intent so finishIfReady can start it again;
            // the caller is finished so the welcome screen replaces it.
            intent.putExtra("main-activity", activity.getClass().getName());
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
    }

    private PagerAdapter pagerAdapter;
    private TextView infoView;
    private boolean backupFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setContentView(AppResources.LayoutIds.commons_welcome_activity);

        final ViewPager pager = (ViewPager) findViewById(AppResources.IdRes.activity_welcome_pager);
        final ViewGroup buttons = (ViewGroup) findViewById(AppResources.IdRes.activity_welcome_buttons);
        infoView = (TextView) findViewById(AppResources.IdRes.activity_welcome_info);

        // The adapter constructor installs itself on the pager and wires up the indicator buttons,
        // so it must exist before any goToPage call.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), pager, buttons);

        Intent intent = super.getIntent();
        if ( intent != null )
        {
            backupFinished = intent.getBooleanExtra(KEY_BACKUP_FINISHED, false);
        }

        // Saved state overrides the intent extra, so a completed backup stays completed across
        // recreation.
        if (savedInstanceState != null)
        {
            pagerAdapter.goToPage( savedInstanceState.getInt(KEY_PAGE_INDEX, 0) );
            backupFinished = savedInstanceState.getBoolean(KEY_BACKUP_FINISHED, false);
        }
        else
        {
            pagerAdapter.goToPage(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hands this activity to the executor on each resume; onPause pairs this with
        // clearListener.
        TaskExecutor.getInstance().startPending(this);

        // While the backup is not finished, a resume asks the application for a backup task and
        // enqueues it under id 100, the id each listener callback here checks; without a task the
        // backup counts as done at once.
        if (backupFinished == false)
        {
            BackupTask backupTask = ((TApplication) super.getApplication()).getWelcomeConfig();
            if ( backupTask != null )
            {
                backupTask.withContext(this);
                TaskExecutor.getInstance().enqueue(100, backupTask);
            }
            else
            {
                backupFinished = true;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        TaskExecutor.getInstance().clearListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Scan back on back button
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back steps one page to the left and consumes the key; on the first page the default
            // handling runs.
            if (pagerAdapter.currentPage > 0)
            {
                pagerAdapter.goToPage( pagerAdapter.currentPage - 1 );
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Storing currentPage lets onCreate and onRestoreInstanceState return the pager to the
        // same page.
        outState.putInt(KEY_PAGE_INDEX, pagerAdapter.currentPage);
        outState.putBoolean(KEY_BACKUP_FINISHED, this.backupFinished);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        pagerAdapter.goToPage( savedInstanceState.getInt(KEY_PAGE_INDEX, 0) );
        backupFinished = savedInstanceState.getBoolean(KEY_BACKUP_FINISHED, false);
    }

    private void finishIfReady()
    {
        // Both conditions must hold: the wait page is selected and the backup is done. Because
        // onPageSelected and onError both call this, whichever of the two happens last triggers
        // the exit.
        if ( pagerAdapter.isLastPage() && backupFinished )
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int versionCode = ((TApplication)super.getApplication()).getVersionCode();
            // Storing the version code here makes showIfFirstRun return false on the next start.
            prefs.edit().putInt("LAST_VERSION_CODE", versionCode).apply();

            String mainActivityName = null;
            if ( super.getIntent() != null )
            {
                mainActivityName = super.getIntent().getStringExtra("main-activity");
            }

            if ( mainActivityName != null )
            {
                try
                {
                    // The class is loaded by name; any failure, including an unknown name, is only
                    // logged and the welcome screen still finishes.
                    super.startActivity( new Intent(this, Class.forName(mainActivityName)) );
                }
                catch (Throwable th)
                {
                    TApplication.logException("Error while launching main activity " + mainActivityName, th);
                }
            }

            super.finish();
        }
    }
    // Task Listener

    @Override
    public void onSuccess(int taskId, TaskExecutor.Task task)
    {
        if (taskId == 100)
        {
            backupFinished = false;
            TApplication.logInfo("Backup thread started");
        }
    }

    @Override
    public void onFinished(int taskId, TaskExecutor.Task task)
    {
        if (taskId == 100)
        {
            backupFinished = false;
            TApplication.logInfo("Backup thread running");
        }
    }

    @Override
    public void onError(int taskId, TaskExecutor.Task task, Throwable th)
    {
        if (taskId == 100)
        {
            // Any error reported for task 100 marks the backup as done before finishing is
            // attempted.
            backupFinished = true;
            // A backup that threw comes without its task: its error is shown instead.
            final String error = (task == null) ? String.valueOf(th) : ((BackupTask)task).getErrorMessage();
            if (error != null)
            {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else
            {
                TApplication.logInfo("Backup thread finished");
            }

            // If the user is already on the wait page, the activity leaves now.
            finishIfReady();
        }
    }

    // Utility classes

    private class PagerAdapter extends FragmentPagerAdapter implements View.OnClickListener, ViewPager.OnPageChangeListener
    {
        private ViewPager pager;
        private ViewGroup container;
        private String languages;
        /**
         * pageCount counts the help pages plus the wait page; currentPage stays -1 until the first
         * onPageSelected.
         */
        private int pageCount;
        private int currentPage;

        public PagerAdapter(FragmentManager fragmentManager, ViewPager pager, ViewGroup container)
        {
            super(fragmentManager);

            this.languages  = getResources().getString(AppResources.StringIds.commons_welcome_activity_languages);
            // With a resource value of 3, pageCount is 4: positions 0 to 2 are web pages and
            // position 3 is the wait page.
            this.pageCount  = getResources().getInteger(AppResources.IntegerIds.commons_welcome_activity_pages) + 1;
            this.currentPage = -1;

            this.pager = pager;
            this.container = container;

            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);

            // Prepare indicators..
            final int n = container.getChildCount();
            // Children before index pageCount-1 act as indicators that jump to their page when
            // tapped; any child at or after that index is hidden.
            for(int i=0; i<n; i++)
            {
                if (i < pageCount-1)
                {
                    container.getChildAt(i).setOnClickListener(this);
                }
                else
                {
                    container.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == pageCount-1)
            {
                return new WaitFragment();
            }
            else
            {
                // For example, position 0 loads welcome_01.html from the help base path for the
                // configured languages.
                String page = TApplication.getHelpBasePath(languages) + "welcome_0" + (position+1)+ ".html";
                TApplication.logInfo("Create fragment for page #" + position + " => " + page);
                return WebPageFragment.newInstance(page);
            }
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        @Override
        public void onClick(View view)
        {
            // The tapped view's index in the container equals its page; -1 means the view is not a
            // child, and the tap is ignored.
            final int n = container.indexOfChild(view);
            if (n >= 0)
            {
                pager.setCurrentItem(n);
            }
        }

        public void goToPage(int index)
        {
            pager.setCurrentItem(index);
        }

        @Override
        public void onPageSelected(int page)
        {
            // Update previous tab / pager indicator
            ImageView iv1 = (ImageView) container.getChildAt(currentPage<0 ? 0 : currentPage);
            Drawable drawable = iv1.getDrawable();
            // Update new tab / pager indicator
            ImageView iv2 = (ImageView) container.getChildAt(page);
            iv1.setImageDrawable(iv2.getDrawable());
            iv2.setImageDrawable(drawable);

            currentPage = page;

            // The distance from pageCount picks the text: with 4 pages, page 2 gives 2 (the last
            // web page), and page 3 gives 1 (the wait page, where finishing is attempted); earlier
            // pages get the swipe-more text.
            switch(pageCount - page)
            {
            case 2:
                infoView.setText(AppResources.StringIds.commons_welcome_activity_swipe_start);
                break;

            case 1:
                infoView.setText("");
                finishIfReady();
                break;

            default:
                infoView.setText(AppResources.StringIds.commons_welcome_activity_swipe_more);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        public boolean isLastPage()
        {
            // Tab 0-based
            return currentPage == pageCount-1;
        }
    }

    /**
     * A simple fragment that contains a single WebView with a URL.
     */
    public static class WebPageFragment extends Fragment
    {
        /**
         * Creates a new fragment displaying a page.
         *
         * @param url URL of the page to display
         */
        public static WebPageFragment newInstance(String url)
        {
            final Bundle args = new Bundle();
            // The URL travels in the arguments bundle, which lets the framework recreate the
            // fragment through its no-argument constructor.
            args.putString("url", url);

            final WebPageFragment fragment = new WebPageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Constructor
         */
        public WebPageFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            String pageUrl = null;
            if (getArguments() != null)
            {
                pageUrl = getArguments().getString("url");
            }

            // A plain WebView becomes the whole fragment view; the inflater and container are not
            // used.
            WebView view = new WebView( super.getActivity() );
            view.loadUrl(pageUrl);

            TApplication.logInfo("Create page " + pageUrl);
            return view;
        }
    }

    /**
     * A simple fragment that shows a wait message and a symbol.
     */
    public static class WaitFragment extends Fragment
    {
        /**
         * Constructor
         */
        public WaitFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            final View view = inflater.inflate(AppResources.LayoutIds.commons_welcome_wait, container, false);

            WelcomeActivity activity = (WelcomeActivity) getActivity();
            // If the backup is already done when this fragment is created, its wait content is
            // made invisible.
            if (activity != null && activity.backupFinished)
            {
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }


}
