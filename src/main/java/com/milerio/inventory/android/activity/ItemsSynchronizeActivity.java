/*
 * Runs the last step of an import/export wizard for CSV files, XML files or Google spreadsheets.
 * On a successful finish it builds an item source for the chosen format, wraps it in one of four
 * task types and gives it to a static runner, which executes it on a background thread behind a
 * progress dialog that the user can abort. The result comes back through a handler and is shown as
 * a dialog whose text is kept in the parcelable dialogInfo. Because the runner is static it
 * outlives each activity instance: onPause detaches it and onResume attaches the next instance,
 * which reopens the progress dialog or shows a result that arrived in between.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.milerio.android.TApplication;
import com.milerio.android.activity.DialogInfo;
import com.milerio.android.activity.FullVersionClickListener;
import com.milerio.inventory.R;
import com.milerio.inventory.model.ItemSourceFactory;
import com.milerio.inventory.model.TransferRecord;
import com.milerio.inventory.template.csv.CsvProviderFactory;
import com.milerio.inventory.gdocs.GoogleDocsFactory;
import com.milerio.inventory.model.xml.XmlItemSourceFactory;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.InventoryPreferences;
import com.milerio.inventory.android.fragment.MessageBoxDialog;
import com.milerio.inventory.android.storage.InventoryTemplate;
import com.milerio.inventory.android.storage.SynchroController;
import com.milerio.inventory.android.sync.SyncSettings;
import com.milerio.inventory.sync.ExportTask;
import com.milerio.inventory.sync.FastExportTask;
import com.milerio.inventory.sync.FastImportTask;
import com.milerio.inventory.sync.ImportTask;
import com.milerio.inventory.sync.TaskMonitor;
import com.milerio.inventory.sync.SyncTask;

import java.io.File;

/**
 * Import/Export wizard activity for the cases: Google Docs, CSV or XML file.
 */
public class ItemsSynchronizeActivity extends SynchronizeWizard {

    /**
     * Closes the wizard with RESULT_OK. It is used by the OK button of the success dialog and by
     * the cancel button of the item-limit dialog.
     */
    private class FinishListener implements DialogInterface.OnClickListener {

		@Override
        public void onClick(DialogInterface dialog, int which) {
        	setResult(Activity.RESULT_OK);
            finish();
        }
    }


    /** 
     * Progress bar dialog  
     */
    private class SyncProgressDialog extends ProgressDialog implements DialogInterface.OnClickListener {

	    /**
	     * onCreateDialog builds this for both progress ids, but adds the abort button only for
	     * DLG_IMPORT_PROGRESS, so the "canceling" dialog shown after an abort has no button. The
	     * dialog is not cancelable, so Back does not close it while the task runs.
	     */
	    public SyncProgressDialog(Context context, boolean allowAbort) {
	        super(context);

	        super.setIndeterminate(true);
	        super.setCancelable(false);
	        super.setTitle(ItemsSynchronizeActivity.this.getString(R.string.synchronize_dlg_title));
	        super.setMessage(dialogInfo.getMessage());

	        if (allowAbort) {
	        	super.setButton(
	        			DialogInterface.BUTTON_NEGATIVE, 
	        			ItemsSynchronizeActivity.this.getString(R.string.commons_button_abort), 
	        			this);
	        }
	    }

		@Override
        public void onClick(DialogInterface dialog, int which) {
			// A button press already closes an AlertDialog, so false skips dismissDialog. The
			// runner then shows the canceling dialog and signals the task.
			syncTask.cancel(false);
        }
    }

    /** Synchronization task with persistence of status and progress dialog */ 
    private static class SyncRunner implements TaskMonitor.ProgressListener, Runnable {

    	/**
    	 * The attached activity, or null between onPause and the next onResume. start and cancel
    	 * use it without a check, so they require an attached activity.
    	 */
    	private ItemsSynchronizeActivity activity = null;
    	/**
    	 * Non-null from start until run has closed the task's controller; isRunning reports
    	 * exactly this.
    	 */
    	private SyncTask task = null;
    	/**
    	 * A result that finished while no activity was attached, kept until attach or deliver
    	 * shows it.
    	 */
    	private SyncTask.Result pendingResult = null;
    	/**
    	 * Id of the progress dialog now shown, either DLG_IMPORT_PROGRESS or DLG_CANCEL_PROGRESS,
    	 * or -1 when none is shown. attach reopens this id and detach dismisses it.
    	 */
    	private int dialogId = -1;

    	public SyncRunner() {
    	}
    	
