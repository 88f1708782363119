// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.enumeration;

public enum LoginEnum {
	REQUIRE, NOT_REQUIRE
}
