/*
 * Main screen that pairs an items list fragment with a detail fragment and a navigation drawer,
 * and routes every interaction between them. Callbacks from the fragments, dialogs and a Bluetooth
 * device manager arrive here, and most of them first call canLeaveDetail(true) and return false
 * when the detail cannot be left. Results of launched activities (scanner, camera, image pickers,
 * settings screens) are only stored in pending fields or in listState. onResume then applies them
 * once the fragments are live. A static handler shared by all instances delays batch scans and
 * feeds scanned codes to the list as camera searches.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.permission.PermissionRequester;
import com.milerio.android.terms.ActionBarHelper;
import com.milerio.android.terms.MediaUtils;
import com.milerio.commons.datetime.Converter;
import com.milerio.inventory.R;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.BeepPlayer;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.android.fragment.ItemDetailFragment;
import com.milerio.inventory.android.fragment.ItemsListFragment;
import com.milerio.inventory.android.fragment.LabelChooserDialog;
import com.milerio.inventory.android.fragment.MessageBoxDialog;
import com.milerio.inventory.android.fragment.TextInputDialog;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.Label;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.ValueAccessor;
import com.milerio.stdio.device.DeviceState;
import com.milerio.zxing.client.android.BarcodeScanner;
import com.milerio.zxing.client.android.ScannerOption;

import java.io.File;

/**
 * Items list activity, that displays the
 * optional {@link ItemDetailFragment}.
 */