    	/**
    	 * A pending result takes priority over restoring progress. It is shown once and then
    	 * cleared. Runs under the runner's lock, so a result that comes in at the same moment
    	 * waits until the activity reference is set.
    	 */
    	public synchronized void attach(ItemsSynchronizeActivity activity) {
        	//If a result is present, report it
        	if (pendingResult != null) {
        		activity.showResult(pendingResult);
        		pendingResult = null;
        	}

        	//restore progress
        	else if (dialogId > 0) {
    			// detach dismissed the managed dialog of the previous instance, so the new
    			// instance shows it again, built from the restored dialogInfo message.
    			activity.showDialog(dialogId);
        	}

        	this.activity = activity;
    	}
    	
    	/**
    	 * The progress dialog is dismissed only while a task runs, so attach can reopen it later.
    	 * Until the next attach, results go to pendingResult instead of to an activity.
    	 */
    	public void detach(ItemsSynchronizeActivity activity) {
        	if (task != null && dialogId > 0) {
    			activity.dismissDialog(dialogId);
        	}
    		this.activity = null;
    	}
    	
    	/** Cancels the running task (if any) 
    	 * @param interrupt Dismisses the current progress dialog when <code>true</code>  */
    	public void cancel(boolean interrupt) {

            //cancel only while running
            if (this.task != null) {

            	//give visual feedback
            	if (interrupt) {
            		activity.dismissDialog(dialogId);
            	}
                // The message is set before showDialog so that a new dialog, or onPrepareDialog on
                // a cached one, picks it up. Switching dialogId to DLG_CANCEL_PROGRESS is also
                // what later makes run discard the result.
                activity.dialogInfo.setMessage(activity.getString(R.string.synchronize_dlg_msg_canceling));
                dialogId = DLG_CANCEL_PROGRESS;
    	        activity.showDialog(dialogId);

                //signal abort
    			task.cancel();
            }
    	}

    	/** Starts a synchronization task */
    	public synchronized void start(SyncTask task) {
    		// Set before the thread starts, so isRunning is true at once and a repeated wizard
    		// finish cannot start a second task.
    		this.task = task;

    		activity.updateOptionLabels();

	        // Exports and imports share one progress id; only the message set by the caller
	        // differs.
	        dialogId = DLG_IMPORT_PROGRESS;
	        activity.showDialog(dialogId);

            Thread thread = new Thread(this, "Task thread");
            thread.start();
    	}

    	/** Checks whether a synchronization task is still running */
    	public boolean isRunning() {
    		return task != null;
    	}

    	/** Shows a posted result on the attached activity, or keeps it until the next attach */
    	private synchronized void deliver(SyncTask.Result result) {
    		if (activity != null) {
    			activity.showResult(result);
    		}
    		else {
    			pendingResult = result;
    		}
    	}

		@Override
		public void run() {

			//process current task
        	long startTime = System.currentTimeMillis();
        	// Runs on the worker thread, with the runner itself passed as the task's progress
        	// listener.
        	SyncTask.Result result = task.execute(this);
        	TApplication.logInfo("Work finished in " + (System.currentTimeMillis() - startTime) + " ms");

            //if not already canceled, report result
        	synchronized (this) {
        	// If an activity is attached, the progress dialog is closed and a non-canceled result
        	// is posted. If none is attached, a non-canceled result is stored for the next attach.
        	if (activity != null) {

        		//close progress dialog
        		activity.dismissDialog(dialogId);

        		//if canceled -> nothing to do
        		if (dialogId != DLG_CANCEL_PROGRESS) {

            		//invalidate auth token if access was denied
        			if (result.getCode() == SyncTask.Result.EXT_SESSION_ERROR) {
        				// On EXT_SESSION_ERROR the Google auth token is cleared from
        				// GoogleAuthUtil's cache and dropped from the activity, so it is not
        				// reused. A failure here is only logged, and the result is still reported.
        				try {
							GoogleAuthUtil.clearToken(activity.getApplicationContext(), activity.authToken);
		    				activity.authToken = null;
        				}
        				catch (Exception x) {
        					TApplication.logError(x.getMessage());
        				}
        			}        			

        			//report result
        			activity.handler.obtainMessage(MSG_ACTION_RESULT, result).sendToTarget();
	                // The result travels through the handler so that showResult runs on the UI
	                // thread. deliver checks the attachment again there, because the activity may
	                // have paused before the message is handled.
	                pendingResult = null;
        		}
        	}

        	//otherwise persist result
        	else if (dialogId != DLG_CANCEL_PROGRESS) {
        		// A canceled result is dropped in both branches; only a normal finish with no
        		// activity attached is kept.
        		pendingResult = result;
        	}

    		// Reset under the lock, so neither attach shows the progress dialog again nor detach
    		// dismisses a dialog that no longer exists.
    		dialogId = -1;
        	}

        	//release controller
        	((SynchroController) task.getSession()).close();

    		// Resetting this makes isRunning() false.
    		task = null;
		}
    }

