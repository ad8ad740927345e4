/*
 * Lets the user edit the fields of an inventory template in a list/detail layout. The list
 * fragment and the detail fragment call back through their ActivityInteraction interfaces, and all
 * of them work on the one InventoryList held in template. That list is kept across recreation
 * through the saved-state bundle. Leaving the detail is gated by canLeaveDetail, saving runs
 * SaveTemplateTask either directly or through TaskExecutor, and closing goes through
 * confirmAndFinish. Message-box answers come back in onResult by request code, and a last-modified
 * value of 0 counts as unmodified.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.milerio.android.TApplication;
import com.milerio.android.activity.TaskExecutor;
import com.milerio.android.terms.ActionBarHelper;
import com.milerio.inventory.R;
import com.milerio.inventory.android.InventoryItem;
import com.milerio.inventory.android.InventoryList;
import com.milerio.inventory.android.fragment.BaseDialog;
import com.milerio.inventory.android.fragment.MessageBoxDialog;
import com.milerio.inventory.android.fragment.TemplateFieldDetailFragment;
import com.milerio.inventory.android.fragment.TemplateFieldsListFragment;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.model.DefaultTemplate;
import com.milerio.inventory.model.DefaultTemplate.ExtendedColumn;

/**
 * Shows a list of fields for the given template, and offers to add, edit and remove them.
 */
