package com.milerio.android.terms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Generic type to handle a group of {@link Properties} and multiple child {@link PropertyGroup} items
 */
public class PropertyGroup {

    private String name = null;

    private Properties properties = new Properties();
    private List<PropertyGroup> children = new ArrayList<PropertyGroup>();

    /**
     * Clears the group by removing all child groups and their properties
     */
    public void clear() {

        // Clear local items
        properties.clear();

        // Clear children, if any
        for (PropertyGroup child : children) {
            // Children are cleared recursively before being dropped, which also empties groups
            // still referenced elsewhere.
            child.clear();
        }
        children.clear();
    }

    /**
     * No null check or cycle check; a cycle would make clear() and toString() recurse without end.
     */
    public void addChild(PropertyGroup group) {
        this.children.add(group);
    }

    /**
     * Creates the {class String} representation of the given {@link PropertyGroup}
     * 
     * @param group
     *            the {@link PropertyGroup} to format
     * @param level
     *            the nesting level of the group
     * @return The formatted {@link String}
     */
    private String formatGroup(PropertyGroup group, int level) {

        StringBuilder sb = new StringBuilder();
        StringBuilder indent = new StringBuilder();

        // Indent group content all lines
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }

        // Build group header
        String groupName = group.getName();
        // A null or empty name is shown as "MAIN".
        if (null == groupName || groupName.length() == 0) {
            groupName = "MAIN";
        }
        sb.append(indent);
        sb.append("----------------------------------------------\n");
        sb.append(indent + "GROUP ");
        sb.append(groupName);
        sb.append("\n");
        sb.append(indent);
        sb.append("----------------------------------------------\n");

        // First output properties, sorted by key
        Properties properties = group.getProperties();
        // toArray(new String[0]) assumes every key is a String; a non-String key throws
        // ArrayStoreException.
        String[] keys = properties.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        for (String key : keys) {
            // Property lines get two spaces beyond the group's indent; each nesting level adds two
            // more spaces.
            String value = properties.get(key).toString();
            StringBuilder line = new StringBuilder();
            line.append("  " + key + " = '" + value + "';" + "\n");
            sb.append(indent);
            sb.append(line);
        }

        // Output child
        for (int c = 0; c < group.getChildCount(); c++) {
            PropertyGroup child = group.getChild(c);
            sb.append(formatGroup(child, level + 1));
        }

        sb.append(indent);
        sb.append("----------------------------------------------\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        return formatGroup(this, 0);
    }

    public Properties getProperties() {
        return properties;
    }

    public final int getChildCount() {
        return children.size();
    }

    public PropertyGroup getChild(int index) {
        return (index < 0 || index >= getChildCount()) ? null : children.get(index);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return {@code true} if no children sections and no properties are defined
     */
    public boolean isEmpty() {
        return getChildCount() == 0 && properties.isEmpty();
    }
}