    //Handler messages
    private final static int MSG_ACTION_RESULT   = 1;
    /**
     * Handled by showPage, with the page number in arg1.
     */
    private final static int MSG_SHOW_PAGE       = 2; 

    //Dialogs
    protected final static int DLG_IMPORT_PROGRESS = 6;
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once per id, and onPrepareDialog
     * refreshes its message every time it is shown.
     */
    protected final static int DLG_IMPORT_OK       = 7;
    protected final static int DLG_IMPORT_ERROR    = 8;
    protected final static int DLG_CANCEL_PROGRESS = 9;
    protected final static int DLG_IMPORT_LIMIT    = 10;

    //Persistent data
    private static SyncRunner syncTask = new SyncRunner();

    /**
     * Text shared by all dialogs: each showDialog call is preceded by setting it, and it is saved
     * across recreation under "dlgInfo".
     */
    private DialogInfo dialogInfo = null;

    /**
     * Handle Messages from other threads 
     */
    protected final Handler handler = new Handler() {

    	@Override
    	public void dispatchMessage(Message msg) {
    		// A Handler created without a Looper binds to the creating thread, so these cases run
    		// on the UI thread even when the message was sent from the task thread.
    		switch (msg.what) {
    		case MSG_ACTION_RESULT:
                syncTask.deliver((SyncTask.Result) msg.obj);
                break;
    		case MSG_SHOW_PAGE:
                showPage(msg.arg1);
                break;
    		} 
    	}
    };


    /**
     * Creates the activity and restores the dialog state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);
    }


    /**
     * A fresh start gets an empty DialogInfo, while a recreated activity reads the saved one back,
     * so a dialog reopened after rotation keeps its text. The return value tells whether state was
     * restored.
     */
    private boolean restoreState(Bundle savedInstanceState) {

    	//create initial dialog params
        if (savedInstanceState == null) {
            dialogInfo = new DialogInfo();
            return false;
        }
        else {
        	dialogInfo = savedInstanceState.getParcelable("dlgInfo");
        	return true;
        }
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable("dlgInfo", dialogInfo);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		restoreState(savedInstanceState);
	}


    @Override
	public void onResume() {
		super.onResume();

		//reattach to a running synchronization or report its pending result
		syncTask.attach(this);
	}

    @Override
	public void onPause() {
		super.onPause();

		//isolate synchronize task
		syncTask.detach(this);
	}

