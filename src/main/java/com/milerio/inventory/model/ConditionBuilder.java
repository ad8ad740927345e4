/*
 * Collects condition terms, each a column index, operator and operand, in one list in insertion
 * order, and serves them back per column as a Condition. Its static helpers evaluate terms against
 * a value: matchesAll walks one column's entries and stops at the first failing term, and compare
 * holds the operator semantics. The term list is created lazily on the first addTerm, so an empty
 * builder reports size 0 and returns null from entries.
 */
package com.milerio.inventory.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import com.milerio.commons.datetime.ConversionException;

public class ConditionBuilder implements Condition {
	private String name;
	/**
	 * Stays null until the first addTerm; clear empties it but keeps the list.
	 */
	private ArrayList<ConditionTerm> terms;

	public ConditionBuilder() {
		this(null);
	}

	public ConditionBuilder(String name) {
		this.name = name;
		terms = null;
	}

	public ConditionBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public ConditionBuilder greaterOrEqual(int column, Object operand) {
		addTerm(column, ConditionOperator.EQUALS_GREATER, operand);
		return this;
	}

	public ConditionBuilder lessOrEqual(int column, Object operand) {
		addTerm(column, ConditionOperator.EQUALS_LESS, operand);
		return this;
	}

	public ConditionBuilder addTerm(int column, ConditionOperator operator, Object operand) {
		if (terms == null) {
			terms = new ArrayList<>();
		}

		ConditionTerm suchEntry = new ConditionTerm(column, operator, operand);
		terms.add(suchEntry);
		return this;
	}

	/**
	 * Copies the terms of another Condition for columns 0 to columnCount - 1, keeping their column
	 * index; a null enumeration means that column has no terms.
	 */
	public ConditionBuilder addAll(int columnCount, Condition conditionSource) {
		for (int n = 0; n < columnCount; ++n) {
			Enumeration<ConditionEntry> entries = conditionSource.entries(n);

			while (entries != null && entries.hasMoreElements()) {
				ConditionEntry entry = entries.nextElement();
				addTerm(n, entry.getOperator(), entry.getOperand());
			}
		}

		return this;
	}

	public int size() {
		return terms == null ? 0 : terms.size();
	}

	public void clear() {
		name = null;
		if (terms != null) {
			terms.clear();
		}

	}

	public static boolean matches(Object value, Object pivotValue) {
		try {
			// The arguments swap roles: value becomes the operand and pivotValue the tested value,
			// so this is true when pivotValue compares greater than or equal to value; a
			// ConversionException is printed and read as no match.
			return compare(ConditionOperator.EQUALS_GREATER, value, pivotValue);
		} catch (ConversionException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean matchesAll(Enumeration<ConditionEntry> entries, Object value) throws ConversionException {
		boolean matches = true;

		// Each step evaluates one entry into matches, and the loop condition stops at the first
		// false; null or empty entries give true.
		for (
			;
			matches && entries != null && entries.hasMoreElements();
			matches = matchesTerm(entries.nextElement(), value)
		)
			;

		return matches;
	}

	public static boolean matchesTerm(ConditionEntry entry, Object value) throws ConversionException {
		// A null entry matches anything; otherwise value is tested against the entry's operand.
		return entry == null ? true : compare(entry.getOperator(), entry.getOperand(), value);
	}

	private static boolean compare(ConditionOperator operator, Object cmpValue, Object value) throws ConversionException {
		if (operator == ConditionOperator.EQUALS) {
			return cmpValue.equals(value);
		} else if (operator == ConditionOperator.NOT_EQUALS) {
			return !cmpValue.equals(value);
		} else if (operator == ConditionOperator.NULL) {
			return value == null;
		} else if (operator == ConditionOperator.NOT_NULL) {
			return value != null;
		} else if (value != null && cmpValue != null) {
			if (!(cmpValue instanceof Comparable)) {
				throw new ConversionException("Condition value is uncomparable", cmpValue);
			} else if (!(value instanceof Comparable)) {
				throw new ConversionException("Value is uncomparable", value);
			} else if (cmpValue.getClass() != value.getClass()) {
				throw new ConversionException(
                        "Invalid classes: " + cmpValue.getClass().getSimpleName() + " vs " + value.getClass().getSimpleName(), null);
			} else {
				Comparable<Object> comparableValue = ((Comparable<Object>) value);
				Comparable<Object> comparablePivot = ((Comparable<Object>) cmpValue);
				// For example, GREATER with operand 5 and value 7 gives 7.compareTo(5) > 0, so
				// true.
				switch(operator) {
					case GREATER:
						return comparableValue.compareTo(comparablePivot) > 0;
					case LESS:
						return comparableValue.compareTo(comparablePivot) < 0;
					case EQUALS_GREATER:
						return comparableValue.compareTo(comparablePivot) >= 0;
					case EQUALS_LESS:
						return comparableValue.compareTo(comparablePivot) <= 0;
					default:
						return false;
				}
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns null rather than an empty enumeration when no term targets the column, because the
	 * enumeration is probed once before being returned; that probe also caches the first matching
	 * term.
	 */
	public Enumeration<ConditionEntry> entries(final int column) {
		if (terms == null) {
			return null;
		} else {
			Enumeration<ConditionEntry> enumeration = new Enumeration() {
				private ConditionBuilder.ConditionTerm next;
				private int index = 0;

				public Object nextElement() {
					return this.nextTerm();
				}

				public boolean hasMoreElements() {
					// Skip terms that belong to other columns
					while(this.next == null && this.index < ConditionBuilder.this.terms.size()) {
						this.next = ConditionBuilder.this.terms.get(this.index++);
						if (this.next.column != column) {
							this.next = null;
						}
					}

					return this.next != null;
				}

				// Reads next after hasMoreElements has filled it, then clears it so the following
				// call searches onward from index.
				public ConditionBuilder.ConditionTerm nextTerm() {
					if (!this.hasMoreElements()) {
						throw new NoSuchElementException();
					} else {
						ConditionBuilder.ConditionTerm result = this.next;
						this.next = null;
						return result;
					}
				}
			};
			return enumeration.hasMoreElements() ? enumeration : null;
		}
	}

	private class ConditionTerm implements ConditionEntry {
        private int column;
        private ConditionOperator operator;
        private Object operand;

        public ConditionTerm(int column, ConditionOperator condition, Object value) {
            this.column = column;
            this.operator = condition;
            this.operand = value;
        }

        public ConditionOperator getOperator() {
            return this.operator;
        }

        public Object getOperand() {
            return this.operand;
        }

        @Override
        public String toString() {
            return "[" + this.operator + " " + this.operand + "]";
        }
    }
}
