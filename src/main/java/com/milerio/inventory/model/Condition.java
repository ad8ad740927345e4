/*
 * Describes a filter as per-column lists of entries, each an operator with an operand;
 * ConditionOperator groups the ordering operators through isGreater and isLess.
 */
package com.milerio.inventory.model;

import java.util.Enumeration;

public interface Condition {
	Enumeration<ConditionEntry> entries(int column);

	interface ConditionEntry {
		ConditionOperator getOperator();

		Object getOperand();
	}

	enum ConditionOperator {
		NULL,
		NOT_NULL,
		NOT_EQUALS,
		EQUALS,
		EQUALS_GREATER,
		EQUALS_LESS,
		GREATER,
		LESS;

		ConditionOperator() {
		}

		public boolean isGreater() {
			return this == EQUALS_GREATER || this == GREATER;
		}

		public boolean isLess() {
			return this == EQUALS_LESS || this == LESS;
		}
	}
}
