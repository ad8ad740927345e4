/*
 * Hosts the labels list fragment from layout activity_labelslist and owns the
 * TemplateFormController that the fragment reaches through getDataStore. Results of finished
 * dialogs come in through onResult and are routed back to that fragment. The home button restarts
 * ItemsListActivity with a clear-top start.
 */
package com.milerio.inventory.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.android.terms.ActionBarHelper;
import com.milerio.inventory.R;
import com.milerio.inventory.android.storage.TemplateFormController;
import com.milerio.inventory.android.fragment.LabelsListFragment;

/** Activity showing the list of labels. */
public class LabelsListActivity extends FragmentActivity implements LabelsListFragment.LabelsActivityInteraction {

    /** Data store shared with the labels list fragment */
    private TemplateFormController helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TApplication.logInfo("ItemsListActivity onCreate");

        setContentView(R.layout.activity_labelslist);
        // Opened here and closed in onDestroy, so the fragment can use it between those two calls.
        helper = new TemplateFormController(this);
        ActionBarHelper.enableHomeUp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.close();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TApplication.logInfo("ItemsListActivity onSaveInstanceState");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
            ActionBarHelper.startActivityClearTop(this, ItemsListActivity.class);
            return true;
        default:
            return false;
        }
    }

	@Override
	public TemplateFormController getDataStore() {
		return helper;
	}

	@Override
	public boolean onResult(int id, Object param) {
		// The fragment is looked up on every call; if it is absent, no result is consumed and the
		// method returns false.
		LabelsListFragment fragment = (LabelsListFragment) super.getSupportFragmentManager().findFragmentById(R.id.activity_labelslist_list);

		// dispatch by request code of the finished dialog
		if (fragment == null) {
			return false;
		}
		else if (id == 11) {
			// Ids 11, 18 and 19 go to addLabel, deleteSelected and renameSelected; 11 and 19 pass
			// param.toString() and so need a non-null param. Any other id returns false.
			fragment.addLabel(param.toString());
			return true;
		}
		else if (id == 18) {
			fragment.deleteSelected();
			return true;
		}
		else if (id == 19) {
			fragment.renameSelected(param.toString());
			return true;
		}
		return false;
	}

	@Override
	public void onLabelChosen(Object selection, boolean isLongClick) {
		//nothing to do
	}
}