    /**
     * Creates the dialogs used by the activity. Each dialog displays a message as defined in 
     * {@link #dialogInfo}
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;

        switch( id) {

        case DLG_IMPORT_OK:
            builder = new AlertDialog.Builder(this);
            builder.setIcon       (android.R.drawable.ic_dialog_info);
            builder.setTitle      (R.string.synchronize_dlg_title);
            builder.setMessage    (dialogInfo.getMessage       ());
            builder.setPositiveButton(R.string.commons_button_ok, new FinishListener());
            builder.setCancelable (false);
            return builder.create ();

        case DLG_IMPORT_ERROR:
            builder = new AlertDialog.Builder(this);
            builder.setIcon       (android.R.drawable.ic_dialog_alert);
            builder.setTitle      (R.string.synchronize_dlg_title);
            builder.setMessage    (dialogInfo.getMessage()  );
            builder.setPositiveButton(R.string.commons_button_ok, null);
            builder.setCancelable (false);
            return builder.create ();

        case DLG_IMPORT_LIMIT:
            Activity activity = this;
            builder = new AlertDialog.Builder(this);
            builder.setIcon       (android.R.drawable.ic_dialog_alert);
            builder.setTitle      (R.string.synchronize_dlg_title);
            builder.setMessage    (dialogInfo.getMessage()       );
            builder.setPositiveButton(R.string.commons_button_ok, new FullVersionClickListener(activity));
            builder.setNeutralButton (R.string.commons_button_cancel, new FinishListener());
            builder.setCancelable (false);
            return builder.create ();

        case DLG_IMPORT_PROGRESS:
            /*$FALL-THROUGH$*/
        case DLG_CANCEL_PROGRESS:
            // ProgressDialog extends AlertDialog, which is why onPrepareDialog can cast every id
            // handled here.
            return new SyncProgressDialog (this, (id != DLG_CANCEL_PROGRESS));
        }
        return super.onCreateDialog(id);
    }


    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are reused per id, so the message is set again on each showing. Without
        // this, a second result would appear with the text of the first one.
        switch(id) {
        case DLG_IMPORT_OK:
            /*$FALL-THROUGH$*/        
        case DLG_IMPORT_ERROR:
            /*$FALL-THROUGH$*/        
        case DLG_IMPORT_LIMIT:
            /*$FALL-THROUGH$*/        
        case DLG_IMPORT_PROGRESS:
            /*$FALL-THROUGH$*/        
        case DLG_CANCEL_PROGRESS:
            ((AlertDialog) dialog).setMessage(dialogInfo.getMessage());
            break;
        }
    }


    @Override
    protected void finishWizard(boolean success) {
    	// Only a successful finish starts a transfer; a failed finish is passed to the base class.
    	if (success) {
	    	computePreviousPage();
    	}
    	else {
    		super.finishWizard(success);
    	}
    }



	/**
	 * Returns true only when a task was started. It returns false for an unknown source or while a
	 * task is already running. The source decides the item source factory, and the sync type then
	 * picks which of four tasks runs through it.
	 */
	private boolean computePreviousPage() {

		//Prepare both sync partners
		SyncSettings.SyncType	exchangeType   = super.getSyncType();
		boolean				isExport       = exchangeType.isExport();
        InventoryPreferences      prefs          = ((ApplicationInventory) getApplication()).getInventory();
        ItemSourceFactory	itemSourceFactory = null;
        String				worksheetName  = null;

	    prefs.saveViewStyle(this);

        switch (super.getSyncSource()) {

        case CSV: {
            File csvFile = new File(super.getCsvFile());
        	itemSourceFactory = new CsvProviderFactory(csvFile, super.getCsvSeparator(), "Noname");
			break;
		}

        case XML: {
            File xmlFile = new File(super.getXmlFile());
    		itemSourceFactory   = new XmlItemSourceFactory(xmlFile);
        	break;
        }

        case GDOC: {
    		itemSourceFactory   = new GoogleDocsFactory(getGDocToken(), super.getGDocName());
			// Only Google spreadsheets set a worksheet name. For CSV and XML it stays null and is
			// passed as null to the tasks that take one.
			worksheetName  = super.getGDocWorksheet();
        	break;
        }

        default: {
        	TApplication.logError("Unknown action " + (super.getSyncSource()));
        	return false;
        }

        }

        //Start export/import work
        if (!syncTask.isRunning()) {

            int progressMsgId = isExport
                ? R.string.synchronize_dlg_msg_exporting
            	: R.string.synchronize_dlg_msg_importing
            	;
        	// Set before start, because the progress dialog reads dialogInfo when it is built or
        	// prepared.
        	dialogInfo.setMessage(getString(progressMsgId));

        	//Starting export
        	SyncTask task;
	        // A new controller is made for each task. SyncRunner.run closes it through
	        // task.getSession() once the task ends, whatever the result.
	        SynchroController synchro = new SynchroController(this, isExport ? TransferRecord.TransferType.EXPORT : TransferRecord.TransferType.IMPORT);
	        InventoryTemplate template = synchro.getSession();

	        switch (exchangeType) {
	        case EXPORT:
		        task = new ExportTask(synchro, template.getTemplate(), itemSourceFactory, worksheetName);
	        	break;
	        case EXPORT_FAST:
	            task = new FastExportTask(synchro, template.getTemplate(), itemSourceFactory);
	        	break;
	        case IMPORT:
	            // Only the full import receives the unique-key preference.
	            task = new ImportTask(synchro, template.getTemplate(), template.getFieldGroup(), itemSourceFactory, worksheetName, prefs.isUniqueKey()); 
	        	break;
	        case IMPORT_FAST:
	            task = new FastImportTask(synchro, template.getTemplate(), template.getFieldGroup(), itemSourceFactory, worksheetName);
	        	break;
	        default:
	        	task = null;
	        }
	        // The wizard's delete, insert and update switches apply to each task type alike.
	        task.setOptions(super.isSyncDelete(), super.isSyncInsert(), super.isSyncUpdate());

	        //start thread with handler
	        syncTask.start(task);
        	return true;
        }
        return false;
	}


    /**
     * Displays the result of a synchronization task.
     */
    private void showResult(SyncTask.Result actionResult) {

    	//Get id of resource associated with result code
    	int id;
    	// Each result code picks a message resource. Code 300 takes its text from
    	// MessageBoxDialog.getItemLimitMessage and, further down, gets its own dialog. Unknown
    	// codes fall back to the communication-error text and are logged.
    	switch (actionResult.getCode()) {
		case SyncTask.Result.SYNC_SUCCESS:    id = R.string.synchronize_dlg_msg_RESULT_OK;	        break;
		case SyncTask.Result.SYNC_CANCELLED:   id = R.string.synchronize_dlg_msg_RESULT_CANCELLED;   break;
		case SyncTask.Result.EXT_PROVIDER_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_COMM;    break;
		case SyncTask.Result.EXT_SESSION_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_AUTH;    break;
		case SyncTask.Result.COMMIT_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_CONFIRM; break;
		case SyncTask.Result.ITEM_CURSOR_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_ITEM;    break;
		case SyncTask.Result.EXT_NO_DATA_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_MISSING; break;
		case SyncTask.Result.ITEM_VALUE_ERROR:    id = R.string.synchronize_dlg_msg_RESULT_ERR_DATA;    break;
		case SyncTask.Result.NO_INTERNET:   id = R.string.synchronize_dlg_msg_RESULT_ERR_NETWORK; break;
		case SyncTask.Result.ITEM_FIELD_ERROR:   id = R.string.synchronize_dlg_msg_RESULT_ERR_TEMPLATE;break;
		case SyncTask.Result.PARSE_ERROR:  id = R.string.synchronize_dlg_msg_RESULT_ERR_CSV;     break;
		case SyncTask.Result.XML_PARSE_ERROR:  id = R.string.synchronize_dlg_msg_RESULT_ERR_XML;     break;
		case SyncTask.Result.XML_NODE_ERROR:  id = R.string.synchronize_dlg_msg_RESULT_ERR_XML_TAG; break;
		case SyncTask.Result.XML_ATTR_ERROR:  id = R.string.synchronize_dlg_msg_RESULT_ERR_XML_ATT; break;
		case SyncTask.Result.EXT_NO_SPREADSHEET:  id = R.string.synchronize_dlg_msg_RESULT_ERR_GDOC_FIND;	  break;
		case SyncTask.Result.EXT_EXCEED_ROW_ERROR:  id = R.string.synchronize_dlg_msg_RESULT_ERR_GDOC_COMM;	  break;
		case SyncTask.Result.EXT_EXCEED_ROW_POST:  id = R.string.synchronize_dlg_msg_RESULT_ERR_GDOC_ROW; 	  break;
    	case 300:  id = MessageBoxDialog.getItemLimitMessage(this); break;
		default:
			id = R.string.synchronize_dlg_msg_RESULT_ERR_COMM;
	    	TApplication.logError("Missing description for error code " + actionResult.getCode());
		}

    	//Get custom fields and check whether message is OK
        StringBuilder message = new StringBuilder();

        String localFields = "";
        String remoteFields = "";
        // args serve two purposes: all of them are format arguments for the message, and positions
        // 3 and 4, when present, hold the unused local and remote field lists. For example, five
        // args give both lists, four give only the local list, and null gives neither.
        Object[] args = actionResult.getArgs();
        if( args != null) {
        	if (args.length > 3) {
        		localFields = (String)args[3];
        	}
        	if (args.length > 4) {
        		remoteFields = (String)args[4];
        	}
        }

    	int dialogId = actionResult.getCode() != SyncTask.Result.SYNC_SUCCESS ? DLG_IMPORT_ERROR : DLG_IMPORT_OK;
        // An empty list adds no paragraph, and each non-empty list is appended after a blank line.
        String localMsg  = !localFields.isEmpty()  
        				? getString(R.string.synchronize_dlg_msg_UNUSED_FIELDS_LOCAL, localFields)
        				: null
        				;
        String remoteMsg = !remoteFields.isEmpty() 
        				? getString(R.string.synchronize_dlg_msg_UNUSED_FIELDS_REMOTE, remoteFields)
        				: null
        				;

        message.append(getString(id, args));
        if (localMsg  != null) message.append("\n\n" + localMsg );
        if (remoteMsg != null) message.append("\n\n" + remoteMsg);
 
        //Display result in dialog
        dialogInfo.setMessage(message.toString());

        // Code 300 replaces the error dialog with the limit dialog, whose OK button goes to
        // FullVersionClickListener and whose cancel button finishes the wizard.
        dialogId = actionResult.getCode() != 300 ? dialogId : DLG_IMPORT_LIMIT; 

    	super.showDialog(dialogId);
    }


    private void showPage (int page) {
    }


    private void updateOptionLabels() {
    }
}
