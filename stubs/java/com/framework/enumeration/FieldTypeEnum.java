// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.enumeration;

public enum FieldTypeEnum {
	TYINT, INT, BIG_INT, DOUBLE, DATE, DATETIME, CHAR11, CHAR16, CHAR24, CHAR32, CHAR36, CHAR64, CHAR128, CHAR1024
}
