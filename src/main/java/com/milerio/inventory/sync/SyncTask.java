/*
 * Shared state and error reporting for tasks that move rows between a local ItemStore and a remote
 * ItemSource. Subclasses receive the store, local template, source factory and remote table name
 * from the constructor, option flags from setOptions, and a cancelled flag that cancel sets for
 * their execute loops to poll. resolveTemplate locates the remote table, handleError maps
 * exception types to coded messages, and the inner Result keeps the code and arguments of the last
 * message it formatted, which execute reads to decide how to finish.
 */
package com.milerio.inventory.sync;

import com.milerio.commons.datetime.DiscardableEnumeration;
import com.milerio.commons.datetime.ParseException;
import com.milerio.gsheets.SheetsException;
import com.milerio.inventory.model.CodedException;
import com.milerio.inventory.model.ItemSource;
import com.milerio.inventory.model.ItemSourceFactory;
import com.milerio.inventory.model.ItemStore;
import com.milerio.inventory.model.RecordTemplate;
import com.milerio.inventory.model.Template;
import com.milerio.inventory.model.TemplateMapper;
import com.milerio.inventory.gdocs.GoogleDocsFactory;
import com.milerio.inventory.model.xml.XmlParseException;
import com.milerio.inventory.model.xml.XmlTagException;

import java.net.UnknownHostException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for synchronization tasks.
 */
public abstract class SyncTask implements TaskMonitor<SyncTask.Result> {
    
    protected ItemStore session;
    protected ItemSource.ItemHolder<Template> template;
    protected ItemSourceFactory provider;
    protected String templateName;
    /**
     * Set by cancel and polled by subclasses between rows; nothing here resets it once set.
     */
    protected boolean cancelled;
    protected boolean updateRemote;
    protected boolean insertLocal;
    protected boolean deleteRemote;
    
    public SyncTask (ItemStore session, ItemSource.ItemHolder<Template> template, ItemSourceFactory provider, String templateName) {
        this.session = session;
        this.template = template;
        this.provider = provider;
        this.templateName = templateName;
        // Defaults update remote rows and insert local ones, but delete nothing remotely unless
        // setOptions turns deleteRemote on.
        this.cancelled = false;
        this.updateRemote = true;
        this.insertLocal = true;
        this.deleteRemote = false;
    }
    
    /**
     * Parameters run deleteRemote, insertLocal, updateRemote, the reverse of the field order;
     * returns this so the call can be chained after construction.
     */
    public SyncTask setOptions (boolean deleteRemote, boolean insertLocal, boolean updateRemote) {
        this.updateRemote = updateRemote;
        this.insertLocal = insertLocal;
        this.deleteRemote = deleteRemote;
        return this;
    }
    
    public ItemStore getSession() {
        return session;
    }
    
    protected ItemSource.ItemHolder<Template> resolveTemplate (ItemSource source) throws Exception {
        ItemSource.ItemHolder<Template> table;
        // With a null name the first table the source lists is used; if none is listed null is
        // returned and the caller decides what to do. discardRemaining releases the rest of the
        // listing.
        if (templateName == null) {
            // no name given: take the first listed table
            DiscardableEnumeration<ItemSource.ItemHolder<Template>> tables = source.listTables();
            table = tables.hasMoreElements() ? tables.nextElement() : null;
            tables.discardRemaining();
        } else {
            // open the table by name
            table = source.openTable(templateName);
            // An opened table that is a RecordTemplate has its fields bound to the local template
            // before it is returned.
            if (table instanceof RecordTemplate) {
                ((RecordTemplate) table).bindFields(template.get());
            }
        }
        return table;
    }
    
