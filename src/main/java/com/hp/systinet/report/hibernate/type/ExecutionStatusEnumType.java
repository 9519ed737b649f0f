/*
 * Hibernate user type for ExecutionStatus: it only hands the enum class to the generic
 * EnumUserType base.
 */
package com.hp.systinet.report.hibernate.type;

import com.hp.systinet.persistence.dao.hibernate.type.EnumUserType;
import com.hp.systinet.report.ExecutionStatus;

/**
 * Execution status user type
 *
 */
public class ExecutionStatusEnumType extends EnumUserType<ExecutionStatus> {

	/**
	 * Constructor
	 */
	public ExecutionStatusEnumType() {
		super(ExecutionStatus.class);
	}
}
