// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.enumeration;

public enum ResponseTypeEnum {
	NO_DATA_JSON, MAP_DATA_JSON, MAP_DATA_LIST_JSON, MAP_DATA_LIST_JSON_PAGE, ENTITY_JSON, ENTITY_LIST_JSON, ENTITY_LIST_JSON_PAGE
}