public class ItemsListActivity extends ListDetailFragmentActivity implements StdioBluetoothManager.StdioCallback,
        ItemDetailFragment.ActivityInteraction, ItemsListFragment.ItemsActivityInteraction
{

    /**
     * Request codes for launched activities; onActivityResult switches on them, so each value must
     * stay distinct, and any code it does not handle goes to the superclass.
     */
    private static final int REQUEST_ITEM2SYNC = 4;
    private static final int REQUEST_CAMERA_IMAGE = 1001;
    private static final int REQUEST_FILEMANAGER_IMAGE = 1002;
    private static final int REQUEST_SETTINGS = 3;
    private static final int REQUEST_LABELS = 6;
    private static final int REQUEST_TEMPLATE_FIELDS = 7;

    private static final int REQUEST_SCAN = 8;
    private static final int REQUEST_ANDROID_IMAGE = 1005;
    private static final int REQUEST_ANDROID_DOC_IMAGE = 1006;

    /**
     * Message code that makes the handler call startScan; lookupCode uses the literal 1, so this
     * must not be 1.
     */
    private static final int TASK_ID_VIEW_UPDATE = 0;

    /**
     * Values of listState that onResume acts on; after onResume, listState is 0, meaning nothing
     * is pending.
     */
    private static final int STATE_START_ITEM = 1;
    private static final int STATE_NEW_ITEM = 3;

    /**
     * Bundle keys for the field id and capture URI that must survive recreation while the camera
     * or a picker is in front.
     */
    private static final String STATE_FIELDIDFORACTIVITYRESULT = "fieldIdForActivityResult";
    private static final String STATE_FIELDCAPTUREFILEURI = "fieldCaptureFileUri";

    /**
     * Shared by every instance of the activity, and it holds at most one activity reference;
     * onCreate and onDestroy hand that reference over so delayed scans and lookups reach the
     * current instance.
     */
    final static ItemsListHandler messageHandler = new ItemsListHandler();

    private ItemsListFragment listFragment;
    private ItemDetailFragment detailFragment;
    private TemplateFormController dataManager;
    private StdioBluetoothManager presenter;

    /**
     * Set by onCreate, startNewItem and onActivityResult, read once by onResume, then reset to 0.
     */
    private int listState;

    /**
     * Results stored by onActivityResult; onResume applies each to the list or detail and then
     * clears it, so each is applied once.
     */
    private String pendingCode;
    private Bitmap pendingBitmap;
    /**
     * Form field that a pending image belongs to; -1 when none. It is set before launching the
     * camera or picker and kept in the saved state in case the activity is recreated meanwhile.
     */
    private int fieldId;
    private Uri captureFileUri;
    private Uri pendingImageUri;

    /**
     * A drawer with items navigation.
     */
    private DrawerHelper drawerHelper;

    /**
     * Wraps the drawer views and toggle; it looks views up in its constructor, so it may only be
     * created after setContentView, which initFragments does first.
     */
    private class DrawerHelper
    {
        private DrawerLayout drawerLayout;
        private ActionBarDrawerToggle drawerToggle;
        private DrawerMenuController menuController;

        public DrawerHelper()
        {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ListView drawerList = (ListView) findViewById(R.id.left_drawer);

            menuController = new DrawerMenuController(ItemsListActivity.this, drawerList);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The toggle subclass remembers when the drawer was last fully opened; on close it
            // refreshes the list only if the menu controller reports a change newer than that.
            // Example: opened at t=1000 ms and changed at t=1500 ms, so the close refreshes; with
            // no later change nothing is reloaded.
            drawerToggle = new ActionBarDrawerToggle(ItemsListActivity.this, drawerLayout, R.drawable.ic_drawer,
                    R.string.activity_itemslist_drawer_open, R.string.activity_itemslist_drawer_close)
            {
                // Milliseconds since the epoch of the last full opening; 0 until the drawer first
                // opens.
                private long lastOpened;

                /**
                 * The drawer was fully opened
                 */
                @Override
                public void onDrawerOpened(View view)
                {
                    lastOpened = System.currentTimeMillis();
                }

                /**
                 * The drawer was closed
                 */
                @Override
                public void onDrawerClosed(View view)
                {
                    // If we have changed something, then we need to refresh the list
                    if (menuController.getLastChanged() > lastOpened)
                    {
                        listFragment.refreshItems(false, false);
                    }
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawerLayout.setDrawerListener(drawerToggle);

        }

        /**
         * The expanded flag is passed straight to the menu controller; onResume passes true only
         * when a new item was just started.
         */
        public void refresh(InventoryTemplate inventory, boolean expanded)
        {
            // Setup the menu items
            menuController.updateItems(inventory, expanded);
        }
    }

    /**
     * Handler that schedules camera scans and looks up scanned codes.
     */
    private static class ItemsListHandler extends Handler
    {

        /**
         * Activity that handleMessage acts on; it is whichever instance was stored last, not
         * necessarily the one that posted the message.
         */
        private ItemsListActivity activity;

        /**
         * Search the proper delay with the
         * {@link BarcodeScanner} and use the send message with
         * the {@link #TASK_ID_VIEW_UPDATE} id. If not enabled, nothing is done.
         * 
         * @param activity to used for communication
         * @return <code>true</code> if active and the scan has been been scheduled,
         *         <code>false</code> otherwise.
         */
        public boolean scheduleScan(ItemsListActivity activity)
        {

            // Batch settings come from the application's scanner. Example: with batch enabled and
            // a pause of 1500, startScan runs on this activity about 1.5 s later; with batch
            // disabled nothing is posted and false is returned.
            BarcodeScanner scanner = ((ApplicationInventory) activity.getApplication())
                    .getInventory().getScanner();
            if (!scanner.isBatchEnabled())
            {
                return false;
            }
            this.activity = activity;
            super.sendMessageDelayed(super.obtainMessage(TASK_ID_VIEW_UPDATE),
                    scanner.getBatchPause());
            return true;
        }

        /**
         * Lookup for a query using the search source as "camera"
         * 
         * @param activity to used for communication
         * @param query to search
         */
        public void lookupCode(ItemsListActivity activity, String query)
        {
            this.activity = activity;
            // Code 1 is handled by the second case of handleMessage, with the query carried in
            // obj; posting rather than calling directly defers the search until the current
            // callback has returned.
            Message m = super.obtainMessage(1);
            m.obj = query;
            super.sendMessage(m);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case TASK_ID_VIEW_UPDATE:
                    // startScan repeats the canLeaveDetail check, so a scheduled scan can still be
                    // refused when it fires.
                    activity.startScan();
                    break;
                case 1:
                    String query = (String) msg.obj;
                    activity.listFragment.setSearchQuery(query, ItemsListFragment.SearchSource.CAMERA);
                    break;
            }

        }
    }

    @Override
    protected ListHost getListHost()
    {
        // The base class asks for the list and detail through these two accessors; both stay null
        // until initFragments has run.
        return getItemsListFragment();
    }

    @Override
    protected DetailEditor getDetailEditor()
    {
        return getItemDetailFragment();
    }

    @Override
    public StdioBluetoothManager getDeviceManager()
    {
        return presenter;
    }

    private InventoryPreferences getAppState()
    {
        // Application-wide preferences: scanner choice, detail view mode and the auto-show,
        // auto-new and auto-close edit options.
        return ((ApplicationInventory) super.getApplication()).getInventory();
    }

    protected ItemsListFragment getItemsListFragment()
    {
        return this.listFragment;
    }

    protected ItemDetailFragment getItemDetailFragment()
    {
        return this.detailFragment;
    }

    /**
     * Sets the layout, finds both fragments by id and builds the drawer, in that order, because
     * DrawerHelper and findFragmentById need the inflated layout. The returned controller is owned
     * by this activity and closed in onDestroy.
     */
    protected TemplateFormController initFragments(FragmentManager fm)
    {
        // Finding fragments (views)
        setContentView(R.layout.activity_itemslist);

        // List and detail used
        this.detailFragment = (ItemDetailFragment) fm.findFragmentById(R.id.itemslist_detail);
        this.listFragment = (ItemsListFragment) fm.findFragmentById(R.id.itemslist_list);
        this.drawerHelper = new DrawerHelper();

        ActionBarHelper.enableHomeUp(this);

        return new TemplateFormController(this);
    }

    @Override
    protected String getDetailTag()
    {
        return getString(R.string.messagebox_item_save_message);
    }

    @Override
    protected View getDetailContainer()
    {
        return super.findViewById(R.id.itemslist_separator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the welcome screen takes over, the rest of setup is skipped, so dataManager and
        // presenter stay null; onDestroy checks both for that reason.
        if (WelcomeActivity.showIfFirstRun(this))
        {
            return; // finishing anyway.
        }

        this.dataManager = initFragments(super.getSupportFragmentManager());

        // Take over work scheduled by the instance this one replaces
        if (messageHandler.activity == null)
        {
            messageHandler.activity = this;
        }

        // The device manager is registered for the activity's whole life, but its listener is
        // attached only between onResume and onPause; it is disconnected in onDestroy.
        this.presenter = new StdioBluetoothManager((ApplicationInventory) getApplication());
        this.presenter.register();

        // STATE_START_ITEM makes the first onResume refresh the list; restoreState with a null
        // bundle also resets fieldId to -1 and the capture URI to null.
        this.listState = STATE_START_ITEM;
        restoreState(savedInstanceState); // stored fieldIdForActivityResult if there are any
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Permissions are checked on every start, not only on first creation.
        checkPermissions();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.presenter.setListener(this);

        InventoryTemplate inventory = this.dataManager.getSession();
        boolean multipleLabels = true;

        // START refreshes the list; NEW refreshes it with the session's query, loads the session
        // into the detail and shows the list; any other value does nothing. The expanded drawer
        // state is used only for NEW.
        switch (this.listState)
        {
            case STATE_START_ITEM:
                // Refresh the list to have any changes on it
                listFragment.refreshItems(false, false);
                multipleLabels = false;
                break;
            case STATE_NEW_ITEM:
                // start a blank new item
                listFragment.refreshItemsWithQuery(true, false, inventory);
                detailFragment.setItem(inventory);
                showList();
                break;
            default:
                multipleLabels = false;
                break;
        }

        // update the side menu with current form status
        drawerHelper.refresh(inventory, multipleLabels);
        // Resetting here keeps a later resume with no new result from redoing the refresh or
        // starting another blank item.
        this.listState = 0; // Ready

        // Uses pending actions
        if (pendingCode != null)
        {
            messageHandler.lookupCode(this, pendingCode);
            pendingCode = null;

            // Schedule the next scan if active
            messageHandler.scheduleScan(this);
        }
        // A thumbnail from the camera and a URI from a file or picker are both saved into the
        // field recorded in fieldId when the request was launched.
        if (pendingBitmap != null)
        {
            detailFragment.saveImage(fieldId, pendingBitmap);
            pendingBitmap = null;
        }
        if (pendingImageUri != null)
        {
            detailFragment.saveImageUri(fieldId, pendingImageUri);
            pendingImageUri = null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Without a listener, Bluetooth data that arrives while paused does not reach the
        // fragments.
        this.presenter.clearListener();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drop the reference held by the shared handler. Scheduled work is dropped too, unless
        // the activity is being recreated: the new instance takes it over in onCreate
        if (messageHandler.activity == this)
        {
            messageHandler.activity = null;
            // During a configuration change the queued scan and lookup messages are kept for the
            // next instance; otherwise removeCallbacksAndMessages(null) drops all of them.
            if (!isChangingConfigurations())
            {
                messageHandler.removeCallbacksAndMessages(null);
            }
        }

        if (presenter != null)
        {
            presenter.disconnect();
        }

        if (dataManager != null)
        {
            dataManager.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keep the field and the capture file of a pending activity result
        outState.putInt(STATE_FIELDIDFORACTIVITYRESULT, this.fieldId);
        outState.putParcelable(STATE_FIELDCAPTUREFILEURI, this.captureFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        restoreState(savedInstanceState);
    }

    private boolean restoreState(Bundle savedInstanceState)
    {
        // A fresh start has no bundle, so both values are reset. Otherwise fieldId defaults to -1
        // when the key is absent; the return value only reports whether a bundle was given.
        if (savedInstanceState == null)
        {
            this.fieldId = -1;
            this.captureFileUri = null;
            return false;
        }

        this.fieldId = savedInstanceState.getInt(STATE_FIELDIDFORACTIVITYRESULT, -1);
        this.captureFileUri = savedInstanceState.getParcelable(STATE_FIELDCAPTUREFILEURI);
        return true;
    }

    /**
     * Intercept the search key to only search in the list if that is visible
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key focuses the list only when the list is visible and the detail may be
        // left; in every other case default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && listFragment.isVisible()
                && canLeaveDetail(true))
        {
            showList();
            listFragment.focusList();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Toast exitToast;
    // A text toast has no view to ask from target 30 on, so its showing time (2 s) is kept instead.
    private long exitToastTime;

    /**
     * Back needs two presses within 2000 ms. Example: a press at t=0 shows the toast and returns
     * false, a second at t=1500 returns true, but one at t=2500 shows the toast again and returns
     * false.
     */
    @Override
    protected boolean canGoBack()
    {
        // On back step ask + confirm exit the activity
        if (exitToast == null || System.currentTimeMillis() - exitToastTime > 2000)
        {
            exitToast = Toast.makeText(this, R.string.activity_itemslist_confirm_exit,
                    Toast.LENGTH_SHORT);
            exitToast.show();
            exitToastTime = System.currentTimeMillis();
            return false; // do not exit the activity
        }
        return true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Only start if the detail can be left
        if (canLeaveDetail(true))
        {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public boolean addItemFromQuery(CharSequence searchQuery, ItemsListFragment.SearchSource src,
            ItemSource.ItemHolder<Label>[] filterLabels)
    {
        if (!canLeaveDetail(true))
        {
            return false;
        }
        // detailModeRead stays true when no source is given, is false for a query typed by the
        // user, and for other sources follows the auto-show preference. The detail is cleared
        // first if it holds a loaded item, and it is shown only when detailModeRead is true.
        boolean detailModeRead = true;
        if (src != null)
        {
            if (src == ItemsListFragment.SearchSource.USER)
                detailModeRead = false;
            else
            {
                detailModeRead = getAppState().isEditModeAutoShow();
            }
        }
        Long currentId = detailFragment.getRowId();
        boolean clear = (currentId != null);
        detailFragment.applySearch(clear, searchQuery, filterLabels, detailModeRead);
        if (detailModeRead)
        {
            showDetail();
        }
        return true;
    }

    @Override
    public boolean selectItem(long rowId, boolean editMode)
    {
        if (!canLeaveDetail(true))
        {
            return false;
        }

        // Use the requested mode, otherwise the one from the preferences
        boolean editModeDef = (editMode == false) && (getAppState()).isDetailViewMode() ? true : editMode;
        detailFragment.loadItem(rowId, editModeDef);
        showDetail();
        return true;
    }

    @Override
    public boolean onQueryChanged(CharSequence query)
    {
        boolean accept = true;

        // The search query has been changed!

        // 1a. If no item is loaded in the detail -> accept the query and refresh the list
        if (detailFragment.getRowId() == null)
        {
            detailFragment.applyKeyFilter(query);
            listFragment.refreshItems(true, true); // always update
        }
        else
        {
            // 1b. An item is loaded -> ask
            if (canLeaveDetail(true))
            {
                detailFragment.applyKeyFilter(query);
                listFragment.refreshItems(true, true); // always update
            }
            else
            {
                // User canceled! do not change the query
                accept = false;
            }
        }
        return accept;
    }

    @Override
    public boolean onSingleMatch(CharSequence searchQuery, long itemId)
    {
        if (!canLeaveDetail(true))
        {
            return false;
        }

        InventoryPreferences state = getAppState();
        // The matched item opens in the preferred view mode, but the detail pane is brought
        // forward only when auto-show is enabled.
        detailFragment.loadItem(itemId, state.isDetailViewMode());
        if (state.isEditModeAutoShow())
        {
            showDetail();
        }
        return true;
    }

    @Override
    public boolean onQuantityUpdated(int fieldIdIncrement, Long itemRowId, double oldValue, Double deltaObj)
    {
        Long rowId = detailFragment.getRowId();
        // When the update targets a row other than the one in the detail, that row is loaded
        // first, so applyQuantity edits the matching form.
        if (itemRowId != null && !itemRowId.equals(rowId))
        {
            InventoryPreferences state = getAppState();
            detailFragment.loadItem(itemRowId, state.isDetailViewMode());
        }
        // A known delta is applied at once; without one a quantity dialog is opened, with -1
        // meaning no row.
        if (deltaObj != null)
        {
            applyQuantity(itemRowId, fieldIdIncrement, oldValue, deltaObj.doubleValue());
        }
        else
        {
            // -1 if no item row is given
            long rowIdArg = itemRowId == null ? -1L : itemRowId.longValue();
            TextInputDialog.showQuantityEdit(this, fieldIdIncrement, rowIdArg,
                    oldValue);
        }
        return true;
    }

    @Override
    public boolean onResult(int action, Object rowId)
    {
        boolean finished = true;
        switch (action)
        {
            case 50:
                PreferencesActivity.openInAppPurchase(this);
                break;
            case 55:
                if ((Boolean) rowId)
                    PreferencesActivity.openInAppPurchase(this);
                break;
            case 51:
                presenter.startDevice();
                break;
            // On item deleted, change the fragment to ItemList and filter items
            case 16:
                Long itemRowId = (Long) rowId;
                // Nothing changes unless an id is given and the controller reports the delete;
                // then the detail falls back to a search with the list's query, the list reloads
                // and is shown.
                if (itemRowId != null && dataManager.deleteItem(itemRowId))
                {
                    // from the list
                    detailFragment.applySearch(true, this.listFragment.getSearchQuery(), null, false);
                    listFragment.refreshItems(true, false);
                    showList();
                }
                break;
            // save or cancel the detail
            case 54:
                boolean itemForm = (Boolean) rowId;
                // true saves the form; false cancels it and then finishes the edit as not from the
                // user, so only the auto-close preference can apply.
                if (itemForm)
                {
                    // save
                    detailFragment.save();
                }
                else
                {
                    // cancel
                    detailFragment.cancel();
                    finishItemEdit(false);
                }
                break;
            case 11:
                String fvalue = rowId.toString();
                detailFragment.addTag(fvalue);
                break;
            case 13:
                TextInputDialog.QuantityArgs dialogArgs = (TextInputDialog.QuantityArgs) rowId;
                Long itemRowId2 = dialogArgs.getItemId();
                // Without an item id the value only goes into the open form's field; with one it
                // is stored through applyQuantity using the old and new quantities.
                if (itemRowId2 == null)
                {
                    detailFragment.setNumericField(dialogArgs.getFieldId().intValue(), dialogArgs.getNewQuantity(), 2);
                }
                else
                {
                    applyQuantity(itemRowId2, dialogArgs.getFieldId().intValue(), dialogArgs.getOldQuantity(),
                            dialogArgs.getNewQuantity());
                }
                break;
            case 15:
                // A chosen filter is applied to the list, which is reloaded, and is copied into
                // the detail's tags as well.
                ItemSource.ItemHolder<Label>[] labels = (ItemSource.ItemHolder<Label>[]) rowId;
                listFragment.setFilterItems(labels);
                listFragment.refreshItems(false, false);
                detailFragment.setTags(labels, false);
                break;
            case 12:
                TextInputDialog.showNewLabel(detailFragment);
                break;
            case 14:
                ItemSource.ItemHolder<Label>[] labels2 = (ItemSource.ItemHolder<Label>[]) rowId;
                // When the detail does not take the labels as tags, a search with the list's query
                // and these labels is run instead.
                if (!detailFragment.setTags(labels2, true))
                {
                    // If not in form again -> do a search
                    detailFragment.applySearch(true, listFragment.getSearchQuery(), labels2, true);
                }
                break;
            default:
                finished = false; // failed!
                break;
        }
        return finished;
    }

    @Override
    public boolean startScan()
    {
        if (!canLeaveDetail(true))
        {
            return false;
        }

        BarcodeScanner scanner = getAppState().getScanner();
        // With no scanner selected there is no intent and false is returned. The intent gets the
        // zxing SCAN action, and its result arrives in onActivityResult under REQUEST_SCAN.
        ScannerOption scanFactory = scanner.getSelectedScanner();
        Intent scanIntent = null;
        if (scanFactory != null)
        {
            scanIntent = scanFactory.createIntent(this);
            scanIntent.setAction("com.google.zxing.client.android.SCAN");
        }
        if (scanIntent != null)
        {
            try
            {
                // super is called directly because canLeaveDetail was already checked above; a
                // failure to launch is logged and gives false.
                super.startActivityForResult(scanIntent, REQUEST_SCAN);
                return true;
            }
            catch (Throwable e)
            {
                TApplication.logException("Error while starting " + scanIntent, e);
            }
        }
        return false;
    }

    @Override
    public void onImageOpened(Uri imageUri)
    {

        Intent intentView = new Intent();
        intentView.setAction(Intent.ACTION_VIEW);
        intentView.setDataAndType(imageUri, "image/*");
        intentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a handler first means nothing happens, rather than an
        // ActivityNotFoundException, when no installed app can view images; the flag lets the
        // viewer read the URI.
        if (intentView.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intentView);
        }
    }

    @Override
    public void onValueToggled(int fieldIdIncrement, boolean useCamera)
    {
        // fieldId is set before launching so the result can be saved into that field. The true
        // branch returns a small bitmap in the result's "data" extra; the false branch has the
        // camera write a full-size file.
        this.fieldId = fieldIdIncrement;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (useCamera)
        {
            super.startActivityForResult(cameraIntent, REQUEST_CAMERA_IMAGE);
        }
        else
        {
            // Camera, writing the image to a file

            try
            {
                File mediaFile = MediaUtils.createMediaFile(1, "Inventory");
                if (mediaFile != null)
                {
                    // The FileProvider authority is the package name plus ".provider", which must
                    // match the provider declared in the app's manifest for the URI to be created.
                    captureFileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mediaFile);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureFileUri);
                super.startActivityForResult(cameraIntent, REQUEST_FILEMANAGER_IMAGE);
            }
            catch (Throwable e)
            {
                TApplication.logException("Error while starting " + cameraIntent, e);
            }
        }

    }

    /**
     * Lets the user pick a stored image for the given field.
     */
    @Override
    public void onPhotoRequested(int fieldIdIncrement)
    {
        // Below API 19 the older content picker is used; from KitKat on, the document picker is
        // used under its own request code, because only its result gets a persistable permission.
        this.fieldId = fieldIdIncrement;
        Intent intent = new Intent();
        intent.setType("image/*");

        if (Build.VERSION.SDK_INT < 19)
        { // before KitKat
            intent.setAction(Intent.ACTION_GET_CONTENT);
            super.startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    REQUEST_ANDROID_IMAGE);
        }
        else
        {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            super.startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                    REQUEST_ANDROID_DOC_IMAGE);
        }
    }

    public void startNewItem()
    {
        // When the controller's flag is consumed, any list filter is cleared and the next onResume
        // starts a blank item; otherwise it only refreshes the list.
        if (dataManager.consumeFlag(true))
        {
            listFragment.setFilterItems(null); // Clear any selected filter
            listState = STATE_NEW_ITEM;
        }
        else
        {
            listState = STATE_START_ITEM;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results arrive before onResume, so they are only stored here; onResume applies them once
        // the fragments are active.
        switch (requestCode)
        {
            case REQUEST_SCAN: // For the scanned code
                if (resultCode == Activity.RESULT_OK)
                {
                    String code = intent.getStringExtra("SCAN_RESULT");
                    // Control characters in the scanned text are replaced by '?' before it becomes
                    // a search query.
                    this.pendingCode = Converter.replaceControlChars(code, '?');
                }
                else
                {
                    pendingCode = null;
                }
                break;
            case REQUEST_SETTINGS:
                startNewItem();
                break;
            case REQUEST_LABELS:
                // After the labels screen, whatever its result, the label count is reset, the list
                // filter restored and the list refreshed on resume.
                dataManager.resetLabelCount();
                listFragment.restoreFilter();

                listState = STATE_START_ITEM;
                break;
            case REQUEST_ITEM2SYNC:
                // Back to the list... Reload the items
                if (resultCode == Activity.RESULT_OK)
                {
                    // Update the counter
                    dataManager.countItems(true);
                    listFragment.restoreFilter(); // reload items
                    listState = STATE_START_ITEM;
                }
                break;
            case REQUEST_TEMPLATE_FIELDS:
                // After the template editor, whatever its result, the next onResume starts a blank
                // item.
                listState = STATE_NEW_ITEM;
                break;

            /**
             * Camera image file manager activity result
             */
            case REQUEST_FILEMANAGER_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The media scanner is told about the new file before its URI is handed to
                    // onResume; the URI is then cleared in every outcome so a stale file is not
                    // reused.
                    MediaUtils.notifyMediaScanner(this, this.captureFileUri);
                    this.pendingImageUri = this.captureFileUri;
                }
                this.captureFileUri = null;
                break;

            /**
             * Camera image on data (in a small size).
             */
            case REQUEST_CAMERA_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                {
                    Bundle extras = intent.getExtras();
                    // Without EXTRA_OUTPUT the camera returns only a thumbnail bitmap in the
                    // "data" extra.
                    this.pendingBitmap = (Bitmap) extras.get("data");
                }

                break;
            /**
             * Requested from the PHOTO data base
             */
            case REQUEST_ANDROID_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // get the Uri Result
                    this.pendingImageUri = intent.getData();
                }
                break;

            /**
             * Requested a stored file using the new storage access framework
             */
            case REQUEST_ANDROID_DOC_IMAGE:
                if (resultCode == Activity.RESULT_OK)
                {
                    // get the Uri Result
                    this.pendingImageUri = intent.getData();
                    // persist permission across phone restarts
                    int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(pendingImageUri, takeFlags);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Receive and interact with bluetooth data if the list is focused
     */
    @Override
    public void onDataReceived(String data)
    {
        // Handle item selection
        if (listFragment.isVisible())
        {
            listFragment.setSearchQuery(data, ItemsListFragment.SearchSource.BLUETOOTH);
        }
    }

    @Override
    public void onStateChanged(DeviceState state)
    {
        // If we have a change of state...
        listFragment.onStateChanged("Unknown", state);
    }

    @Override
    public void onItemSaved(ItemSource.ItemHolder<Template> template, ItemSource.ItemHolder<ValueAccessor> va,
            boolean fromUser)
    {
        // rowChange is true when the saved row is not the one selected in the list, and it is
        // passed to the list refresh.
        boolean rowChange = listFragment.getSelectedItemId() != va.getRowId();
        MessageBoxDialog.showDemoNotice(this, true);
        listFragment.refreshItems(rowChange, false); // Refresh the list now...
        finishItemEdit(fromUser);
    }

    /**
     * After an edit, either start a new item keeping the current labels,
     * or close the detail, as configured.
     * 
     * @param fromUser
     */
    private void finishItemEdit(boolean fromUser)
    {
        // Auto-new applies only to saves made by the user: the detail restarts with no query but
        // the current labels, and a success toast is shown. Otherwise auto-close returns to the
        // list; if neither applies, the detail stays open.
        final InventoryPreferences state = getAppState();
        ItemDetailFragment detailFragment = this.detailFragment;
        boolean autoNew = fromUser && state.isEditModeAutoNew();
        if (autoNew)
        {
            // use the current labels
            ItemSource.ItemHolder<Label>[] labels = detailFragment.getTagValues();
            detailFragment.applySearch(true, null, labels, true);
            Toast.makeText(this, R.string.fragment_itemdetail_msg_save_success, Toast.LENGTH_SHORT).show();
        }
        else if (state.isEditModeAutoClose())
        {
            // close the detail
            showList();
        }
    }

    private boolean applyQuantity(Long itemRowId, int fieldIdIncrement, double oldValue, double delta)
    {
        ItemDetailFragment detailFragment = this.detailFragment;
        // The open form is updated first; if it refuses the value, nothing is stored and false is
        // returned.
        if (!detailFragment.setNumericField(fieldIdIncrement, delta, 0))
        {
            return false;
        }

        // The dirty flag of the form goes to the controller with the change. A failure shows a
        // toast, a success shows the demo notice and refreshes the list, and a beep reports the
        // outcome in both cases.
        boolean success = dataManager.updateQuantity(itemRowId, fieldIdIncrement, oldValue, delta,
                detailFragment.isFormDirty());
        if (!success)
        {
            Toast.makeText(this, R.string.fragment_itemdetail_msg_save_failed, Toast.LENGTH_SHORT)
                    .show();
        }
        else
        {
            MessageBoxDialog.showDemoNotice(this, true);
            // Update the list
            listFragment.refreshItems(false, false);
        }
        BeepPlayer.getInstance(this).playSecondary(success);

        // Passing false means a quantity change never starts a new item; only the auto-close
        // preference can apply.
        finishItemEdit(false);
        return success;
    }

    @Override
    public TemplateFormController getInventory()
    {
        return dataManager;
    }

    @Override
    public BeepPlayer getBluetoothHelper()
    {
        return BeepPlayer.getInstance(this);
    }

    @Override
    public boolean openFilterDialog(ItemSource.ItemHolder<Label>[] labels)
    {
        // The filter dialog opens only when the detail can be left; the current labels are passed
        // in to it.
        if (!canLeaveDetail(true))
        {
            return false;
        }
        LabelChooserDialog.showFilter(this, labels);
        return true;
    }

    @Override
    public boolean deleteItem(long itemId)
    {
        // Only a confirmation is shown here; the item itself is not deleted by this method.
        if (!canLeaveDetail(true))
        {
            return false;
        }

        // Ask before deleting the item
        MessageBoxDialog.showDeleteItem(this, itemId);
        return true;
    }

    //
    // Options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Add the actions to the menu
        getMenuInflater().inflate(R.menu.activity_itemslist, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        int id = item.getItemId();
        // Each entry is started through the guarded startActivityForResult, so nothing opens while
        // the detail cannot be left; onActivityResult handles each result by its request code.
        if (id == R.id.activity_itemslist_menu_labels)
        {
            startActivityForResult(new Intent(this, LabelsListActivity.class), REQUEST_LABELS);
        }
        else if (id == R.id.fragment_itemslist_menu_synchro)
        {
            startActivityForResult(new Intent(this, ItemsSynchronizeActivity.class),
                    REQUEST_ITEM2SYNC);
        }
        else if (id == R.id.activity_itemslist_menu_template_editor)
        {
            startActivityForResult(new Intent(this, TemplateFieldsListActivity.class),
                    REQUEST_TEMPLATE_FIELDS);
        }
        else if (id == R.id.activity_itemslist_menu_settings)
        {
            startActivityForResult(new Intent(this, PreferencesActivity.class),
                    REQUEST_SETTINGS);
        }
        else
        {
            return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerHelper.drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerHelper.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pass the home button to the drawer!
        if (drawerHelper.drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // Check permissions for android > 6
    //
    boolean checkPermissions()
    {
        // Runs on every onStart with request code 0; the result of check() is returned to the
        // caller.
        int requestCode = 0;

        PermissionRequester requester = PermissionRequester.request(this,
                requestCode, ItemsListActivity.class);
        return requester.check();
    }

}