public class TemplateFieldsListActivity extends ListDetailFragmentActivity implements TaskExecutor.TaskListener,
        TemplateFieldDetailFragment.ActivityInteraction, TemplateFieldsListFragment.ActivityInteraction,
        BaseDialog.ResultListener {

    /**
     * Both fragments are looked up by id in onCreate; the other methods use them without null
     * checks, so the layout must contain both.
     */
    private TemplateFieldsListFragment listFragment;
    private TemplateFieldDetailFragment detailFragment;

    /**
     * The working copy being edited; onResult can replace it with a reverted copy, which is then
     * handed to the list fragment.
     */
    private InventoryList template;
    /**
     * Shared executor instance; this activity is its listener only between onResume and onPause.
     */
    private TaskExecutor progressHelper;
    private ProgressDialog progressDialog;
    /**
     * Saves the template through SaveTemplateTask and reverts it in onResult.
     */
    private TemplateFormController templateStore;

    @Override
    protected DetailEditor getDetailEditor() {
        return getDetailFragment();
    }

    @Override
    protected ListHost getListHost() {
        return getListFragment();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templatefieldslist);

        final FragmentManager fragmentManager = super.getSupportFragmentManager();
        this.listFragment  = (TemplateFieldsListFragment ) fragmentManager.findFragmentById(R.id.templatefieldslist_list);
        this.detailFragment = (TemplateFieldDetailFragment) fragmentManager.findFragmentById(R.id.templatefieldslist_detail);

        this.progressHelper = TaskExecutor.getInstance();
        this.templateStore = new TemplateFormController(this);
        // The template is loaded here, so it exists before onResume reads its first row.
        this.loadTemplate(savedInstanceState);

        ActionBarHelper.enableHomeUp(this);
    }

    @Override
    protected void onPause() {
        this.progressHelper.clearListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reattaches this activity as listener so queued tasks report here again.
        this.progressHelper.startPending(this);
        super.onResume();

        // Shows the first field only when the detail has no unsaved edits and the list has no
        // selection, so returning to the screen never overwrites an edit in progress.
        if (!this.detailFragment.hasUnsavedChanges()) {
            if (this.listFragment.getSelectedPosition() < 0) {
                this.showField(this.template.getRowAt(0), false, false, false);
                return;
            }
        }
    }

    /**
     * A template from the bundle wins; only when there is none is a fresh list built from
     * InventoryTemplate. Runs from both onCreate and onRestoreInstanceState.
     */
    private void loadTemplate(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.template = savedInstanceState.getParcelable("template");
        }
        if (this.template == null) {
            this.template = InventoryTemplate.getInstance(this).createListAdapter();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.loadTemplate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("template", this.template);
    }

    /**
     * A last-modified value of 0 lets back navigation proceed; any other value shows the
     * template-modified box and keeps the activity open.
     */
    @Override
    protected boolean canGoBack() {
        if (this.template.getLastModified() == 0L) {
            return true;
        } else {
            MessageBoxDialog.showTemplateModified(this);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item navigates only if the detail can be left, but it is consumed either way.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (this.canLeaveDetail(true)) {
                    ActionBarHelper.startActivityClearTop(this, ItemsListActivity.class);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public InventoryList getTemplate() {
        return this.template;
    }

    /**
     * Returns false with nothing changed when the detail refuses to be left; the detail gets the
     * field together with the currently visible rows.
     */
    @Override
    public boolean editField(final long fieldId, final boolean focusName, final boolean hideList) {
        if (!this.canLeaveDetail(true)) {
            return false;
        }

        final InventoryItem field = this.template.findRowById(fieldId);
        this.detailFragment.bindField(field, focusName, this.template.getRowsByVisibility(true));
        if (hideList) {
            super.showDetail();
        }

        return true;
    }

    /**
     * A negative id binds no field to the detail and shows the list; the method returns true in
     * every case.
     */
    @Override
    public boolean isFieldInUse(final long fieldId) {
        final InventoryItem field;
        if (fieldId < 0L) {
            field = null;
        } else {
            field = this.template.findRowById(fieldId);
        }

        this.detailFragment.bindField(field, false, this.template.getRowsByVisibility(true));
        if (field == null) {
            super.showList();
        }
        return true;
    }

    /**
     * Only asks for confirmation here; the removal happens in onResult, which receives the field
     * id as a Long.
     */
    @Override
    public boolean isFieldDeletable(final long fieldId) {
        if (this.canLeaveDetail(true)) {
            MessageBoxDialog.showRemoveField(this.listFragment, fieldId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative oldFieldId only shows the field by its id, with nothing saved. Otherwise a field
     * with id >= 0 updates its column and any other id adds a new row. Any throwable is logged and
     * returns false, and a non-null result is selected with toggleUse set.
     */
    @Override
    public boolean isFormUnique(final ExtendedColumn field, final long oldFieldId) {
        if (oldFieldId < 0L) {
            this.showFieldById(field.getId(), false, false);
            return true;
        }

        final InventoryItem item;
        try {
            if (field.getId() >= 0L) {
                item = this.template.updateColumn(field);
            } else {
                item = this.template.addRow(field);
            }
        } catch (final Throwable e) {
            TApplication.logException("Error while saving field " + field, e);
            return false;
        }

        if (item != null) {
            this.showField(item, false, true, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An unmodified template closes at once without the notice. A modified one is saved by
     * SaveTemplateTask. With flag 2 set the task is queued and this returns false, leaving the
     * TaskExecutor callbacks to finish. Without it the task runs here, and a failed save keeps the
     * activity open.
     */
    @Override
    public boolean saveTemplate() {
        if (!this.canLeaveDetail(true)) {
            return false;
        }

        if (this.template.getLastModified() > 0L) {
            final SaveTemplateTask task = new SaveTemplateTask();
            if (this.template.hasFlag((short) 2)) {
                this.progressHelper.enqueue(0, task);
                return false;
            }
            task.run();

            if (!task.saved) {
                return false;
            }
            return this.confirmAndFinish(true);
        }
        return this.confirmAndFinish(false);
    }

    /**
     * @param save true to show the notice first; the activity is then only finished if no notice was shown.
     * @return false if the activity stays open.
     */
    private boolean confirmAndFinish(final boolean save) {
        // With save false, showDemoNotice is never called because of the short-circuit; with save
        // true, the activity finishes only if the notice was not shown.
        if (!save || !MessageBoxDialog.showDemoNotice(this, false)) {
            super.setResult(Activity.RESULT_OK);
            super.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean addField() {
        if (this.canLeaveDetail(true)) {
            this.showField(null, true, false, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear scan over every column that stops at the first clash and skips the row with the same
     * id, so a field keeps its own name. isFormName picks the display name or the source name.
     * Example: row id 4 named Qty makes Qty not unique for id 7. Two nulls count as equal.
     */
    @Override
    public boolean isNameUnique(final long id, final String name, final boolean isFormName) {
        boolean unique = true;
        for (int i = 0; unique && i < this.template.getColumnCount(); ++ i) {
            final ExtendedColumn current = this.template.getRowAt(i);
            if (current.getId() != id) {
                if (isFormName) {
                    unique = !this.equalsNullSafe(current.getName(), name);
                } else {
                    unique = !this.equalsNullSafe(current.getSourceName(), name);
                }
            }
        }
        return unique;
    }

    /**
     * True when both strings are null or equal; false when only one is null.
     */
    private boolean equalsNullSafe(final String o1, final String o2) {
        boolean result = false;
        if (o1 == null) {
            if (o2 == null) {
                result = true;
            }
        } else {
            if (o2 != null) {
                result = o1.equals(o2);
            }
        }
        return result;
    }

    /**
     * Selects the field in the list and binds it to the detail with the visible rows; hideList
     * switches the layout to the detail, otherwise to the list.
     */
    private void showField(final ExtendedColumn field, final boolean focusName, final boolean toggleUse, final boolean hideList) {
        this.listFragment.selectField(field, toggleUse);
        this.detailFragment.bindField(field, focusName, this.template.getRowsByVisibility(true));
        if (hideList) {
            super.showDetail();
        } else {
            super.showList();
        }
    }

    private void showFieldById(final long id, final boolean focusName, final boolean hideList) {
        final InventoryItem field = this.template.findRowById(id);
        this.showField(field, focusName, false, hideList);
    }

    /**
     * The view is refreshed only when the row was really removed, and then the first row is
     * selected.
     */
    private void removeField(final long fieldId) {
        if (this.template.removeRow(fieldId)) {
            this.showField(this.template.getRowAt(0), false, true, false);
        }
    }

    /**
     * Results are cast by request code: Boolean for 53, 52, 54 and 55, Long for 71, and 50 ignores
     * it; unknown codes return false so the caller can handle them.
     */
    @Override
    public boolean onResult(final int requestCode, final Object result) {
        boolean handled = true;
        switch (requestCode) {
            case 53:
                if (((Boolean) result).booleanValue()) {
                    // Reverting replaces the working copy, so the list fragment must be given the
                    // new object before the first row is shown.
                    this.template = this.templateStore.revertTemplate(this);
                    this.listFragment.setTemplate(this.template);
                    this.showField(this.template.getRowAt(0), false, false, false);
                }
                break;
            case 52:
                // A false answer finishes without saving; a true one finishes only if saveTemplate
                // returns true.
                if (!((Boolean) result).booleanValue() || this.saveTemplate()) {
                    super.finish();
                }
                break;
            case 71:
                this.removeField(((Long) result).longValue());
                break;
            case 54:
                if (((Boolean) result).booleanValue()) {
                    // The detail saves or discards its pending edits according to the answer.
                    this.detailFragment.save();
                } else {
                    this.detailFragment.cancel();
                }
                break;
            case 55:
                if (((Boolean) result).booleanValue()) {
                    PreferencesActivity.openInAppPurchase(this);
                }
                // Finish whichever answer was given.
                this.confirmAndFinish(false);
                break;
            case 50:
                PreferencesActivity.openInAppPurchase(this);
                break;
            default:
                // event not handled
                handled = false;
        }
        return handled;
    }

    protected TemplateFieldsListFragment getListFragment() {
        return this.listFragment;
    }

    protected TemplateFieldDetailFragment getDetailFragment() {
        return this.detailFragment;
    }

    /**
     * The tag is the text of the field-save message string resource.
     */
    @Override
    protected String getDetailTag() {
        return this.getString(R.string.messagebox_field_save_message);
    }

    @Override
    protected View getDetailContainer() {
        // The separator view is used as the detail container.
        return super.findViewById(R.id.templatefieldslist_separator);
    }

    @Override
    public void onSuccess(final int requestId, final TaskExecutor.Task task) {
        // A progress dialog is shown for the task, and it is stored so onError can dismiss it.
        this.progressDialog = TaskExecutor.showProgressDialog(this, this.getString(R.string.templatefields_activity_progress_title),
                this.getString(R.string.templatefields_activity_progress_message), task);
    }

    @Override
    public void onFinished(final int requestId, final TaskExecutor.Task task) {
        // Shows the same progress dialog as onSuccess.
        this.progressDialog = TaskExecutor.showProgressDialog(this, this.getString(R.string.templatefields_activity_progress_title),
                this.getString(R.string.templatefields_activity_progress_message), task);
    }

    @Override
    public void onError(final int requestId, final TaskExecutor.Task task, final Throwable error) {
        // Dismisses any progress dialog shown for the task before the save result is checked.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        // A failed save keeps the activity open so no edits are lost, as on the direct path.
        if (task instanceof SaveTemplateTask && ((SaveTemplateTask) task).saved) {
            this.confirmAndFinish(true);
        }
    }

    /**
     * Runs on the direct path from saveTemplate or through the executor; callers read saved after
     * run returns.
     */
    private class SaveTemplateTask extends TaskExecutor.RunnableTask {

        /**
         * Read by saveTemplate and onError to decide whether the activity may close.
         */
        private boolean saved = false;

        @Override
        public void run() {
            try {
                // The table is rebuilt from the edited list, in one transaction as revertTemplate does.
                TemplateFieldsListActivity.this.templateStore.createTable(TemplateFieldsListActivity.this.template, TemplateFieldsListActivity.this.template.getId());
                // This is set only after createTable returns normally, so any throwable leaves
                // saved false.
                this.saved = true;
            } catch (final Throwable e) {
                TApplication.logException("Error while saving template", e);
            } finally {
                // finishTransaction runs whether createTable succeeded or threw, and it is told
                // which through saved.
                TemplateFieldsListActivity.this.templateStore.finishTransaction(this.saved);
            }
        }

    }

}
