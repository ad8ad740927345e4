/*
 * Declares what form code needs from any input field, apart from the view that shows it: typed
 * value access with an emptiness check, title, error and enabled state, column access, item range
 * conditions, and saving and restoring through a Bundle under a caller key. Changes flow back to
 * one registered FieldEventListener.
 */
package com.milerio.inventory.android.view;

import android.os.Bundle;
import android.view.View;

import com.milerio.inventory.model.Condition;
import com.milerio.inventory.model.Template;

import java.util.Enumeration;

/**
 * A form field, independent of the actual view associated with it. The responsibility of this class
 * is to handle the value being input by the user.
 */
public interface FormField<T> {
    /**
     * TemplateFormField calls onFieldChanged from finishUpdate after a change written with state
     * 2; RangeLimits listens to its min and max fields this way.
     */
    public static interface FieldEventListener {
        public void onFieldChanged(FormField<?> field);

        public boolean onFieldCheck(FormField<?> field, int status);
    }

    public int getId();

    public boolean isEmpty();

    public boolean setValue(Object value, int writeType);

    public T getValue();

    public void setError(String text);

    public void setTitle(String title, boolean required);

    public boolean isEnabled();

    public void setEnabled(boolean enable);

    public void setOnFieldEventListener(FieldEventListener listener);

    public void setAccess(Template.ColumnAccess access);

    public Enumeration<Condition.ConditionEntry> getItemConditions(boolean changesOnly);

    public void setItemConditions(Enumeration<Condition.ConditionEntry> conditions);

    public int getItemConditionsState();

    public void setItemConditionsVisibility(int mode);

    public int getItemConditionsVisibility();

    public void saveState(Bundle state, String key);

    public void restoreState(Bundle state, String key);

    public View getView();
}
