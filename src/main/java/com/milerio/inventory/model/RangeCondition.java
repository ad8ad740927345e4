/*
 * Holds an optional lower and upper bound over one value and hands them out as Condition entries,
 * lower first. fromEntries and between rebuild both bounds from scratch, while setLower and
 * setUpper create a bound on demand with an inclusive operator and then set its operand.
 */
package com.milerio.inventory.model;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class RangeCondition {
	private RangeCondition.RangeBound lower;
	private RangeCondition.RangeBound upper;

	public RangeCondition() {
		lower = null;
		upper = null;
	}

	public RangeCondition reset() {
		lower = null;
		upper = null;
		return this;
	}

	public RangeCondition fromEntries(Enumeration<Condition.ConditionEntry> entries) {
		reset();

		while (entries != null && entries.hasMoreElements()) {
			Condition.ConditionEntry suchEntry = entries.nextElement();
			switch(suchEntry.getOperator()) {
				case GREATER:
				case EQUALS_GREATER:
					// The entry's own operator is kept, so GREATER stays exclusive; setLower then
					// only fills the operand, and a later lower entry replaces this one.
					lower = new RangeCondition.RangeBound(suchEntry.getOperator());
                    setLower(suchEntry.getOperand());
					break;
				case LESS:
				case EQUALS_LESS:
					upper = new RangeCondition.RangeBound(suchEntry.getOperator());
                    setUpper(suchEntry.getOperand());
					break;
				default:
					// Only ordering operators describe a range, so EQUALS, NOT_EQUALS, NULL and
					// NOT_NULL are rejected.
					throw new IllegalArgumentException("Type " + suchEntry.getOperator() + " not supported");
			}
		}

		return this;
	}

	/**
	 * Both bounds are created even for null values, so entries then yields two entries with null
	 * operands, which ConditionBuilder's compare treats as matches.
	 */
	public RangeCondition between(Object lowerValue, Object upperValue) {
		reset();
        setLower(lowerValue);
        setUpper(upperValue);
		return this;
	}

	public Object getLower() {
		return lower == null ? null : lower.getOperand();
	}

	public RangeCondition setLower(Object value) {
		if (lower == null) {
			lower = new RangeCondition.RangeBound(Condition.ConditionOperator.EQUALS_GREATER);
		}

        // An existing bound keeps its operator, such as GREATER set by fromEntries, and only its
        // operand changes.
        lower.operand = value;
		return this;
	}

	public Object getUpper() {
		return upper == null ? null : upper.getOperand();
	}

	public RangeCondition setUpper(Object value) {
		if (upper == null) {
			upper = new RangeCondition.RangeBound(Condition.ConditionOperator.EQUALS_LESS);
		}

        upper.operand = value;
		return this;
	}

	public Enumeration<Condition.ConditionEntry> entries() {
		return new Enumeration() {
			private int stage = 0;
			private RangeCondition.RangeBound current = null;

			public Object nextElement() {
				return this.nextEntry();
			}

			public boolean hasMoreElements() {
				// Yields the lower bound first, then the upper bound, skipping unset ones
				while(true) {
					// stage counts which of the two fields has been read; once both are read and
					// current is empty, the enumeration is done.
					if (this.current == null && this.stage < 2) {
						this.current = this.stage == 0 ? RangeCondition.this.lower : RangeCondition.this.upper;
						this.stage++;
						continue;
					}
					return this.current != null;
				}
			}

			public Condition.ConditionEntry nextEntry() {
				if (!this.hasMoreElements()) {
					throw new NoSuchElementException();
				} else {
					// Clearing current makes the next hasMoreElements move on to the following
					// stage.
					Condition.ConditionEntry result = this.current;
					this.current = null;
					return result;
				}
			}
		};
	}

	private class RangeBound implements Condition.ConditionEntry {
        private Condition.ConditionOperator operator;
        private Object operand;

        public RangeBound(Condition.ConditionOperator operator) {
            this.operator = operator;
            this.operand = null;
        }

        public Condition.ConditionOperator getOperator() {
            return this.operator;
        }

        public Object getOperand() {
            return this.operand;
        }
    }
}
