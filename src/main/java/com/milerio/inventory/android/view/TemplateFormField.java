/*
 * Lays out a form field as a RelativeLayout: a title, the subclass's content view below it, an
 * optional how-to text, a hidden tappable error text and, after setLimits, a min/max summary at
 * the top right plus a row of two limit fields. Subclasses store their value and then call
 * finishUpdate or applyChange, which clears the error, refreshes the limit summary and notifies
 * the listener only while the protected state is 2. State goes back to 2 after every update, so a
 * writer passing another state silences just that one update. RangeLimits turns the two limit
 * fields into condition entries, listens to their edits and reports validity and pending changes.
 */
package com.milerio.inventory.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.commons.datetime.ConversionException;
import com.milerio.inventory.R;
import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Condition.ConditionEntry;
import com.milerio.inventory.model.Condition.ConditionOperator;
import com.milerio.inventory.model.ConditionBuilder;
import com.milerio.inventory.model.Template;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a generic form field. It extends a {@link RelativeLayout} by adding a title as a
 * {@link TextView} and an optional "How To" text below it.
 */
public abstract class TemplateFormField<E> extends RelativeLayout implements FormField<E>, View.OnClickListener {
    /**
     * Shared by all fields in the process; nextId hands out view ids from it, starting at 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    private TextView titleView;
    /**
     * Id of the content view, so the how-to text and limit row can be placed below it.
     */
    private int contentId;
    private TextView errorView;
    private TextView howToView;
    /**
     * Null means no restriction; any value other than EDITABLE makes setEnabled disable the field.
     */
    private Template.ColumnAccess access;
    /**
     * Null until setLimits is called; each limit method checks it and returns a neutral value when
     * absent.
     */
    private RangeLimits limits;

    /**
     * Write mode of the current update: 2 lets finishUpdate notify the listener, any other value
     * suppresses it, and finishUpdate sets it back to 2.
     */
    protected int state;
    protected FieldEventListener eventListener;

    public TemplateFormField(Context context) {
        this(context, null);
    }

    public TemplateFormField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Reads the attribute from the fixed namespace used by this app's layouts; null attrs gives
     * null. A value starting with @ is resolved as a string resource, and if no id can be read the
     * raw @ text is returned.
     */
    public static String readAttribute(AttributeSet attrs, String name, Context context) {
        String value = (attrs == null) ? null
                : attrs.getAttributeValue("http://android.tec-it.com/apk/res/android", name);
        if (value != null && value.startsWith("@")) {
            // The attribute might have a resource id instead of the final value.
            int id = attrs.getAttributeResourceValue("http://android.tec-it.com/apk/res/android", name, 0);
            if (id != 0) {
                value = context.getResources().getString(id);
            }
        }
        return value;
    }

    private void init(Context context, AttributeSet attrs) {
        // Starts in notifying mode, so user edits before any programmatic write raise change
        // events.
        this.state = 2;
        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(ALIGN_PARENT_LEFT);
        lParams.setMargins(4, 0, 4, 0);

        this.titleView = new TextView(context);
        this.titleView.setId(nextId());
        this.titleView.setPadding(2, 0, 0, 0);
        String title = readAttribute(attrs, "title", context);
        if (title != null) {
            this.titleView.setText(title);
        } else {
            // Gone, so the title takes no space until setTitle shows it.
            this.titleView.setVisibility(View.GONE);
        }
        super.addView(this.titleView, lParams);

        this.contentId = nextId();
        lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The content sits below the title; while the title is GONE the content moves up in its
        // place.
        lParams.addRule(RelativeLayout.BELOW, this.titleView.getId());
        // Called during this constructor, before subclass field initializers run, so
        // implementations cannot rely on their own initialized fields.
        View view = createContentView(context, attrs);
        view.setId(contentId);
        super.addView(view, lParams);

        String howTo = readAttribute(attrs, "howto", context);
        // The how-to view exists only when the howto attribute is given; setHowTo depends on it.
        if (howTo != null) {
            lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParams.addRule(BELOW, view.getId());

            this.howToView = new TextView(context);
            this.howToView.setId(nextId());
            this.howToView.setText(howTo);
            this.howToView.setPadding(20, 10, 0, 10);
            super.addView(this.howToView, lParams);
        }

        lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The error text is also anchored below the title, at wrap-content width, and starts
        // hidden.
        lParams.addRule(BELOW, this.titleView.getId());
        LayoutInflater inflater = LayoutInflater.from(context);

        this.errorView = (TextView) inflater.inflate(R.layout.textview_hint, null);
        // Tapping the error hides it; see onClick.
        this.errorView.setOnClickListener(this);
        this.errorView.setVisibility(GONE);
        super.addView(this.errorView, lParams);
    }