    /**
     * Exception types are checked in a fixed order and the first matching branch wins, so each
     * error yields exactly one logged message. Every branch formats through result, which also
     * stores the code on it, and every shown branch returns true. UnknownHostException is
     * recognised both directly and as the immediate cause.
     */
    protected boolean handleError (Throwable e, SyncTask.Result result, int rowIndex, Logger logger) {
        if (e instanceof CodedException) {
            CodedException ce = (CodedException) e;
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.EXT_EXCEED_IMPORT_ERROR, 
                    ce.getCode()), e);
            // CodedException is reported as EXT_EXCEED_IMPORT_ERROR with the exception's own code
            // as the single argument.
            return true;
        } else if (e instanceof UnknownHostException || e.getCause() instanceof UnknownHostException) {
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.NO_INTERNET), e);
            return true;
        } else if (e instanceof SheetsException) {
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.EXT_PROVIDER_ERROR, 
                    formatThrowable(e, true)), e);
            return true;
        } else if (e instanceof XmlTagException) {
            XmlTagException tagError = (XmlTagException) e;
            // A recoverable tag error is reported as an attribute error and any other as a node
            // error, both with tag name, line and column.
            if (tagError.isRecoverable()) {
                logger.log(Level.SEVERE, result.formatMessage(
                        Result.XML_ATTR_ERROR, 
                        tagError.getTagName(), tagError.getLine(), tagError.getColumn()), e);
            } else {
                logger.log(Level.SEVERE, result.formatMessage(
                        Result.XML_NODE_ERROR, 
                        tagError.getTagName(), tagError.getLine(), tagError.getColumn()), e);
            }
            return true;
        } else if (e instanceof XmlParseException) {
            XmlParseException xmlError = (XmlParseException) e;
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.XML_PARSE_ERROR, 
                    xmlError.getLine(), xmlError.getColumn()), e);
            return true;
        } else if (e instanceof ParseException) {
            ParseException p2 = (ParseException) e;
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.PARSE_ERROR, 
                    p2.getErrorCode(), p2.getLine(), p2.getColumn()), e);
            return true;
        } else if (e instanceof TemplateMapper.ValueException) {
            TemplateMapper.ValueException valueError = (TemplateMapper.ValueException) e;
            // Row numbers are shown one-based: a rowIndex of 4 appears as item #5.
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.ITEM_VALUE_ERROR, 
                    valueError.getColumn().getName(), rowIndex + 1, valueError.getValue()), e);
            return true;
        } else if (e instanceof TemplateMapper.TemplateException) {
            TemplateMapper.TemplateException templateError = (TemplateMapper.TemplateException) e;
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.ITEM_FIELD_ERROR, 
                    templateError.getUnmatched()), e);
            return true;
        } else if (e instanceof NoSuchElementException) {
            // A NoSuchElementException with a cause is unwrapped and the cause handled
            // recursively; without a cause it becomes ITEM_CURSOR_ERROR, e.g. rowIndex 2 prints
            // "item #3".
            Throwable cause = e.getCause();
            if (cause == null) {
                logger.log(Level.SEVERE, result.formatMessage(
                        Result.ITEM_CURSOR_ERROR, 
                        rowIndex + 1), e);
                return true;
            }
            return handleError (cause, result, rowIndex, logger);
        } else {
            // Anything unrecognised falls back to EXT_PROVIDER_ERROR with the text from
            // formatThrowable.
            logger.log(Level.SEVERE, result.formatMessage(
                    Result.EXT_PROVIDER_ERROR, 
                    formatThrowable(e, true)), e);
            return true;
        }
    }
    
    /**
     * Appends the exception's message, then, only when recursive and the cause's class name starts
     * with "java", "android" or "com.google.api.client", the cause's class and message in
     * parentheses. Example: message "read failed" with an IOException cause "timeout" gives "read
     * failed (java.io.IOException: timeout)"; causes from other packages add nothing. A null
     * message is appended as the text "null".
     */
    private String formatThrowable (Throwable e, boolean recursive) {
        if (e==null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        Throwable c = recursive ? e.getCause() : null;
        b.append(e.getMessage());
        String pkg = (c!=null)? c.getClass().getName() : null;
        if (pkg!=null 
                && (pkg.startsWith("java") 
                || pkg.startsWith("android") 
                || pkg.startsWith("com.google.api.client"))) {
            b.append(" (");
            b.append(pkg+": "+c.getMessage());
            b.append(")");
        }
        return b.toString();
    }
    
    protected String joinNames (List<String> names) {
        // An empty list gives ""; otherwise names are joined with ", ", so ["a","b"] gives "a, b".
        if (names.size() <= 0) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (String n : names) {
            b.append(first ? "" : ", ");
            b.append(n);
            first = false;
        }
        return b.toString();
    }
    
    /* (non-Javadoc)
     * @see com.milerio.inventory.sync.TaskMonitor#cancel()
     */
    @Override
    public boolean cancel () {
        // Only raises the flag and returns true; a running execute stops at its next check of
        // cancelled.
        this.cancelled = true;
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.milerio.inventory.sync.TaskMonitor#execute(com.milerio.inventory.sync.TaskMonitor.ProgressListener)
     */
    @Override
    public abstract SyncTask.Result execute (ProgressListener progress);
    
    /**
     * An inner, non-static class, so formatMessage can read the enclosing task's provider and
     * templateName. Each formatMessage call overwrites code and args, so getCode reports the last
     * message formatted.
     */
    public class Result {
        
        public static final int SYNC_SUCCESS = 0;
        /**
         * SYNC_CANCELLED is -1 and SYNC_SUCCESS is 0; every failure code is positive.
         */
        public static final int SYNC_CANCELLED = -1;
        public static final int EXT_SESSION_ERROR = 4; 
        public static final int EXT_PROVIDER_ERROR = 3;
        public static final int EXT_NO_DATA_ERROR = 9; 
        public static final int COMMIT_ERROR = 5;
        public static final int EXT_EXCEED_IMPORT_ERROR = 300;
        public static final int EXT_NO_SPREADSHEET = 400;
        public static final int EXT_EXCEED_ROW_ERROR = 401;
        public static final int EXT_EXCEED_ROW_POST = 402;
        
        public static final int NO_INTERNET = 11;
        
        public static final int XML_NODE_ERROR = 101;
        public static final int XML_ATTR_ERROR = 102;
        public static final int XML_PARSE_ERROR = 100;
        public static final int PARSE_ERROR = 200;
        public static final int ITEM_VALUE_ERROR = 7;
        public static final int ITEM_CURSOR_ERROR = 8;
        public static final int ITEM_FIELD_ERROR = 12;
        
        private int code;
        private Object[] args;
        
        public Result () {
            this.code = SYNC_SUCCESS;
            this.args = null;
        }
        
        public String formatMessage (int code) {
            // With a Google Docs factory a missing-data result is reported as EXT_NO_SPREADSHEET
            // naming folder and template, so the stored code becomes EXT_NO_SPREADSHEET rather
            // than EXT_NO_DATA_ERROR.
            if (code==EXT_NO_DATA_ERROR && provider instanceof GoogleDocsFactory) {
                return formatMessage(EXT_NO_SPREADSHEET, 
                        ((GoogleDocsFactory) provider).getFolderName(),
                        templateName);
            }
            // A one-element array holding null fills %1$s with "null" in templates that have it;
            // templates without placeholders ignore it.
            return formatMessage(code, new Object[]{ null });
        }
        public String formatMessage (int code, Object...args) {
            // Code and args are stored before formatting; this is how handleError and the
            // summaries set the result's outcome.
            this.code = code;
            this.args = args;
            String s;
            switch (code) {
                case SYNC_SUCCESS: 
                    /* %1$s: deleted items, %2$s: inserted items, %3$s: updated items */
                    s = "Synchronized successfully. Deleted items: %1$s\nInserted items: %2$s\nUpdated items: %3$s";
                    break;
                case SYNC_CANCELLED: 
                    s = "Cancelled by the user"; 
                    break;
                case EXT_PROVIDER_ERROR: 
                    s = "Error while communicating with remote provider\n(%1$s)"; 
                    break;
                case EXT_NO_DATA_ERROR: 
                    s = "Missing external data"; 
                    break;
                case EXT_NO_SPREADSHEET: 
                    s = "Spreadsheet %1$s/%2$s not found!\nPlease check your input, the name is case sensitive."; 
                    break;
                case EXT_EXCEED_ROW_ERROR: 
                    s = "Error while working with the row %1$s\n(%2$s)"; 
                    break;
                case EXT_EXCEED_ROW_POST: 
                    s = "Error while updating with the row %1$s\nPlease, check if other devices are updating the same data"; 
                    break;
                case EXT_EXCEED_IMPORT_ERROR:
                    s = "Items limit %1$s"; 
                    break;
                case EXT_SESSION_ERROR: 
                    s = "Error while authenticationg with remote provider"; 
                    break;
                case ITEM_VALUE_ERROR: 
                    s = "Invalid data for field %1$s in item #%2$s (%3$s)"; 
                    break;
                case ITEM_CURSOR_ERROR: 
                    s = "Error while reading item #%1$s"; 
                    break;
                case ITEM_FIELD_ERROR: 
                    s = "The remote template is invalid!\nNo columns for %1$s"; 
                    break;
                case COMMIT_ERROR: 
                    s = "Error while committing"; 
                    break;
                case XML_NODE_ERROR: 
                    s = "Wrong tag %1$s at line %2$s, %3$s"; 
                    break;
                case XML_ATTR_ERROR: 
                    s = "Wrong attribute %1$s at line %2$s, %3$s"; 
                    break;
                case XML_PARSE_ERROR: 
                    s = "Error while parsing XML at %1$s, %2$s"; 
                    break;
                case PARSE_ERROR: 
                    s = "Wrong token #%1$s at line %2$s, %3$s"; 
                    break;
                case NO_INTERNET:
                    s = "No Internet access"; 
                    break;
                default: 
                    // Unlisted codes still format, as "Unknown result" followed by the number.
                    s = "Unknown result "+code;
            }
            // Placeholders are positional: SYNC_SUCCESS with deleted 2, inserted 5, updated 1
            // reads "Deleted items: 2", "Inserted items: 5", "Updated items: 1"; arguments beyond
            // those referenced are ignored.
            return String.format(s, args);
        }
        public int getCode() { return code; }
        public Object[] getArgs () { return args; }
        public String toString () {
            // Re-formats with the stored code and args, which stores the same pair again, so
            // calling toString leaves getCode unchanged.
            return "Result "+code+": "+formatMessage(code, args);
        }
    }
    
}