    /**
     * Places a view to the right of the title, filling the remaining width.
     */
    public void setExtraTitle(View child) {
        LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lParams.addRule(RelativeLayout.RIGHT_OF, this.titleView.getId());
        super.addView(child, lParams);
    }

    @Override
    public void saveState(Bundle state, String key) {
        // Save the current error.
        if (this.errorView.length() > 0) {
            // Saved under key plus $error whenever the error view holds text.
            state.putString(key + "$error", this.errorView.getText().toString());
        }
    }

    /**
     * A missing entry reads as null, which hides the error view.
     */
    @Override
    public void restoreState(Bundle state, String key) {
        // Restore the current error.
        this.setError(state.getString(key + "$error"));
    }

    @Override
    public void setOnFieldEventListener(FieldEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void setAccess(Template.ColumnAccess access) {
        this.access = access;
    }

    @Override
    public void setEnabled(boolean enable) {
        // Access other than EDITABLE overrides the request, e.g. setEnabled(true) on a read-only
        // column still disables the field.
        if (this.access != null && this.access != Template.ColumnAccess.EDITABLE) {
            enable = false;
        }
        super.setEnabled(enable);
        // The how-to hint is only shown while the field can be edited.
        int visibility = enable ? View.VISIBLE : View.GONE;
        if (this.howToView != null) {
            this.howToView.setVisibility(visibility);
        }
        if (this.limits != null) {
            this.limits.setFieldsEnabled(enable);
        }
        // Subclass hook for its inner views, given the final flag after access is applied.
        this.applyEnabled(enable);
    }

    protected abstract void applyEnabled(boolean enable);

    /**
     * Requires the how-to view created in init from the howto attribute; null hides it.
     */
    public void setHowTo(String howTo) {
        if (howTo == null) {
            this.howToView.setVisibility(View.GONE);
        } else {
            this.howToView.setText(howTo);
            this.howToView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setError(String text) {
        if (text != null) {
            this.errorView.setText(text);
            this.errorView.setVisibility(View.VISIBLE);
        } else {
            // Hiding leaves the old text in the view.
            this.errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the error view uses this listener; a tap dismisses the message.
        if (view == this.errorView) {
            setError(null);
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void setHint(CharSequence hint) {
    }

    /**
     * Common tail of every value write: clears the error, checks getValue against the limits,
     * notifies only for a change made in state 2, then resets state to 2 and returns change.
     * Example: setValue(x, 0) stores 0, so no event fires, and the next write is back to 2.
     */
    protected boolean finishUpdate(boolean change) {
        this.setError(null);
        if (this.limits != null) {
            this.limits.updateSummary(this.getValue());
        }
        if (this.eventListener != null && this.state == 2 && change) {
            this.eventListener.onFieldChanged(this);
        }
        this.state = 2;
        return change;
    }

    /**
     * Null-safe equality: null to null is no change, while null to a value, or 5 to 6, is a
     * change.
     */
    protected boolean applyChange(E value, E newValue) {
        boolean change = (value == null) ? (newValue != null) : (!value.equals(newValue));
        return finishUpdate(change);
    }

    @Override
    public void setTitle(String title, boolean required) {
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(title);
        // The style marks required fields differently from optional ones.
        this.titleView.setTextAppearance(
                super.getContext(),
                required ? R.style.TextAppearance_TemplateFormView_label_required
                        : R.style.TextAppearance_TemplateFormView_label);
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitleColor(int color) {
        this.titleView.setBackgroundColor(color);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Lock-free: reads the counter, computes the next value, wrapping to 1 once it would pass
     * 0x00ffffff, and retries if another thread changed it meanwhile. Returns the old value, so
     * the first call gives 1.
     */
    public static int nextId() {
        for (;;) {
            int result = idCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00ffffff) {
                newValue = 1;
            }
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Empty hook that RangeLimits calls with the warn or normal colour; WarnCalendarField
     * overrides it to colour its date text.
     */
    protected void setTextColorStateList(int id) {
    }

    /**
     * Text form used for limit operands and the summary; null stays null.
     */
    public String toText(Object value) {
        return (value == null) ? null : value.toString();
    }

    @Override
    public Enumeration<ConditionEntry> getItemConditions(boolean changesOnly) {
        // Null without limits; otherwise see conditionEnumeration.
        return (this.limits == null) ? null : this.limits.conditionEnumeration(changesOnly);
    }

    @Override
    public void setItemConditions(Enumeration<ConditionEntry> conditions) {
        if (this.limits != null) {
            this.limits.applyConditions(conditions);
        }
    }

    @Override
    public int getItemConditionsState() {
        // 0 without limits; otherwise the codes from RangeLimits.validate.
        return (this.limits == null) ? 0 : this.limits.validate();
    }

    @Override
    public void setItemConditionsVisibility(int mode) {
        if (this.limits != null) {
            this.limits.setVisibility(mode);
        }
    }

    @Override
    public int getItemConditionsVisibility() {
        // -1 signals that the field has no limits.
        return (this.limits == null) ? -1 : this.limits.getVisibility();
    }

    /**
     * Adapts a limit field to a ConditionEntry: the operator is held here, while the operand is
     * read live from the field on each call.
     */
    public class BoundField implements Condition.ConditionEntry {
        private FormField<?> field;
        private ConditionOperator operator = null;

        public BoundField(FormField<?> field) {
            this.field = field;
        }

        /**
         * Writes the operand into the field as text with state 0, so the field raises no change
         * event; a null entry sets the default operator and clears the field.
         */
        public void setCondition(ConditionEntry entry, ConditionOperator defaultOperator) {
            String value;
            if (entry == null) {
                this.operator = defaultOperator;
                value = null;
            } else {
                this.operator = entry.getOperator();
                value = toText(entry.getOperand());
            }
            this.field.setValue(value, 0);
        }

        @Override
        public ConditionOperator getOperator() {
            return this.operator;
        }

        @Override
        public Object getOperand() {
            return this.field.getValue();
        }

        @Override
        public String toString() {
            return this.operator.name() + " " + this.getOperand();
        }
    }

    /**
     * pending records whether the user edited a limit since the last applyConditions, and valid
     * holds the result of the last summary check.
     */
    private class RangeLimits implements FieldEventListener {
        private BoundField min;
        private BoundField max;
        private LinearLayout container;
        private TextView summaryView;
        private boolean pending;
        private boolean valid;

        public RangeLimits(Context context, FormField<?> tmin, FormField<?> tmax) {
            this.min = new BoundField(tmin);
            this.max = new BoundField(tmax);
            this.pending = false;
            this.valid = true;

            this.summaryView = new TextView(context);

            this.container = new LinearLayout(context);
            this.container.setOrientation(LinearLayout.HORIZONTAL);
            this.container.setId(nextId());
            // The limit row starts hidden until setItemConditionsVisibility shows it.
            this.container.setVisibility(View.GONE);

            LinearLayout.LayoutParams lParams;
            for (int i = 0; i < 2; ++i) {
                View view = (i == 0) ? tmin.getView() : tmax.getView();
                lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5F);
                // Fresh ids replace any ids the limit views already had.
                view.setId(nextId());
                this.container.addView(view, lParams);
            }
            tmin.setTitle(context.getString(R.string.fragment_templatefielddetail_form_limit_min), false);
            tmax.setTitle(context.getString(R.string.fragment_templatefielddetail_form_limit_max), false);

            // Routes user edits in either limit field to onFieldChanged.
            tmin.setOnFieldEventListener(this);
            tmax.setOnFieldEventListener(this);
        }

        public void setFieldsEnabled(boolean enable) {
            this.min.field.setEnabled(enable);
            this.max.field.setEnabled(enable);
        }

        public int getVisibility() {
            return this.container.getVisibility();
        }

        public void setVisibility(int mode) {
            this.container.setVisibility(mode);
        }

        /**
         * Returns -1 and puts an error on the min field when the pair fails
         * ConditionBuilder.matches, 1 when the last summary found the value outside a limit, and 0
         * otherwise.
         */
        public int validate() {
            // Check for min > max.
            if (ConditionBuilder.matches(this.min.field.getValue(), this.max.field.getValue()) == false) {
                this.min.field.setError(getContext().getString(R.string.templateformview_validator_min_max));
                return -1;
            }
            return this.valid ? 0 : 1;
        }

        /**
         * The last GREATER or EQUALS_GREATER entry sets the minimum and the last LESS or
         * EQUALS_LESS entry the maximum; other operators are skipped. For GREATER 5, LESS 10,
         * EQUALS 7, min becomes GREATER 5 and max LESS 10; with no max entry it stays EQUALS_LESS
         * with an empty field.
         */
        public void applyConditions(Enumeration<ConditionEntry> conditions) {
            ConditionEntry criteria;
            ConditionEntry minCriteria = null;
            ConditionOperator minOperator = ConditionOperator.EQUALS_GREATER;
            ConditionEntry maxCriteria = null;
            ConditionOperator maxOperator = ConditionOperator.EQUALS_LESS;

            // Fill in limits, if any.
            while (conditions != null && conditions.hasMoreElements()) {
                criteria = conditions.nextElement();
                ConditionOperator operator = criteria.getOperator();
                switch (operator) {
                case EQUALS_GREATER:
                case GREATER:
                    minCriteria = criteria;
                    minOperator = operator;
                    break;
                case EQUALS_LESS:
                case LESS:
                    maxCriteria = criteria;
                    maxOperator = operator;
                    break;
                default:
                }
            }
            this.min.setCondition(minCriteria, minOperator);
            this.max.setCondition(maxCriteria, maxOperator);
            // The fields now mirror the given conditions, and setCondition wrote them with state
            // 0, so no edit is pending.
            this.pending = false;
        }

        private boolean appendLimitText(SpannableStringBuilder sb, ConditionEntry limit, Object value) {
            boolean valid;
            // Recorded before appending so the span covers only this limit's text.
            int offset = sb.length();
            Object operand = limit.getOperand();
            // A limit without an operand shows -- and never counts as a violation.
            if (operand == null) {
                sb.append("--");
                valid = true;
            } else {
                try {
                    sb.append(toText(operand));
                    valid = ConditionBuilder.matchesTerm(limit, value);
                } catch (ConversionException cex) {
                    // A conversion failure is logged and treated as satisfied, so it does not flag
                    // the field.
                    TApplication.logException("Error while converting", cex);
                    valid = true;
                }
            }
            TextAppearanceSpan span = new TextAppearanceSpan(
                    getContext(),
                    valid ? R.style.TextAppearance_TemplateFormView_label
                            : R.style.TextAppearance_TemplateFormView_label_limits);
            sb.setSpan(span, offset, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return valid;
        }

        private boolean updateSummary(Object value) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            boolean valid = true;
            // Uses &= rather than && so both limits are always appended, e.g. a failing min 5 and
            // an empty max give 5 / -- with valid false.
            valid &= appendLimitText(sb, this.min, value);
            sb.append(" / ");
            valid &= appendLimitText(sb, this.max, value);
            this.summaryView.setText(sb);
            // Colours the field through the subclass hook; the base implementation does nothing.
            setTextColorStateList(valid ? R.color.templateformview_text : R.color.templateformview_field_warn);
            // Kept for validate, which reports 1 after an out-of-range value.
            this.valid = valid;
            return valid;
        }

        /**
         * With changesOnly, returns null unless a limit was edited since applyConditions;
         * otherwise a new enumeration yielding min, then max.
         */
        public Enumeration<ConditionEntry> conditionEnumeration(boolean changesOnly) {
            if (changesOnly && pending == false)
                return null;

            return new Enumeration<ConditionEntry>() {
                private int index;
                private ConditionEntry entry;

                @Override
                public boolean hasMoreElements() {
                    // index moves from 0 to min and from 1 to max; after both, entry stays null
                    // and this returns false.
                    while (this.entry == null && index < 2) {
                        this.entry = ((index++ == 0) ? min : max);
                    }
                    return this.entry == null ? false : true;
                }

                public ConditionEntry next() {
                    // An exhausted enumeration throws NoSuchElementException.
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException();
                    }
                    ConditionEntry current = this.entry;
                    this.entry = null;
                    return current;
                }

                @Override
                public ConditionEntry nextElement() {
                    return next();
                }
            };
        }

        @Override
        public boolean onFieldCheck(FormField<?> field, int updateState) {
            // Checks from the limit fields are always declined.
            return false;
        }

        @Override
        public void onFieldChanged(FormField<?> field) {
            // Runs the outer field's update first, which refreshes the summary and notifies its
            // listener if its state is 2, and only then marks pending; a listener calling
            // getItemConditions(true) inside that callback still gets null.
            finishUpdate(true);
            this.pending = true;
        }
    }

    /**
     * Adds the summary on the title row at the top right, and the limit row below the how-to text
     * when present, else below the content.
     */
    public TemplateFormField<E> setLimits(FormField<?> tmin, FormField<?> tmax) {
        this.limits = new RangeLimits(super.getContext(), tmin, tmax);

        LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.setMargins(4, 0, 4, 0);
        super.addView(this.limits.summaryView, lParams);

        lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.BELOW, (this.howToView != null) ? this.howToView.getId() : this.contentId);
        super.addView(this.limits.container, lParams);

        return this;
    }

    protected abstract View createContentView(Context context, AttributeSet attrs);
}
